/*
 * Fragment that shows one paged list of posts and keeps it in step with the server. Arguments from
 * newInstance fix the category and which list it is. queryList picks the endpoint and builds the
 * query, the HTTP callback parses the reply, and showRows applies it on the main thread only if no
 * newer restart has begun since. A scroll listener asks for the next page near the end, and the
 * shared ListenerClass registry lets other screens and network recovery trigger a full reload.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.outViewPager.ClassifyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个子分类（或“我的”草稿/发布/收藏）的分页列表。公开列表取 /show/getDataList，自己的作品取
 * /show/getDataListMy，收藏取 /show/getDataListMyFa。行的点击交给宿主 Activity 的
 * OnListFragmentInteractionListener。
 */
public class SubClassifyFragment extends Fragment implements SubClassifyRvAdapter.adapterCallSubClassFragListener,
        ListenerClass.ListenerInterface {
    private static final String ARG_CLASSIFY_FLAG = "classifyFlag";
    private static final String ARG_SUB_CLASSIFY_FLAG = "subClassifyFlag";
    private static final String ARG_MY_HY_FLAG = "myHyFlag";
    private static final String ARG_MY_HY_ITEM = "myHyItem";
    private static final String ARG_PUBLISHER_ID = "publisherId";
    private static final String ARG_GUANZHU_FLAG = "guanZhuFlag";
    private static final String ARG_COLOR_MODE = "colorMode";
    /**
     * PublishWriteFragment and SubClassifyRvAdapter look the list up under this name to reload it.
     */
    private static final String LISTENER_NAME = "SubClassifyFragment";
    /**
     * With 20 rows loaded, scrolling down until the last visible position reaches 15 asks for the
     * next page.
     */
    private static final int LOAD_MORE_LEFT = 5;   //离列表末尾还剩几行时加载下一页

    private int classifyFlag;       //1..4：短文、图片、音频、视频
    private int subClassifyFlag;    //-1 为“推荐”（全部子分类）
    private boolean myHyFlag;
    private int myHyItem;           //0 草稿，1 发布，2 收藏
    private int publisherId;
    private boolean guanZhuFlag;    //看别人的空间：只列已发布的
    private int colorMode;
    private int sortFlag = 2;       //0 点赞数，1 阅读量，其他 发布时间

    private Context context;
    private OnListFragmentInteractionListener mListener;
    private RecyclerView rvSubClassify;
    private TextView tvSubClassifyNoData;
    private SubClassifyRvAdapter adapter;
    /**
     * The adapter is built on this same list object, so every change here must be followed by a
     * notify call on the main thread.
     */
    private final List<SubClassifyRvHolder> itemList = new ArrayList<>();
    private final Handler outHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a page request is outstanding; the scroll listener starts no further request until
     * the matching reply or timeout clears it.
     */
    private boolean loading;
    /**
     * Set when a reply brings fewer rows than a page; cleared only when a query starts over.
     */
    private boolean noMoreData;
    /**
     * Raised by every query that starts over, so a late reply of an older query is dropped.
     */
    private int queryGen;
    /**
     * Guards the single auto-listener registration a timeout makes, so repeated timeouts do not
     * register again and later replies or onDestroy know to remove it.
     */
    private boolean timeOutRefreshReg;

    public SubClassifyFragment() {
        // Required empty public constructor
    }

    /**
     * itemManagerFlag is accepted for the callers' sake; nothing in the list depends on it.
     */
    public static SubClassifyFragment newInstance(int classifyFlag, int subClassifyFlag, boolean myHyFlag, int myHyItem,
                                                  int publisherId, boolean itemManagerFlag, boolean guanZhuFlag, int colorMode) {
        SubClassifyFragment fragment = new SubClassifyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLASSIFY_FLAG, classifyFlag);
        args.putInt(ARG_SUB_CLASSIFY_FLAG, subClassifyFlag);
        args.putBoolean(ARG_MY_HY_FLAG, myHyFlag);
        args.putInt(ARG_MY_HY_ITEM, myHyItem);
        args.putInt(ARG_PUBLISHER_ID, publisherId);
        args.putBoolean(ARG_GUANZHU_FLAG, guanZhuFlag);
        args.putInt(ARG_COLOR_MODE, colorMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Row taps go to the host Activity (OutActivity, MyActivity); the parent fragments'
        // handlers are empty.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            classifyFlag = getArguments().getInt(ARG_CLASSIFY_FLAG);
            subClassifyFlag = getArguments().getInt(ARG_SUB_CLASSIFY_FLAG);
            myHyFlag = getArguments().getBoolean(ARG_MY_HY_FLAG);
            myHyItem = getArguments().getInt(ARG_MY_HY_ITEM);
            publisherId = getArguments().getInt(ARG_PUBLISHER_ID);
            guanZhuFlag = getArguments().getBoolean(ARG_GUANZHU_FLAG);
            colorMode = getArguments().getInt(ARG_COLOR_MODE);
        }
        // A page made after the user chose a sort starts with that sort.
        if (getParentFragment() instanceof ClassifyFragment) {
            sortFlag = ((ClassifyFragment) getParentFragment()).getCurrentSortStyle();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sub_classify_fragment, container, false);
        rvSubClassify = view.findViewById(R.id.rvSubClassify);
        tvSubClassifyNoData = view.findViewById(R.id.tvSubClassifyNoData);
        // Light grey in colour mode 2 (night) and grey otherwise.
        tvSubClassifyNoData.setTextColor(colorMode == 2 ? Color.LTGRAY : Color.GRAY);

        // Video rows have three heights (SubClassifyRvAdapter), so they go in a staggered grid.
        if (classifyFlag == 4) {
            rvSubClassify.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            rvSubClassify.setLayoutManager(new LinearLayoutManager(context));
        }
        adapter = new SubClassifyRvAdapter(context, itemList, mListener, classifyFlag, subClassifyFlag, myHyFlag,
                guanZhuFlag, myHyItem, publisherId, this, this);
        rvSubClassify.setAdapter(adapter);
        rvSubClassify.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every vertical scroll delta is passed on to the host, whether or not a page load
                // follows.
                if (mListener != null) {
                    mListener.onRecycleViewScroll(dy);
                }
                // Only a downward scroll near the end loads more, and only when no request is in
                // flight and the last reply was a full page.
                if (dy > 0 && !loading && !noMoreData
                        && lastVisiblePosition(recyclerView) >= itemList.size() - LOAD_MORE_LEFT) {
                    queryList("add");
                }
            }
        });
        // Only the page the user is looking at claims the reload name at creation; pages built
        // offscreen claim it later in setUserVisibleHint.
        if (getUserVisibleHint()) {
            ListenerClass.addListener(LISTENER_NAME, this);
        }
        // Every new view starts from the first page, so rows kept in itemList from an earlier view
        // are cleared when this reply arrives.
        queryList("init");
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // One name, many pages: the page the user looks at is the one reloaded.
        if (isVisibleToUser) {
            // Nothing here releases the name when the page is hidden; onDestroy releases it only
            // if this page still holds it.
            ListenerClass.addListener(LISTENER_NAME, this);
        }
    }

    private static int lastVisiblePosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Takes the largest of the per-column last positions; with columns ending at 7 and 8
            // the result is 8.
            int last = -1;
            for (int position : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        // Any other manager is taken to be the LinearLayoutManager set in onCreateView.
        return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
    }

    /**
     * Called by ClassifyFragment (sort sheet, pull-to-refresh) and MyDetail1Fragment. Any type
     * other than "add" starts the list over.
     */
    public void refreshListData(Context context, boolean myHyFlag, int myHyItem, int publisherId, int sortFlag, String type) {
        // The new values are stored before any query, so the query below, or the one onCreateView
        // makes later, reads them.
        this.myHyFlag = myHyFlag;
        this.myHyItem = myHyItem;
        this.publisherId = publisherId;
        this.sortFlag = sortFlag;
        // Without a view the list loads in onCreateView, with these values.
        if (rvSubClassify != null) {
            queryList(type);
        }
    }

    public int getSortflag() {
        return sortFlag;
    }

    /**
     * 获取一页数据
     * @param action init/sort：从头查询；add：接着已有的行查询下一页
     */
    private void queryList(final String action) {
        // A detached fragment has no context and requests nothing.
        if (context == null) return;
        final boolean add = action.equals("add");
        if (!add) {
            // A new generation makes any reply still in flight for an older query stale, and
            // clears the end-of-list mark so paging can resume.
            queryGen++;
            noMoreData = false;
        }
        final int gen = queryGen;
        loading = true;
        // An add query continues from the rows held: with 20 rows and a page size of 10, begin is
        // 20 and end 30; a restart asks for 0 to 10.
        final int begin = add ? itemList.size() : 0;
        // The page size comes from the integer resource getDataListNumPer and is also what
        // showRows compares a reply against to detect the last page.
        final int pageSize = context.getResources().getInteger(R.integer.getDataListNumPer);

        String path;
        Map<String, Object> params = new HashMap<>();
        params.put("classifyId", classifyFlag - 1);     //服务器分类编号从0开始
        if (!myHyFlag) {
            path = "/show/getDataList";
            params.put("subClassifyId", subClassifyFlag);
            params.put("status", 2);
            params.put("queryText", "");
        } else if (myHyItem == 2) {
            path = "/show/getDataListMyFa";
            params.put("accountId", publisherId);
            params.put("status", 2);
        } else {
            path = "/show/getDataListMy";
            params.put("publisherId", publisherId);
            params.put("dataId", -1);
            // 草稿 30；发布：自己的空间 12（含待审核），别人的空间 2
            params.put("status", myHyItem == 0 ? 30 : (guanZhuFlag ? 2 : 12));
        }
        // sortFlag 0 sorts by likes, 1 by reads, and any other value by publish date.
        params.put("sort", sortFlag == 0 ? "zancnt" : (sortFlag == 1 ? "readcnt" : "publishdate"));
        params.put("begin", begin);
        params.put("end", begin + pageSize);
        // No cursor and no excluded item: the list starts at the top of the sort.
        params.put("zanCnt", -1);
        params.put("readCnt", -1);
        params.put("publishDate", "");
        params.put("excDataId", -1);
        final boolean favorite = myHyFlag && myHyItem == 2;

        HttpURLConnectionUtil.post(context, path, params, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // A timeout keeps the rows already shown and clears loading on the main thread
                // only if no newer query has started, so a stale timeout cannot unblock paging for
                // a query still running.
                if (result.equals("timeOut")) {
                    if (!timeOutRefreshReg) {
                        //timeout后注册监听，以便重新加载
                        ListenerClass.addAutoListener(context, autoListenerKey(), SubClassifyFragment.this);
                        timeOutRefreshReg = true;
                    }
                    outHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == queryGen) loading = false;
                            if (context != null) {
                                Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return;
                }
                // Any reply that is not a timeout ends the retry registration, since the server
                // has been reached again.
                if (timeOutRefreshReg) {
                    ListenerClass.removeAutoListener(autoListenerKey());
                    timeOutRefreshReg = false;
                }
                // Built on the callback's thread and handed to the main thread only as a finished
                // list.
                final List<SubClassifyRvHolder> rows = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // A status other than 200 leaves rows empty, which on a restart empties the
                    // list and on an add marks the end of the data.
                    if (jsonObject.getInt("status") == 200) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            String publisherName = item.getString("publishername");
                            // A blank publisher name falls back to the hyid field.
                            if (publisherName == null || publisherName.equals("")) {
                                publisherName = item.getString("hyid");
                            }
                            // The favourite list carries no sub-classify name.
                            rows.add(new SubClassifyRvHolder(
                                    item.getInt("dataid"),
                                    null,
                                    item.getString("datapic"),
                                    item.getString("title"),
                                    String.valueOf(item.getInt("readcnt")),
                                    item.getInt("classifyid"),
                                    favorite ? null : item.getString("subclassifyname"),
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
                                    null,
                                    item.getInt("flag1")));
                        }
                    }
                } catch (JSONException e) {
                    // Rows parsed before the failing item are kept and still shown; the rest of
                    // the page is lost.
                    e.printStackTrace();
                }
                // The list and the RecyclerView are only touched on the main thread.
                outHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRows(gen, action, rows, pageSize);
                    }
                });
            }
        });
    }

    private void showRows(int gen, String action, List<SubClassifyRvHolder> rows, int pageSize) {
        // Replies of an older generation are dropped whole, including their effect on loading and
        // noMoreData.
        if (gen != queryGen) return;
        loading = false;
        boolean add = action.equals("add");
        if (!add) {
            itemList.clear();
        }
        int start = itemList.size();
        itemList.addAll(rows);
        // A short page is the last one.
        noMoreData = rows.size() < pageSize;
        // With the view gone the rows are still stored in itemList, but nothing is notified.
        if (rvSubClassify == null) return;
        if (add) {
            // Only the new range is announced, so rows already on screen stay in place while
            // paging.
            adapter.notifyItemRangeInserted(start, rows.size());
        } else {
            adapter.notifyDataSetChanged();
            // A new sort starts at its top.
            if (action.equals("sort")) {
                rvSubClassify.scrollToPosition(0);
            }
        }
        // The empty label follows the whole list, not the last page, so an empty add reply leaves
        // it hidden when rows exist.
        settTSubClassFragNoDataVisibility(itemList.isEmpty());
    }

    private String autoListenerKey() {
        // The same instance always yields the same key, so the removal finds the registration the
        // timeout made.
        return SubClassifyFragment.class.getName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    public void settTSubClassFragNoDataVisibility(boolean isVisibility) {
        if (tvSubClassifyNoData != null) {
            tvSubClassifyNoData.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 网络恢复、发布新作品或删除一行后，重新加载列表（可能在子线程中被调用）。
     */
    @Override
    public void listenerInterfaceCall() {
        // Posted to the main thread because callers may run elsewhere; the reload is skipped when
        // the view no longer exists.
        outHandler.post(new Runnable() {
            @Override
            public void run() {
                if (rvSubClassify != null) {
                    queryList("init");
                }
            }
        });
    }

    //timeOut回调
    @Override
    public void listenerInterfaceCallBack() {
        //不执行
    }

    /**
     * Not registered as a colour listener: the parent page restyles itself.
     */
    @Override
    public void listenerCallSetColorMode() {
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so the view fields are cleared and each later use
        // checks rvSubClassify or tvSubClassifyNoData for null first.
        rvSubClassify = null;
        tvSubClassifyNoData = null;
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Another page may hold the shared name by now, so it is removed only while this instance
        // still holds it.
        if (ListenerClass.getListener(LISTENER_NAME) == this) {
            ListenerClass.removeListener(LISTENER_NAME);
        }
        if (timeOutRefreshReg) {
            ListenerClass.removeAutoListener(autoListenerKey());
            timeOutRefreshReg = false;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing context makes later queryList calls and pending timeout toasts do nothing.
        mListener = null;
        context = null;
    }

    /**
     * Implemented by the Activity that shows the lists (and by the parent fragments, with empty
     * bodies).
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SubClassifyRvHolder item, int classifyId, int subClassifyId, boolean isMyHyFlag,
                                       int myItemFlag, String itemImagePath, ImageView imageView, int sortFlag,
                                       int commentFlag, AtyCallBackAdapterInterface callBack);

        void onItemEdit(int dataId, int classifyId, boolean isMyHyFlag, int myItemFlag, AtyCallBackAdapterInterface callBack);

        void onClassifyItemLongClick();

        /**
         * Receives each vertical scroll delta from the list's scroll listener.
         */
        void onRecycleViewScroll(int dy);

        void onRefreshClassifyPage();
    }

    /**
     * How the opened detail or editor screen ended: 0 refresh the row, 1 remove it.
     */
    public interface AtyCallBackAdapterInterface {
        void onAtyCallBackAdapter(int state);
    }
}
