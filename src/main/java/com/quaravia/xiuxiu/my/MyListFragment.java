/*
 * Shows the account page's grid of six entries, keeps the fifth entry's new-message count current,
 * and hosts a detail fragment below the grid. onCreateView builds the list, the adapter and the
 * listeners, then calls refresh, which posts the publisher ID to the server. The network callback
 * stores the count in newMsgNum and posts mUpdateResults through outHandler, which rewrites item
 * index 4. isRefreshIng is set before each request and cleared when the callback ends by timeout,
 * non-200 status, JSON error or the posted update, so a pull-to-refresh starts a request only when
 * none is pending. The hosting Activity must implement OnMyListRvAdapterHolderClickListener.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ListenerClass.ListenerInterface is implemented to react to colour-mode changes; the other two
 * callbacks are empty.
 */
public class MyListFragment extends Fragment implements ListenerClass.ListenerInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "presentColorMode";
    /**
     * Holds the six grid entries in a fixed order; index 4 is the message entry that
     * mUpdateResults and clearNewMsgFlag overwrite, so reordering the adds in onCreateView breaks
     * those index-based updates.
     */
    private final List<MyListFragHolder> itemsList = new ArrayList<>();
    private int accountID;
    private int presentColorMode;
    private Context context;
    private RecyclerView recyclerView;
    private WaveSwipeRefreshLayout wsrMyList;
    private TextView tvRecent;

    private OnMyListRvAdapterHolderClickListener myListener;

    private int newMsgNum;// 新信息条数
    private boolean isRefreshIng = false;// 是否正在更新
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * Runnables posted to it run there.
     */
    private final Handler outHandler = new Handler();
    private final Runnable mUpdateResults = new Runnable() {

        @Override
        public void run() {
            // Replaces item 4 with a new holder whose text is the latest count, so a count of 3
            // becomes "3", and redraws only that cell.
            itemsList.set(4, new MyListFragHolder(5, R.drawable.ic_message_c, "我的消息", String.valueOf(newMsgNum)));
            Objects.requireNonNull(recyclerView.getAdapter()).notifyItemChanged(4);

            // Stops the wave animation if a pull started this request, then releases the
            // isRefreshIng guard so the next pull can fetch again.
            if (wsrMyList.isRefreshing()) {
                wsrMyList.setRefreshing(false);
            }
            isRefreshIng = false;
        }
    };

    // 获取新消息条数
    private void getNewMsgNum(final int publisherId) {
        Map<String, Object> map = new HashMap<>();
        map.put("publisherId", publisherId);// 发布者ID
        // Set before the request is sent, so a pull that arrives while this request is in flight
        // skips refresh in onRefresh.
        isRefreshIng = true;

        HttpURLConnectionUtil.post(context, "/my/getMyNewMsgNum", map, null, null, new HttpURLConnectionUtil.CallBack() {

            @Override
            public void onRequestComplete(Object obj) {
                // "timeOut" is the marker the HTTP helper passes instead of a response body; the
                // count and grid stay unchanged.
                if (obj.equals("timeOut")) {
                    // The toast is shown through outHandler, whose thread has a Looper.
                    outHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    isRefreshIng = false;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(obj.toString());
                        int status = jsonObject.getInt("status");

                        if (status == 200) {
                            JSONArray jsonData = jsonObject.getJSONArray("data");
                            // An empty data array keeps the previous count, but mUpdateResults
                            // still runs, which redraws the cell and clears the refreshing state.
                            if (jsonData.length() > 0) {
                                newMsgNum = jsonData.getInt(0);
                            }
                            outHandler.post(mUpdateResults);
                        } else {
                            // A non-200 status leaves the count and grid untouched and only
                            // releases the guard.
                            isRefreshIng = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        isRefreshIng = false;
                    }

                }

            }

        });
    }

    public interface OnMyListRvAdapterHolderClickListener {
        void OnClick(int serial);

        void onMyListCallAtyRefresh();
    }

    public MyListFragment() {
        // Required empty public constructor
    }

    /**
     * Both values go into the arguments Bundle so they survive recreation of the fragment;
     * onCreate reads them back.
     */
    public static MyListFragment newInstance(int accountID, int presentColorMode) {
        MyListFragment fragment = new MyListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, accountID);
        args.putInt(ARG_PARAM2, presentColorMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time because the adapter and the pull-to-refresh handler both call into
        // the host Activity through myListener.
        if (context instanceof OnMyListRvAdapterHolderClickListener) {
            myListener = (OnMyListRvAdapterHolderClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep their default of 0, which setPresentColorMode treats
        // as the normal mode.
        if (getArguments() != null) {
            accountID = getArguments().getInt(ARG_PARAM1);
            presentColorMode = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_list_fragment, container, false);
        context = getContext();

        recyclerView = view.findViewById(R.id.rvMyList);
        tvRecent = view.findViewById(R.id.tvRecent);
        wsrMyList = view.findViewById(R.id.wsrMyList);
        ImageView tvMyPublish = view.findViewById(R.id.tvMyPublish);

        // Runs only after the views are found, because it writes to wsrMyList and tvRecent.
        setPresentColorMode(presentColorMode);

        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);// 每行显示个数
        recyclerView.setLayoutManager(layoutManager);

        // itemsList is a field that outlives the view, so without this clear a rebuilt view would
        // append a second set of six entries.
        itemsList.clear();
        itemsList.add(new MyListFragHolder(1, R.drawable.ic_draft_c, "我的草稿", null));// 草稿
        itemsList.add(new MyListFragHolder(2, R.drawable.ic_publish_c, "我的发布", null));// 发布
        itemsList.add(new MyListFragHolder(3, R.drawable.ic_favorite_c, "我的收藏", null));// 收藏
        itemsList.add(new MyListFragHolder(4, R.drawable.ic_his_c, "最近观看", null));// 最近观看
        // The badge starts from whatever newMsgNum holds, which is "0" on first creation and the
        // last fetched count after the view is rebuilt.
        itemsList.add(new MyListFragHolder(5, R.drawable.ic_message_c, "我的消息", String.valueOf(newMsgNum)));// 我的消息
        itemsList.add(new MyListFragHolder(6, R.drawable.ic_exit_c, "退出登录", null));// 退出登录

        MyListFragRvAdapter myListFragRvAdapter = new MyListFragRvAdapter(itemsList, accountID, myListener);

        recyclerView.setAdapter(myListFragRvAdapter);

        // The second argument is 0; replace swaps out any fragment already in flMyDetailList, so a
        // rebuilt view still holds one instance there.
        Fragment fragment = MyDetailGuanZhuFrag.newInstance(accountID, 0);
        if (getFragmentManager() != null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.flMyDetailList, fragment, "myDetailGuanZhuFrag")
                    .commit();
        }

        // 最新发布
        tvMyPublish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectClassifyBSD();
            }
        });

        //=================刷新设置
        wsrMyList.setColorSchemeColors(0, 0);
        wsrMyList.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits one second before acting. If a request is still pending, the host is not
                // notified and no new request starts, but the spinner is stopped in both cases.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!isRefreshIng && myListener != null) {// 没有更新事务
                            myListener.onMyListCallAtyRefresh();
                            refresh(accountID);
                        }

                        if (wsrMyList.isRefreshing()) {
                            wsrMyList.setRefreshing(false);
                        }
                    }

                }, 1000);
            }
        });

        // Fetches the count each time the view is created.
        refresh(accountID);

        // Registered here and removed in onDestroyView, so colour callbacks, which write to the
        // views, arrive only while the views exist.
        ListenerClass.addColorModeListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        ListenerClass.removeColorModeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the delayed refresh Runnable, which checks for null, does not call into a
        // detached Activity.
        myListener = null;
    }

    private void refresh(int publisherId) {
        getNewMsgNum(publisherId);
    }

    @Override // 接口函数
    public void listenerInterfaceCallBack() {
    }

    @Override // 接口函数
    public void listenerInterfaceCall() {
    }

    @Override // 接口函数
    public void listenerCallSetColorMode() {
        // 模式切换
        int colorMode = ((App) Objects.requireNonNull(getActivity()).getApplication()).getPresentColorMode();
        setPresentColorMode(colorMode);
    }


    private void setPresentColorMode(int colorMode) {
        // Mode 2 changes only the wave colour and leaves tvRecent's text colour as it was; modes 1
        // and 0 set the text to dark grey.
        if (colorMode == 2) {// 夜间模式
            wsrMyList.setWaveColor(getResources().getColor(R.color.colorDarkGray));
        } else if (colorMode == 1) {
            tvRecent.setTextColor(Color.DKGRAY);
            wsrMyList.setWaveColor(getResources().getColor(R.color.colorElightGray));
        } else {// 正常模式
            tvRecent.setTextColor(Color.DKGRAY);
            // In mode 0 the wave colour comes from the shared parameter map; a missing key or a
            // value of two quote characters falls back to colorMyBackCenter, and text
            // Color.parseColor cannot read throws IllegalArgumentException out of this method.
            String swipeBackColorMy = common.paramMap.get("swipeBackColorMy");
            if (swipeBackColorMy != null && !swipeBackColorMy.equals("\"\"")) {
                int anInt = Color.parseColor(swipeBackColorMy);
                wsrMyList.setWaveColor(anInt);
            } else {
                wsrMyList.setWaveColor(getResources().getColor(R.color.colorMyBackCenter));
            }
        }
    }

    /**
     * Zeroes the badge from elsewhere in the package. It needs the view to exist, since
     * recyclerView is only set in onCreateView.
     */
    void clearNewMsgFlag() {
        newMsgNum = 0;
        itemsList.set(4, new MyListFragHolder(5, R.drawable.ic_message_c, "我的消息", String.valueOf(newMsgNum)));
        Objects.requireNonNull(recyclerView.getAdapter()).notifyItemChanged(4);
    }


    /**
     * @description 显示分类选择的bsd弹出窗口
     */
    private void showSelectClassifyBSD() {
        Resources res = getResources();
        String[] classifyArray = res.getStringArray(R.array.classifyArray);
        // Copied into an ArrayList so the adapter gets a list it owns, not the fixed-size array
        // view.
        List<String> classifyList = new ArrayList<>(Arrays.asList(classifyArray));
        final BottomSheetDialog publishSelectClassBsd = new BottomSheetDialog(context, R.style.BottomSheetEdit);
        View view = View.inflate(context, R.layout.publish_select_class_bsd, null);
        publishSelectClassBsd.setContentView(view);

        // 分类列表
        ListView lvSelectClass = view.findViewById(R.id.lvSelectClass);
        lvSelectClass.setAdapter(new ArrayAdapter<>(context, R.layout.publish_select_class_lv_item, classifyList));
        TextView tvSelectClass = view.findViewById(R.id.tvSelectClass);

        Window window = publishSelectClassBsd.getWindow();
        if (window != null) {// 去掉背景界面上的BSD背景色

            View view1 = window.findViewById(R.id.design_bottom_sheet);
            view1.setBackgroundResource(android.R.color.transparent);
        }

        lvSelectClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row position is sent as CLASSIFYID, so the order of classifyArray
                // defines the IDs PublishActivity receives.
                Intent intent = new Intent(getActivity(), PublishActivity.class);
                intent.putExtra("PUBLISHERID", accountID);
                intent.putExtra("CLASSIFYID", position);
                intent.putExtra("presentColorMode", presentColorMode);
                startActivity(intent);
                // The sheet is dismissed after the Activity start is requested, so picking a row
                // both opens PublishActivity and closes the sheet.
                publishSelectClassBsd.dismiss();
            }
        });

        tvSelectClass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                publishSelectClassBsd.dismiss();
            }
        });

        publishSelectClassBsd.show();
    }
}
