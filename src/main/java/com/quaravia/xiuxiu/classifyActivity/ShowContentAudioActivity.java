/*
 * Shows a vertical, page-by-page list of audio items that opens on one item, grows from the server
 * as the user scrolls, and plays the current page. onCreate reads the starting ids, counts and
 * flags from the intent bundle. queryDataInfoCnt fetches the starting item as the first row, then
 * calls refreshListData; through queryData this picks one of three list requests. Each request
 * callback parses JSON rows into a page, which joinPage appends to the shared showList on the main
 * thread. The loading flag stops the scroll listener from asking for another page while one is
 * pending.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
 * Implements ListenerClass.ListenerInterface so that the request callbacks can register this
 * activity with ListenerClass.addAutoListener after a timeout; all three interface callbacks are
 * empty here.
 */
public class ShowContentAudioActivity extends ContainerActivity implements ListenerClass.ListenerInterface{

    /**
     * True while a request is pending. Each request method sets it on entry, and callbacks or
     * ShowHandler clear it. The scroll listener loads no further page while it is true.
     */
    private boolean loading;
    /**
     * Id of the item the screen was opened on, from the bundle's DATAID. It is fetched first by
     * queryDataInfoCnt and then sent as excDataId with every list request.
     */
    private int mDataID;
    /**
     * Starts as the bundle's PUBLISHERID and is replaced by the publisherid of the fetched
     * starting item; it is the publisherId passed to getDataListMy.
     */
    private int mPublishID;
    private int mClassifyID;
    private CheckBox cbClassifyPersion;
    private CheckBox cbShowContentAuto;
    /**
     * Records that this activity is registered with ListenerClass after a timeout, so repeated
     * timeouts register it only once and the next non-timeout reply removes it.
     */
    private boolean timeOutRefreshReg;
    /**
     * Publish date, read count and like count of the starting item. queryDataInfoCnt overwrites
     * the bundle values with the server's, and every later page request sends them as the position
     * to continue from.
     */
    private String publishDate;
    private int readCnt;
    private int zanCnt;
    /**
     * Chooses the list order in queryData: 0 by like count, 1 by read count, anything else by
     * publish date.
     */
    private int sortFlag;
    /**
     * Chooses the request in queryData when isMyHyFlag is true: 0 and 1 go to getDataListMy with
     * different status codes, 2 to getDataListMyFa.
     */
    private int myItemFlag;
    private boolean isMySpace;
    private boolean isMyHyFlag;
    /**
     * Account id read in onCreate; -1 is treated as not logged in when the person checkbox is
     * first set.
     */
    private int mAccountID;
    private int mSubClassifyID;

    private static final int REQUEST_CODE_LOGIN = 111;
    private static final int REQUEST_CODE_MY = 222;
    /**
     * Message codes handled by ShowHandler: FINISH_QUERY_DATA redraws the whole list,
     * HANDLER_MSG_REFRESHRV announces a range of appended rows.
     */
    private static final int FINISH_QUERY_DATA = 4;
    private static final int HANDLER_MSG_REFRESHRV = 11111;

    private RecyclerView rvShowContentAudio;

    private ShowContentAudioRvAdapter adapter;


    /**
     * Row data shared with the adapter by reference. Rows are appended in place, so that list
     * object must stay the same one for the adapter to see them.
     */
    private List<SubClassifyRvHolderAudio> showList;
    private ShowHandler showHandler;
    /**
     * Holder of the page now playing. The page callbacks set it, and volume keys, resume, login
     * results and onDestroy use it; it is null until the first page has a holder.
     */
    private ShowContentAudioRvAdapter.ViewHolder curViewHolder;
    /**
     * Layout position of the current page, kept by the page callbacks and used by autoPlayNext to
     * find the next row.
     */
    private int mCurrentPosition;

    private ShowContentRvLayoutManager mShowContentRvLayoutManager;

    /**
     * Handles list update messages on the main thread. It holds the activity only through a
     * WeakReference, so a pending message does not keep a destroyed activity reachable; once the
     * activity is gone a message is dropped.
     */
    private static class ShowHandler extends Handler {
        private final WeakReference<ShowContentAudioActivity> mTarget;
        ShowHandler(ShowContentAudioActivity target) {
            mTarget = new WeakReference<>(target);
        }
        @Override
        public void handleMessage(Message msg) {
            // Either known message makes this method return before touching the activity when
            // target is null.
            ShowContentAudioActivity target = mTarget.get();

            switch (msg.what){
                case HANDLER_MSG_REFRESHRV:
                    if (target == null) {
                        return;
                    }
                    // arg1 is the first new position and arg2 the last list index. Example: begin
                    // 20, list grown to 41 rows, gives arg1 21, arg2 40 and a count of 20.
                    target.adapter.notifyItemRangeInserted(msg.arg1, msg.arg2-msg.arg1+1);
                    break;
                case FINISH_QUERY_DATA:
                    if (target == null) {
                        return;
                    }
                    // Redraws every row; queryDataInfoCnt sends this after adding the starting
                    // item.
                    target.adapter.notifyDataSetChanged();
                    break;
                default:
                    // Unknown codes return here and leave loading untouched.
                    return;
            }

            // Reached only after one of the two known messages, so a finished list update also
            // ends the loading state.
            target.loading = false;
        }
    }


    /**
     * The page joins the list on the main thread, where the adapter is told of it at once. begin
     * is the page's request start, as the refresh message expects.
     */
    private void joinPage(final List<SubClassifyRvHolderAudio> showList, final List<SubClassifyRvHolderAudio> page, final int begin) {
        // Adding to the list and notifying the adapter run in the same main-thread task, so the
        // adapter never sees a list size it has not been told about. handleMessage is called
        // directly inside that task instead of sending the message through the queue.
        showHandler.post(() -> {
            showList.addAll(page);
            showHandler.handleMessage(showHandler.obtainMessage(HANDLER_MSG_REFRESHRV, begin + 1, showList.size() - 1));
        });
    }

    /**
     * Requests one page of the general list from /show/getDataList. The callback turns each
     * returned row into a SubClassifyRvHolderAudio and appends the page through joinPage only when
     * the reply status is 200. A timeout, another status or a JSONException adds nothing, and
     * every path ends by clearing loading.
     */
    private void getDataList(final Context context, final List<SubClassifyRvHolderAudio> showList, int classifyId,
                             int subClassifyId, int status, String sort, String queryText, int begin, int end,
                             int zanCnt, int readCnt, String publishDate, final int excDataId,
                             final ListenerClass.ListenerInterface listener){
        this.loading = true;
        Map<String, Object> params = new HashMap<>();
        params.put("classifyId", classifyId);
        params.put("subClassifyId", subClassifyId);
        params.put("status", status);
        params.put("sort", sort);
        params.put("queryText", queryText);
        params.put("begin", begin);
        params.put("end", end);
        params.put("zanCnt", zanCnt);
        params.put("readCnt", readCnt);
        params.put("publishDate", publishDate);
        params.put("excDataId", excDataId);

        HttpURLConnectionUtil.CallBack mCall = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                final List<SubClassifyRvHolderAudio> page = new ArrayList<>();

                // The request helper reports a timeout as the string timeOut instead of a JSON
                // body.
                if(result.equals("timeOut")){
                    if(!timeOutRefreshReg){
                        ListenerClass.addAutoListener(context, ShowContentAudioActivity.class.getName(), listener);
                        timeOutRefreshReg = true;
                    }
                    // The callback runs on a thread with no looper, and Toast needs one, so the
                    // toast is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                }
                else{
                    if(timeOutRefreshReg){
                        ListenerClass.removeAutoListener(ShowContentAudioActivity.class.getName());
                        timeOutRefreshReg = false;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            JSONArray data = jsonObject.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                int dataId = item.getInt("dataid");
                                String publisherName = item.getString("publishername");
                                // An empty publishername falls back to the row's hyid so the row
                                // still shows a name.
                                if (publisherName == null || publisherName.equals("")) {
                                    publisherName = item.getString("hyid");
                                }

                                SubClassifyRvHolderAudio holder;
                                page.add(holder = new SubClassifyRvHolderAudio(
                                        dataId,
                                        null,
                                        item.getString("datapic"),
                                        item.getString("title"),
                                        String.valueOf(item.getInt("readcnt")),
                                        item.getInt("classifyid"),
                                        item.getString("subclassifyname"),
                                        item.getInt("publisherid"),
                                        publisherName,
                                        item.getString("headpic"),
                                        String.valueOf(0),
                                        null,
                                        String.valueOf(item.getInt("zancnt")),
                                        null,
                                        item.getInt("status"),
                                        item.getString("content"),
                                        item.getString("publishdate"),
                                        item.getString("duration"),
                                        item.getString("otherinfo"),
                                        item.getInt("flag1")
                                ));
                            }
                            // Reached only after every row parsed; a JSONException on any row
                            // skips this call, so a partly parsed page is never added.
                            joinPage(showList, page, begin);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loading = false;
            }
        };
        HttpURLConnectionUtil.post(context, "/show/getDataList", params, null, null, mCall);
    }

    /**
     * Requests one page of the user's own items from /show/getDataListMy; replies are parsed into
     * rows as in getDataList. Unlike getDataList, joinPage runs on every path. A timeout or
     * non-200 reply joins an empty page. A JSONException joins the rows parsed before the failing
     * one.
     */
    private void getDataListMy(final Context context, final List<SubClassifyRvHolderAudio> showList, int classifyId,
                               int publisherId, int dataId, int status, String sort, int begin, int end,
                               int zanCnt, int readCnt, String publishDate, final int excDataId,
                               final ListenerClass.ListenerInterface listener){
        this.loading = true;
        Map<String, Object> params = new HashMap<>();
        params.put("classifyId", classifyId);
        params.put("publisherId", publisherId);
        params.put("dataId", dataId);
        params.put("status", status);
        params.put("sort", sort);
        params.put("begin", begin);
        params.put("end", end);
        params.put("zanCnt", zanCnt);
        params.put("readCnt", readCnt);
        params.put("publishDate", publishDate);
        params.put("excDataId", excDataId);

        HttpURLConnectionUtil.CallBack mCall = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                final List<SubClassifyRvHolderAudio> page = new ArrayList<>();

                if(result.equals("timeOut")){
                    if(!timeOutRefreshReg){
                        ListenerClass.addAutoListener(context, ShowContentAudioActivity.class.getName(), listener);
                        timeOutRefreshReg = true;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                }
                else{
                    if(timeOutRefreshReg){
                        ListenerClass.removeAutoListener(ShowContentAudioActivity.class.getName());
                        timeOutRefreshReg = false;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            JSONArray data = jsonObject.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                int itemDataId = item.getInt("dataid");
                                String publisherName = item.getString("publishername");
                                if (publisherName == null || publisherName.equals("")) {
                                    publisherName = item.getString("hyid");
                                }

                                page.add(new SubClassifyRvHolderAudio(
                                        itemDataId,
                                        null,
                                        item.getString("datapic"),
                                        item.getString("title"),
                                        String.valueOf(item.getInt("readcnt")),
                                        item.getInt("classifyid"),
                                        item.getString("subclassifyname"),
                                        item.getInt("publisherid"),
                                        publisherName,
                                        item.getString("headpic"),
                                        String.valueOf(0),
                                        null,
                                        String.valueOf(item.getInt("zancnt")),
                                        null,
                                        item.getInt("status"),
                                        item.getString("content"),
                                        item.getString("publishdate"),
                                        item.getString("duration"),
                                        item.getString("otherinfo"),
                                        item.getInt("flag1")));
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // loading is cleared before the page is posted to the main thread, so the scroll
                // listener may start the next request before these rows reach the list.
                loading = false;
                joinPage(showList, page, begin);
            }
        };
        HttpURLConnectionUtil.post(context, "/show/getDataListMy", params, null, null, mCall);
    }

    /**
     * Requests one page from /show/getDataListMyFa for the given account id. It parses and joins
     * the reply like getDataListMy, except that the subclassifyname position of each row is filled
     * with null.
     */
    private void getDataListMyFa(final Context context, final List<SubClassifyRvHolderAudio> showList, int classifyId,
                                 int accountId, int status, String sort, int begin, int end,
                                 int zanCnt, int readCnt, String publishDate, final int excDataId,
                                 final ListenerClass.ListenerInterface listener){
        this.loading = true;
        Map<String, Object> params = new HashMap<>();
        params.put("classifyId", classifyId);
        params.put("accountId", accountId);
        params.put("status", status);
        params.put("sort", sort);
        params.put("begin", begin);
        params.put("end", end);
        params.put("zanCnt", zanCnt);
        params.put("readCnt", readCnt);
        params.put("publishDate", publishDate);
        params.put("excDataId", excDataId);

        HttpURLConnectionUtil.CallBack mCall = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                final List<SubClassifyRvHolderAudio> page = new ArrayList<>();

                if(result.equals("timeOut")){
                    if(!timeOutRefreshReg){
                        ListenerClass.addAutoListener(context, ShowContentAudioActivity.class.getName(), listener);
                        timeOutRefreshReg = true;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                }
                else{
                    if(timeOutRefreshReg){
                        ListenerClass.removeAutoListener(ShowContentAudioActivity.class.getName());
                        timeOutRefreshReg = false;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            JSONArray data = jsonObject.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                // publisherid is read before dataid here, so a row missing either
                                // key throws before it is added.
                                int publisherId = item.getInt("publisherid");
                                int dataId = item.getInt("dataid");

                                String publisherName = item.getString("publishername");
                                if (publisherName == null || publisherName.equals("")) {
                                    publisherName = item.getString("hyid");
                                }
                                page.add(new SubClassifyRvHolderAudio(
                                        dataId,
                                        null,
                                        item.getString("datapic"),
                                        item.getString("title"),
                                        String.valueOf(item.getInt("readcnt")),
                                        item.getInt("classifyid"),
                                        null,
                                        publisherId,
                                        publisherName,
                                        item.getString("headpic"),
                                        String.valueOf(0),
                                        null,
                                        String.valueOf(item.getInt("zancnt")),
                                        null,
                                        item.getInt("status"),
                                        item.getString("content"),
                                        item.getString("publishdate"),
                                        item.getString("duration"),
                                        item.getString("otherinfo"),
                                        item.getInt("flag1")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loading = false;
                joinPage(showList, page, begin);
            }
        };
        HttpURLConnectionUtil.post(context, "/show/getDataListMyFa", params, null, null, mCall);
    }

    /**
     * Turns the screen's flags into request parameters and starts the matching list request. Every
     * branch sends classifyId minus one. mDataID is passed as excDataId, and the like count, read
     * count and date say where to continue.
     */
    private void queryData(Context context, List<SubClassifyRvHolderAudio> showList, int classifyId,
                           int subClassifyId, boolean isMyHyFlag, int myItemFlag, int publisherId, int sortFlag,
                           int begin, int end, int zanCnt, int readCnt, String publishDate){
        // General list, fetched with status 2. The sort key decides which cursor values are kept:
        // 0 gives zancnt with readCnt -1, 1 gives readcnt with zanCnt -1. Any other value gives
        // publishdate with both counts -1 and the date as cursor. The date is sent as an empty
        // string unless the list is sorted by date.
        if(!isMyHyFlag){
            final int sort_type_zan = 0;
            final int sort_type_read = 1;
            String sort;
            int dataId;
            String sortDate = "";
            if(sortFlag == sort_type_zan){
                sort = "zancnt";
                dataId = mDataID;
                readCnt = -1;
            }else if(sortFlag == sort_type_read){
                sort = "readcnt";
                dataId = mDataID;
                zanCnt = -1;
            }else{
                sort = "publishdate";
                dataId = mDataID;
                sortDate = publishDate;
                zanCnt = -1;
                readCnt = -1;
            }
            getDataList(context, showList, classifyId-1, subClassifyId, 2, sort, "", begin, end, zanCnt, readCnt, sortDate, dataId,this);
        }
        else{
            final int my_flag_showing = 0;
            final int my_flag_all = 1;
            final int my_flag_fa = 2;
            int status;
            // Own items are always sorted by publishdate with both counts -1. Flag 0 asks for
            // status 30, flag 1 for status 2 on another user's space and 12 on the user's own
            // space. Flag 2 queries by mAccountID instead of the publisher. Any other flag sends
            // no request.
            if(myItemFlag == my_flag_showing){
                classifyId--;
                status = 30;
                getDataListMy(context, showList, classifyId, publisherId, -1, status, "publishdate", begin,
                        end, -1, -1, publishDate, mDataID, this);
            }else if(myItemFlag == my_flag_all) {
                classifyId--;
                if(!isMySpace){
                    status = 2;
                }
                else{
                    status = 12;
                }
                getDataListMy(context, showList, classifyId, publisherId, -1, status, "publishdate", begin,
                        end, -1, -1, publishDate, mDataID, this);
            }else if(myItemFlag == my_flag_fa){
                getDataListMyFa(context, showList, classifyId-1, mAccountID, 2,
                        "publishdate", begin, end, -1, -1, publishDate, mDataID, this);
            }
        }
    }

    /**
     * Fetches the single item the screen was opened on from /show/getDataInfoCnt. On status 200
     * its publisher, date and counts become the activity's cursor fields, the item is added as the
     * first row and the first list page is requested. On a timeout or status 300 the activity
     * shows a centred toast and finishes itself; other statuses change nothing but loading.
     */
    private void queryDataInfoCnt(final Context context, int dataId, int status) {
        this.loading = true;//loading数据标志，防止查询过频
        Map<String, Object> params = new HashMap<>();
        params.put("dataid", dataId);
        params.put("status", status);

        HttpURLConnectionUtil.CallBack mCall = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {

                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast toast = Toast.makeText(context, "网络连接超时，请检查网络...", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        Intent intent = new Intent();
                        intent.putExtra("timeOut", true);
                        // A timeout finishes with RESULT_OK plus a timeOut extra set to true, so
                        // the caller can tell it apart from a plain back press, which also returns
                        // RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    });

                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            int dataId = data.getInt("dataid");
                            mPublishID = data.getInt("publisherid");
                            String publisherName = data.getString("publishername");
                            if(publisherName == null || publisherName.equals("")){
                                publisherName= data.getString("hyid");
                            }
                            publishDate = data.getString("publishdate");
                            zanCnt = data.getInt("zancnt");
                            readCnt = data.getInt("readcnt");
                            // showList is still empty when this reply arrives, because onCreate
                            // starts with a new or cleared list, so this item becomes row 0.
                            showList.add(new SubClassifyRvHolderAudio(
                                    dataId,
                                    null,
                                    data.getString("datapic"),
                                    data.getString("title"),
                                    String.valueOf(readCnt),
                                    data.getInt("classifyid"),
                                    data.getString("subclassifyname"),
                                    mPublishID,
                                    publisherName,
                                    data.getString("headpic"),
                                    String.valueOf(0),
                                    null,
                                    String.valueOf(zanCnt),
                                    null,
                                    data.getInt("status"),
                                    data.getString("content"),
                                    data.getString("publishdate"),
                                    data.getString("duration"),
                                    data.getString("otherinfo"),
                                    data.getInt("flag1")));

                            showHandler.sendEmptyMessage(FINISH_QUERY_DATA);

                            // The first list page is requested only now, because its cursor values
                            // (like count, read count, publish date) come from the item just
                            // parsed. Type init makes it start at begin 0.
                            refreshListData(ShowContentAudioActivity.this, mClassifyID, mSubClassifyID,
                                    isMyHyFlag, myItemFlag, mPublishID, sortFlag, "init", zanCnt, readCnt, publishDate);
                        }else if(status == 300){
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast toast = Toast.makeText(context, "抱歉！没有取到数据，可能发布者已撤消发布...", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                Intent intent = new Intent();
                                // Status 300 finishes with RESULT_CANCELED and an intent with no
                                // extras.
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loading = false;
            }
        };
        HttpURLConnectionUtil.post(context, "/show/getDataInfoCnt", params, null, null, mCall);
    }

    /**
     * Reports whether the auto play checkbox is ticked.
     */
    public boolean getAutoSw(){
        return cbShowContentAuto.isChecked();
    }

    /**
     * Scrolls one row past the current page. mCurrentPosition is not changed here; it moves when
     * the layout manager reports the new page through onPageSelected.
     */
    public void autoPlayNext(){
        rvShowContentAudio.smoothScrollToPosition(this.mCurrentPosition+1);
    }

    /**
     * Computes the request range and passes it on to queryData. For type init the range is 0 to
     * 20. Otherwise begin is the last index of the list: with 21 rows begin is 20 and end 40.
     */
    private void refreshListData(Context context, int classifyId, int subClassifyId,
                                 boolean isMyHyFlag, int myItemFlag, int publisherId, int sortFlag, String type, int zanCnt, int readCnt, String publishDate){
        int begin = 0;
        if(!type.equals("init")){
            begin = showList.size()-1;
        }
        int end = begin+20;
        queryData(context, showList, classifyId, subClassifyId, isMyHyFlag,
                myItemFlag, publisherId, sortFlag, begin, end, zanCnt, readCnt, publishDate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login or any return from the personal space redraws the current
        // holder's shared info and bottom bar.
        boolean refreshFlag = false;
        switch(requestCode){
            case REQUEST_CODE_LOGIN:
                switch(resultCode){
                    case RESULT_OK://登录成功
                        cbClassifyPersion.setChecked(true);
                        refreshFlag = true;
                        break;

                    case RESULT_CANCELED://登录失败
                        break;
                }
                break;

            case REQUEST_CODE_MY:
                switch(resultCode){
                    case RESULT_OK://退出登录
                        // The person checkbox is unticked only when the personal space reports
                        // isExit as true.
                        if(data.getBooleanExtra("isExit", false)){
                            cbClassifyPersion.setChecked(false);
                        }
                        break;

                    case RESULT_CANCELED://没有退出登录
                        break;
                }
                // Set for both result codes, so returning from the personal space always refreshes
                // the current holder.
                refreshFlag = true;
                break;
        }
        if(refreshFlag){
            adapter.refreshCommonInfoAndBBar(curViewHolder);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_content_audio_aty);

        //取数据
        Bundle bd = getIntent().getBundleExtra("BUNDLE");
        // Without a BUNDLE extra every field keeps its Java default (0, false or null), and the
        // item with id 0 is requested.
        if(bd!=null){
            mDataID = bd.getInt("DATAID");
            mPublishID = bd.getInt("PUBLISHERID");
            mClassifyID = bd.getInt("CLASSIFYID");
            mSubClassifyID = bd.getInt("SUBCLASSIFYID");
            isMyHyFlag = bd.getBoolean("ISMYHYFLAG");
            isMySpace = bd.getBoolean("ISMYSPACE");
            myItemFlag = bd.getInt("MYITEMFLAG");
            publishDate = bd.getString("PUBLISHDATE");
            zanCnt = bd.getInt("ZANCNT");
            readCnt = bd.getInt("READCNT");
            sortFlag = bd.getInt("SORTFLAG");
        }

        common.setStatusBarTextColor(this,true);
        TextView tvClassifyBack = findViewById(R.id.tvClassifyDetailBack);
        cbClassifyPersion = findViewById(R.id.cbClassifyPersion);
        rvShowContentAudio = findViewById(R.id.rvShowContentAudio);
        ConstraintLayout rlClassifyDetail = findViewById(R.id.rlClassifyDetailBack);
        // Pads the header down by the status bar height so its contents start below the status
        // bar.
        rlClassifyDetail.setPadding(0,common.getStatusBarHeight(this),0,0);
        //复选框
        cbClassifyPersion = findViewById(R.id.cbClassifyPersion);
        cbShowContentAuto = findViewById(R.id.cbShowContentAuto);
        //handler
        showHandler = new ShowHandler(this);
        //数据表
        if(showList == null){
            showList = new ArrayList<>();
        }
        else{
            showList.clear();
        }
        mAccountID = UpdateAccountId.readAccountId(this);
        // The adapter also receives the account id and the my-space and classify flags read above,
        // so these must be set before this line.
        adapter = new ShowContentAudioRvAdapter(showList, this, mAccountID,
                isMyHyFlag, isMySpace, mClassifyID, getSupportFragmentManager());
        rvShowContentAudio.setAdapter(adapter);

        mShowContentRvLayoutManager = new ShowContentRvLayoutManager(this);

        // Playback follows the layout manager's page events. On start, the first visible row is
        // played. A page that leaves the screen is paused and marked for a refresh. A newly
        // selected page is played and becomes curViewHolder.
        mShowContentRvLayoutManager.setOnPageChangedListener(new ShowContentRvLayoutManager.OnPageChangedListener() {
            @Override
            public void onPageInitComplete() {
                int pos = mShowContentRvLayoutManager.findFirstVisibleItemPosition();
                // findFirstVisibleItemPosition returns -1 when no row is laid out;
                // mCurrentPosition then keeps its old value.
                if (pos != -1) {
                    mCurrentPosition = pos;
                }

                ShowContentAudioRvAdapter.ViewHolder holder = (ShowContentAudioRvAdapter.ViewHolder) rvShowContentAudio.findViewHolderForLayoutPosition(mCurrentPosition);
                if (holder != null) {
                    holder.startPlay(holder);
                    curViewHolder = holder;
                }
            }

            @Override
            public void onPageRelease(int position, boolean isNext) {
                if (mCurrentPosition == position) {
                    ShowContentAudioRvAdapter.ViewHolder holder = (ShowContentAudioRvAdapter.ViewHolder) rvShowContentAudio.findViewHolderForLayoutPosition(mCurrentPosition);
                    if (holder != null) {
                        holder.pausePlay(holder);
                        // Flags the paused holder so that onPageSelected refreshes its shared info
                        // and bottom bar if the user comes back to it.
                        holder.setNeedRefreshCommonInfo(true);
                    }
                }
            }

            @Override
            public void onPageSelected(int position, boolean isBottom) {
                // Selecting the page that is already current does nothing, so the same holder is
                // not started twice.
                if (mCurrentPosition == position) return;
                ShowContentAudioRvAdapter.ViewHolder holder = (ShowContentAudioRvAdapter.ViewHolder) rvShowContentAudio.findViewHolderForLayoutPosition(position);
                if (holder != null) {
                    holder.startPlay(holder);
                    curViewHolder = holder;
                    if (holder.isNeedRefreshCommonInfo()) {
                        adapter.refreshCommonInfoAndBBar(holder);
                    }
                }

                // Updated even when no holder is found at that position, so the next release event
                // still matches.
                mCurrentPosition = position;
            }
        });

        mShowContentRvLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvShowContentAudio.setLayoutManager(mShowContentRvLayoutManager);

        //初始化选择
        if(mAccountID == -1){
            cbClassifyPersion.setChecked(false);
        }else{
            cbClassifyPersion.setChecked(true);
        }
        if(isMyHyFlag){
            cbClassifyPersion.setVisibility(View.GONE);
        }

        //返回事件
        tvClassifyBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //登录选项卡
        cbClassifyPersion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_UP:
                        if(!cbClassifyPersion.isChecked()){
                            Intent intentLogin = new Intent(ShowContentAudioActivity.this, LoginActivity.class);
                            startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
                        }else{
                            final BottomSheetDialog bsdClassifyPersion = new BottomSheetDialog(ShowContentAudioActivity.this, R.style.BottomSheetEdit);
                            @SuppressLint("InflateParams") View viewSheet = View.inflate(ShowContentAudioActivity.this, R.layout.delete_conform_bsd, null);
                            final TextView tvYes = viewSheet.findViewById(R.id.tvBsdOkMydetail);
                            tvYes.setText("是");
                            final TextView tvNo = viewSheet.findViewById(R.id.tvBsdNoMydetail);
                            tvNo.setText("否");
                            TextView tvTitle = viewSheet.findViewById(R.id.tvBsdTitleMydetail);
                            tvTitle.setText("是否要进入个人空间？");
                            bsdClassifyPersion.setContentView(viewSheet);
                            Window mWindow = bsdClassifyPersion.getWindow();
                            if (mWindow != null) {
                                // Clears the background of the sheet's container view so the
                                // inflated layout's own background shows.
                                mWindow.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
                            }
                            bsdClassifyPersion.show();
                            tvYes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intentMy = new Intent(ShowContentAudioActivity.this, MyActivity.class);
                                    // Opens the personal space with ISTOMYSPACE set to true; the
                                    // result comes back to onActivityResult under REQUEST_CODE_MY.
                                    intentMy.putExtra("ISTOMYSPACE", true);
                                    startActivityForResult(intentMy, REQUEST_CODE_MY);
                                    bsdClassifyPersion.dismiss();
                                }
                            });
                            tvNo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    bsdClassifyPersion.dismiss();
                                }
                            });
                        }
                        break;

                }
                return true;
            }
        });

        cbShowContentAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Toast.makeText(ShowContentAudioActivity.this, "自动播放打开", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(ShowContentAudioActivity.this, "自动播放关闭", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //取数据
        if(isMyHyFlag){
            queryDataInfoCnt(this, mDataID, -1);
        }
        else{
            queryDataInfoCnt(this, mDataID, 2);
        }

        //添加滑动意图监听
        rvShowContentAudio.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Only downward scrolls can start a load. A page is requested when the last
                // visible row is within two of the end. Example: 21 rows, first visible 19 and one
                // child visible gives 20, which is at least 19.
                if (dy > 0 && layoutManager instanceof LinearLayoutManager) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItemCount = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    if (!loading) {
                        if ((visibleItemCount + pastVisibleItemCount) >= totalItemCount - 2) {
                            // Setting loading here, before the request method sets it again, stops
                            // further scroll events during this call from queuing a second
                            // request.
                            loading = true;
                            refreshListData(ShowContentAudioActivity.this, mClassifyID, mSubClassifyID,
                                    isMyHyFlag, myItemFlag, mPublishID, sortFlag, "add", zanCnt, readCnt, publishDate);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void listenerInterfaceCallBack(){
    }

    @Override
    public void listenerCallSetColorMode( ) {
    }

    @Override
    public void listenerInterfaceCall() {
    }


    @Override
    protected void onDestroy() {
        // Runs the adapter's recycle handling for the holder still on screen before the activity
        // is torn down, then releases every holder's player and effects.
        if(curViewHolder != null){
            adapter.onViewRecycled(curViewHolder);
        }
        adapter.releaseHolders();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keycode,KeyEvent event) {
        switch(keycode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN://降低音量
            case KeyEvent.KEYCODE_VOLUME_UP://增加音量
                if (curViewHolder != null) {
                    curViewHolder.onKeyDown(keycode, event);
                }
                return true;
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    protected void onResume() {
        // Brings the current holder's volume bar in line on each resume; curViewHolder is still
        // null before the first page has played.
        adapter.refreshVolSeekBar(curViewHolder);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_OK and an empty intent, with no timeOut extra.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }


}
