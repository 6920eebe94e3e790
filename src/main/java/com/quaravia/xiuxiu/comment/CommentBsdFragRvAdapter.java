/*
 * Shows a list of comments in a RecyclerView and lets the user like, dislike or delete them. Each
 * CommentBsdFragRvItems is bound to a row showing an avatar, name, date, like and dislike check
 * boxes with counts, the text and a delete link. A tap on a box changes the shown count at once
 * and sends the change through updateData. The delete link sends delComment, and the row is
 * removed from the shared itemList on the main thread when the server answers. The context field
 * is only set in onCreateViewHolder, so binding and every request depend on it having run first.
 */
package com.quaravia.xiuxiu.comment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CommentBsdFragRvAdapter extends RecyclerView.Adapter<CommentBsdFragRvAdapter.ViewHolder> {

    /**
     * Holds each row's child views, found once when the holder is made. The like and dislike boxes
     * are looked up by ids that start with tv, so those views must be CheckBoxes in the layout, or
     * the assignment fails with a cast error.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivCommentHeadpic;
        private final TextView tvCommentPublisherName;
        private final TextView tvCommentDate;
        private final CheckBox cbCommentZan;
        private final CheckBox cbCommentCai;
        private final TextView tvCommentContent;
        private final TextView tvDel;


        ViewHolder(View itemView) {
            super(itemView);
            ivCommentHeadpic = itemView.findViewById(R.id.ivCommentHeadpic);
            tvCommentPublisherName = itemView.findViewById(R.id.tvCommentPublisherName);
            tvCommentDate = itemView.findViewById(R.id.tvCommentDate);
            cbCommentZan = itemView.findViewById(R.id.tvCommentZan);
            cbCommentCai = itemView.findViewById(R.id.tvCommentCai);
            tvCommentContent = itemView.findViewById(R.id.tvCommentContent);
            tvDel = itemView.findViewById(R.id.tvDel);
        }
    }


    /**
     * Taken from the parent in onCreateViewHolder and null before that; Glide, the requests and
     * the toasts all use it.
     */
    private Context context;

    /**
     * The caller's own list, stored by reference, so a removal in delComment also changes the
     * caller's list.
     */
    private final List<CommentBsdFragRvItems> itemList;

    /**
     * The signed-in account, compared with each item's account id to decide whether the delete
     * link shows.
     */
    private int accountId ;

    CommentBsdFragRvAdapter(List<CommentBsdFragRvItems> itemList,int accountId) {
        this.itemList = itemList;
        this.accountId = accountId;
    }

    /**
     * 删除评论
     */
    private void delComment(final int commentId){
        // The request carries the comment id and the token from UpdateAccountId.
        Map<String ,Object> map=new HashMap<>();
        map.put("commentId",commentId);
        map.put("userId",-1);
        HttpURLConnectionUtil.post(context, "/manage/delComment", map,
                UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        // A time-out is reported as the string "timeOut". The toast is posted to
                        // the main looper so that it is shown from the UI thread, whatever thread
                        // runs this callback.
                        if (result.equals("timeOut")) {
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"连接超时！",Toast.LENGTH_SHORT).show());
                        }else{

                            try {
                                JSONObject all=new JSONObject(result.toString());
                                // The value is not used, but a reply without "msg" throws here and
                                // goes to the catch, so the row stays.
                                all.getString("msg");
                                // Both 200 and 400 remove the row; any other status leaves the
                                // list unchanged and shows no message.
                                if(all.getInt("status")==200 || all.getInt("status")==400){
                                    // The list change and notifyItemRemoved are posted to the main
                                    // looper, because RecyclerView must be changed on the UI
                                    // thread. The row is looked up by its comment id there, so an
                                    // earlier removal or a second delete of it changes nothing else.
                                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message message) {
                                            if (message.what == 1111) {
                                                // A linear search by id. For example, with ids 5, 7
                                                // and 9 and commentId 7, position 1 is removed and
                                                // notifyItemRemoved(1) is sent.
                                                for (int position = 0; position < itemList.size(); position++) {
                                                    if (itemList.get(position).getCommentID() == commentId) {
                                                        itemList.remove(position);
                                                        notifyItemRemoved(position);
                                                        break;
                                                    }
                                                }
                                            }
                                            return false;
                                        }
                                    }).sendEmptyMessage(1111);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }


                    }
                });
    }
    /**
     *
     * @param attr 点赞还是踩
     * @param operationType 1,+1 ;2,-1
     */
    private void updateData(String attr, int operationType, int commentId) {
        // The device sign and description go with the request, and no token is sent. Only a
        // time-out reply is acted on, with a toast; every other reply is ignored.
        Map<String, Object> param = new HashMap<>();
        param.put("commentId", commentId);
        param.put("attr", attr);
        param.put("oprType", operationType);
        param.put("devSign", common.getDeviceSign(context));
        param.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(context, "/my/setCommentZanCai", param, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (result.toString().equals("timeOut")) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"连接超时！",Toast.LENGTH_SHORT).show());
                }
            }
        });
    }


    @Override
    public int getItemCount(){
        return itemList.size();
    }


    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Builds the avatar address as base + account id + "/" + head picture, then adds the token
        // parameter. For example, account 12 and picture a.png give base + "12/a.png" + token,
        // drawn cropped to a circle.
        final CommentBsdFragRvItems commentBsdFragRvItems = itemList.get(position);
        String headPicUrl= HttpURLConnectionUtil.getHeadPicUrlStr()+commentBsdFragRvItems.getAccountId()+"/"+commentBsdFragRvItems.getCommentHeadpic();
        Glide.with(context)
                .load(headPicUrl+HttpURLConnectionUtil.getdTokenParmStr())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .into(holder.ivCommentHeadpic);
        holder.tvCommentPublisherName.setText(commentBsdFragRvItems.getCommentPublisherName());
        holder.tvCommentDate.setText(commentBsdFragRvItems.getCommentDate());
        // The counts are strings from the item. The click handlers parse the shown text with
        // Integer.valueOf, so it must be a plain integer.
        holder.cbCommentZan.setText(commentBsdFragRvItems.getCommentZan());
        holder.cbCommentCai.setText(commentBsdFragRvItems.getCommentCai());
        // The counts above are the item's own, so a recycled holder's boxes start unchecked.
        holder.cbCommentZan.setChecked(false);
        holder.cbCommentCai.setChecked(false);
        holder.tvCommentContent.setText(commentBsdFragRvItems.getCommentContent());

        // Both branches set the visibility, so a recycled row never keeps the delete link of the
        // row it showed before.
        if(commentBsdFragRvItems.getStatus()==0 && commentBsdFragRvItems.getAccountId()==accountId){
            holder.tvDel.setVisibility(View.VISIBLE);
        }else{
            holder.tvDel.setVisibility(View.GONE);
        }

        //点赞选中监听
        holder.cbCommentZan.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The count is read from the view, not from the item. The item's stored count
                // never changes, so rebinding the row shows the item's count again with the box
                // unchecked.
                int zan = Integer.valueOf(holder.cbCommentZan.getText().toString().trim());
                int commentId = 0;
                if (holder.cbCommentZan.isChecked()) {
                    // getAdapterPosition gives the holder's current place, so the id still matches
                    // after rows above it have been removed.
                    commentId = itemList.get(holder.getAdapterPosition()).getCommentID();
                    updateData("zanNum", 1, commentId);
                    int totalZan = zan + 1;
                    holder.cbCommentZan.setText(String.valueOf(totalZan));
                } else {
                    commentId = itemList.get(holder.getAdapterPosition()).getCommentID();
                    updateData("zanNum", 2, commentId);
                    int totalZan = zan - 1;
                    holder.cbCommentZan.setText(String.valueOf(totalZan));
                }
            }
        });
        //踩选中监听
        holder.cbCommentCai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cai = Integer.valueOf(holder.cbCommentCai.getText().toString().trim());
                int commentId = 0;
                if (holder.cbCommentCai.isChecked()) {
                    commentId = itemList.get(holder.getAdapterPosition()).getCommentID();
                    updateData("caiNum", 1, commentId);
                    int totalCai = cai + 1;
                    holder.cbCommentCai.setText(String.valueOf(totalCai));
                } else {
                    commentId = itemList.get(holder.getAdapterPosition()).getCommentID();
                    updateData("caiNum", 2, commentId);
                    int totalCai = cai - 1;
                    holder.cbCommentCai.setText(String.valueOf(totalCai));
                }
            }
        });
        //点击del监听
        holder.tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment id comes from the item bound here; the row is found by it when the
                // reply arrives.
                delComment(commentBsdFragRvItems.getCommentID());
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context is captured here for use by binding and the requests.
        context=parent.getContext();
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.comment_bsd_frag_rv_holder, parent, false);
        return new ViewHolder(view);
    }
}
