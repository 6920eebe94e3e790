/*
 * Shows the account's recently viewed items in a list, with wave-style pull-to-refresh and a
 * button that clears all of them. getRecentData posts a page request and parses the JSON rows into
 * MyDetailHisRvItem objects. It then posts to outHandler, which appends them to recentList, the
 * list the adapter also holds, and runs refreshRecentData to notify the adapter and clear the
 * loading flag. After a timeout the fragment registers itself with ListenerClass, so
 * listenerInterfaceCall reloads once connections recover. That registration is dropped on the next
 * non-timeout reply or in onDestroy. The color-mode listener is added in onCreateView and removed
 * in onDestroyView, and the host activity must implement OnMyDetailHisFragListener.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.ConformBSD;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyDetailHisFrag#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyDetailHisFrag extends Fragment implements ListenerClass.ListenerInterface {
    /**
     * Argument keys: onCreate reads param1 as the account ID and param2 as the color mode.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private int accountID;
    private int presentColorMode;
    private OnMyDetailHisFragListener mListener;
    private MyDetailHisRvAdapter hisRvAdapter;
    private WaveSwipeRefreshLayout wsrMyDetailHis;
    /**
     * Replaced in onCreate and then handed to the adapter in onCreateView. From that point the
     * adapter and this fragment share the same object, so it must not be reassigned.
     */
    private List<MyDetailHisRvItem> recentList = new ArrayList<>();
    /**
     * True while this fragment is registered with ListenerClass under its class name for a reload
     * after reconnection.
     */
    private boolean timeOutRefreshReg;  //超时刷新注册标志
    /**
     * Set when a page request starts and cleared when its reply or refresh arrives. The reconnect
     * reload and pull-to-refresh both skip while it is true.
     */
    private boolean loading;    //数据正在加载标志
    private Context context;
    /**
     * Bound to the Looper of the thread that constructs the fragment. List changes, adapter
     * notifications and toasts are all posted through it.
     */
    private final Handler outHandler = new Handler();

    public MyDetailHisFrag() {
        // Required empty public constructor
    }

    //根据业务情况更新界面 刷新数据
    private final Runnable refreshRecentData = new Runnable() {
        @Override
        public void run() {
            hisRvAdapter.notifyDataSetChanged();
            loading = false;
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyDetailHisFrag.
     */
    public static MyDetailHisFrag newInstance(int param1, int param2) {
        // Packs the account ID as param1 and the color mode as param2. onCreate reads them back.
        MyDetailHisFrag fragment = new MyDetailHisFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the server to delete the account's recent history. On status 200 the list is emptied
     * and the adapter refreshed through outHandler. Other statuses show a failure toast, and a
     * timeout shows the timeout toast.
     */
    private void clearRecentData(int accountId) {
        final Map<String, Object> param = new HashMap<>();
        param.put("accountId", accountId);
        param.put("devSign", common.getDeviceSign(context));
        param.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(getContext(), "/my/clearRecentData", param, UpdateAccountId.getToken(context), null,new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                loading = false;
                if (result.equals("timeOut")) {  //超时退出
                    outHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(context != null) {
                                Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(String.valueOf(result));
                        int status = jsonObject.getInt("status");
                        if (status == 200) {  //成功返回数据
                            outHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recentList.clear();
                                    refreshRecentData.run();
                                }
                            });
                        } else {   //失败
                            // Toast needs a Looper, so it is posted to the thread that owns
                            // outHandler.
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

    //获取近期浏览
    private void getRecentData(int accountId, final String method, final ListenerClass.ListenerInterface listenerInterface) {
        int position;
        if (method.equals("init") || method.equals("sort")) {
            recentList.clear();
            position = 0;
        } else {
            position = recentList.size();
        }
        loading = true;
        final Map<String, Object> param = new HashMap<>();
        param.put("accountId", accountId);
        param.put("begin", position);
        param.put("end", 50);
        HttpURLConnectionUtil.post(getContext(), "/my/getRecentData", param, UpdateAccountId.getToken(context), null,new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                loading = false;
                if (result.equals("timeOut")) {  //超时退出
                    // Registers at most once across repeated timeouts, so the reconnect callback
                    // calls listenerInterfaceCall only once.
                    if (!timeOutRefreshReg) {
                        // registered under the fragment's class name, the same key removed below and in onDestroy
                        ListenerClass.addAutoListener(context, MyDetailHisFrag.class.getName(), listenerInterface);
                        timeOutRefreshReg = true;
                    }

                    outHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(context != null) {
                                Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    JSONObject jsonObject = null;
                    try {
                        // Any non-timeout reply, even a failed status, ends the reconnect
                        // registration.
                        if (timeOutRefreshReg) {
                            ListenerClass.removeAutoListener(MyDetailHisFrag.class.getName());
                            timeOutRefreshReg = false;
                        }
                        jsonObject = new JSONObject(String.valueOf(result));
                        int status = jsonObject.getInt("status");
                        if (status == 200) {  //成功返回数据
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            final List<MyDetailHisRvItem> page = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jo = jsonArray.getJSONObject(i);
                                String publisherName = jo.getString("publishername");
                                // An empty publisher name falls back to the row's "hyid" value.
                                if (publisherName == null || publisherName.equals("")) {
                                    publisherName = jo.getString("hyid");
                                }
                                page.add(new MyDetailHisRvItem(jo.getInt("dataid"),
                                        jo.getString("datapic"),
                                        jo.getString("title"),
                                        jo.getInt("accountid"),
                                        publisherName,
                                        jo.getString("headpic"),
                                        0, 0,
                                        jo.getInt("classifyid"),
                                        jo.getString("classifyname"),
                                        jo.getString("readdate")));
                            }
                            // The refresh is posted only when the list or the page has rows. When
                            // both are empty, nothing is posted.
                            if (recentList.size() + page.size() > 0) {
                                outHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recentList.addAll(page);
                                        refreshRecentData.run();
                                    }
                                });
                            }
                        } else {   //失败
                            loading = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loading = false;
                    }
                }
            }

        });
    }

    /**
     * Mode 2 and mode 1 use fixed grays. Any other mode uses the "swipeBackColorMy" value from
     * common.paramMap, and the default color is used when that value is missing or is a quoted
     * empty string. Color.parseColor throws IllegalArgumentException for text it cannot parse.
     */
    private void setPresentColorMode(int mode) {
        if (mode == 2) {
            wsrMyDetailHis.setWaveColor(getResources().getColor(R.color.colorDarkGray));
        }else if(mode == 1){
            wsrMyDetailHis.setWaveColor(getResources().getColor(R.color.colorElightGray));
        }else{
            String colorStr = common.paramMap.get("swipeBackColorMy");
            if(colorStr == null || colorStr.equals("\"\"")){
                wsrMyDetailHis.setWaveColor(getResources().getColor(R.color.colorMyBackCenter));
            }else{
                int color = Color.parseColor(colorStr);
                wsrMyDetailHis.setWaveColor(color);
            }
        }
    }

    @Override
    public void listenerCallSetColorMode() {  //颜色模式变化时调用adatper或fragment
        // Requires an attached activity, since requireNonNull throws when getActivity() returns
        // null.
        setPresentColorMode(((App) Objects.requireNonNull(getActivity()).getApplication()).getPresentColorMode());
        //在这里根据情况设置 0晴 1阴 2夜
    }

    @Override
    public void listenerInterfaceCall() //全部服务连接恢复时自动调用此函数
    {
        // Skipped while a request is running, so a reconnect never starts a second overlapping
        // load.
        if(!loading) {
            getRecentData(accountID, "init", this);
        }
    }

    @Override
    public void listenerInterfaceCallBack() {  //暂不需要
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching throws a RuntimeException.
        if (context instanceof OnMyDetailHisFragListener) {
            mListener = (OnMyDetailHisFragListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the account ID and color mode keep their default of 0.
        if (getArguments() != null) {
            accountID = getArguments().getInt(ARG_PARAM1);
            presentColorMode = getArguments().getInt(ARG_PARAM2);
        }
        recentList= new ArrayList<>();
        // Captured once here. Request code and toasts use this context rather than calling
        // getContext() again.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.my_detail_his_fragment, container, false);
        final RecyclerView rvMyDetailHis = view.findViewById(R.id.rvMyDetailHis);
        wsrMyDetailHis = view.findViewById(R.id.wsrMyDetailHis);
        ImageView ivClear = view.findViewById(R.id.ivClear);

        setPresentColorMode(presentColorMode);  //更改下拉刷新动画颜色
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvMyDetailHis.setLayoutManager(layoutManager);
        // The adapter gets the same list object that the request callbacks later fill and clear.
        hisRvAdapter = new MyDetailHisRvAdapter(context, recentList, mListener);

        rvMyDetailHis.setAdapter(hisRvAdapter);
        rvMyDetailHis.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh is enabled only when the first visible row's top is at or below
                // the list top, meaning the list is scrolled fully up. An empty list counts as top
                // 0, so it stays enabled.
                int topRowVerticalPosition = (recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                if(wsrMyDetailHis!=null){
                    wsrMyDetailHis.setEnabled((topRowVerticalPosition >= 0));
                }
            }
        });

        wsrMyDetailHis.setColorSchemeColors(Color.WHITE, context.getResources().getColor(R.color.colorWhiteTrans));
        wsrMyDetailHis.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After one second, if no load is running and a host is attached, the host is
                // asked to refresh and the spinner is stopped. Otherwise the spinner is left as it
                // is.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!loading && mListener != null) {  //此刻用户若持续下拉不会重复刷新，这个属于代码安全问题，上下刷新都需判断；而上拉加载 在下拉时则不会有调用
                            mListener.onMyDetailHisFragRefresh();
                            if (wsrMyDetailHis.isRefreshing()) {
                                wsrMyDetailHis.setRefreshing(false);
                            }
                        }
                    }
                }, 1000);
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when ButtonUtils reports a fast click, so rapid taps open only one
                // dialog.
                if(ButtonUtils.isFastClick(-1)){
                    return;
                }
                ConformBSD bottomSheetDialog = new ConformBSD(context, R.style.BottomSheetEdit, new ConformBSD.OnClickListener() {
                    @Override
                    public void cancle() {
                    }

                    @Override
                    public void conform() {
                        // The clear request is sent only when rows exist. An empty list only shows
                        // a toast.
                        if(recentList.size() > 0){
                            clearRecentData(accountID);
                        }else{
                            Toast.makeText(context, "已为空！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                bottomSheetDialog.setTitleText("确认全部清除");
                bottomSheetDialog.show();
            }
        });

        // Each time the view is created, the list is reloaded from the start and the fragment is
        // added as a color-mode listener.
        getRecentData(accountID, "init", this);
        ListenerClass.addColorModeListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // Drops any pending reconnect registration so ListenerClass no longer holds this fragment.
        if (timeOutRefreshReg) {
            ListenerClass.removeAutoListener(MyDetailHisFrag.class.getName());
            timeOutRefreshReg = false;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        ListenerClass.removeColorModeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. The refresh task checks it before calling the host.
        mListener = null;
    }

    /**
     * The fragment's pull-to-refresh calls onMyDetailHisFragRefresh on the host, and the adapter
     * also receives this listener.
     */
    public interface OnMyDetailHisFragListener {
        void onMyDetailHisFragListener(int accountId, int dataID, OnMyDetailHisFragListener listener);

        void onMyDetailHisFragRefresh();

        void onMyDetailHisFragCallBack();
    }
}
