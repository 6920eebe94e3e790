/*
 * Binds result items from a list shared with the fragment into rows that show a title, an author
 * with a round avatar, a classification name, a cover image and two counts. Each bind starts an
 * avatar download and a Glide load for the cover. Avatars and refreshed counts come back through
 * callbacks and are applied by OutHandler on the Looper of the thread that built the adapter. A
 * row click calls the host listener and passes along a listener of its own, so the host can later
 * have queryAndRefrehCnt fetch that row's counts again; the result updates both the list item and
 * the row's views.
 */
package com.quaravia.xiuxiu.searchView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search2ResultRvAdapter extends RecyclerView.Adapter<Search2ResultRvAdapter.ViewHolder> {

    /**
     * Host listener from the fragment, called on each row click.
     */
    final Search2ResultFragment.OnS2ResultFragListener listener;//用于回调
    /**
     * Same list object that the fragment appends to, so getItemCount follows its additions without
     * a copy.
     */
    private final List<SubClassifyRvHolder> mItemsList;
    /**
     * Names indexed by an item's classification id, loaded once from the string array resource.
     */
    private final String[] classifyNames;
    private final Context context;
    /**
     * Values of Message.what that tell OutHandler which kind of update a message carries.
     */
    private static final int HANDLER_REFRESH_ITEM_CNT = 66;
    private static final int HANDLER_REFRESH_HEADPIC = 111; //刷新个人头像
    /**
     * Created in the constructor, so it delivers on the Looper of the thread that creates the
     * adapter.
     */
    private final OutHandler outHandler;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;

        final ImageView imItemImage;
        final TextView tvItemTitle;
        final TextView tvItemAuthor;
        final TextView tvItemClassify;
        final TextView tvItemHotNum;
        final TextView tvItemDianZanNum;
        /**
         * Overwritten on every bind, since a recycled holder may have shown another item.
         */
        String itemImagePath;
        int dataId;

        ViewHolder(View view) {
            super(view);
            this.mView = view;
            this.imItemImage = view.findViewById(R.id.imItemIma);
            this.tvItemTitle = view.findViewById(R.id.tvItemTitle);
            this.tvItemAuthor = view.findViewById(R.id.tvItemAuthor);
            this.tvItemClassify = view.findViewById(R.id.tvItemClassify);
            this.tvItemHotNum = view.findViewById(R.id.tvItemHotValue);
            this.tvItemDianZanNum = view.findViewById(R.id.tvItemDianzanNum);
        }
    }

    Search2ResultRvAdapter(Context context, List<SubClassifyRvHolder> listItem, Search2ResultFragment.OnS2ResultFragListener listener) {
        mItemsList = listItem;
        this.context = context;
        this.listener = listener;
        outHandler = new OutHandler();
        Resources res = context.getResources();
        classifyNames = res.getStringArray(R.array.classifyArray);

    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.search2_result_rv_holder, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final SubClassifyRvHolder item = mItemsList.get(position);
        holder.dataId = item.getId();
        holder.tvItemTitle.setText(item.getItemTitle());
        holder.tvItemAuthor.setText(item.getItemAuthor());
        holder.tvItemHotNum.setText(String.valueOf(item.getItemHotNum()));
        holder.tvItemDianZanNum.setText(String.valueOf(item.getItemDianZanNum()));
        // Stored on the holder because getDataCoverPic reads the path and dataId from there.
        holder.itemImagePath = item.getItemImagePath();
        //2.获取作者头像照片
        getHeadPic(context, item.getItemAuthorID(), holder.tvItemAuthor);
        //3.绘制分类信息
        final int classifyId = item.getItemClassifyId() + 1;
        // classifyId is the item's id plus one, so index classifyId - 1 is the item's own id: a
        // stored 2 gives classifyId 3 and the name at index 2. The shifted value is what
        // getDataCoverPic and the click listener receive.
        holder.tvItemClassify.setText(classifyNames[classifyId - 1]);
        //4.获取封面照片
        getDataCoverPic(classifyId, holder);

        //5.设置回调监听
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes dataId as type, the item, and the shifted classification id as pos, plus
                // a listener whose callback refreshes this row's counts. The adapter position is
                // read when that callback runs, not at bind time.
                listener.onS2ResultFragListener(holder.dataId, item, classifyId, new Search2ResultFragment.OnS2ResultFragListener() {
                    @Override
                    public void onS2ResultFragListener( int type, SubClassifyRvHolder holder, int pos,
                                                       Search2ResultFragment.OnS2ResultFragListener listener) {

                    }
                    @Override
                    public void onS2ResultFragCallBack() {
                        //数据要刷新
                        queryAndRefrehCnt(holder.getAdapterPosition(), holder);
                    }

                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return (mItemsList.size());
    }

    /**
     * The arguments of each message type are set by getHeadPic and queryAndRefrehCnt.
     */
    private static class OutHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == HANDLER_REFRESH_HEADPIC) {
                // The keys are fixed by getHeadPic: the author view, the drawable and the account
                // id.
                Map<String, Object> rvObj = (Map<String, Object>) msg.obj;
                TextView tvItemAuthor = (TextView) rvObj.get("tvItemAuthor");
                RoundedBitmapDrawable headPic = (RoundedBitmapDrawable) rvObj.get("headPic");
                // The tag was set to the account id at bind time. If the view has since been
                // rebound to another author, the ids differ and the picture is dropped.
                if (tvItemAuthor != null && tvItemAuthor.getTag().equals(rvObj.get("accountId"))) {
                    tvItemAuthor.setCompoundDrawablesWithIntrinsicBounds(headPic, null, null, null);
                }
            } else if (msg.what == HANDLER_REFRESH_ITEM_CNT) {
                // arg1 carries readcnt and arg2 carries zancnt from the reply.
                ViewHolder holder = (ViewHolder) msg.obj;
                String readCnt = String.valueOf(msg.arg1);
                String zanCnt = String.valueOf(msg.arg2);
                holder.tvItemHotNum.setText(readCnt);
                holder.tvItemDianZanNum.setText(zanCnt);
            }

        }
    }

    /**
     * 获取数据封面图
     */
    private void getDataCoverPic(int subClassifyId, ViewHolder holder) {

        // A path that is null, empty, or the two-character text of a pair of quotes counts as no
        // image.
        if (holder.itemImagePath != null && !holder.itemImagePath.equals("\"\"") && !holder.itemImagePath.equals("")) {
            holder.imItemImage.setVisibility(View.VISIBLE);
            String dataPicPath;
            // Classifications 3 and 4 take their cover from the cover picture base URL and all
            // others from the content base. In both cases the URL is base + dataId + "/" + file
            // name.
            if (subClassifyId == 3 || subClassifyId == 4) { //分类3、4的封面取自封面图地址
                dataPicPath = HttpURLConnectionUtil.getDataCoverPicUrlStr() + holder.dataId + "/" + holder.itemImagePath;
            } else {
                dataPicPath = HttpURLConnectionUtil.getDataContentUrlStr() + holder.dataId + "/" + holder.itemImagePath;
            }

            // The token parameter string is appended to the URL. The image is cropped to the
            // dimension resources with corners rounded by 8 pixels.
            Glide.with(context).load(dataPicPath + HttpURLConnectionUtil.getdTokenParmStr()).apply(new RequestOptions().
                    transform(new CenterCrop(), new RoundedCorners(8))).override(context.getResources().
                    getDimensionPixelSize(R.dimen.dataPicWidth), context.getResources().getDimensionPixelSize(R.dimen.dataPicHeight)).into(holder.imItemImage);

        } else {
            // With no image, classification 1 hides the view and 3 loads a bundled drawable;
            // others leave the view unchanged.
            if (subClassifyId == 1) {
                holder.imItemImage.setVisibility(View.GONE);
            } else if (subClassifyId == 3) {
                Glide.with(context).load(context.getResources().getDrawable(R.drawable.soundback)).apply(new RequestOptions().
                        transform(new CenterCrop(), new RoundedCorners(8))).override(context.getResources().
                        getDimensionPixelSize(R.dimen.dataPicWidth), context.getResources().getDimensionPixelSize(R.dimen.dataPicHeight)).into(holder.imItemImage);
            }
        }

    }

    /**
     * 根据accountId获取头像，并绘制控件
     */
    private void getHeadPic(final Context context, int accountId, TextView tvItemAuthor) {
        // The row shows no picture until its own author's arrives: the view is marked with the
        // account, and a late picture for another author is not set.
        tvItemAuthor.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Stored as a boxed Integer that OutHandler compares with the account id carried in the
        // message.
        tvItemAuthor.setTag(accountId);
        String path = "/file/downloadPic";
        Map<String, Object> params = new HashMap<>();
        // Asks for the file named by the account id itself, with type headPic and dataId -1.
        params.put("fileName", String.valueOf(accountId));
        params.put("type", "headPic");
        params.put("dataId", -1);
        HttpURLConnectionUtil.postDownloadPic(context, path, params, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // Any result that is not a Bitmap, such as a string reply, is ignored and the row
                // stays without a picture.
                if (result != null && !(result instanceof String) && result instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) result;
                    // Scaled to 60 by 60 pixels without filtering, then drawn as a circle.
                    Bitmap mIcon = Bitmap.createScaledBitmap(bitmap, 60, 60, false);
                    RoundedBitmapDrawable roundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), mIcon);
                    roundedBitmapDrawable.setCircular(true);
                    Map<String, Object> tabObj = new HashMap<>();
                    tabObj.put("tvItemAuthor", tvItemAuthor);
                    tabObj.put("headPic", roundedBitmapDrawable);
                    // The account id travels with the drawable so OutHandler can check that the
                    // row still shows this author.
                    tabObj.put("accountId", accountId);
                    //更新操作界面
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_REFRESH_HEADPIC, -1, -1, tabObj));
                }
            }
        });

    }

    /**
     * 查询阅读点赞数
     */
    final void queryAndRefrehCnt(int position, final ViewHolder holder) {

        String path = "/my/getDataCnt";
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", holder.dataId);

        HttpURLConnectionUtil.post(context, path, params, null,null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // A timeout shows a toast on the main thread and leaves the row's old counts.
                if (result.equals("timeOut")) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                } else {
                    JSONObject jsonObjectFather;
                    try {
                        jsonObjectFather = new JSONObject(result.toString());
                        int status = jsonObjectFather.getInt("status");
                        if (status == 200) {
                            JSONObject jsonObject;
                            // dataType 1 means data is an array whose first element holds the
                            // counts; otherwise data is a single object.
                            if (jsonObjectFather.getInt("dataType") == 1) {
                                JSONArray jsonArray = jsonObjectFather.getJSONArray("data");
                                jsonObject = jsonArray.getJSONObject(0);
                            } else {
                                jsonObject = jsonObjectFather.getJSONObject("data");
                            }
                            // The list item is updated as well as the view, so a later rebind
                            // shows the new counts.
                            mItemsList.get(position).setItemHotNum(String.valueOf(jsonObject.getInt("readcnt")));
                            mItemsList.get(position).setItemDianZanNum(String.valueOf(jsonObject.getInt("zancnt")));
                            //更新主视图
                            Message message = new Message();
                            message.what = HANDLER_REFRESH_ITEM_CNT;
                            message.arg1 = jsonObject.getInt("readcnt");
                            message.arg2 = jsonObject.getInt("zancnt");
                            // The holder is sent so that OutHandler updates exactly this row's
                            // views.
                            message.obj = holder;
                            outHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
