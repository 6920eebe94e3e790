/*
 * Shows the accounts a user follows as RecyclerView rows, padding the list with dimmed empty rows
 * so at least eight rows always show. Binding a real row loads the account's round head picture
 * through Glide, shows its name and date, and shows a badge when its new flag is 1. Tapping a row
 * passes both account IDs to the listener, together with a callback that either removes the row or
 * clears its badge. The delete button posts a removal request for the item, drops it from the
 * shared list straight away and rebinds every row. mContext and the inflated row view are both set
 * in onCreateViewHolder, and the holder and network code depend on them.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display a {@link MyDetailGuanZhuFragItem} and makes a call to the
 * specified {@link com.quaravia.xiuxiu.my.MyDetailGuanZhuFrag.OnMyDetailFrag2InteractListener}.
 */
class MyDetailGuanZhuFragRvAdapter extends RecyclerView.Adapter<MyDetailGuanZhuFragRvAdapter.ViewHolder> {

    private final String TAG = MyDetailGuanZhuFragRvAdapter.class.toString();
    /**
     * The caller's own list object is stored here, so removals made by this adapter also change
     * the caller's list.
     */
    final List<MyDetailGuanZhuFragItem> mValues;
    /**
     * The viewing account. The row callback compares it with the account ID it receives before it
     * acts.
     */
    final int accountID;
    final MyDetailGuanZhuFrag.OnMyDetailFrag2InteractListener listener;
    private Context mContext;

    MyDetailGuanZhuFragRvAdapter(List<MyDetailGuanZhuFragItem> items, int accountID, MyDetailGuanZhuFrag.OnMyDetailFrag2InteractListener listener) {
        mValues = items;
        this.accountID = accountID;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count never drops below eight. With 3 items it is 8, so positions 3 to 7 bind as
        // filler rows. With 12 items it is 12.
        if (mValues.size() < 8) {
            return 8;
        }
        return mValues.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Rows are chosen by holder.getAdapterPosition() rather than the position argument. Any
        // position at or past the list size becomes a filler row.
        if (holder.getAdapterPosition() < mValues.size()) {
            holder.tvMyItemName.setVisibility(View.VISIBLE);
            holder.ivMydetailFrag2Date.setVisibility(View.VISIBLE);
            // A recycled holder may have been a filler row, which is dimmed and has views hidden.
            // Full opacity and visibility are restored first.
            holder.thisView.setAlpha(1.0f);
            String headPic = mValues.get(holder.getAdapterPosition()).getMyItemPic();
            holder.newFlag = mValues.get(holder.getAdapterPosition()).getNewFlag();
            // Starts the head picture load for this row's publisher. The result is set on the name
            // view as its left drawable.
            getHeadPic(mValues.get(holder.getAdapterPosition()).getPublisherId(), holder.tvMyItemName, headPic);
            holder.tvMyItemName.setText(mValues.get(holder.getAdapterPosition()).getMyItemName());
            holder.ivMydetailFrag2Date.setText(mValues.get(holder.getAdapterPosition()).getZhuZhuDate());
            // The filler branch hides the delete button, so it is shown again for real rows.
            holder.btnDelete.setVisibility(View.VISIBLE);
            if(holder.newFlag == 1){
                holder.tvNewFlag.setVisibility(View.VISIBLE);
            }else{
                holder.tvNewFlag.setVisibility(View.GONE);
            }

            holder.clGuanZhu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback given here answers only through onGuanZhuAtyCallBackAdapter.
                    // Its other two methods do nothing.
                    listener.onGuanZhuAdapterCallAty(accountID, mValues.get(holder.getAdapterPosition()).getPublisherId(), new MyDetailGuanZhuFrag.OnMyDetailFrag2InteractListener() {
                        @Override
                        public void myDetailGuanZhuCallAtyRefresh() {

                        }

                        @Override
                        public void onGuanZhuAdapterCallAty(int accountID, int guanZhuAccountId, MyDetailGuanZhuFrag.OnMyDetailFrag2InteractListener listener) {

                        }

                        @Override
                        public void onGuanZhuAtyCallBackAdapter(boolean isRemove, int accountId, int guanZhuAccountId) {
                            // It acts only when both IDs still match the item at this holder's
                            // current position. A callback that arrives after the row has been
                            // rebound to another account is ignored.
                            if (accountId == accountID && guanZhuAccountId == mValues.get(holder.getAdapterPosition()).getPublisherId()) {
                                if (isRemove) {
                                    // Read once: after notifyItemRemoved the holder reports -1.
                                    int position = holder.getAdapterPosition();
                                    mValues.remove(position);
                                    notifyItemRemoved(position);
                                    // Below eight rows a filler row takes the last place, so the
                                    // count stays at 8 as getItemCount reports.
                                    if (mValues.size() < 8) notifyItemInserted(7);
                                    notifyItemChanged(position, mValues.size());
                                    return;
                                }
                                // Without a removal, the item's new flag is set to 0 and the badge
                                // is hidden, so a later rebind keeps it hidden.
                                mValues.get(holder.getAdapterPosition()).setNewFlag(0);
                                ((TextView)holder.tvNewFlag).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The removal request is sent with the item's ID before the item leaves the
                    // list. The local removal that follows does not wait for the server's answer.
                    updateDbGuanZhuStatus(mValues.get(holder.getAdapterPosition()).getMyItemId(), accountID, mValues.get(holder.getAdapterPosition()).getPublisherId());
                    mValues.remove(holder.getAdapterPosition());
                    // A full rebind reapplies the eight-row padding. Rows after the removed one
                    // also pick up their new positions.
                    notifyDataSetChanged();
                }
            });
        } else {   //为图标补上空行
            // Filler rows are dimmed to 0.8 alpha, and all text and buttons are hidden.
            holder.thisView.setAlpha(0.8f);
            // A filler row has no account to open.
            holder.clGuanZhu.setOnClickListener(null);
            holder.btnDelete.setVisibility(View.GONE);
            holder.tvNewFlag.setVisibility(View.GONE);
            holder.tvMyItemName.setVisibility(View.GONE);
            holder.ivMydetailFrag2Date.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context is captured here. getHeadPic and updateDbGuanZhuStatus use it, so they need
        // at least one holder to have been created.
        mContext = parent.getContext();
        view = LayoutInflater.from(mContext).inflate(R.layout.my_detail_guanzhu_frag_holder, parent, false);
        return new MyDetailGuanZhuFragRvAdapter.ViewHolder(view);
    }

    /**
     * The most recently inflated row. The ViewHolder constructor reads it instead of its own
     * parameter, so a holder must be built right after onCreateViewHolder assigns it.
     */
    private View view;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View thisView;
        private final TextView tvMyItemName;
        private final TextView ivMydetailFrag2Date;
        private final Button btnDelete;
        final TextView tvNewFlag;
        private final ConstraintLayout clGuanZhu;
        /**
         * Copied from the item on each bind. A value of 1 shows the badge, and any other value
         * hides it.
         */
        private int newFlag;

        ViewHolder(View view) {
            super(view);
            thisView = view;
            tvMyItemName = MyDetailGuanZhuFragRvAdapter.this.view.findViewById(R.id.tvMyDetailFrag2ItemName);
            ivMydetailFrag2Date = MyDetailGuanZhuFragRvAdapter.this.view.findViewById(R.id.ivMydetailFrag2Date);
            btnDelete = MyDetailGuanZhuFragRvAdapter.this.view.findViewById(R.id.btnDelete);
            tvNewFlag = MyDetailGuanZhuFragRvAdapter.this.view.findViewById(R.id.tvNewFlag);
            clGuanZhu = MyDetailGuanZhuFragRvAdapter.this.view.findViewById(R.id.clGuanZhu);
        }
    }

    /**
     * Builds the URL as base + accountId + "/" + fileName + token suffix. For accountId 42 and
     * "a.jpg" the path part is "42/a.jpg". The URL is loaded with a circle crop, a cross-fade and
     * an error image.
     */
    private void getHeadPic(int accountId, final TextView tvHeader, String fileName) {
        String url = HttpURLConnectionUtil.getHeadPicUrlStr() + accountId + "/" + fileName + HttpURLConnectionUtil.getdTokenParmStr();
        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.noheadpic);
        // The load is kept on the row's name view, so a recycled row's earlier load is cleared
        // and cannot land after this one.
        Object oldTarget = tvHeader.getTag(R.id.tvMyDetailFrag2ItemName);
        if (oldTarget instanceof CustomTarget) {
            Glide.with(mContext).clear((CustomTarget<?>) oldTarget);
        }
        // Both callbacks below use setCompoundDrawables, which draws nothing unless bounds are
        // set. The error image is therefore sized to 60×60 and a loaded picture to 80×80.
        CustomTarget<Drawable> target = Glide.with(mContext)
                .load(url)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .apply(requestOptions)
                .transition(new DrawableTransitionOptions().crossFade())   //渐渐显示
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (errorDrawable != null) {
                            errorDrawable.setBounds(0, 0, 60, 60);
                            tvHeader.setCompoundDrawables(errorDrawable, null, null, null);
                        }
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        resource.setBounds(0, 0, 80, 80);
                        tvHeader.setCompoundDrawables(resource, null, null, null);
                    }
                });
        // The target is stored so the next bind of this view can clear it before loading again.
        tvHeader.setTag(R.id.tvMyDetailFrag2ItemName, target);
    }

    /**
     * Posts the follow record ID with the device sign and description to the removal endpoint,
     * using the saved token. A "timeOut" result shows a toast. Otherwise the body is parsed as
     * JSON, and only status 200 records an "unguanzhu" message for the two accounts. Other
     * statuses and JSON errors produce nothing beyond a printed stack trace.
     */
    private void updateDbGuanZhuStatus(int guanzhuId, final int accountId, final int guanZhuAccountId) {
        final Map<String, Object> param = new HashMap<>();
        param.put("id", guanzhuId);
        param.put("devSign", common.getDeviceSign(mContext));
        param.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(mContext, "/my/removeMyGuanZhuById", param, UpdateAccountId.getToken(mContext), null,new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // Toast needs a Looper, so it is posted to the main looper.
                if (result.equals("timeOut")) {  //超时退出
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, "连接超时！", Toast.LENGTH_SHORT).show());
                } else {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(String.valueOf(result));
                        int status = jsonObject.getInt("status");
                        if (status == 200) {  //成功返回数据
                            common.setMessage(mContext,accountId,guanZhuAccountId,-1,0,"unguanzhu");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
