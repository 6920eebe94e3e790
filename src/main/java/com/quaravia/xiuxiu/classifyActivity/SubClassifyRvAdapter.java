/*
 * Binds a list of SubClassifyRvHolder entries into rows whose layout is chosen by classifyFlag (1
 * to 4). Each row's clicks are wired by mode: the myHy view by myHyItem, or a normal listing.
 * Opening and editing go through the fragment's listener. Edit-state checks, status changes,
 * deletes, favorites and count reloads are HTTP posts through HttpURLConnectionUtil. Their reply
 * callbacks are treated as running off the main thread, so list changes and view updates are
 * routed through OutHandler or a main-looper Handler. mValues is shared between binding, the click
 * handlers and those replies, and rows to remove are found again by data id so a late reply does
 * not act on a shifted index.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.danikula.videocache.HttpProxyCacheServer;
import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.AccCommonData;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for one sub-classify list; row content depends on classifyFlag, row behaviour on
 * myHyFlag, myHyItem and guanZhuFlag, and all of these are fixed for the adapter's lifetime.
 */
public class SubClassifyRvAdapter extends RecyclerView.Adapter<SubClassifyRvAdapter.ViewHolder>{
    /**
     * The caller's list itself, not a copy: every remove below shrinks the list the fragment
     * handed in, and getItemCount reads its size directly.
     */
    final List<SubClassifyRvHolder> mValues;
    /**
     * Receives row taps, edit requests and long presses; the normal-listing long-click handler
     * calls it without a null check, unlike the tap handlers.
     */
    final SubClassifyFragment.OnListFragmentInteractionListener mListener;
    /**
     * Picks the row layout in onCreateViewHolder, the image URL base and styling in binding, and
     * is sent to the server as classifyFlag - 1 in queryAndRefrehData; value 4 also turns on the
     * video proxy.
     */
    final int classifyFlag;
    /**
     * Used only in the normal listing, where it is forwarded to onListFragmentInteraction; myHy
     * rows pass -1 instead.
     */
    final int subClassifyFlag;
    final int myHyItem; // 0 - own items, 1 - drafts, 2 - favorites
    /**
     * Account id sent as publisherId with list queries and status changes, and used as accountId
     * for favorite lookups and removal.
     */
    final int publisherId;
    final Context context;
    final SubClassifyFragment subClassifyFragment;
    /**
     * Built only when classifyFlag is 4, and onBindViewHolder reads it only in that same case.
     */
    private HttpProxyCacheServer proxy;
    /**
     * When true, the remove icon is hidden after the mode branches run, although setItemInfo may
     * show it again later in the same bind.
     */
    private final boolean guanZhuFlag;
    /**
     * Chooses between the myHy branch (delete, remove, publish, edit) and the plain listing branch
     * in onBindViewHolder and setItemInfo.
     */
    private final boolean myHyFlag;
    /**
     * Created in the constructor, so it runs messages on the looper of the thread that builds the
     * adapter.
     */
    private final OutHandler outHandler;
    /**
     * Message codes handled by OutHandler.handleMessage, each with its own payload in msg.obj or
     * msg.arg1.
     */
    private final static int HANDLER_REFRESH_ITEM = 11;
    /**
     * Payload is the removed index boxed in msg.obj; the entry must already be gone from mValues
     * when it is handled.
     */
    private final static int HANDLER_REFRESH_ITEM_REMOVE = 22;
    /**
     * Payload is a map with key "object" for the TextView and key "name" for a List<String>.
     */
    private final static int HANDLER_REFRESH_SUBCLASSIFY = 33;
    /**
     * Payload is the row index in arg1 and the ViewHolder in obj; the handler copies the counts
     * already stored in that entry.
     */
    private final static int HANDLER_REFRESH_ITEM_CNT = 66;
    private final static int HANDLER_REFRESH_COVER_PIC = 44;
    private final static int HANDLER_SET_DEFAULT_BACK_PIC = 55; // Set Back Pic
    /**
     * Payload is a map holding the author TextView under "tvItemAuthor" and a
     * RoundedBitmapDrawable under "headPic".
     */
    private final static int HANDLER_REFRESH_HEADPIC = 77;
    /**
     * Told after each handled removal whether the list is now empty, so the fragment can switch
     * its no-data view.
     */
    private final adapterCallSubClassFragListener forSubClassListener;

    /**
     * Stores the configuration and builds the proxy and handler; the handler binds to the calling
     * thread's looper, so the adapter should be built on the main thread for the handler's notify
     * calls to run there.
     */
    SubClassifyRvAdapter(Context context,List<SubClassifyRvHolder> items, SubClassifyFragment.OnListFragmentInteractionListener listener,
                         int classifyFlag,int subClassifyFlag,boolean myHyFlag,boolean guanZhuFlag, int myHyItem, int publisherId,
                         SubClassifyFragment subClassifyFragment,adapterCallSubClassFragListener listener1){
        mValues = items;
        mListener = listener;
        this.classifyFlag = classifyFlag;
        this.subClassifyFlag = subClassifyFlag;
        this.myHyFlag = myHyFlag;
        this.myHyItem = myHyItem;
        this.publisherId = publisherId;
        forSubClassListener = listener1;
        this.guanZhuFlag = guanZhuFlag;
        this.context =context;
        this.subClassifyFragment = subClassifyFragment;
        // Only video rows play content through the caching proxy; for other types proxy stays
        // null.
        if(this.classifyFlag == 4){
            proxy = getProxy();
        }
        outHandler = new SubClassifyRvAdapter.OutHandler(this);
    }

    /**
     * Caches the row's views and, at bind time, copies the entry, image path and comment flag so
     * click listeners can use them later without another lookup.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView imItemImage;
        final TextView tvItemTitle;
        final TextView tvItemHotNum;
        final TextView tvItemSubClassify;
        final TextView tvItemAuthor;
        final TextView tvItemDianZanNum;
        final ImageView ivDeleteItem;
        final ConstraintLayout llItemInfo;
        final ImageView ivRemoveItem;
        final TextView tvItemStatus;
        private final ImageView imItemAuthor;
        /**
         * Set on every bind and passed to onListFragmentInteraction when the row is tapped.
         */
        SubClassifyRvHolder mItem;
        /**
         * Also used as the shared-element transition name for picture rows.
         */
        String imItemImagePath;
        /**
         * Forwarded unchanged to onListFragmentInteraction on a row tap.
         */
        int commentFlag;
        public String content;

        ViewHolder(View view) {
            super(view);
            mView = view;
            imItemImage = view.findViewById(R.id.imItemIma);
            tvItemTitle = view.findViewById(R.id.tvItemTitle);
            tvItemHotNum = view.findViewById(R.id.tvItemHotValue);
            tvItemSubClassify = view.findViewById(R.id.tvItemSubClassify);
            tvItemAuthor = view.findViewById(R.id.tvItemAuthor);
            tvItemDianZanNum = view.findViewById(R.id.tvItemDianzanNum);
            ivDeleteItem = view.findViewById(R.id.ivDeleteItem);
            llItemInfo = view.findViewById(R.id.llItemInfo);
            ivRemoveItem = view.findViewById(R.id.ivRemoveItem);
            tvItemStatus = view.findViewById(R.id.tvItemStatus);
            imItemAuthor = view.findViewById(R.id.imItemAuthor);
        }

        @NonNull
        @Override
        public String toString() {
            // Appends the current title text to the default description, for debugging output.
            return super.toString() + " '" + tvItemTitle.getText() + "'";
        }
    }

    /**
     * Inflates one of four layouts by classifyFlag; any other value leaves view null, and
     * RecyclerView.ViewHolder rejects a null itemView with an exception, so classifyFlag must be 1
     * to 4.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        switch (classifyFlag){
            case 1:
                 view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sub_classify_write_rv_holder,parent,false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sub_classify_pic_rv_holder,parent,false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sub_classify_audio_rv_holder,parent,false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sub_classify_video_rv_holder,parent,false);
                break;
        }
        return new ViewHolder(view);
    }


    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Only delegates; no per-row state is released here, so Glide loads are replaced in
        // binding instead.
        super.onViewRecycled(holder);
    }

    /**
     * Copies entry data into the holder, wires click handling for the current mode, loads the
     * cover image, then fills texts and author picture through setItemInfo.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Guards against a bind arriving after the list was emptied by a removal.
        if(mValues.size() ==0) return;
        // The holder's adapter position is read instead of the position argument; both agree
        // during a normal bind.
        holder.mItem = mValues.get(holder.getAdapterPosition());
        holder.imItemImagePath = mValues.get(holder.getAdapterPosition()).getItemImagePath();
        holder.commentFlag = mValues.get(holder.getAdapterPosition()).getCommentFlag();
        if(classifyFlag == 2){
            // Shared-element transitions match views by name, so the image path becomes the name;
            // two rows with the same path would carry the same name.
            ViewCompat.setTransitionName(holder.imItemImage,holder.imItemImagePath);
        }
        if(classifyFlag == 4){
            // Staggered heights from the position: index 0 gives 0*150 + 400 = 400, index 1 gives
            // 550, index 2 gives 700, and index 3 wraps back to 400.
            holder.imItemImage.getLayoutParams().height = holder.getAdapterPosition()%3*150 + 400;
            // Content URL is root + "/dataContent/" + id + "/" + content + token parameter; the
            // proxy returns a URL that streams through its local cache, and that URL is stored on
            // the entry for playback.
            String url = HttpURLConnectionUtil.getRootAudioAndVideoUrl()
                    + "/dataContent/" + holder.mItem.getId() + "/" + holder.mItem.getContent()
                    + HttpURLConnectionUtil.getdTokenParmStr();
            holder.mItem.setVideoUrlStr(proxy.getProxyUrl(url));
        }
        if(myHyFlag) {
            // Own items: the delete icon is shown, and a row tap asks the server whether the data
            // may be edited before opening the editor.
            if(myHyItem == 0){
                holder.tvItemAuthor.setVisibility(View.GONE);
                holder.tvItemSubClassify.setVisibility(View.VISIBLE);
                holder.ivDeleteItem.setVisibility(View.VISIBLE);
                holder.ivRemoveItem.setVisibility(View.GONE);
                holder.ivDeleteItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click handler first returns early when ButtonUtils.isFastClick(-1)
                        // reports true, so a quick repeat does nothing.
                        if (ButtonUtils.isFastClick(-1)) return;
                        // Passes the position at click time; deleteItemConform turns it into the
                        // entry before showing its dialog.
                        deleteItemConform(myHyItem, holder.getAdapterPosition());
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ButtonUtils.isFastClick(-1)) return;
                        // The data id is read at click time, so a row shifted by earlier removals
                        // still edits the entry it now shows.
                        int dataId  = mValues.get(holder.getAdapterPosition()).id;
                        Map<String,Object> paraMap = new HashMap<>();
                        paraMap.put("devSign", common.getDeviceSign(context));
                        paraMap.put("dataId", dataId);
                        // Sent without a token; the reply status picks the path: 200 opens the
                        // editor, 300 opens it from the main looper, 400 asks for confirmation,
                        // and any other status does nothing.
                        HttpURLConnectionUtil.post(context, "/publish/checkDataEditState", paraMap, null, null, new HttpURLConnectionUtil
                                .CallBack() {
                            @Override
                            public void onRequestComplete(Object result) {
                                // "timeOut" is the sentinel result for a timed-out request; here
                                // it is only logged, with no message to the user.
                                if(result.toString().equals("timeOut")){
                                    common.logi("onRequestComplete: checkDataEditState timeOut");
                                }else {
                                    try {
                                        JSONObject resultData = new JSONObject(result.toString());
                                        int status = resultData.getInt("status");
                                        switch (status) {
                                            case 200:
                                                // Called directly on the reply's thread; the
                                                // callback's state 0 means the editor closed and the
                                                // row is re-queried, state 1 means the row is to be
                                                // removed.
                                                mListener.onItemEdit(dataId, classifyFlag, true, myHyItem, new SubClassifyFragment
                                                        .AtyCallBackAdapterInterface() {
                                                    @Override
                                                    public void onAtyCallBackAdapter(int state) {
                                                        if (state == 0) {
                                                            // Passes state (0 here) as flag, so the reply
                                                            // refreshes the row rather than removing it; status
                                                            // -1, empty sort and begin/end -1 are the fixed
                                                            // query values used for a single row.
                                                            queryAndRefrehData(context, classifyFlag, publisherId, holder, -1, "", state, -1, -1);
                                                        } else if (state == 1) {
                                                            // The entry is removed before the message is sent,
                                                            // so the handler sees the shrunk size when it
                                                            // decides whether to show the no-data view.
                                                            mValues.remove(holder.getAdapterPosition());
                                                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_REFRESH_ITEM_REMOVE, holder.getAdapterPosition()));
                                                        }
                                                    }
                                                });
                                                break;
                                            case 300:
                                                // For 300 the edit screen is opened from the main
                                                // looper. For 200, onItemEdit is called directly.
                                                new Handler(Looper.getMainLooper()).post(() -> {
                                                    mListener.onItemEdit(dataId, classifyFlag, true, myHyItem, new SubClassifyFragment.AtyCallBackAdapterInterface() {
                                                        @Override
                                                        public void onAtyCallBackAdapter(int state) {
                                                            if (state == 0) {
                                                                queryAndRefrehData(context, classifyFlag, publisherId, holder, -1, "", state, -1, -1);
                                                            } else if (state == 1) {
                                                                mValues.remove(holder.getAdapterPosition());
                                                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_REFRESH_ITEM_REMOVE, holder.getAdapterPosition()));
                                                            }
                                                        }
                                                    });
                                                });
                                                break;
                                            case 400: // being edited on another terminal
                                                // The dialog is built on the main looper, as a Dialog
                                                // needs a Looper on the thread that creates it.
                                                new Handler(Looper.getMainLooper()).post(() -> {
                                                    // Confirmation sheet; only OK goes on to the editor,
                                                    // with the same state handling as the 200 case.
                                                    final BottomSheetDialog dialog = new BottomSheetDialog(context);
                                                    View dialogView = View.inflate(context, R.layout.delete_conform_bsd, null);
                                                    TextView tvOk = dialogView.findViewById(R.id.tvBsdOkMydetail);
                                                    TextView tvNo = dialogView.findViewById(R.id.tvBsdNoMydetail);
                                                    TextView tvTitle = dialogView.findViewById(R.id.tvBsdTitleMydetail);
                                                    tvTitle.setText("\u6570\u636e\u6b63\u5728\u5176\u4ed6\u7ec8\u7aef\u7f16\u8f91\uff0c\u5982\u7ee7\u7eed\uff0c\u5176\u4ed6\u7ec8\u7aef\u672a\u4fdd\u5b58\u7684\u66f4\u65b0\u5c06\u4e22\u5931\uff01");
                                                    dialog.setContentView(dialogView);
                                                    Window wind = dialog.getWindow();
                                                    if (wind != null) {
                                                        // Clears the sheet container's background so the
                                                        // inflated layout's own background is what shows.
                                                        View view = wind.findViewById(R.id.design_bottom_sheet);
                                                        view.setBackgroundResource(android.R.color.transparent);
                                                    }
                                                    dialog.show();
                                                    tvOk.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            mListener.onItemEdit(dataId, classifyFlag, true, myHyItem, new SubClassifyFragment.AtyCallBackAdapterInterface() {
                                                                @Override
                                                                public void onAtyCallBackAdapter(int state) {
                                                                    if (state == 0) {
                                                                        queryAndRefrehData(context, classifyFlag, publisherId, holder, -1, "", state, -1, -1);
                                                                    } else if (state == 1) {
                                                                        mValues.remove(holder.getAdapterPosition());
                                                                        outHandler.sendMessage(outHandler.obtainMessage(HANDLER_REFRESH_ITEM_REMOVE, holder.getAdapterPosition()));
                                                                    }
                                                                }
                                                            });
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    tvNo.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                });
                                                break;
                                        }
                                    } catch (JSONException e) { e.printStackTrace(); }
                                }
                            }
                        });
                    }
                });
            }else if (myHyItem == 1 || myHyItem == 2) {
                // Items 1 and 2 share the remove icon and row-tap wiring; they differ in whether
                // the author or the sub-classify text is shown.
                if (myHyItem == 1) {
                    holder.tvItemAuthor.setVisibility(View.GONE);
                    holder.tvItemSubClassify.setVisibility(View.VISIBLE);
                } else if (myHyItem == 2) {
                    holder.tvItemAuthor.setVisibility(View.VISIBLE);
                    holder.tvItemSubClassify.setVisibility(View.GONE);
                }
                holder.ivDeleteItem.setVisibility(View.GONE);
                holder.ivRemoveItem.setVisibility(View.VISIBLE);
                // The same icon does different things: for item 1 it changes the data status
                // through publishItem, for item 2 it opens the confirmation for removing the
                // favorite.
                holder.ivRemoveItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ButtonUtils.isFastClick(-1)) return;
                        if (myHyItem == 1) {
                            publishItem(holder.getAdapterPosition(), publisherId);
                        } else {
                            deleteItemConform(myHyItem, holder.getAdapterPosition());
                        }
                    }
                });
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ButtonUtils.isFastClick(-1)) return;
                        if (null != mListener) {
                            // myHy rows pass -1 for the sub-classify and sort arguments and true
                            // for the myHy flag.
                            mListener.onListFragmentInteraction(holder.mItem, classifyFlag, -1,true, myHyItem,
                                    holder.imItemImagePath,holder.imItemImage,-1, holder.commentFlag,new SubClassifyFragment
                                            .AtyCallBackAdapterInterface() {
                                @Override
                                public void onAtyCallBackAdapter(int state) {
                                    // Only item 2 reacts to the returned state; for item 1 the
                                    // callback leaves the row as it is.
                                    if(myHyItem == 2){
                                        if(state ==1){ // case click delete item
                                            mValues.remove(holder.getAdapterPosition());
                                            notifyItemRemoved(holder.getAdapterPosition());
                                            // The range rebinds the rows after the gap: with 5
                                            // entries and index 1 removed, 4 remain and rows 1 to
                                            // 3 are rebound, so position-derived values such as
                                            // video heights follow the shift.
                                            notifyItemRangeChanged(holder.getAdapterPosition(),mValues.size()-holder.getAdapterPosition());
                                        }else {
                                            // Any state other than 1 re-checks the locally stored
                                            // favorite record, which either drops the row or
                                            // reloads its counts.
                                            getFavoriteState(publisherId,holder.getAdapterPosition(),holder);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }else {
            // Plain listing: the author is shown, both action icons are hidden, and taps open the
            // item with the fragment's current sort flag.
            holder.tvItemAuthor.setVisibility(View.VISIBLE);
            holder.tvItemSubClassify.setVisibility(View.GONE);
            holder.ivDeleteItem.setVisibility(View.GONE);
            holder.ivRemoveItem.setVisibility(View.GONE);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ButtonUtils.isFastClick(-1)) return;
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one)
                        mListener.onListFragmentInteraction(holder.mItem,classifyFlag,
                                subClassifyFlag,false, myHyItem, holder.imItemImagePath,holder.imItemImage, subClassifyFragment.getSortflag(),
                                holder.commentFlag,new SubClassifyFragment.AtyCallBackAdapterInterface() {
                                    @Override
                                    public void onAtyCallBackAdapter(int state) {
                                        // State 1 removes the row; any other state reloads its
                                        // read and like counts from the server.
                                        if(state ==1){ // case click delete item
                                            mValues.remove(holder.getAdapterPosition());
                                            notifyItemRemoved(holder.getAdapterPosition());
                                            notifyItemRangeChanged(holder.getAdapterPosition(),mValues.size()-holder.getAdapterPosition());
                                        }else {
                                            queryAndRefrehCnt(holder.getAdapterPosition(),holder);
                                        }
                                    }
                                });
                    }
                }
            });
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so Android still delivers
                    // the ordinary click when the finger lifts.
                    mListener.onClassifyItemLongClick();
                    return false;
                }
            });
        }
        // Runs after the mode branches, so it overrides their remove-icon setting; setItemInfo
        // below can still show the icon for status 1.
        if(guanZhuFlag){
            holder.ivRemoveItem.setVisibility(View.GONE);
        }
        // A null path, an empty string or a string of two quote characters all count as no image.
        if(holder.imItemImagePath !=null && !holder.imItemImagePath.equals("\"\"") && !holder.imItemImagePath.equals("")){
            holder.imItemImage.setVisibility(View.VISIBLE);
            // Audio and video rows load from the cover-picture base, other types from the
            // data-content base; both append id, "/", path and the token parameter.
            String imUrlStr = ((classifyFlag == 3||classifyFlag == 4) ?
                    HttpURLConnectionUtil.getDataCoverPicUrlStr() : HttpURLConnectionUtil.getDataContentUrlStr())  + holder.mItem.id + "/" + holder.imItemImagePath + HttpURLConnectionUtil.getdTokenParmStr();
            // Text rows get a placeholder, centre crop with 8-pixel rounded corners, and are sized
            // to the dataPicWidth by dataPicHeight dimensions.
            if(classifyFlag ==1){
                Glide.with(context).load(imUrlStr)
                        .transition(new DrawableTransitionOptions().crossFade())
                        .apply((new RequestOptions().placeholder(R.drawable.ic_launch_placeholder_w_shape)).transform(new CenterCrop(),new RoundedCorners(8)))
                        .override(context.getResources().getDimensionPixelSize(R.dimen.dataPicWidth),context.getResources().getDimensionPixelSize(R.dimen.dataPicHeight))
                        .into(holder.imItemImage);
            } else {
                // One builder is shared by the audio and the picture/video branches below.
                RequestBuilder<Drawable> load = Glide.with(context).load(imUrlStr);
                // Audio rows use a placeholder and centre crop without rounded corners, at the
                // same size as text rows.
                if(classifyFlag == 3){
                    load.transition(new DrawableTransitionOptions().crossFade())
                    .apply((new RequestOptions().placeholder(R.drawable.ic_launch_placeholder_w_shape)).centerCrop())
                    .override(context.getResources().getDimensionPixelSize(R.dimen.dataPicWidth),context.getResources().getDimensionPixelSize(R.dimen.dataPicHeight))
                    .into(holder.imItemImage);
                }else {
                    // Picture and video rows get no placeholder or crop, and the override is given
                    // as dataPicHeight first, then dataPicWidth.
                    load.transition(new DrawableTransitionOptions().crossFade())
                            .override(context.getResources().getDimensionPixelSize(R.dimen.dataPicHeight),context.getResources().getDimensionPixelSize(R.dimen.dataPicWidth))
                            .into(holder.imItemImage);
                }

            }
        }else{
            // Without an image path, text rows hide the image view and audio rows load the bundled
            // sound background; picture and video rows leave the view unchanged.
            if(classifyFlag ==1){
               holder.imItemImage.setVisibility(View.GONE);
            }else if(classifyFlag == 3){ // default background for audio items
                Glide.with(context).load(context.getResources().getDrawable(R.drawable.soundback))
                        .transition(new DrawableTransitionOptions().crossFade())
                        .apply((new RequestOptions().transform(new CenterCrop(),new RoundedCorners(8))))
                        .override(context.getResources().getDimensionPixelSize(R.dimen.dataPicWidth),context.getResources().getDimensionPixelSize(R.dimen.dataPicHeight))
                        .into(holder.imItemImage);
            }
        }
        // Runs last, so its status handling can override earlier visibility settings for the
        // remove icon.
        setItemInfo(classifyFlag,holder,holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        // Counts entries in the shared list, so removals made by the handlers change it directly.
        return mValues.size();
    }

    /**
     * Sends status 0 for the entry at this position; on success the row leaves this list.
     */
    private void publishItem(int position, int publisherId) {
        setDataStatus(position,0, publisherId);
    }

    /**
     * Fills title, counts, sub-classify and status texts from the entry at position, and loads the
     * author picture where the author is shown.
     */
    private void setItemInfo(int classifyFlag, ViewHolder holder, int position){
        // Returns when the list has been emptied, matching the guard in onBindViewHolder.
        if(mValues.size() ==0) return;
        // Video rows show the info layer with its own background and the bundled font; picture
        // rows get the font only.
        if(classifyFlag == 4){
            holder.llItemInfo.setVisibility(View.VISIBLE);
        }
        if(classifyFlag == 4){
            holder.llItemInfo.setBackground(context.getResources().getDrawable(R.drawable.main_viewpager_title_back));
            // The typeface is loaded from assets on each bind, not cached.
            holder.tvItemTitle.setTypeface(Typeface.createFromAsset(context.getResources()
                    .getAssets(),"fonts/jindianzhongyijian.TTF"));
        }
        if(classifyFlag ==2){
            holder.tvItemTitle.setTypeface(Typeface.createFromAsset(context.getResources()
                    .getAssets(),"fonts/jindianzhongyijian.TTF"));
        }
        holder.tvItemTitle.setText(mValues.get(position).getItemTitle());
        holder.tvItemHotNum.setText(mValues.get(position).getItemHotNum());
        holder.tvItemDianZanNum.setText(mValues.get(position).getItemDianZanNum());
        holder.tvItemSubClassify.setText(mValues.get(position).getItemSubCalssify());
        int status = mValues.get(position).getStatus();
        // Cleared first so a recycled row does not keep the previous entry's label when the status
        // is neither 1 nor 3.
        holder.tvItemStatus.setText("");
        switch (status){
            case 1:
                holder.tvItemStatus.setText("\u5f85\u5ba1\u6838");
                // Status 1 forces the remove icon on, even in modes that hid it earlier in this
                // bind.
                holder.ivRemoveItem.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.tvItemStatus.setText("\u5ba1\u6838\u672a\u901a\u8fc7");
                break;
        }
        // The author line appears in the plain listing and in myHy favorites, matching where
        // onBindViewHolder made it visible.
        if (!myHyFlag || myHyItem == 2) {
            // The leading space keeps the name apart from the compound drawable set at its left.
            String auThor = " " + mValues.get(position).getItemAuthor();
            holder.tvItemAuthor.setText(auThor);

            // Head picture URL is base + author id + "/" + author picture name + token parameter.
            final String headPicUrl = HttpURLConnectionUtil.getHeadPicUrlStr() +
                    mValues.get(position).getItemAuthorID() + "/" + holder.mItem.getAuthorPic() + HttpURLConnectionUtil.getdTokenParmStr();
            // Audio rows have a dedicated author image view: circular crop, 80 by 80, with the
            // no-head-picture drawable on error.
            if (classifyFlag == 3) {
                Glide.with(context).load(headPicUrl)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .error(R.drawable.noheadpic)
                        .transition(new DrawableTransitionOptions().crossFade())
                        .override(80,80)
                        .dontAnimate()
                        .into(holder.imItemAuthor);
            }else {
                // Other rows draw the head picture as the author text's left compound drawable
                // through a custom target.
                RequestOptions requestOptions = new RequestOptions().error(R.drawable.noheadpic);
                // The load is kept on the author view, so a recycled row's earlier load is
                // cleared and cannot land after this one.
                Object oldTarget = holder.tvItemAuthor.getTag(R.id.tvItemAuthor);
                if (oldTarget instanceof CustomTarget) {
                    Glide.with(context).clear((CustomTarget<?>) oldTarget);
                }
                CustomTarget<Drawable> target = Glide.with(context).load(headPicUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())).apply(requestOptions).transition(new DrawableTransitionOptions().crossFade()).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // setCompoundDrawables uses the drawable's bounds as given, so they are
                        // set to 40 by 40 first or the drawable would not show at a usable size.
                        resource.setBounds(0,0,40,40);
                        holder.tvItemAuthor.setCompoundDrawables(resource,null,null,null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // On failure the error drawable set above is shown at the same 40 by 40
                        // size; with none, the previous drawable stays.
                        if(errorDrawable !=null){
                            errorDrawable.setBounds(0,0,40,40);
                            holder.tvItemAuthor.setCompoundDrawables(errorDrawable,null,null,null);
                        }
                    }
                });
                // Stored under the author view's id so the next bind of this holder can find and
                // clear it.
                holder.tvItemAuthor.setTag(R.id.tvItemAuthor, target);
            }
        }
    }

    /**
     * The item is taken when the dialog opens, and both delete paths look up its index when they
     * act, so a row removed meanwhile does not shift them onto another item.
     */
    private void deleteItemConform(int myHyItem, int position){
        // Throws if position is out of range, for example -1 from a holder that is no longer
        // bound.
        final SubClassifyRvHolder item = mValues.get(position);
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View dialogView= View.inflate(context, R.layout.delete_conform_bsd,null);
        TextView tvOk = dialogView.findViewById(R.id.tvBsdOkMydetail);
        TextView tvNo = dialogView.findViewById(R.id.tvBsdNoMydetail);
        TextView tvTitle = dialogView.findViewById(R.id.tvBsdTitleMydetail);
        // Only the favorites case changes the title; the own-items case keeps the layout's default
        // title text.
        if(myHyItem == 2){
            tvTitle.setText("\u786e\u5b9a\u53d6\u6d88\u6536\u85cf\uff1f");
        }
        dialog.setContentView(dialogView);
        Window wind = dialog.getWindow();
        if (wind != null) {
            View view = wind.findViewById(R.id.design_bottom_sheet);
            view.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
        // Own items are checked for another terminal's edit before deleting; favorites are removed
        // from the server at once.
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myHyItem ==0){
                    int dataId = item.id;
                    Map<String,Object> paraMap = new HashMap<>();
                    paraMap.put("devSign", common.getDeviceSign(context));
                    paraMap.put("dataId", dataId);
                    // The same edit-state check as a row tap: 200 and 300 delete, 400 asks again,
                    // and other statuses do nothing.
                    HttpURLConnectionUtil.post(context, "/publish/checkDataEditState", paraMap, null, null, new HttpURLConnectionUtil.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            if(result.toString().equals("timeOut")){
                                common.logi("onRequestComplete: checkDataEditState timeOut");
                            }else {
                                try {
                                    JSONObject resultData = new JSONObject(result.toString());
                                    int status = resultData.getInt("status");
                                    switch (status) {
                                        case 200:
                                            // 200 deletes straight from the reply's thread, while
                                            // 300 posts the delete to the main looper.
                                            delData(indexOf(item));
                                            break;
                                        case 300:
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                delData(indexOf(item));
                                            });
                                            break;
                                        case 400: // being edited on another terminal
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                // Second confirmation for deleting data that is open
                                                // elsewhere; only OK deletes.
                                                final BottomSheetDialog dialog = new BottomSheetDialog(context);
                                                View dialogView = View.inflate(context, R.layout.delete_conform_bsd, null);
                                                TextView tvOk = dialogView.findViewById(R.id.tvBsdOkMydetail);
                                                TextView tvNo = dialogView.findViewById(R.id.tvBsdNoMydetail);
                                                TextView tvTitle = dialogView.findViewById(R.id.tvBsdTitleMydetail);
                                                tvTitle.setText("\u6570\u636e\u6b63\u5728\u5176\u4ed6\u7ec8\u7aef\u7f16\u8f91\uff0c\u5982\u7ee7\u7eed\uff0c\u5176\u4ed6\u7ec8\u7aef\u672a\u4fdd\u5b58\u7684\u66f4\u65b0\u5c06\u4e22\u5931\uff01");
                                                dialog.setContentView(dialogView);
                                                Window wind = dialog.getWindow();
                                                if (wind != null) {
                                                    View view = wind.findViewById(R.id.design_bottom_sheet);
                                                    view.setBackgroundResource(android.R.color.transparent);
                                                }
                                                dialog.show();
                                                tvOk.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        delData(indexOf(item));
                                                        dialog.dismiss();
                                                    }
                                                });
                                                tvNo.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            });
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }else if(myHyItem ==2){
                    // flag 2 is sent as the server's setFlag for this favorite change.
                    delFavorite(publisherId,indexOf(item),2);
                }
                // The first sheet closes as soon as OK is tapped, before any reply arrives.
                dialog.dismiss();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reloads the read and like counts for one row; position -1 is the no-position value a
     * detached holder reports, and it stops the call.
     */
    final void queryAndRefrehCnt(int position,final ViewHolder viewHolder){
        if(position == -1)return;
        Map<String,Object> paraMap = new HashMap<>();
        // Sent without a token; only the data id identifies the row.
        paraMap.put("dataId",mValues.get(position).id);
        HttpURLConnectionUtil.post(context, "/my/getDataCnt", paraMap, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"\u8fde\u63a5\u8d85\u65f6\uff01",Toast.LENGTH_SHORT).show());
                }else {
                    try {
                        JSONObject resultData = new JSONObject(result.toString());
                        int state = resultData.getInt("status");
                        if (state == 200) {
                            // Counts are stored on the entry first, so a later rebind shows them
                            // too, then the handler copies them into the holder's text views.
                            JSONObject data = resultData.getJSONObject("data");
                            mValues.get(position).setItemHotNum(data.getString("readcnt")); // Read
                            mValues.get(position).setItemDianZanNum(data.getString("zancnt")); // dianzan
                            Message msg = new Message();
                            msg.what = HANDLER_REFRESH_ITEM_CNT;
                            msg.arg1 = position;
                            msg.obj = viewHolder;
                            outHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The item is taken before the request, and the reply writes into that item. flag 1
     * removes the row. Any other flag refreshes it through the holder's position at the time the
     * handler runs.
     */
    private void queryAndRefrehData(Context context, int classifyFlag, int publisherId,ViewHolder holder,int status,
                                      String sort,int flag,int begin,int end) {
        // Read on the calling thread; the entry at this index is captured before the request goes
        // out.
        int position = holder.getAdapterPosition();
        final SubClassifyRvHolder item = mValues.get(position);
        Map<String, Object> paraMap = new HashMap<>();
        // The server's classify id is one less than classifyFlag, for example classifyFlag 4 is
        // sent as 3.
        paraMap.put("classifyId",classifyFlag-1);
        paraMap.put("publisherId",publisherId);
        paraMap.put("dataId",item.id);
        paraMap.put("status", status);
        paraMap.put("sort", sort);
        paraMap.put("begin", begin);
        paraMap.put("end", end);
        HttpURLConnectionUtil.post(context, "/show/getDataListMy", paraMap, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"\u8fde\u63a5\u8d85\u65f6\uff01",Toast.LENGTH_SHORT).show());
                }else {
                    try {
                        JSONObject resultData = new JSONObject(result.toString());
                        int state = resultData.getInt("status");
                        if (state == 200) {
                            JSONArray data = resultData.getJSONArray("data");
                            // Only the first returned element is used; an empty array leaves the
                            // row unchanged.
                            if (data.length() > 0) {
                                JSONObject obj = data.getJSONObject(0);
                                item.setItemTitle(obj.getString("title"));
                                item.setItemImagePath(obj.getString("datapic"));
                                item.setItemSubClassify(obj.getString("subclassifyname"));
                                if(flag == 1){
                                    removeItem(item);
                                }else {
                                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_REFRESH_ITEM, holder));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Looks up the locally stored favorite record; result 0 means it is gone and the row is
     * dropped, and any other result reloads the row's counts.
     */
    final void getFavoriteState(int accountId,int position,ViewHolder holder){
        // The lookup uses the holder's current position, while the callback acts on the position
        // argument, so both are expected to match.
        AccCommonData.getAccDataFromLocal(context,"FAVORITE",accountId,mValues.get(holder.getAdapterPosition()).id
                ,null,new AccCommonData.AccComDataCallInter() {
                    @Override
                    public void call(int result) {
                        if(result == 0){ // remove this item;
                            // Removed before the message so the handler sees the new size.
                            mValues.remove(position);
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_REFRESH_ITEM_REMOVE, position));
                        }else { // 1 refresh this item;
                            queryAndRefrehCnt(position,holder);
                        }
                    }
                });
    }

    /**
     * Posts a status change with the account token; replies 200 and 400 both drop the row and show
     * a message chosen by the requested status.
     */
    private void setDataStatus(int position,int status,int auToId){
        final SubClassifyRvHolder item = mValues.get(position);
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("dataId",item.id);
        paraMap.put("status",status);
        paraMap.put("publisherId",auToId);
        // userId is sent as -1, as in delData.
        paraMap.put("userId",-1);
        paraMap.put("devSign",common.getDeviceSign(context));
        paraMap.put("devDesc",common.getDevDesc());
        HttpURLConnectionUtil.post(context, "/publish/setDataStatus", paraMap, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"\u8fde\u63a5\u8d85\u65f6\uff01",Toast.LENGTH_SHORT).show());
                }else {
                    try {
                        JSONObject resultData = new JSONObject(result.toString());
                        int state = resultData.getInt("status");
                        // Stays null for any requested status other than 0 or 1.
                        String toastText = null;
                        switch (state) {
                            case 200:
                            case 400:
                                removeItem(item);
                                if (status == 0) {
                                    toastText = "\u5df2\u64a4\u6d88\u53d1\u5e03\uff0c\u8f6c\u79fb\u5230\u60a8\u7684\u8349\u7a3f\u7bb1\uff01";
                                } else if (status == 1) {
                                    toastText = "\u53d1\u5e03\u6210\u529f";
                                }
                                // A Toast needs a Looper, so it is posted to the main looper.
                                final String text = toastText;
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
                                break;
                            // -501 shows a long message and keeps the row; any other status does
                            // nothing.
                            case -501:
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "\u60a8\u7684\u5e10\u6237\u72b6\u6001\u5f02\u5e38\uff0c\u6682\u4e0d\u80fd\u8fdb\u884c\u53d1\u5e03\u64cd\u4f5c\uff01", Toast.LENGTH_LONG).show());
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Deletes the entry's data on the server; the entry is captured first, so the reply removes it
     * by id wherever it now sits.
     */
    final void delData(int position){
        final SubClassifyRvHolder item = mValues.get(position);
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("dataId",item.id);
        paraMap.put("userId",-1);
        paraMap.put("devSign",common.getDeviceSign(context));
        paraMap.put("devDesc",common.getDevDesc());
        HttpURLConnectionUtil.post(context, "/publish/delData", paraMap, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"\u8fde\u63a5\u8d85\u65f6\uff01",Toast.LENGTH_SHORT).show());
                }else {
                    try {
                        JSONObject resultData = new JSONObject(result.toString());
                        int state = resultData.getInt("status");
                        // 400 is treated like 200 here, so the row is dropped in both cases.
                        if (state == 200 || state == 400) {
                            removeItem(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Changes the favorite on the server; only a 200 reply clears the local record, reports the
     * change through common.setMessage, drops the row and shows a message.
     */
    final void delFavorite(int accountId,int position,int flag){
        final SubClassifyRvHolder item = mValues.get(position);
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("accountId",accountId);
        paraMap.put("dataId",item.id);
        paraMap.put("setFlag",flag);
        paraMap.put("devSign",common.getDeviceSign(context));
        paraMap.put("devDesc",common.getDevDesc());
        HttpURLConnectionUtil.post(context, "/my/setFavorite", paraMap, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"\u8fde\u63a5\u8d85\u65f6\uff01",Toast.LENGTH_SHORT).show());
                }else {
                    try {
                        JSONObject resultData = new JSONObject(result.toString());
                        int state = resultData.getInt("status");
                        if (state == 200) {
                            // The local record is cleared first so a later getFavoriteState lookup
                            // finds nothing for this item.
                            AccCommonData.removeAccDataFormLocal(context, "FAVORITE", accountId, item.id);
                            common.setMessage(context,accountId,item.getItemAuthorID(),
                                    item.id, 0, "unfavorite");
                            removeItem(item);
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "\u5df2\u53d6\u6d88\u6536\u85cf", Toast.LENGTH_SHORT).show());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The index of the listed entry with this item's data id, or -1. A removal reloads the list
     * with new entries, so an entry is found by its id.
     */
    private int indexOf(SubClassifyRvHolder item) {
        // Linear scan returning the first match; with duplicate ids only the first entry is ever
        // found.
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).id == item.id) return i;
        }
        return -1;
    }

    /**
     * Removes the item's row from a reply's thread: its index is found and the entry leaves
     * mValues on the main thread, and the handler tells the list there at once. An item that is
     * no longer listed leaves nothing.
     */
    private void removeItem(final SubClassifyRvHolder item) {
        // Posting puts the index lookup and removal on the handler's thread, so they cannot
        // interleave with binding or with other removals there.
        outHandler.post(() -> {
            int position = indexOf(item);
            if (position < 0) return;
            mValues.remove(position);
            // handleMessage is called directly, not sent, so the notify calls run in the same step
            // as the removal.
            outHandler.handleMessage(outHandler.obtainMessage(HANDLER_REFRESH_ITEM_REMOVE, position));
        });
    }

    /**
     * Holds the adapter weakly, so queued messages do not keep it alive.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<SubClassifyRvAdapter> mTarget;
        OutHandler(SubClassifyRvAdapter adapter){
            mTarget = new WeakReference<>(adapter);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            final SubClassifyRvAdapter adapter = mTarget.get();
            switch (msg.what){
                case HANDLER_REFRESH_ITEM:
                    // The holder's position is read when the message runs, so removals queued
                    // earlier are already taken into account.
                    adapter.notifyItemChanged(((SubClassifyRvAdapter.ViewHolder)msg.obj).getAdapterPosition());
                    break;
                case HANDLER_REFRESH_COVER_PIC:
                    break;
                case HANDLER_REFRESH_ITEM_REMOVE:
                    // The index arrives boxed in obj and is unboxed here.
                    int position = (int)msg.obj;
                    if(adapter.mValues.size() ==0){
                        adapter.forSubClassListener.settTSubClassFragNoDataVisibility(true);
                    }else {
                        adapter.forSubClassListener.settTSubClassFragNoDataVisibility(false);
                    }
                    adapter.notifyItemRemoved(position);
                    // Rebinds from the removed index to the end so rows after it get their new
                    // positions.
                    adapter.notifyItemRangeChanged(position,adapter.mValues.size()-position);
                    // Named listeners registered in ListenerClass are notified after each removal;
                    // any that are not registered are skipped.
                    ListenerClass.ListenerInterface listenerInterface = ListenerClass.getListener("SubClassifyFragment");
                    if(listenerInterface !=null){
                        listenerInterface.listenerInterfaceCall();
                    }
                    ListenerClass.ListenerInterface listenerMain = ListenerClass.getListener("MainLoopPagerFrg");
                    if(listenerMain !=null){
                        listenerMain.listenerInterfaceCall();
                    }
                    break;
                case HANDLER_REFRESH_HEADPIC:
                    Map<String,Object> picMap = (Map<String, Object>) msg.obj;
                    TextView mTv1 = (TextView)picMap.get("tvItemAuthor");
                    RoundedBitmapDrawable bD = (RoundedBitmapDrawable) picMap.get("headPic");
                    if(mTv1 !=null){
                        // Uses the drawable's intrinsic bounds, unlike the 40 by 40 bounds set in
                        // setItemInfo.
                        mTv1.setCompoundDrawablesWithIntrinsicBounds(bD,null,null,null);
                    }
                    break;
                case HANDLER_REFRESH_SUBCLASSIFY:
                    Map<String,Object> map = (Map<String, Object>) msg.obj;
                    TextView mTv2 = (TextView) map.get("object");
                    if(mTv2 !=null && map.get("name")!=null){
                        // The names are joined with a space character as the separator.
                        mTv2.setText(common.listToString((List<String>)Objects.requireNonNull(map.get("name")),' '));
                    }
                  break;
                case HANDLER_REFRESH_ITEM_CNT:
                    ((SubClassifyRvAdapter.ViewHolder)msg.obj).tvItemHotNum.setText(adapter.mValues.get(msg.arg1).getItemHotNum());
                    ((SubClassifyRvAdapter.ViewHolder)msg.obj).tvItemDianZanNum.setText(adapter.mValues.get(msg.arg1).getItemDianZanNum());
                    break;
                case HANDLER_SET_DEFAULT_BACK_PIC:
                    break;
            }
        }
    }

    /**
     * Implemented by the fragment to show or hide its no-data view after removals.
     */
    public interface adapterCallSubClassFragListener {
        void settTSubClassFragNoDataVisibility(boolean isVisibility);
    }
    /**
     * Returns null when there is no context; otherwise the proxy comes from App.getProxy.
     */
    private HttpProxyCacheServer getProxy() {
        return context != null ? App.getProxy(context) : null;
    }
}
