/*
 * Shows a paged list of message rows for one publisher in a RecyclerView; the rows are fetched
 * from the server with HttpURLConnectionUtil and drawn by the inner adapter. queryData loads rows
 * in pages of 60, up to a cap of 100. Each parsed page is appended to itemsList on outHandler, and
 * then mUpdateResults redraws the list. Scrolling near the end requests the next page, and the
 * pull-to-refresh gesture hands refreshing to the host activity. itemsList is the same list object
 * the adapter reads, so changes show up after a notify. Timeouts register a listener through
 * ListenerClass, later answered requests remove it, and row taps reach the host through
 * OnFragMyDetailMsgListener.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.ConformBSD;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ListenerInterface so ListenerClass can call it for colour-mode changes and reloads.
 * The host activity must implement OnFragMyDetailMsgListener, or onAttach throws.
 */
public class MyDetailMessageFrag extends Fragment implements ListenerClass.ListenerInterface {

    /**
     * Bundle key for publisherId; the next key carries the initial colour mode.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Page size for each request. A returned page shorter than this marks the list as fully
     * loaded.
     */
    private static final int loadDataNumPer = 60;
    /**
     * Upper bound on rows shown. queryData trims the last request so that end never goes past this
     * value.
     */
    private static final int maxMsgNum = 100;

    private int publisherId;
    private int presentColorMode;

    private OnFragMyDetailMsgListener mListener;

    private List<MyDetailMessFragItem> itemsList;
    private MyDetailMsgFragRvAdapter adapter;
    private RecyclerView rvMyDetailMessage;
    private Context context;
    private WaveSwipeRefreshLayout wsrMyDetailHis;
    private TextView tvLoading;

    /**
     * True from sending a list request until its callback runs. It blocks overlapping scroll loads
     * and listener-driven reloads.
     */
    private boolean loading;
    /**
     * Set when a page comes back with fewer than loadDataNumPer rows. It stops further scroll
     * loads until an init query resets it.
     */
    private boolean loadDataComplete;

    /**
     * Tracks whether this class name is registered through ListenerClass.addAutoListener. The name
     * is added once per run of timeouts, and removed on the next answered request or in onDestroy.
     */
    private boolean timeOutRefreshReg;

    /**
     * Bound to the looper of the thread that creates the fragment. Network callbacks post list
     * changes and toasts through it.
     */
    private final Handler outHandler = new Handler();
    /**
     * Redraws the whole list, returns it to the first row, shows the completion text once
     * everything is loaded, and stops a running refresh animation. The list updates in queryData,
     * clearMessData and updateData all finish by running it.
     */
    private final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            rvMyDetailMessage.scrollToPosition(0);
            if (loadDataComplete) {
                tvLoading.setText("加载完成......");
            }
            if (wsrMyDetailHis.isRefreshing()) {
                wsrMyDetailHis.setRefreshing(false);
            }
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MyDetailMessageFrag() {
    }

    /**
     * Packs the publisher id and colour mode into arguments, so onCreate can restore them when the
     * framework recreates the fragment.
     */
    public static MyDetailMessageFrag newInstance(int param1, int param2) {
        MyDetailMessageFrag fragment = new MyDetailMessageFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the context gives the fragment its callback target. A host without the interface
        // fails here, not at the first tap.
        if (context instanceof OnFragMyDetailMsgListener) {
            mListener = (OnFragMyDetailMsgListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragMyDetailMsgListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both publisherId and presentColorMode stay 0.
        if (getArguments() != null) {
            publisherId = getArguments().getInt(ARG_PARAM1, 0);
            presentColorMode = getArguments().getInt(ARG_PARAM2, 0);
        }
        // Each fragment instance gets a fresh list. The adapter built in onCreateView holds this
        // same object.
        itemsList = new ArrayList<>();
        context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_detail_his_fragment, container, false);

        rvMyDetailMessage = view.findViewById(R.id.rvMyDetailHis);
        wsrMyDetailHis = view.findViewById(R.id.wsrMyDetailHis);
        ImageView ivClear = view.findViewById(R.id.ivClear);
        tvLoading = view.findViewById(R.id.tvLoading);

        // Must run after wsrMyDetailHis is looked up, because it sets that view's wave colour.
        setPresentColorMode(presentColorMode);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rvMyDetailMessage.setLayoutManager(layoutManager);

        // The adapter outlives a destroyed view for as long as the fragment instance lives. A
        // recreated view therefore reattaches the same adapter and list.
        if (adapter == null) {
            adapter = new MyDetailMsgFragRvAdapter(context, itemsList, publisherId, mListener);
        }
        rvMyDetailMessage.setAdapter(adapter);

        rvMyDetailMessage.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                // Only downward scrolls trigger paging.
                if (dy > 0) {
                    if (manager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager;
                        int visibleItemCount = linearLayoutManager.getChildCount();
                        int totalItemCount = linearLayoutManager.getItemCount();
                        int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                        if (!loadDataComplete && !loading) {
                            // Prefetches when the last visible row is within 20 of the end. For
                            // example, with 60 rows, first visible 35 and 6 visible, 41 >= 40, so
                            // the next page is requested.
                            if (visibleItemCount + pastVisibleItems >= totalItemCount - 20) {
                                tvLoading.setVisibility(View.VISIBLE);
                                tvLoading.setText("加载中......");

                                // Passes the parent fragment, not this one, as the listener handed
                                // to ListenerClass if this request times out.
                                queryData("add", (ListenerClass.ListenerInterface)
                                        getParentFragment());
                            }
                        }
                    }
                }

                // Pull-to-refresh stays enabled only while the first child's top is at or below
                // the list's top edge, meaning the list is at its start. An empty list counts as
                // being at the top.
                int topRowVerticalPosition;
                if (recyclerView.getChildCount() == 0) {
                    topRowVerticalPosition = 0;
                } else {
                    topRowVerticalPosition = recyclerView.getChildAt(0).getTop();
                }
                wsrMyDetailHis.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        // Loads the first page each time the view is created, clearing whatever the list held.
        queryData("init", this);

        wsrMyDetailHis.setColorSchemeColors(Color.WHITE, context.getResources().getColor(
                R.color.colorWhiteTrans));
        wsrMyDetailHis.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 1 s delay, the refresh is handed to the host through
                // myDetailFragCallRefresh and the local spinner is stopped. The null check covers
                // a fragment detached during the delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.myDetailFragCallRefresh();   // 触发父容器启动刷新
                        }
                        if (wsrMyDetailHis.isRefreshing()) {
                            wsrMyDetailHis.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from isFastClick drops the tap, so quick repeats open only one
                // sheet.
                if (ButtonUtils.isFastClick(-1)) {
                    return;
                }

                // Asks for confirmation in a bottom sheet. On confirm with a non-empty list, the
                // server is asked to clear; with an empty list, a toast reports it instead. Cancel
                // does nothing.
                final ConformBSD conformBSD = new ConformBSD(context, R.style.BottomSheetEdit,
                        new ConformBSD.OnClickListener() {
                            @Override
                            public void conform() {
                                if (itemsList.size() > 0) {
                                    clearMessData(publisherId);
                                } else {
                                    Toast.makeText(context, "已为空！", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void cancle() {

                            }
                        });
                conformBSD.setTitleText("确认全部清除");
                conformBSD.show();
            }
        });

        // Registered here and removed in onDestroyView, so colour changes only reach a fragment
        // that has a view.
        ListenerClass.addColorModeListener(this);
        return view;
    }

    @Override
    public void onDestroy() {

        // Drops a timeout registration that is still in place when the fragment is destroyed.
        if (timeOutRefreshReg) {
            ListenerClass.removeAutoListener(MyDetailMessageFrag.class.getName());
            timeOutRefreshReg = false;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Asks the server to refresh the new-message flags for this publisher as the view goes
        // away.
        updateData(this);
        ListenerClass.removeColorModeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later callbacks, such as the delayed refresh, see null instead of a
        // stale host.
        mListener = null;
    }

    /**
     * Loads the avatar for accountId and draws it circle-cropped at 60x60 px as the left drawable
     * of tvName. The Glide target is stored in the view's tag under R.id.tvMyDetailMsgItemName.
     * Before a new load, the previous target for that recycled view is cleared, so an older
     * request cannot overwrite the image of the row now bound. On failure, the noheadpic error
     * drawable is shown at the same size.
     */
    private void getHeadPic(int accountId, final TextView tvName, String headPicStr) {

        // The URL is the head-picture base, then the account id, a slash, the picture name, and
        // finally the token parameter string.
        String sbUrl = HttpURLConnectionUtil.getHeadPicUrlStr() + accountId + "/" + headPicStr
                + HttpURLConnectionUtil.getdTokenParmStr();
        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.noheadpic);
        Object oldTarget = tvName.getTag(R.id.tvMyDetailMsgItemName);
        if (oldTarget instanceof CustomTarget) {
            Glide.with(context).clear((CustomTarget<?>) oldTarget);
        }
        CustomTarget<Drawable> target = Glide.with(context)
                .load(sbUrl)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .apply(requestOptions)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                                                @Nullable Transition<? super Drawable> transition) {
                        resource.setBounds(0, 0, 60, 60);
                        tvName.setCompoundDrawables(resource, null, null, null);
                    }

                    // Nothing is reset on clear, so the old drawable stays until the next load
                    // finishes or fails.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (errorDrawable != null) {
                            errorDrawable.setBounds(0, 0, 60, 60);
                            tvName.setCompoundDrawables(errorDrawable, null, null, null);
                        }
                    }
                });
        tvName.setTag(R.id.tvMyDetailMsgItemName, target);
    }

    // 查询数据记录
    private void queryData(String type, final ListenerClass.ListenerInterface listenerInterface) {
        // Requests a begin and end row range for the publisher. An "init" call clears the list and
        // the completion flag and starts at row 0; any other type continues from the current list
        // size. Trace: init asks for 0 to 60. The next call starts at 60, but 60+60 >= 100, so
        // loadNum becomes 40, end is 100 and a toast shows. A further call starts at 100 and
        // returns at once with the same toast, leaving loading unchanged.
        int startRow;
        int loadNum;

        if (type.equals("init")) {
            itemsList.clear();
            loadDataComplete = false;

            startRow = 0;
            loadNum = loadDataNumPer;
        } else {
            startRow = itemsList.size();
            loadNum = loadDataNumPer;
        }

        if (startRow >= maxMsgNum) {
            Toast.makeText(context, "最多只能显示100条记录！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (loadNum + startRow >= maxMsgNum) {
                loadNum = maxMsgNum - startRow;
                Toast.makeText(context, "最多只能显示100条记录！", Toast.LENGTH_SHORT).show();
            }
        }
        final int endRow = startRow + loadNum;

        // Set only once the request is certain to be sent. The callback clears it on every
        // outcome.
        loading = true;
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("publisherId", publisherId);
        requestMap.put("begin", startRow);
        requestMap.put("end", endRow);

        HttpURLConnectionUtil.post(context, "/my/getMyMsg", requestMap,
                null, null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        // Cleared before parsing, so a failure still lets the next scroll or
                        // listener call load.
                        loading = false;
                        final List<MyDetailMessFragItem> page = new ArrayList<>();
                        // On timeout, the given listener is registered once with ListenerClass
                        // under this class name, and an empty page still flows to the update
                        // below.
                        if (result.equals("timeOut")) {
                            if (!timeOutRefreshReg) {
                                ListenerClass.addAutoListener(context, MyDetailMessageFrag.class.getName(), listenerInterface);
                                timeOutRefreshReg = true;
                            }

                            // Toast needs a Looper thread, so it is shown through outHandler.
                            outHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Any answered request ends the timeout registration.
                            if (timeOutRefreshReg) {
                                ListenerClass.removeAutoListener(MyDetailMessageFrag.class.getName());
                                timeOutRefreshReg = false;
                            }

                            try {
                                JSONObject resultJson = new JSONObject(result.toString());

                                int status = resultJson.getInt("status");
                                if (status == 200) {
                                    String name;
                                    String headPicStr;
                                    String opr1;
                                    String messageDate;
                                    SimpleDateFormat format1;
                                    Date date;
                                    int newFlag;
                                    int dataaccountid;
                                    int dataid;
                                    int classifyid;
                                    int publisherId;
                                    String title1;

                                    JSONArray items = resultJson.getJSONArray("data");
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject objTmp = items.getJSONObject(i);
                                        name = objTmp.getString("name");
                                        // A row with an empty name falls back to its hyid field.
                                        if (name == null || name.equals("")) {
                                            name = objTmp.getString("hyid");
                                        }
                                        // This local shadows the field. It is the row's own
                                        // publisher id stored in the item, while requests keep
                                        // using the field.
                                        publisherId = objTmp.getInt("publisherid");
                                        headPicStr = objTmp.getString("headpic");

                                        opr1 = objTmp.getString("oprate");
                                        // A JSON null title becomes Java null rather than text.
                                        if (!objTmp.isNull("title")) {
                                            title1 = (String) objTmp.get("title");
                                        } else {
                                            title1 = null;
                                        }

                                        messageDate = objTmp.getString("messagedate");
                                        // Parsing and then formatting with the same pattern
                                        // normalises the server string. A value that does not
                                        // parse throws ParseException, which ends the loop.
                                        format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        date = format1.parse(messageDate);
                                        messageDate = format1.format(date);

                                        // Known operation codes are replaced by display text, and
                                        // the two guanzhu codes also blank the title. Unknown
                                        // codes pass through as sent.
                                        switch (opr1) {
                                            case "guanzhu":
                                                opr1 = "关注了你";
                                                title1 = "";
                                                break;
                                            case "unguanzhu":
                                                opr1 = "取消了对你的关注";
                                                title1 = "";
                                                break;
                                            case "comment":
                                                opr1 = "评论了你的";
                                                break;
                                            case "zan":
                                                opr1 = "赞了你的";
                                                break;
                                            case "unzan":
                                                opr1 = "取消了赞你的";
                                                break;
                                            case "read":
                                                opr1 = "欣赏了你的";
                                                break;
                                            case "favorite":
                                                opr1 = "收藏了你的";
                                                break;
                                            case "unfavorite":
                                                opr1 = "取消了收藏你的";
                                                break;
                                        }

                                        newFlag = objTmp.getInt("newflag");
                                        dataaccountid = objTmp.getInt("accountid");
                                        // A missing dataid or classifyid becomes -1, the same
                                        // value the adapter passes when a tap has no target.
                                        if (!objTmp.isNull("dataid")) {
                                            dataid = objTmp.getInt("dataid");
                                        } else {
                                            dataid = -1;
                                        }
                                        if (!objTmp.isNull("classifyid")) {
                                            classifyid = objTmp.getInt("classifyid");
                                        } else {
                                            classifyid = -1;
                                        }

                                        page.add(new MyDetailMessFragItem(
                                                objTmp.getInt("id"), publisherId, name, headPicStr,
                                                opr1, title1, messageDate, newFlag, dataaccountid, dataid, classifyid));
                                    }
                                    // A short page means the server has no more rows, while a full
                                    // 60-row page leaves paging open. A non-200 status adds
                                    // nothing and leaves the flag as it was.
                                    if (page.size() < loadDataNumPer) {
                                        loadDataComplete = true;
                                    }
                                }
                            } catch (JSONException | ParseException e) {
                                // Rows parsed before the failing one stay in page and are still
                                // shown.
                                e.printStackTrace();
                            }
                        }
                        // The list refresh is posted to the handler's thread 300 ms after a
                        // handled response, including non-200 statuses and parse failures, so the
                        // refresh spinner is always stopped. The batch joins the list there.
                        outHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The batch is appended on outHandler's thread, so the adapter
                                // sees the new size together with the notify in mUpdateResults.
                                itemsList.addAll(page);
                                mUpdateResults.run();
                            }
                        }, 300);
                    }
                });
    }

    /**
     * Asks the server to delete the messages for accountId, sending the device sign, the device
     * description and the stored token. On status 200 the local list is emptied and redrawn; any
     * other status shows a failure toast. Unlike the list queries, a timeout here only shows a
     * toast and registers nothing with ListenerClass.
     */
    private void clearMessData(final int accountId) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("accountId", accountId);
        requestMap.put("devSign", common.getDeviceSign(context));
        requestMap.put("devDesc", common.getDevDesc());

        HttpURLConnectionUtil.post(getContext(), "/my/clearMyMsg", requestMap,
                UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        if (result.equals("timeOut")) {
                            // Posted to the main looper because the toast needs a looper thread.
                            // The toast is skipped while context is null.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (context != null) {
                                    Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            try {
                                JSONObject resultJson = new JSONObject(result.toString());
                                int status = resultJson.getInt("status");
                                if (status == 200) {
                                    // 更新列表状态
                                    outHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            itemsList.clear();
                                            mUpdateResults.run();
                                        }
                                    });
                                } else {
                                    outHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "清除失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Sends the publisher id to refreshMsgNewFlag, and on status 200 redraws the list through
     * mUpdateResults. Timeouts are handled as in queryData: one ListenerClass registration on
     * timeout, removed on the next answered request.
     */
    private void updateData(final ListenerClass.ListenerInterface listenerInterface) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("publisherId", publisherId);

        HttpURLConnectionUtil.post(context, "/my/refreshMsgNewFlag", requestMap,
                null, null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        if (result.equals("timeOut")) {
                            if (!timeOutRefreshReg) {
                                ListenerClass.addAutoListener(context, MyDetailMessageFrag.class.getName(), listenerInterface);
                                timeOutRefreshReg = true;
                            }

                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                        } else {
                            if (timeOutRefreshReg) {
                                ListenerClass.removeAutoListener(MyDetailMessageFrag.class.getName());
                                timeOutRefreshReg = false;
                            }

                            try {
                                JSONObject resultJson = new JSONObject(result.toString());

                                int status = resultJson.getInt("status");
                                if (status == 200) {
                                    // 更新列表状态
                                    outHandler.post(mUpdateResults);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Mode 2 and mode 1 use fixed wave colours. Any other mode reads swipeBackColorMy from
     * common.paramMap and uses the default colour when that value is null or the literal pair of
     * quote characters. Any other stored value goes to Color.parseColor and must be in a form it
     * accepts, such as #RRGGBB.
     */
    private void setPresentColorMode(int presentColorMode) {
        if (presentColorMode == 2) {
            wsrMyDetailHis.setWaveColor(getResources().getColor(R.color.colorDarkGray));
        } else if (presentColorMode == 1) {
            wsrMyDetailHis.setWaveColor(getResources().getColor(R.color.colorElightGray));
        } else {
            String colorStr = common.paramMap.get("swipeBackColorMy");
            if (colorStr == null || colorStr.equals("\"\"")) {
                wsrMyDetailHis.setWaveColor(getResources().getColor(R.color.colorMyBackCenter));
            } else {
                int color = Color.parseColor(colorStr);
                wsrMyDetailHis.setWaveColor(color);
            }
        }
    }

    @Override
    public void listenerInterfaceCall() {
        // Reloads from the first page unless a request is in flight. The parent fragment, cast to
        // ListenerInterface, becomes the listener for a timeout during that reload.
        if (!loading) {
            queryData("init", (ListenerClass.ListenerInterface) getParentFragment());
        }
    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    @Override
    public void listenerCallSetColorMode() {
        // Reads the current mode from the App instance; requireNonNull throws if the fragment has
        // no activity.
        int colorMode = (((App) Objects.requireNonNull(getActivity()).getApplication()).getPresentColorMode());
        setPresentColorMode(colorMode);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragMyDetailMsgListener {
        /**
         * Row taps call this. A name tap passes the fragment's publisherId, the row's account id
         * and -1 for both ids. A data tap passes -1, publisherId, and the row's dataId and
         * classifyid.
         */
        void onFragMyDetailMsgCall(int accountId, int msgPusherId, int dataId, int classifyId);

        /**
         * Called a second after a pull-to-refresh, so the host can start its own refresh.
         */
        void myDetailFragCallRefresh();
    }

    /**
     * Binds MyDetailMessFragItem rows. mValues is the fragment's itemsList itself, so fragment
     * changes appear after a notify. Avatars come from the fragment's getHeadPic, and taps are
     * forwarded to listener.
     */
    class MyDetailMsgFragRvAdapter extends RecyclerView.Adapter<MyDetailMsgFragRvAdapter.ViewHolder> {

        private final List<MyDetailMessFragItem> mValues;
        private final int publisherId;
        final OnFragMyDetailMsgListener listener;
        private Context context;

        MyDetailMsgFragRvAdapter(Context context, List<MyDetailMessFragItem> items, int publisherId,
                                 OnFragMyDetailMsgListener listener) {
            mValues = items;
            this.publisherId = publisherId;
            this.listener = listener;
            this.context = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Replaces the constructor context with the parent's context for inflating rows.
            context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(
                    R.layout.my_detail_msg_frag_holder, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            MyDetailMessFragItem item = mValues.get(position);
            holder.tvMyDetailMsgItemName.setText(item.getAccountName());
            holder.tvMyDetailMsgItemOpr.setText(item.getOpr());
            holder.tvMyDetailMsgItemData.setText(item.getDataTitle());
            // newFlag 0 shows the new-message marker; any other value hides it.
            if (item.getNewFlag() == 0) {
                holder.tvMyDetailMsgItemNew.setVisibility(View.VISIBLE);
            } else {
                holder.tvMyDetailMsgItemNew.setVisibility(View.GONE);
            }
            holder.tvMydetailMsgDate.setText(mValues.get(position).getMessageDate());
            getHeadPic(item.getAccountId(), holder.tvMyDetailMsgItemName, item.getHeadPicStr());
            // Clicks read the position at tap time through getAdapterPosition, so a row that moved
            // after binding still resolves to its current item.
            holder.tvMyDetailMsgItemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFragMyDetailMsgCall(publisherId,
                            mValues.get(holder.getAdapterPosition()).getAccountId(), -1, -1);
                }
            });
            holder.tvMyDetailMsgItemData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFragMyDetailMsgCall(-1, publisherId,
                            mValues.get(holder.getAdapterPosition()).getDataId(),
                            mValues.get(holder.getAdapterPosition()).getClassifyid());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Caches the five text views of one row so that binding skips findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvMyDetailMsgItemName;
            private final TextView tvMyDetailMsgItemOpr;
            private final TextView tvMyDetailMsgItemData;
            private final TextView tvMyDetailMsgItemNew;
            private final TextView tvMydetailMsgDate;

            ViewHolder(View itemView) {
                super(itemView);

                tvMyDetailMsgItemName = itemView.findViewById(R.id.tvMyDetailMsgItemName);
                tvMyDetailMsgItemOpr = itemView.findViewById(R.id.tvMyDetailMsgItemOpr);
                tvMyDetailMsgItemData = itemView.findViewById(R.id.tvMyDetailMsgItemData);
                tvMyDetailMsgItemNew = itemView.findViewById(R.id.tvMyDetailMsgItemNew);
                tvMydetailMsgDate = itemView.findViewById(R.id.tvMydetailMsgDate);
            }
        }
    }
}
