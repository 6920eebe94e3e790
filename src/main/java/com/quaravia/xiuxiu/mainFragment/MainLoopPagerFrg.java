/*
 * Shows an auto-scrolling picture carousel whose entries come from two chained POST requests:
 * picture URLs first, then data entries. Both requests collect into pagesTmp, and refreshViewPager
 * copies that batch on outHandler's looper into pages, the list the adapter renders. A timeout or
 * an unparsable picture reply stops the scrolling, shows a toast and registers this fragment with
 * ListenerClass; listenerInterfaceCall then reloads if no request is running. AutoScrollHandler
 * moves the pager forward every 5000 ms, pauses while the user touches or drags, and stops in
 * onStop. onAttach must find both callback interfaces before onCreateView hands them to the
 * adapter.
 */
package com.quaravia.xiuxiu.mainFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 循环轮播图片点击
 */

public class MainLoopPagerFrg extends Fragment implements View.OnTouchListener,ViewPager.OnPageChangeListener, ListenerClass.ListenerInterface{
    /**
     * 自定义的ViewPager
     */
    private ViewPager pager;
    /**
     * The adapter holds this list by reference, so refreshViewPager changes it in place and
     * notifyDataSetChanged then sees the new entries.
     */
    private List<SubClassifyRvHolder> pages;  // 页面内容
    /**
     * Cleared at the start of each getPageItemList, so pages keeps showing the previous batch
     * until a new one is complete.
     */
    private List<SubClassifyRvHolder> pagesTmp;// 页面内容临时变量，该变量起到暂存页面内容作用
    private Context context;
    /**
     * True while a request is in flight; listenerInterfaceCall checks it so a second load doesn't
     * start on top of a running one.
     */
    private boolean loading;
    private MainLoopPagerAdapter adapter;
    private OnMainLoopPagerFrgClickListener mListener;//定义在其它组件的接口，这里需要使用
    //请求网络超时，是否已经注册了重新建立网络请求监听器
    private boolean timeOutRefreshReg = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; request callbacks post
     * toasts and the carousel refresh through it.
     */
    private Handler outHandler = new Handler();//外部的handler变量，用于更新轮播图片的数据
    /**
     * Created in onCreate, so it exists before any request callback calls stopLoop or startLoop.
     */
    private AutoScrollHandler autoScrollHandler;

    private OnMainLoopFrgAdaCallMain callMainListener;//MainLoopFrgAdapter调用主监听器

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public MainLoopPagerFrg() {
        // Required empty public constructor
    }

    //读取服务端信息，并刷新首页推荐信息
    private void getPageItemList(final Context context, final List<SubClassifyRvHolder> pageItems, final String hyid, final ListenerClass.ListenerInterface listenerInterface) {
        // Clearing first stops entries from an earlier load piling up, since getPagerDataList
        // appends to this same list.
        loading = true;
        pageItems.clear();
        Map<String, Object> map = new HashMap<>();
        String type = "mainPage";
        String subType = "announcePic";
        map.put("type", type);
        map.put("subType", subType);
        HttpURLConnectionUtil.post(context, "/file/getFileList", map,null,null,new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                loading = false;
                // The "timeOut" result marks a failed request; the flag keeps the ListenerClass
                // registration to one, and the next non-timeout reply removes it.
                if (result.equals("timeOut")) {
                    if (!timeOutRefreshReg) {
                        ListenerClass.addAutoListener(context, MainLoopPagerFrg.class.getName(), listenerInterface);
                        timeOutRefreshReg = true;
                        autoScrollHandler.stopLoop();//停止自动滚动
                    }
                    // The toast is posted to outHandler, since this callback may run off the
                    // main thread.
                    showTimeOutToast(context);
                } else {
                    if (timeOutRefreshReg) {
                        ListenerClass.removeAutoListener(MainLoopPagerFrg.class.getName());
                        timeOutRefreshReg = false;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // Only a 200 status adds picture entries, but getPagerDataList runs either
                        // way, so the carousel can still show data entries without pictures.
                        if(jsonObject.getInt("status") == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int index = 0; index < jsonArray.length(); index++) {
                                String picurl = jsonArray.getString(index);
                                // Picture-only entry: the URL goes in the third argument slot,
                                // with -1 ids and empty strings in the other fields.
                                SubClassifyRvHolder subClassifyRvHolder = new SubClassifyRvHolder(-1,null,
                                        picurl,"","-1",-1,
                                        "",-1,"","",
                                        "-1",null,"-1",
                                        null,-1,"","",
                                        "",0);
                                pageItems.add(subClassifyRvHolder);
                            }
                        }
                        getPagerDataList(context, pageItems,hyid, listenerInterface);
                    } catch (JSONException e) {
                        //解析失败，按连接超时处理，注册连接监听器
                        if (!timeOutRefreshReg) {
                            ListenerClass.addAutoListener(context, MainLoopPagerFrg.class.getName(), listenerInterface);
                            timeOutRefreshReg = true;
                            autoScrollHandler.stopLoop();//停止自动滚动
                        }
                        showTimeOutToast(context);
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Posting the toast runs it on outHandler's looper, whatever thread delivers the callback.
     */
    private void showTimeOutToast(final Context context) {
        outHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
            }
        });
    }
    //获取首页循环切换的信息列表
    private void getPagerDataList(final Context context, final List<SubClassifyRvHolder> pagerDataList, String hyid,
                                  final ListenerClass.ListenerInterface listenerInterface) {
        loading = true;
        Map<String, Object> map = new HashMap<>();
        // The hyid argument is sent as the "type" field; both shown callers pass "zancnt".
        map.put("type",hyid);
        HttpURLConnectionUtil.post(context, "/show/getDataListMaxCnt", map,null,null,new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                loading = false;
                if (result.equals("timeOut")) {
                    if (!timeOutRefreshReg) {
                        ListenerClass.addAutoListener(context, MainLoopPagerFrg.class.getName(), listenerInterface);
                        timeOutRefreshReg = true;
                        autoScrollHandler.stopLoop();//停止自动滚动
                    }
                    showTimeOutToast(context);
                } else {
                    if (timeOutRefreshReg) {
                        ListenerClass.removeAutoListener(MainLoopPagerFrg.class.getName());
                        timeOutRefreshReg = false;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // A non-200 status or a parse error here leaves refreshViewPager unposted,
                        // so the old pages and scrolling state stay as they were.
                        if(jsonObject.getInt("status") == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for(int index=0; index<jsonArray.length(); index++) {
                                JSONObject pageObject = jsonArray.getJSONObject(index);
                                int dataid = pageObject.getInt("dataid");
                                String publisherName = pageObject.getString("publishername");
                                // An empty publishername falls back to the hyid field.
                                if (publisherName == null || publisherName.equals("")) {
                                    publisherName = pageObject.getString("hyid");
                                }
                                SubClassifyRvHolder pageItem = new SubClassifyRvHolder(dataid, null,
                                        pageObject.getString("datapic"),pageObject.getString("title"),
                                        String.valueOf(pageObject.getInt("readcnt")),
                                        pageObject.getInt("classifyid"),
                                        pageObject.getString("subclassifyname"),
                                        pageObject.getInt("publisherid"),
                                        publisherName,
                                        pageObject.getString("headpic"), String.valueOf(0), null,
                                        String.valueOf(pageObject.getInt("zancnt")),
                                        null,
                                        pageObject.getInt("status"),
                                        pageObject.getString("content"),
                                        pageObject.getString("publishdate"),
                                        null, pageObject.getInt("flag1"));
                                // Appended after the picture entries, so pictures come first in
                                // the carousel.
                                pagerDataList.add(pageItem);
                            }
                            //切换到主线程刷新轮播
                            outHandler.post(refreshViewPager);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    private final Runnable refreshViewPager = new Runnable() {
        @Override
        public void run() {
            // An empty batch is ignored; for example, two replies with no data keep the current
            // carousel and do not restart the loop.
            if (pagesTmp.size() > 0) {
                pages.clear();
                pages.addAll(pagesTmp);
                adapter.notifyDataSetChanged();
                if (autoScrollHandler != null) {
                    // startLoop resets the pause flag, so a fresh batch always resumes scrolling.
                    autoScrollHandler.startLoop();//轮播图片的自动滚动
                }
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MainLoopPagerFrg.
     */
    public static MainLoopPagerFrg newInstance(String[] param1, String param2) {
        // Both values go into the arguments Bundle, which the framework keeps when it recreates
        // the fragment.
        MainLoopPagerFrg fragment = new MainLoopPagerFrg();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the click interface and the parent fragment the adapter
        // callback; if either is missing this throws before any view is built.
        if (context instanceof OnMainLoopPagerFrgClickListener) {
            mListener = (OnMainLoopPagerFrgClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (getParentFragment() instanceof OnMainLoopFrgAdaCallMain) {
            callMainListener = (OnMainLoopFrgAdaCallMain) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMainLoopFrgAdaCallMain");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages = new ArrayList<>();
        pagesTmp = new ArrayList<>();
        autoScrollHandler = new AutoScrollHandler(this);

        ListenerClass.addListener(MainLoopPagerFrg.class.getSimpleName(), this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_loop_pager_frag, container, false);
        pager = view.findViewById(R.id.view_pager);
        context = getContext();
        // The adapter gets the shared pages list and both listeners, which onAttach has already
        // set.
        adapter = new MainLoopPagerAdapter(getContext(), pages, mListener, callMainListener);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        pager.setOnTouchListener(this);


        //设置viewpager的切换速度
        MainLoopPagerFragVpScroller mainLoopPagerFragVpScroller = new MainLoopPagerFragVpScroller(context);
        // Each page change takes 1500 ms; initViewPagerScroll must come after this call for the
        // pager to use the duration.
        mainLoopPagerFragVpScroller.setScrollDuration(1500);
        // 在设置了duration之后一定要调用下面的函数，才能真正的设置上我们的scroller
        mainLoopPagerFragVpScroller.initViewPagerScroll(pager);

        // Each new view starts its own load, so a recreated view fetches fresh entries.
        getPageItemList(context, pagesTmp,"zancnt", this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Two keys are in use: the listener from onCreate sits under the simple class name and the
        // timeout listener under the full name, so each is removed by its own key.
        ListenerClass.removeListener(MainLoopPagerFrg.class.getSimpleName());
        if (timeOutRefreshReg) {
            ListenerClass.removeAutoListener(MainLoopPagerFrg.class.getName());
            timeOutRefreshReg = false;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to its host after detaching.
        mListener = null;
        callMainListener = null;
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // 首尾页跳转到对应的真实位置，不带动画
        if (i == 0 || i == Objects.requireNonNull(pager.getAdapter()).getCount() - 1) {
            pager.setCurrentItem(adapter.getNewPosition(i), false);
        } else {
            pager.setCurrentItem(i, true);
        }
    }
    //手势分页时，取消自动滚动
    @Override
    public void onPageScrollStateChanged(int i) {
        switch (i) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                // Dragging sets the pause; only ACTION_UP in onTouch clears it again.
                autoScrollHandler.autoScrollPause = true;
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
        }
    }
        /**
         * Holds the fragment through a weak reference, so pending delayed messages don't keep a
         * destroyed fragment alive; every message it sends uses what 1.
         */
        private static class AutoScrollHandler extends Handler {
        private final WeakReference<MainLoopPagerFrg> mTarget;
        /**
         * Written by onTouch, onPageScrollStateChanged and startLoop, and read by handleMessage
         * and onResume.
         */
        boolean autoScrollPause;//指示自动滚动是否暂停

        AutoScrollHandler(MainLoopPagerFrg target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            MainLoopPagerFrg frg = mTarget.get();
            if (frg == null) return;   // the fragment is gone, and its loop with it
            // Advances one page every 5000 ms. While paused it only re-checks every 10000 ms, so
            // the loop ends only through stopLoop or once the fragment is gone.
            if (!autoScrollPause) {
                // Always moves one page forward; onPageSelected handles landing on the last
                // position.
                frg.pager.setCurrentItem(frg.pager.getCurrentItem()+1, true);
                sendEmptyMessageDelayed(msg.what, 5000);
            } else {
                sendEmptyMessageDelayed(msg.what, 10000);
            }
        }

        void startLoop() {
            autoScrollPause = false;
            // Clearing pending messages first keeps a single chain; without it two calls would run
            // two 5000 ms chains and advance twice every 5 s.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(1, 5000);
        }

        void stopLoop() {
            // Ends the message chain but leaves autoScrollPause unchanged, so onResume still sees
            // the last touch state.
            removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The handler only notices a change at its next message; after a touch, a 10000 ms
        // re-check may already be queued, so scrolling can resume up to 10 s after release.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                autoScrollHandler.autoScrollPause = false;
                break;
            case MotionEvent.ACTION_DOWN:
                autoScrollHandler.autoScrollPause = true;
                v.performClick();
                break;
        }
        // Returning false lets the ViewPager still handle the swipe itself.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onResume, which restarts the loop unless a touch left it paused.
        autoScrollHandler.stopLoop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoScrollHandler != null) {
            if (!autoScrollHandler.autoScrollPause) {//未暂停时恢复自动滚动
                autoScrollHandler.startLoop();
            }
        }
    }

    @Override
    public void listenerInterfaceCall() {
        // Between the two chained requests loading drops and is set again within the same
        // callback, so this check blocks reloads for the whole chain.
        if (!loading) {
            getPageItemList(context, pagesTmp, "zancnt", this);
        }
    }

    @Override
    public void listenerCallSetColorMode() {

    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    /**
     * 点击了本frag中的控件后的调用回调事件方法接口。
     */
    public interface OnMainLoopPagerFrgClickListener {
        /**
         * Receives the tapped carousel entry; the host context implements it, as onAttach
         * requires.
         */
        void onMainLoopPagerFrgClick(SubClassifyRvHolder pagerHolder);
    }
    public interface OnMainLoopFrgAdaCallMain {
        /**
         * Implemented by the parent fragment and passed to the adapter in onCreateView.
         */
        void onMainLoopFrgAdaCallMainSha();
    }

}
