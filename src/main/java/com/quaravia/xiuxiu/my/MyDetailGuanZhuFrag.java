/*
 * Lists the publishers an account follows, fetching them in windows of 50 from /my/getMyGuanZhu
 * into itemsList, which the RecyclerView adapter shares by reference. onCreateView starts the
 * first load and adds a scroll listener. That listener requests the next window near the bottom,
 * and it enables a sibling list's pull-to-refresh only while this list is at its top. The loading
 * flag is checked before scroll and listener reloads. After a timeout the fragment registers with
 * ListenerClass, so a later listenerInterfaceCall reloads from the start; a real response or
 * onDestroy removes that registration.
 */
package com.quaravia.xiuxiu.my;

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
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyDetailGuanZhuFrag#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyDetailGuanZhuFrag extends Fragment implements ListenerClass.ListenerInterface {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from param1 in onCreate and sent as accountId with each request.
     */
    private int accountID;
    /**
     * The host activity, checked in onAttach and handed to the adapter.
     */
    private OnMyDetailFrag2InteractListener mListener;
    private RecyclerView rvMyGuanZhu;
    /**
     * This is the same list instance the adapter holds. An init query clears it first, and rows
     * are appended in the runnable posted after each response.
     */
    private List<MyDetailGuanZhuFragItem> itemsList;
    /**
     * True from the start of queryData until its callback runs; scroll and listener reloads are
     * skipped while it is set.
     */
    private boolean loading;
    private Context context;
    /**
     * The sibling list fragment's pull-to-refresh layout, or null when that fragment or its view
     * is not found.
     */
    private WaveSwipeRefreshLayout wsrMyDetailList;
    /**
     * Created when the fragment is constructed, so its runnables run on that thread's looper.
     */
    private final Handler outHandler = new Handler();
    /**
     * Tracks the ListenerClass retry registration, so it is added once per timeout streak and
     * removed only if present.
     */
    private boolean timeOutRefreshReg;
    /**
     * Redraws every row; the null check covers a call made before the adapter is set.
     */
    private final Runnable mUpdateResults = new Runnable() {
        public void run() {
            if (rvMyGuanZhu.getAdapter() != null) {
                rvMyGuanZhu.getAdapter().notifyDataSetChanged();
            }
        }
    };

    public MyDetailGuanZhuFrag() {
        // Required empty public constructor
    }

    public static MyDetailGuanZhuFrag newInstance(int param1, int param2) {
        MyDetailGuanZhuFrag fragment = new MyDetailGuanZhuFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void listenerCallSetColorMode() {

    }

    /**
     * queryMode "init" restarts from 0 and clears the list, and any other value continues from the
     * current size. The window is always 50 wide: with 50 rows loaded, the request asks for begin
     * 50 and end 100. listenerInterface is what gets registered for a retry if this request times
     * out.
     */
    private void queryData(final String queryMode, final ListenerClass.ListenerInterface listenerInterface) {
        int queryBegin;
        if (queryMode.equals("init")) {
            queryBegin = 0;
            itemsList.clear();
        } else {
            queryBegin = itemsList.size();
        }
        int queryEnd = queryBegin + 50;
        loading = true;
        final Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("accountId", accountID);
        queryMap.put("begin", queryBegin);
        queryMap.put("end", queryEnd);
        HttpURLConnectionUtil.post(context, "/my/getMyGuanZhu",
                queryMap, null, null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        loading = false;
                        final List<MyDetailGuanZhuFragItem> page = new ArrayList<>();
                        // A result equal to "timeOut" skips parsing entirely. In that case a toast
                        // is posted to the main looper, and the context check avoids a toast once
                        // no context is held.
                        if (result.equals("timeOut")) {
                            if (!timeOutRefreshReg) {
                                ListenerClass.addAutoListener(context, MyDetailGuanZhuFrag.class.getName(), listenerInterface);
                                timeOutRefreshReg = true;
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    if (context != null) {
                                        Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            try {
                                // Any real response ends the retry registration left by an earlier
                                // timeout.
                                if (timeOutRefreshReg) {
                                    ListenerClass.removeAutoListener(MyDetailGuanZhuFrag.class.getName());
                                    timeOutRefreshReg = false;
                                }
                                JSONObject jsonObjectFather = new JSONObject(result.toString());
                                // Only status 200 yields rows; any other status leaves page empty,
                                // so nothing is appended.
                                if (jsonObjectFather.getInt("status") == 200) {
                                    JSONArray jsonArray = jsonObjectFather.getJSONArray("data");
                                    for (int index = 0; index < jsonArray.length(); index++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                                        String publisherName = jsonObject.getString("name");
                                        // An empty name falls back to the hyid value as the
                                        // display name.
                                        if (publisherName == null || publisherName.equals("")) {
                                            publisherName = jsonObject.getString("hyid");
                                        }
                                        int publisherID = jsonObject.getInt("publisherid");
                                        String headPic = jsonObject.getString("headpic");
                                        // The date is parsed and formatted with the same pattern,
                                        // so a valid value comes back in a normalized form.
                                        SimpleDateFormat sdfIn = new SimpleDateFormat
                                                ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        Date date = sdfIn.parse(jsonObject.getString("guanzhudate"));
                                        String guanZhuDate = sdfIn.format(date);
                                        page.add(new MyDetailGuanZhuFragItem(jsonObject.getInt("id"),
                                                publisherID, headPic, publisherName, guanZhuDate, jsonObject.getInt("newflag")));
                                    }
                                }
                            } catch (JSONException | ParseException e) {
                                // A JSONException or ParseException stops the loop early. Rows
                                // parsed before it stay in page and are still appended below.
                                e.printStackTrace();
                            }
                        }
                        // Runs for every outcome, including timeout and error, so the list is
                        // redrawn after each response. The page joins the list on the main thread.
                        outHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Appending here instead of in the network callback means the list
                                // the adapter reads is changed on this handler's thread.
                                itemsList.addAll(page);
                                mUpdateResults.run();
                            }
                        }, 100);
                    }
                });
    }

    @Override
    public void listenerInterfaceCall() {
        // ListenerClass calls this to retry; it reloads from the start unless a request is already
        // in flight.
        if (!loading) {
            queryData("init", this);
        }
    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the interface, since the listener is passed to
        // the adapter in onCreateView.
        if (context instanceof OnMyDetailFrag2InteractListener) {
            mListener = (OnMyDetailFrag2InteractListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMyDetailFrag2InteractListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached activity is no longer referenced.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            accountID = getArguments().getInt(ARG_PARAM1);
        }
        // A fresh list is made for each creation. getContext is non-null here because onAttach has
        // already run.
        itemsList = new ArrayList<>();
        context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.my_detail_guanzhu_fragment, container, false);
        rvMyGuanZhu = view.findViewById(R.id.rvMyDetailFrag2);
        Fragment myListFragment;
        // Looks in this fragment's own manager for a sibling tagged "myListFragment". Its layout
        // is used only if that fragment is a MyListFragment with a created view.
        if (getFragmentManager() != null) {
            myListFragment = getFragmentManager().findFragmentByTag("myListFragment");
        } else {
            myListFragment = null;
        }
        if (myListFragment instanceof MyListFragment) {
            if (myListFragment.getView() != null) {
                wsrMyDetailList = (WaveSwipeRefreshLayout) myListFragment.getView().findViewById(R.id.wsrMyList);
            }
        }
        // The first window is requested before the adapter is attached. mUpdateResults tolerates a
        // missing adapter, and the adapter gets this same itemsList, so later rows show once
        // notified.
        queryData("init", this);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        rvMyGuanZhu.setLayoutManager(mLayoutManager);
        rvMyGuanZhu.setAdapter(new MyDetailGuanZhuFragRvAdapter(itemsList, accountID, mListener));
        rvMyGuanZhu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                // Only downward scrolls can trigger paging. For example, with 50 rows, 8 children
                // visible and first visible position 33, 8 + 33 = 41 ≥ 50 − 10, so the next 50
                // rows are requested.
                if (dy > 0 && layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                    if (!loading) {
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount - 10) {
                            // On appends, the retry target passed for a timeout is the parent
                            // fragment rather than this one.
                            queryData("add", (ListenerClass.ListenerInterface) getParentFragment());
                        }
                    }
                }
                if (wsrMyDetailList != null) {
                    // The sibling's pull-to-refresh is enabled only while the first visible row's
                    // top is not cut off, with an empty list counted as 0. Elsewhere, a downward
                    // drag scrolls this list instead.
                    int top = recyclerView.getChildCount() == 0 ? 0 : recyclerView.getChildAt(0).getTop();
                    wsrMyDetailList.setEnabled(top >= 0);
                }

            }

        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Removes the class-name registration, so ListenerClass no longer calls back into this
        // fragment after it is destroyed.
        if (timeOutRefreshReg) {
            ListenerClass.removeAutoListener(MyDetailGuanZhuFrag.class.getName());
            timeOutRefreshReg = false;
        }
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnMyDetailFrag2InteractListener {
        /**
         * Passes a publisher ID and a function code to the activity, together with the listener
         * itself.
         */
        void onGuanZhuAdapterCallAty(int publisherID, int functionID, OnMyDetailFrag2InteractListener mListener);

        void myDetailGuanZhuCallAtyRefresh();

        void onGuanZhuAtyCallBackAdapter(boolean operateFlag, int publisherID, int newFlag);
    }

}
