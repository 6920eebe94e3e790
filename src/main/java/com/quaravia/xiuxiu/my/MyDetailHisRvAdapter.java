/*
 * Binds reading-history entries into list rows. Each bind copies an item's id, title, read date,
 * category name and image path into a recycled holder. It then picks how to show the cover from
 * the item's category id shifted up by one. Covers load through Glide from a URL built from the
 * holder's id and path, with fallbacks that depend on the category. Tapping a row hands the
 * holder's id and shifted category id to the listener given at construction.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;

import java.util.List;

/**
 *   浏览历史列表的 RecyclerView 适配器
 */
public class MyDetailHisRvAdapter extends RecyclerView.Adapter<MyDetailHisRvAdapter.ViewHolder> {

    /**
     * The list is held by reference from the constructor, and getItemCount and onBindViewHolder
     * read it directly, so RecyclerView only sees changes to it after a notify call on this
     * adapter.
     */
    private final List<MyDetailHisRvItem> mItemsList;
    private final MyDetailHisFrag.OnMyDetailHisFragListener listener;
    private final Context context;

    MyDetailHisRvAdapter(Context context, List<MyDetailHisRvItem> mItemsList, MyDetailHisFrag.OnMyDetailHisFragListener listener) {
        this.mItemsList = mItemsList;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mItemsList.size();
    }

    /**
     * Reads holder.dataId and holder.itemImagePath, so onBindViewHolder must set both before
     * calling this; classifyId here has already been shifted up by one.
     */
    private void getDataCoverPic(int classifyId, final ViewHolder holder) {

        // A cover path counts as absent when it is null, empty, or the two-character string "" (a
        // pair of double quotes). With no cover, classify 1 hides the image and classify 3 shows
        // the preset soundback drawable. Any other classify id clears the image view.
        if(holder.itemImagePath == null || holder.itemImagePath.equals("\"\"") || holder.itemImagePath.equals("")) {
            //对于图文没有封面图的直接取消掉
            if (classifyId == 1){
                //取消，不显示
                holder.imItemImage.setVisibility(View.GONE);

            } else if (classifyId == 3) {
                //显示预设的
                holder.imItemImage.setVisibility(View.VISIBLE);
                Glide.with(context).load(context.getResources().getDrawable(R.drawable.soundback)).into(holder.imItemImage);
            } else {
                // Clearing drops any image Glide had put into this recycled view for an earlier
                // row.
                Glide.with(context).clear(holder.imItemImage);
            }
        } else {
            //下载封面图并直接在当前页面上显示
            holder.imItemImage.setVisibility(View.VISIBLE);
            String tempUrl;
            // Classify 3 and 4 fetch from the cover-picture base and all others from the content
            // base; for example, dataId 7 and path a.jpg give base + "7/a.jpg" + the token
            // parameter.
            if (classifyId == 3 || classifyId == 4) {
                tempUrl = HttpURLConnectionUtil.getDataCoverPicUrlStr() + holder.dataId + "/" + holder.itemImagePath + HttpURLConnectionUtil.getdTokenParmStr();
            } else {
                tempUrl = HttpURLConnectionUtil.getDataContentUrlStr() + holder.dataId + "/" + holder.itemImagePath + HttpURLConnectionUtil.getdTokenParmStr();
            }
            // On a failed load, classify 1 falls back to the default write picture and classify 3
            // to the sound drawable cropped to fill; other classify ids get no fallback.
            if (classifyId == 1) {
                RequestOptions options = new RequestOptions()
                        .error(R.drawable.wirtedefaultpic);
                Glide.with(context).load(tempUrl).apply(options).into(holder.imItemImage);
            } else if (classifyId == 3) {
                //录音的是默认的 imageview
                RequestOptions options = new RequestOptions()
                        .error(R.drawable.soundback)
                        .centerCrop();
                Glide.with(context).load(tempUrl).apply(options).into(holder.imItemImage);
            } else {
                Glide.with(context).load(tempUrl).into(holder.imItemImage);
            }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ViewHolder viewHolder = holder;
        final MyDetailHisRvItem mItem = mItemsList.get(position);
        // dataId and itemImagePath must be stored on the holder before getDataCoverPic runs, since
        // it reads them from there.
        viewHolder.dataId = mItem.getId();
        viewHolder.tvItemTitle.setText(mItem.getItemTitle());
        viewHolder.tvItemReadDate.setText(mItem.getReadDate());
        viewHolder.itemImagePath = mItem.getItemImagePath();
        // Item category ids are shifted up by one before use: an item with 0 becomes 1, the branch
        // that hides a missing cover, and the shifted value is also what the click listener
        // receives.
        final int classifyId = mItem.getClassifyId()+1;
        viewHolder.tvItemClassify.setText(mItem.getClassify());
        getDataCoverPic(classifyId, viewHolder);

        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dataId is read from the holder at click time, so it reports the id from this
                // holder's latest bind; the third argument is a new listener whose three callbacks
                // do nothing.
                listener.onMyDetailHisFragListener(viewHolder.dataId, classifyId, new MyDetailHisFrag.OnMyDetailHisFragListener() {
                    @Override
                    public void onMyDetailHisFragListener(int readDataId, int classifyId, MyDetailHisFrag.OnMyDetailHisFragListener listener) {

                    }

                    @Override
                    public void onMyDetailHisFragCallBack() {

                    }

                    @Override
                    public void onMyDetailHisFragRefresh() {

                    }
                });
            }
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row layout params from the parent
        // while leaving RecyclerView to attach it.
        View mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_list_frag_his_holder, viewGroup, false);
        return new ViewHolder(mView);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imItemImage;
        final TextView tvItemTitle;
        final TextView tvItemReadDate;

        final TextView tvItemClassify;

        final View mView;
        /**
         * Both are rewritten on every bind and read later by getDataCoverPic and by the click
         * handler.
         */
        int dataId;
        String itemImagePath;
        ViewHolder(View view) {

            super(view);
            mView = view;
            imItemImage = view.findViewById(R.id.imItemIma);
            tvItemTitle = view.findViewById(R.id.tvItemTitle);
            tvItemClassify = view.findViewById(R.id.tvItemClassify);
            tvItemReadDate = view.findViewById(R.id.tvItemReadDate);

        }

    }
}
