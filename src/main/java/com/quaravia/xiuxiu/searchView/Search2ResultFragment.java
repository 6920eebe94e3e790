/*
 * Shows search results for one query and classification as a vertical list, fetched from the
 * server page by page. onCreate reads the arguments set by newInstance. onCreateView connects the
 * RecyclerView to an adapter that shares search2ResultList, starts the first fetch, and adds a
 * scroll listener that asks for more rows near the end. getResultData posts the request and parses
 * the reply into a page list, which refreshSearchResult appends on outHandler's thread before
 * updating the views. The loading flag is set before each request and cleared after the refresh, a
 * timeout or a parse error, so scrolling never starts a second request meanwhile.
 */
package com.quaravia.xiuxiu.searchView;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search2ResultFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate, so each value must use the
     * same key in both places.
     */
    private static final String ARG_PARAM1 = "accountId";
    private static final String ARG_PARAM2 = "classifyId";
    private static final String ARG_PARAM3 = "queryText";

    private RecyclerView rvSearchResult;
    private TextView tvSearchResultNull;
    /**
     * While true, the scroll listener requests no further pages.
     */
    private boolean loading;
    /**
     * The adapter gets this same list instance, so appending here and calling notifyDataSetChanged
     * is how new rows reach the screen.
     */
    private final List<SubClassifyRvHolder> search2ResultList = new ArrayList<>();
    /**
     * Made with the no-argument constructor during field initialisation, so it posts to the Looper
     * of the thread that constructs the fragment.
     */
    private final Handler outHandler = new Handler();



    private OnS2ResultFragListener mListener; //宿主提供的监听器，传递给adapter
    private int accountId;
    private int classifyId;
    private String queryText;

    public Search2ResultFragment() {
        // Required empty public constructor
    }

    /**
     * Fails fast unless the host implements OnS2ResultFragListener, because the listener is later
     * handed to the adapter for row clicks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnS2ResultFragListener) {
            mListener = (OnS2ResultFragListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the fields keep their defaults: ids 0 and a null query text.
            accountId = getArguments().getInt(ARG_PARAM1);
            classifyId = getArguments().getInt(ARG_PARAM2);
            queryText = getArguments().getString(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search2_result_fragment, container, false);
        rvSearchResult = view.findViewById(R.id.rvSearchResult);
        tvSearchResultNull = view.findViewById(R.id.tvSearchResultNull);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvSearchResult.setLayoutManager(linearLayoutManager);
        Search2ResultRvAdapter adapter = new Search2ResultRvAdapter(Objects.requireNonNull(getContext()), search2ResultList, mListener);
        rvSearchResult.setAdapter(adapter);

        //获取远程数据
        getResultData(classifyId, queryText, "init");

        rvSearchResult.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager recyclerViewLayoutManager = recyclerView.getLayoutManager();
                if (dy > 0 && recyclerViewLayoutManager instanceof LinearLayoutManager) {
                    // Despite its name this holds the count of laid-out child views, not a
                    // position. Adding the first visible position gives roughly the index just
                    // past the last visible row: 8 children from position 25 with 40 items gives
                    // 33, which is at least 40 - 10 = 30, so another page is fetched.
                    int lastVisibleItem = ((LinearLayoutManager) recyclerViewLayoutManager).getChildCount();
                    int totalItemCount = ((LinearLayoutManager) recyclerViewLayoutManager).getItemCount();
                    int pastVisBItems = ((LinearLayoutManager) recyclerViewLayoutManager).findFirstVisibleItemPosition();
                    // Each scroll event in range would otherwise send another request with the
                    // same begin offset.
                    if (!Search2ResultFragment.this.loading) {
                        if ((lastVisibleItem + pastVisBItems) >= totalItemCount - 10) {
                            getResultData(classifyId, queryText, "add");
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * onS2ResultFragListener reports a clicked row, and onS2ResultFragCallBack is how the host
     * tells that row's own listener to fetch its counts again.
     */
    public interface OnS2ResultFragListener {
        void onS2ResultFragListener( int type, SubClassifyRvHolder holder, int pos, OnS2ResultFragListener listener);

        void onS2ResultFragCallBack();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter keeps the reference it received in onCreateView; only this field is cleared.
        mListener = null;
    }

    /**
     * 获取远程数据
     * @param classifyId  分类id
     * @param queryText 查询词
     * @param action sort:排序查询 add:下拉加载查询 init：初始化默认查询
     */
    private void getResultData(int classifyId, String queryText, String action) {
        loading = true;
        if (action.equals("init") || action.equals("sort")) {
            // init and sort start again from the first record, while add keeps the loaded rows so
            // that begin continues after them.
            search2ResultList.clear();
        }
        //从已有记录数开始，每次查询getDataListNumPer条
        int begin = search2ResultList.size();
        // begin and end bound the page by record index. With 20 rows loaded and, say, 10 in the
        // integer resource, the request asks for 20 to 30.
        int end = begin + getResources().getInteger(R.integer.getDataListNumPer);
        String path = "/show/getDataList";
        Map<String, Object> params = new HashMap<>();
        params.put("classifyId", classifyId);
        // Fixed filters sent with every search: subClassifyId -1, status 2 and an empty sort
        // string.
        params.put("subClassifyId", -1);
        params.put("status", 2);
        params.put("sort", "");
        params.put("queryText", queryText);
        params.put("begin", begin);
        params.put("end", end);

        // Unlike writeToDb, this sends no token. The reply is either the string timeOut or JSON
        // text with a status and a data array.
        HttpURLConnectionUtil.post(getContext(), path, params, null,null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {

                // Toast needs a Looper, so it is shown through outHandler on the fragment's thread.
                if (result.equals("timeOut")) {
                    outHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "连接超时！", Toast.LENGTH_SHORT).show();
                            loading = false;
                        }
                    });
                } else {
                    // Rows are parsed into a local list first so that the shared list changes only
                    // inside the posted runnable.
                    final List<SubClassifyRvHolder> pageList = new ArrayList<>();
                    JSONObject jsonObjectFather;
                    try {
                        jsonObjectFather = new JSONObject(result.toString());
                        int status = jsonObjectFather.getInt("status");
                        // Any status other than 200 leaves pageList empty, but the runnable below
                        // still runs, so the count label is updated and loading is cleared.
                        if (status == 200) {
                            JSONArray jsonArray = jsonObjectFather.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                int dataId = jsonObject.getInt("dataid");
                                String publishName = jsonObject.getString("publishername");
                                // Falls back to the hyid field when the publisher name is empty.
                                if (publishName == null || publishName.equals("")) {
                                    publishName = jsonObject.getString("hyid");
                                }
                                // Arguments follow the SubClassifyRvHolder constructor order;
                                // slots this reply does not fill are passed null, and one count
                                // slot is given 0.
                                pageList.add(new SubClassifyRvHolder(dataId, null, jsonObject.getString("datapic"),
                                        jsonObject.getString("title"), String.valueOf(jsonObject.getInt("readcnt")),
                                        jsonObject.getInt("classifyid"), jsonObject.getString("subclassifyname"),
                                        jsonObject.getInt("publisherid"), publishName, jsonObject.getString("headpic"), String.valueOf(0),
                                        null, String.valueOf(jsonObject.getInt("zancnt")), null, jsonObject.getInt("status"),
                                        jsonObject.getString("content"), jsonObject.getString("publishdate"), null, jsonObject.getInt("flag1")));
                            }
                        }
                        // outHandler belongs to the Looper of the thread that created the
                        // fragment, so the list and views are touched there and not on the callback thread.
                        outHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                search2ResultList.addAll(pageList);
                                refreshSearchResult.run();
                            }
                        });
                        //记录查询历史
                        if (accountId != -1 && !action.equals("add")) {
                            // History is skipped when accountId is -1 and for add, so paging adds
                            // no extra records. The count sent is the size of the first page.
                            writeToDb(accountId, queryText, Search2ResultFragment.this.classifyId,
                                    pageList.size());
                        }

                    } catch (JSONException e) {
                        // A malformed reply adds no rows and writes no history.
                        e.printStackTrace();
                        // Cleared after parse failure too, so scrolling can ask again.
                        loading = false;
                    }
                }
            }
        });

    }

    /**
     * The arguments Bundle survives the system recreating the fragment through its empty
     * constructor, which is why values travel this way and not through constructor parameters.
     */
    public static Search2ResultFragment newInstance(int accountId, int classifyId, String queryText) {
        Search2ResultFragment fragment = new Search2ResultFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, accountId);
        args.putInt(ARG_PARAM2, classifyId);
        args.putString(ARG_PARAM3, queryText);
        fragment.setArguments(args);
        return fragment;
    }

    private final Runnable refreshSearchResult = new Runnable() {
        @Override
        public void run() {
            // Shows how many rows are loaded so far, a figure that grows with each page.
            tvSearchResultNull.setText(String.format(Locale.CHINA, "共搜到%d条", search2ResultList.size()));
            if (search2ResultList.size() > 0) {
                rvSearchResult.setVisibility(View.VISIBLE);
                Objects.requireNonNull(rvSearchResult.getAdapter()).notifyDataSetChanged();
            } else {
                // With nothing loaded, the list is hidden and only the count label remains.
                rvSearchResult.setVisibility(View.GONE);
            }
            // Cleared after the views are updated, so the next scroll event sees the new item
            // count.
            loading = false;
        }
    };

    /**
     * Records one search in the account's history. The reply is ignored, so a failed write changes
     * nothing on screen.
     */
    private void writeToDb(int accountId, String querytext, int classifyid, int resultCnt) {
        //记录到账号查询记录表中，不管成功或者失败
        String path = "/search/writeHisRecord";
        Map<String, Object> params = new HashMap<>();
        params.put("accountid", accountId);
        params.put("searchcontent", querytext);
        params.put("type", classifyid);
        params.put("num", resultCnt);

        // Unlike the result query, this sends the token stored for the account.
        HttpURLConnectionUtil.post(getContext(), path, params, UpdateAccountId.getToken(getContext()),
                null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {

            }
        });

    }

}
