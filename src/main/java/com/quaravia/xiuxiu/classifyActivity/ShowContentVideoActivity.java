/*
 * Shows a vertically paged list of video items, starting from the item passed in the launching
 * bundle and growing in pages fetched from the server. onCreate takes one of two paths. It either
 * seeds the list with the passed item and requests the first page, or it first asks the server for
 * that item's details and requests the page once they arrive. queryData picks one of three list
 * endpoints by the "my" and item flags. Each response is parsed into a page that joinPage appends
 * on the main thread, after which ShowHandler notifies the adapter and clears the loading flag. A
 * scroll listener requests the next page near the end of the list, guarded by that flag, and a
 * header checkbox leads to login or the personal space.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.login.LoginActivity;
import com.quaravia.xiuxiu.my.MyActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ListenerClass.ListenerInterface so it can be handed to ListenerClass as the listener
 * when a page request times out.
 */
public class ShowContentVideoActivity extends ContainerActivity implements ListenerClass.ListenerInterface {
    private ShowContentVideoRvAdapter adapter;
    private ShowContentRvLayoutManager mShowContentRvLayoutManager;
    /**
     * The same list object is passed to the adapter's constructor in onCreate. The seed item, the
     * detail item and every fetched page are appended to it.
     */
    private List<SubClassifyRvHolder> showList;
    /**
     * Handed to the adapter alongside showList; this class only creates or clears it.
     */
    private List<ShowContentVideoRvAdapter.ViewHolder> holerList;
    private CheckBox cbClassifyPersion;
    /**
     * Read from UpdateAccountId in onCreate. -1 leaves the header checkbox unchecked, and the
     * value is sent as the account for the item-flag-2 list.
     */
    private int mAccountID;
    /**
     * Chooses between the public list endpoint (false) and the "my" endpoints (true). When true,
     * the header checkbox is hidden and the detail lookup sends status -1 instead of 2.
     */
    private boolean isMyHyFlag;
    private boolean isMySpace;
    private String mTitle;
    private String contentProxyUrl;
    private String imItemImagePath;
    private String publishDate;
    /**
     * Id of the item the screen opened on. It is sent as excDataId on every list request and as
     * the id for the detail lookup.
     */
    private int mDataID;
    /**
     * Publisher of the opening item, replaced by the server value in queryDataInfoCnt.
     * refreshListData passes it as the account argument of queryData.
     */
    private int mPublishID;
    private int mClassifyID;
    private int mSubClassifyID;
    /**
     * With isMyHyFlag set, 0 and 1 select getDataListMy with different statuses and 2 selects
     * getDataListMyFa; any other value sends no list request.
     */
    private int myItemFlag;
    /**
     * zanCnt, readCnt and publishDate come from the opening item and are sent on list requests.
     * queryData replaces the ones the chosen sort does not use.
     */
    private int zanCnt;
    private int readCnt;
    /**
     * 0 sorts by zancnt, 1 by readcnt, any other value by publishdate.
     */
    private int sortFlag;
    /**
     * Page position last reported by the layout manager callbacks; only those callbacks write it.
     */
    private int mCurrentPosition;
    private int commentFlag;
    /**
     * Set while a request is outstanding so the scroll listener does not start a second page load.
     * Each response callback clears it, and ShowHandler clears it again after the adapter is
     * notified.
     */
    private boolean loading;
    /**
     * True while this activity is registered with ListenerClass after a timeout. This way the
     * listener is added only once and is removed on the next non-timeout reply.
     */
    private boolean timeOutRefreshReg;

    private ShowHandler showHandler;
    /**
     * Message codes handled by ShowHandler; their values only need to differ from each other.
     */
    private static final int HANDLER_MSG_REFRESHRV = 11111;
    private static final int FINISH_QUERY_DATA = 4;
    /**
     * Request codes told apart in onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN=111;
    private static final int REQUEST_CODE_MY=222;

    /**
     * None of the three ListenerInterface callbacks does anything in this class.
     */
    @Override
    public void listenerCallSetColorMode() {

    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    @Override
    public void listenerInterfaceCall() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both known request codes end by refreshing the adapter's shared info and bottom bar,
        // passing the request name as a string.
        switch (requestCode){
            case REQUEST_CODE_LOGIN:
                // Only a successful login checks the box and refreshes; a cancelled login leaves
                // both the checkbox and the adapter unchanged.
                if(resultCode==RESULT_OK){
                    cbClassifyPersion.setChecked(true);
                    adapter.refreshCommonInfoAndBBar("REQUEST_CODE_LOGIN");
                }
                break;
            case REQUEST_CODE_MY:
                // The personal space reports a logout through the isExit extra, which unchecks the
                // box. The adapter is refreshed whatever the result code.
                if(resultCode==RESULT_OK){
                    boolean isExitFlag=data.getBooleanExtra("isExit",false);
                    if(isExitFlag){
                        cbClassifyPersion.setChecked(false);
                    }
                }
                adapter.refreshCommonInfoAndBBar("REQUEST_CODE_MY");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with no extras. The timeout exit in queryDataInfoCnt instead sends
        // RESULT_OK plus timeOut=true, and the missing-data exit sends RESULT_CANCELED.
        Intent it=new Intent();
        setResult(RESULT_OK,it);
        finish();
        super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_content_video_aty);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("BUNDLE");
        // Without the BUNDLE extra, every field keeps its default (0, false or null).
        // contentProxyUrl is then null, so onCreate takes the detail-lookup branch for data id 0.
        if(bundle!=null) {
            mDataID = bundle.getInt("DATAID");
            mPublishID = bundle.getInt("PUBLISHERID");
            mClassifyID = bundle.getInt("CLASSIFYID");
            mSubClassifyID = bundle.getInt("SUBCLASSIFYID");
            isMyHyFlag = bundle.getBoolean("ISMYHYFLAG");
            isMySpace = bundle.getBoolean("ISMYSPACE");
            myItemFlag = bundle.getInt("MYITEMFLAG");
            mTitle = bundle.getString("ITEMTITLE");
            contentProxyUrl = bundle.getString("CONTENTPROXYURL");
            imItemImagePath = bundle.getString("IMITEMIMAGEPATH");
            publishDate = bundle.getString("PUBLISHDATE");
            zanCnt = bundle.getInt("ZANCNT");
            readCnt = bundle.getInt("READCNT");
            sortFlag = bundle.getInt("SORTFLAG");
            commentFlag=bundle.getInt("commentFlag");
        }

        mAccountID=UpdateAccountId.readAccountId(this);
        RecyclerView rvShowContentVideo = findViewById(R.id.rvShowContentVideo);

        //设置界面头部的padding(statusBar)
        ConstraintLayout clClassifyDetailHeadBar = findViewById(R.id.rlClassifyDetailHeadBar);
        int statusBarHeight=common.getStatusBarHeight(this);
        clClassifyDetailHeadBar.setPadding(0,statusBarHeight,0,0);
        TextView tvBack = findViewById(R.id.tvClassifyDetailBack);
        cbClassifyPersion=findViewById(R.id.cbClassifyPersion);

        showHandler=new ShowHandler(ShowContentVideoActivity.this);

        // On a fresh instance both lists are null and are created here; the clear branches only
        // matter if onCreate runs again on the same instance.
        if (showList == null) {
            showList = new ArrayList<>();
        } else {
            showList.clear();
        }

        if (holerList == null) {
            holerList = new ArrayList<>();
        } else {
            holerList.clear();
        }

        // The adapter receives showList itself, so later appends followed by notify calls are what
        // update the screen.
        adapter = new ShowContentVideoRvAdapter(showList,holerList, ShowContentVideoActivity.this,mAccountID,isMyHyFlag,isMySpace,mClassifyID, getSupportFragmentManager());
        rvShowContentVideo.setAdapter(adapter);

        mShowContentRvLayoutManager = new ShowContentRvLayoutManager(this);
        mShowContentRvLayoutManager.setOnPageChangedListener(new ShowContentRvLayoutManager.OnPageChangedListener() {
            @Override
            public void onPageInitComplete() {
                // findFirstVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when nothing
                // is laid out; in that case the old position is kept.
                int currentP=mShowContentRvLayoutManager.findFirstVisibleItemPosition();
                if(currentP!=-1){
                    mCurrentPosition=currentP;
                }
            }

            @Override
            public void onPageSelected(int position, boolean isBottom) {
                //滑动到同一个位置的时候跳过(手指左右滑动屏幕)
                if(mCurrentPosition==position){
                    return;
                }

                //位置改变的回调
                mCurrentPosition=position;
            }

            @Override
            public void onPageRelease(int position, boolean isNext) {
            }
        });
        mShowContentRvLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvShowContentVideo.setLayoutManager(mShowContentRvLayoutManager);

        //先使用传入的数据填充并播放视频
        if(contentProxyUrl!=null&&contentProxyUrl.length()!=0){
            SubClassifyRvHolder holder=new SubClassifyRvHolder();
            holder.setItemAuthorID(mPublishID);
            holder.setId(mDataID);
            holder.setItemTitle(mTitle);
            holder.setVideoUrlStr(contentProxyUrl);
            holder.setItemImagePath(imItemImagePath);
            holder.setCommentFlag(commentFlag);
            showList.add(holder);
            adapter.notifyDataSetChanged();

            refreshListData(this, mClassifyID, mSubClassifyID, isMyHyFlag, myItemFlag, mPublishID, sortFlag, "init", zanCnt,readCnt,publishDate);
        }else{
            //重新获取参数
            if (isMyHyFlag) {
                queryDataInfoCnt(this, mDataID, -1);
            }else{
                queryDataInfoCnt(this, mDataID, 2);
            }
        }
        if(mAccountID==-1){
            //没有登录
            cbClassifyPersion.setChecked(false);
        }else{
            cbClassifyPersion.setChecked(true);
        }

        // INVISIBLE keeps the checkbox's space in the header layout while hiding it.
        if(isMyHyFlag){
            cbClassifyPersion.setVisibility(View.INVISIBLE);
        }

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Returning true consumes every touch, so the checkbox never toggles itself. Its checked
        // state changes only through setChecked in onCreate and onActivityResult.
        cbClassifyPersion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 1 is MotionEvent.ACTION_UP, so login or the dialog opens once per tap, on
                // release.
                if (event.getAction() == 1) {
                    //登录或进入个人空间
                    //如果已经登录，就进入，否则就进入登录界面
                    if (!cbClassifyPersion.isChecked()) {
                        Intent intent = new Intent(ShowContentVideoActivity.this, LoginActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    } else {
                        //已经登录,询问是否要进入我的空间
                        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ShowContentVideoActivity.this);
                        View customView = View.inflate(ShowContentVideoActivity.this, R.layout.delete_conform_bsd, null);
                        TextView bsdOk = customView.findViewById(R.id.tvBsdOkMydetail);
                        bsdOk.setText("是");
                        TextView bsdNo = customView.findViewById(R.id.tvBsdNoMydetail);
                        bsdNo.setText("否");
                        TextView bsdTitle = customView.findViewById(R.id.tvBsdTitleMydetail);
                        bsdTitle.setText("是否要进入个人空间？");

                        bottomSheetDialog.setContentView(customView);
                        //去除弹出框背景色
                        Window window=bottomSheetDialog.getWindow();
                        // getWindow may return null; the transparent background is then skipped
                        // but the dialog still shows.
                        if(window!=null){
                            View bottomSheet = window
                                    .findViewById(R.id.design_bottom_sheet);
                            bottomSheet.setBackgroundResource(android.R.color.transparent);
                        }
                        bottomSheetDialog.show();
                        //确定
                        bsdOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ShowContentVideoActivity.this, MyActivity.class);
                                intent.putExtra("ISTOMYSPACE",true);
                                startActivityForResult(intent, REQUEST_CODE_MY);
                                bottomSheetDialog.dismiss();
                            }
                        });
                        //取消
                        bsdNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bottomSheetDialog.dismiss();
                            }
                        });
                    }
                }
                return true;
            }
        });

        rvShowContentVideo.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // 滚动状态变化回调
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // 只有上拉加载（dy>0）且使用的是LinearLayoutManager时生效
                if (dy > 0 && layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;

                    // 获取关键参数
                    int visibleItemCount = linearManager.getChildCount();       // 可视项数量
                    int totalItemCount = linearManager.getItemCount();          // 总数据量
                    // Despite its name, this holds findFirstVisibleItemPosition, which also counts
                    // a partly visible first item.
                    int firstCompletelyVisibleItemPosition = linearManager.findFirstVisibleItemPosition(); // 第一个可见项的位置

                    if(!loading) {
                        // Loads when the last visible item is within two of the end. Example: with
                        // 21 items, 1 child on screen and the first visible at 18, 1 + 18 = 19 >=
                        // 21 - 2, so the next page is requested; at 17 the sum of 18 falls short.
                        if ((visibleItemCount + firstCompletelyVisibleItemPosition)>= (totalItemCount-2)) {
                            //接近底部，加载更多
                            loading = true;
                            refreshListData(ShowContentVideoActivity.this, mClassifyID, mSubClassifyID, isMyHyFlag, myItemFlag, mPublishID, sortFlag, "add", zanCnt,readCnt,publishDate);
                        }
                    }
                }
            }
        });
    }

    /**
     * Public entry for refreshing the adapter's bottom bar from outside this activity.
     */
    public void refreshBBar(){
        adapter.refreshBBar();
    }

    /**
     * Created in onCreate on the main thread, so it is bound to the main looper and its posts run
     * there. It holds the activity only weakly, and each known case returns early once the
     * activity has been collected.
     */
    private static class ShowHandler extends Handler{
        private final WeakReference<ShowContentVideoActivity> mTarget;

        ShowHandler(ShowContentVideoActivity target) {
            this.mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowContentVideoActivity toTarget=mTarget.get();
            switch (msg.what) {
                case HANDLER_MSG_REFRESHRV:
                    if (toTarget == null) {
                        return;
                    }
                    // 通知RecyclerView更新显示
                    toTarget.adapter.notifyItemRangeInserted(msg.arg1, msg.arg2-msg.arg1+1);
                    break;
                case FINISH_QUERY_DATA:
                    if (toTarget == null) {
                        return;
                    }
                    // Sent after queryDataInfoCnt appends the opening item, when no inserted range
                    // is passed, so the whole list is rebound.
                    toTarget.adapter.notifyDataSetChanged();
                    break;
                default:
                    // Unknown codes return before loading is touched.
                    return;
            }
            // Reached only by the two known codes with a live activity.
            toTarget.loading=false;
        }
    }

    /**
     * The page joins the list on the main thread, where the adapter is told of it at once. begin
     * is the page's request start, as the refresh message expects.
     */
    private void joinPage(final List<SubClassifyRvHolder> showList, final List<SubClassifyRvHolder> page, final int begin) {
        // handleMessage is called directly inside the posted runnable rather than sent. The insert
        // notice therefore follows the append in the same main-thread step, with nothing queued
        // between them.
        showHandler.post(() -> {
            showList.addAll(page);
            showHandler.handleMessage(showHandler.obtainMessage(HANDLER_MSG_REFRESHRV, begin + 1, showList.size() - 1));
        });
    }

    private void getDataList(final Context context, final List<SubClassifyRvHolder> showList, int mClassifyID, int mSubClassifyID, int mReleaseStated, String getDataListSortType, String searchText, int showVideoDataListBeginNo,int showVideoDataListEndNo,int zanNum,int readNum,String oldPublishDate, int excDataId, final ListenerClass.ListenerInterface listenerInterface) {
        // The callback clears this once the reply is handled, and ShowHandler clears it again
        // after notifying the adapter.
        loading=true;
        Map<String,Object> map=new HashMap<>();
        map.put("classifyId",mClassifyID);
        map.put("subClassifyId",mSubClassifyID);
        map.put("status",mReleaseStated);
        map.put("sort",getDataListSortType);
        map.put("queryText",searchText);
        map.put("begin",showVideoDataListBeginNo);
        map.put("end",showVideoDataListEndNo);
        map.put("zanCnt",zanNum);
        map.put("readCnt",readNum);
        map.put("publishDate",oldPublishDate);
        map.put("excDataId",excDataId);

        // The callback receives either the string timeOut or the response body, and items are read
        // only when the body's status is 200.
        HttpURLConnectionUtil.post(context, "/show/getDataList", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                final List<SubClassifyRvHolder> page = new ArrayList<>();
                if(result.equals("timeOut")){
                    // A timeout registers this activity with ListenerClass under its class name,
                    // once, until a later non-timeout reply removes it.
                    if(!timeOutRefreshReg) {
                        ListenerClass.addAutoListener(context, ShowContentVideoActivity.class.getName(), listenerInterface);
                        timeOutRefreshReg=true;
                    }
                    // The Toast is posted to the main looper, as this callback's thread has none.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                }else {
                    if (timeOutRefreshReg) {
                        ListenerClass.removeAutoListener(ShowContentVideoActivity.class.getName());
                        timeOutRefreshReg = false;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int resultCode = jsonObject.getInt("status");
                        if (resultCode == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Each array element becomes one holder. Every key read with getInt or
                            // getString must be present, or a JSONException ends the loop.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);
                                int Id = data.getInt("dataid");
                                int publisherid = data.getInt("publisherid");
                                String publishername=data.getString("publishername");
                                // An empty publisher name falls back to the hyid value.
                                if(publishername==null||publishername.equals("")){
                                    publishername=data.getString("hyid");
                                }

                                page.add(new SubClassifyRvHolder(
                                        Id,//dataid
                                        null,
                                        data.getString("datapic"),
                                        data.getString("title"),
                                        String.valueOf(data.getInt("readcnt")),
                                        data.getInt("classifyid"),
                                        data.getString("subclassifyname"),
                                        publisherid,
                                        publishername,
                                        data.getString("headpic"),
                                        String.valueOf(0),
                                        null,
                                        String.valueOf(data.getInt("zancnt")),
                                        null, data.getInt("status"),
                                        data.getString("content"),
                                        data.getString("publishdate"),
                                        null,
                                        data.getInt("flag1")));
                            }
                            // Only a status-200 reply reaches joinPage here. Any other status, a
                            // timeout or a parse error leaves the list and adapter untouched, and
                            // a JSONException thrown part-way discards the items already parsed.
                            joinPage(showList, page, showVideoDataListBeginNo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loading=false;
            }
        });
    }

    private void getDataListMy(final Context context, final List<SubClassifyRvHolder> showList, int mClassifyID, int mPublisherID, int mDataID, int mReleaseStatd, String getDataListSortType, int showVideoDataListBeginNo,int showVideoDataListEndNo,int zanNum,int readNum,String oldPublishDate, int excDataId, final ListenerClass.ListenerInterface listenerInterface) {
        // Same flow as getDataList against /show/getDataListMy, sending a publisher and data id in
        // place of the subclassify id and search text.
        loading=true;
        Map<String,Object> map=new HashMap<>();
        map.put("classifyId",mClassifyID);
        map.put("publisherId",mPublisherID);
        map.put("dataId",mDataID);
        map.put("status",mReleaseStatd);
        map.put("sort",getDataListSortType);
        map.put("begin",showVideoDataListBeginNo);
        map.put("end",showVideoDataListEndNo);
        map.put("zanCnt",zanNum);
        map.put("readCnt",readNum);
        map.put("publishDate",oldPublishDate);
        map.put("excDataId",excDataId);

        HttpURLConnectionUtil.post(context, "/show/getDataListMy", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                final List<SubClassifyRvHolder> page = new ArrayList<>();
                if(result.equals("timeOut")){
                    if(!timeOutRefreshReg) {
                        ListenerClass.addAutoListener(context, ShowContentVideoActivity.class.getName(), listenerInterface);
                        timeOutRefreshReg=true;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                }else {
                    if (timeOutRefreshReg) {
                        ListenerClass.removeAutoListener(ShowContentVideoActivity.class.getName());
                        timeOutRefreshReg = false;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int resultCode = jsonObject.getInt("status");
                        if (resultCode == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);
                                int DataId = data.getInt("dataid");
                                String publishername=data.getString("publishername");
                                if(publishername==null||publishername.equals("")){
                                    publishername=data.getString("hyid");
                                }

                                page.add(new SubClassifyRvHolder(
                                        DataId,//dataid
                                        null,
                                        data.getString("datapic"),
                                        data.getString("title"),
                                        String.valueOf(data.getInt("readcnt")),
                                        data.getInt("classifyid"),
                                        data.getString("subclassifyname"),
                                        data.getInt("publisherid"),
                                        publishername,
                                        data.getString("headpic"),
                                        String.valueOf(0),
                                        null,
                                        String.valueOf(data.getInt("zancnt")),
                                        null, data.getInt("status"),
                                        data.getString("content"),
                                        data.getString("publishdate"),
                                        null,
                                        data.getInt("flag1")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loading=false;
                // Unlike getDataList, the page is joined after every reply, including a timeout,
                // another status or a JSONException. Items parsed before an exception are kept,
                // and an empty page yields a zero-length insert notice.
                joinPage(showList, page, showVideoDataListBeginNo);
            }
        });
    }

    /**
     * Used for item flag 2. It sends an account id and the stored token instead of a publisher,
     * and leaves the subclassify name null in each holder.
     */
    private void getDataListMyFa(final Context context, final List<SubClassifyRvHolder> showList, int mClassifyID, int accountID, int mReleaseStatd, String getDataListSortType, int showVideoDataListBeginNo,int showVideoDataListEndNo,int zanNum,int readNum,String oldPublishDate, int excDataId, final ListenerClass.ListenerInterface listenerInterface) {
        loading=true;
        Map<String,Object> map=new HashMap<>();
        map.put("classifyId",mClassifyID);
        map.put("accountId",accountID);
        map.put("status",mReleaseStatd);
        map.put("sort",getDataListSortType);
        map.put("begin",showVideoDataListBeginNo);
        map.put("end",showVideoDataListEndNo);
        map.put("zanCnt",zanNum);
        map.put("readCnt",readNum);
        map.put("publishDate",oldPublishDate);
        map.put("excDataId",excDataId);
        map.put("token",UpdateAccountId.getToken(this));

        HttpURLConnectionUtil.post(context, "/show/getDataListMyFa", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                final List<SubClassifyRvHolder> page = new ArrayList<>();
                if(result.equals("timeOut")){
                    if(!timeOutRefreshReg) {
                        ListenerClass.addAutoListener(context, ShowContentVideoActivity.class.getName(), listenerInterface);
                        timeOutRefreshReg=true;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                }else {
                    if (timeOutRefreshReg) {
                        ListenerClass.removeAutoListener(ShowContentVideoActivity.class.getName());
                        timeOutRefreshReg = false;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int resultCode = jsonObject.getInt("status");
                        if (resultCode == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);
                                int publisherId=data.getInt("publisherid");
                                int DataId = data.getInt("dataid");
                                String publishername=data.getString("publishername");
                                if(publishername==null||publishername.equals("")){
                                    publishername=data.getString("hyid");
                                }

                                page.add(new SubClassifyRvHolder(
                                        DataId,//dataid
                                        null,
                                        data.getString("datapic"),
                                        data.getString("title"),
                                        String.valueOf(data.getInt("readcnt")),
                                        data.getInt("classifyid"),
                                        null,
                                        publisherId,
                                        publishername,
                                        data.getString("headpic"),
                                        String.valueOf(0),
                                        null,
                                        String.valueOf(data.getInt("zancnt")),
                                        null, data.getInt("status"),
                                        data.getString("content"),
                                        data.getString("publishdate"),
                                        null,
                                        data.getInt("flag1")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loading=false;
                // As in getDataListMy, the page is joined whatever the reply was.
                joinPage(showList, page, showVideoDataListBeginNo);
            }
        });
    }

    private void queryData(Context context, List<SubClassifyRvHolder> showList, int classifyID, int subClassifyID, boolean isMyHyFlag, int myItemFlag, int myAccountID, int sortFlag, int showDataListBeginNo, int showDataListEndNo, int zanNum, int readNum, String oldPublishDate) {

        // The public list always sends status 2, and each count the chosen sort does not use is
        // replaced by -1. The publish date is also blanked for the two count sorts.
        if (!isMyHyFlag) {
            int queryStatus = 2;//默认为2
            String sort;
            int excDataId;
            // Example: sortFlag 1 with zanNum 5 and readNum 9 sends sort readcnt, zanCnt -1,
            // readCnt 9 and an empty publishDate.
            if (sortFlag == 0) {//按照点赞数
                sort = "zancnt";
                readNum=-1;
                excDataId=mDataID;
                oldPublishDate="";
            }else if (sortFlag == 1) {//按照阅读数
                sort = "readcnt";
                zanNum =-1;
                excDataId=mDataID;
                oldPublishDate="";
            }else {//按照最新  时间
                sort = "publishdate";
                zanNum =-1;
                readNum=-1;
                excDataId=mDataID;
            }

            // classifyID is sent minus one on every list endpoint, and the search text from this
            // screen is always empty.
            getDataList(context, showList, classifyID-1, subClassifyID, queryStatus, sort, "", showDataListBeginNo, showDataListEndNo,zanNum,readNum,oldPublishDate,excDataId, this);
        } else {
            //获取"我的"列表
            if (myItemFlag == 0) {
                // Item flag 0 sends status 30, and item flag 1 sends 12 in the personal space and
                // 2 elsewhere. Both pass -1 as the data id and as both counts.
                getDataListMy(context, showList, classifyID-1, myAccountID, -1, 30, "publishdate", showDataListBeginNo, showDataListEndNo, -1,-1,oldPublishDate,mDataID, this);
            } else if (myItemFlag == 1) {
                int queryStatus;
                if (!isMySpace) {
                    queryStatus = 2;
                } else {
                    queryStatus = 12;
                }
                getDataListMy(context, showList, classifyID-1, myAccountID, -1, queryStatus, "publishdate", showDataListBeginNo, showDataListEndNo, -1,-1,oldPublishDate,mDataID, this);
            } else if (myItemFlag == 2) {
                // This branch sends the mAccountID field rather than the myAccountID parameter,
                // which callers fill with mPublishID. A myItemFlag other than 0, 1 or 2 sends
                // nothing, so loading stays as the caller left it.
                getDataListMyFa(context, showList, classifyID-1, mAccountID, 2, "publishdate", showDataListBeginNo, showDataListEndNo, -1,-1,oldPublishDate,mDataID, this);
            }
        }
    }

    private void queryDataInfoCnt(final Context context,int mDataID,int mReleaseStated){
        // Holds off scroll loads until the details arrive.
        loading=true;
        Map<String,Object> map=new HashMap<>();
        map.put("dataid",mDataID);
        map.put("status",mReleaseStated);

        HttpURLConnectionUtil.post(context, "/show/getDataInfoCnt", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // A timeout ends the screen on the main thread, showing a centered toast and
                // returning RESULT_OK with timeOut=true.
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast toast = Toast.makeText(context, "网络连接超时，请检查网络...", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        Intent returnIntent=new Intent();
                        returnIntent.putExtra("timeOut",true);
                        setResult(RESULT_OK,returnIntent);
                        finish();
                    });
                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int resultCode = jsonObject.getInt("status");
                        if (resultCode == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            int dataId = data.getInt("dataid");
                            // The server values replace the bundle's fields, so the list requests
                            // that follow use them.
                            mPublishID=data.getInt("publisherid");
                            String publishername=data.getString("publishername");
                            if(publishername==null||publishername.equals("")){
                                publishername=data.getString("hyid");
                            }
                            publishDate=data.getString("publishdate");
                            zanCnt=data.getInt("zancnt");
                            readCnt=data.getInt("readcnt");

                            // The detail item is appended from the callback, and FINISH_QUERY_DATA
                            // then rebinds the whole list on the main thread.
                            showList.add(new SubClassifyRvHolder(
                                    dataId,//dataid
                                    null,
                                    data.getString("datapic"),
                                    data.getString("title"),
                                    String.valueOf(readCnt),
                                    data.getInt("classifyid"),
                                    data.getString("subclassifyname"),
                                    mPublishID,
                                    publishername,
                                    data.getString("headpic"),
                                    String.valueOf(0),
                                    null,
                                    String.valueOf(zanCnt),
                                    null, data.getInt("status"),
                                    data.getString("content"),
                                    data.getString("publishdate"),
                                    null,
                                    data.getInt("flag1")));
                            showHandler.sendEmptyMessage(FINISH_QUERY_DATA);
                            // Uses the fresh counts and date. The list now holds one item, so the
                            // first page's insert notice starts at position 1.
                            refreshListData(ShowContentVideoActivity.this, mClassifyID, mSubClassifyID, isMyHyFlag, myItemFlag, mPublishID, sortFlag, "init",zanCnt,readCnt,publishDate);
                        }else if(resultCode==300){
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast toast = Toast.makeText(context, "抱歉！没有取到数据，可能发布者已撤消发布...", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                Intent returnIntent=new Intent();
                                setResult(RESULT_CANCELED,returnIntent);
                                finish();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                loading=false;
            }
        });
    }

    private void refreshListData(Context context, int classifyID, int subClassifyID, boolean isMyHyFlag, int myItemFlag, int myAccountID, int sortFlag, String insertMode,int zanCnt,int readCnt,String publishDate) {
        // init always starts at 0 whatever the list holds; otherwise begin is the index of the
        // last item. Example: 21 items give begin 20 and end 40.
        int beginNum=0;
        if (insertMode.equals("init")) {
            beginNum=0;
        }else {
            beginNum=showList.size()-1;
        }
        int endNum=beginNum+20;
        queryData(context, showList, classifyID, subClassifyID, isMyHyFlag, myItemFlag, myAccountID, sortFlag, beginNum, endNum,zanCnt,readCnt,publishDate);
    }
}
