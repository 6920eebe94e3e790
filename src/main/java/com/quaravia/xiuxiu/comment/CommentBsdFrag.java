/*
 * Shows the comments on one data item in a bottom sheet and lets a signed-in account post new
 * ones. queryData pages comments from "/my/getComment" into the shared list, 50 at a time. It
 * starts from the beginning when the sheet opens and continues from the list's current size as the
 * user scrolls near the end. setComment sends a new comment to "/my/setComment". On success it
 * inserts the comment at the head of the list and refreshes the host activity's bottom bar. A
 * timed-out request registers a listener with ListenerClass so that a later listenerInterfaceCall
 * reloads from the start; the next non-timeout response or onDestroy removes that listener.
 */
package com.quaravia.xiuxiu.comment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentAudioActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentBBar;
import com.quaravia.xiuxiu.classifyActivity.ShowContentPicActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentVideoActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ListenerClass.ListenerInterface so this fragment can be registered with ListenerClass
 * to be called back for an automatic reload after a timeout.
 */
public class CommentBsdFrag extends BottomSheetDialogFragment implements ListenerClass.ListenerInterface {
    private TextView tvCommentRemark;
    private TextView tvCommentTitle;
    private TextView tvCommentPublish;
    private RecyclerView rvComment;
    private EditText etCommentContent;
    /**
     * Read in onCreate. The input hint treats any value above -1 as signed in, while publishing
     * requires a value above 0.
     */
    private int accountid;

    /**
     * Arrives through the arguments built by newInstance and is passed to common.setMessage after
     * a successful post.
     */
    private int publisherid;
    private int dataid;
    /**
     * The same list object is handed to the adapter in onCreateView, so each change made here is
     * followed by a notify call on the adapter.
     */
    private final List<CommentBsdFragRvItems> list = new ArrayList<>();
    /**
     * Page size. A query asks for the range begin to begin + 50.
     */
    private static final int loadDataNumPer = 50;
    /**
     * Set once a page comes back with fewer than 50 items, after which scrolling no longer
     * requests more.
     */
    private boolean loadDataComplete;
    /**
     * True while a listener is registered under this class's name. It stops a second registration
     * and tells later responses and onDestroy to remove it.
     */
    private boolean timeOutRefreshReg;
    /**
     * Set when a query starts and cleared when its callback finishes. Scroll loading and
     * listenerInterfaceCall start no new query while it is set.
     */
    private boolean loading;

    /**
     * The ids travel in the fragment's arguments and are read back in onCreate.
     */
    public static CommentBsdFrag newInstance(int publisherid, int dataid) {
        Bundle bundle = new Bundle();
        bundle.putInt("PUBLISHERID", publisherid);
        bundle.putInt("DATAID", dataid);
        CommentBsdFrag commentFragment = new CommentBsdFrag();
        commentFragment.setArguments(bundle);
        return commentFragment;
    }

    // 查询评论数据到list 集合
    private void queryData(int dataid, String flag, ListenerClass.ListenerInterface listenerInterface) {
        loading=true;
        // 集合清空，重新添加
        int start;
        if (flag.equals("init")) {
            list.clear();
            start = 0;
        } else {
            start = list.size();
        }

        int end = start + loadDataNumPer;
        Map<String, Object> map = new HashMap<>();
        map.put("dataId", dataid);
        map.put("queryText", "");
        map.put("status", 1);
        map.put("begin", start);
        map.put("end", end);
        map.put("accountId", accountid);
        // Captured before the request so the timeout toast uses the context the query started
        // with.
        Context context=getContext();
        HttpURLConnectionUtil.post(context, "/my/getComment", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // The callback is handled off the main thread, which is why the toast is posted
                // to the main looper and list updates are shown through outHandler. A result of
                // exactly "timeOut" means no response arrived.
                if (result.equals("timeOut")) {
                    // 超时自动重连，注册监听器
                    if (!timeOutRefreshReg) {
                        // The listener registered is whatever the caller passed: the fragment
                        // itself for the initial load, the parent fragment for scroll loading.
                        ListenerClass.addAutoListener(getContext(),CommentBsdFrag.class.getName(),listenerInterface);
                        timeOutRefreshReg=true;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // 刷新成功，注销监听器
                    if (timeOutRefreshReg) {
                        ListenerClass.removeAutoListener(CommentBsdFrag.class.getName());
                        timeOutRefreshReg=false;
                    }

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            int originalSize = list.size();
                            final List<CommentBsdFragRvItems> newItems = new ArrayList<>();
                            JSONObject jsonObject1;
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject1 = jsonArray.getJSONObject(i);
                                String publisherName = jsonObject1.getString("name");
                                // An empty name falls back to the hyid field as the displayed
                                // publisher name.
                                if (publisherName == null || publisherName.equals("")) {
                                    publisherName = jsonObject1.getString("hyid");
                                }
                                int accountid = jsonObject1.getInt("accountid");

                                String zanNum = jsonObject1.getString("zannum");
                                // A blank count, or one holding just two quote characters, is
                                // shown as "0".
                                if (zanNum == null || zanNum.equals("") || zanNum.equals("\"\"")) {
                                    zanNum = "0";
                                }
                                String caiNum = jsonObject1.getString("cainum");
                                if (caiNum == null || caiNum.equals("") || caiNum.equals("\"\"")) {
                                    caiNum = "0";
                                }
                                newItems.add(new CommentBsdFragRvItems(jsonObject1.getInt("id"), accountid, jsonObject1.getString("headpic"),
                                        publisherName, jsonObject1.getString("commentdate"), zanNum, caiNum, jsonObject1.getString("commentcontent"), jsonObject1.getInt("status")));
                            }
                            int addNum = newItems.size();
                            // A short page ends paging. With 37 items returned, loading stops.
                            // With exactly 50, another query is still allowed, and it ends paging
                            // if it returns fewer.
                            if (addNum < loadDataNumPer) loadDataComplete = true;
                            // The list is changed on the main thread, together with the adapter
                            // refresh. After an initial load, where start is 0, the view is
                            // scrolled back to the top.
                            outHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    list.addAll(newItems);
                                    mUpdateRv.run();
                                    if (start == 0) rvComment.scrollToPosition(0);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on every callback path, timeouts and parse failures included, so the
                // next scroll or listener call can query again.
                loading=false;
            }
        });
    }

    /**
     * Disables the publish button until the response decides its state. Each status branch builds
     * a main-thread handler, and a single message 1111 then runs that branch's UI update.
     */
    private void setComment(Context context, int accountId, int dataid, String commentdate, String commentcontent,ListenerClass.ListenerInterface listenerInterface) {
        tvCommentPublish.setClickable(false);
        Map<String, Object> map = new HashMap<>();
        map.put("accountId", accountId);
        map.put("dataId", dataid);
        map.put("content", commentcontent);
        map.put("devSign", common.getDeviceSign(context));
        map.put("devDesc", common.getDevDesc());
        String auth = UpdateAccountId.getToken(context);
        HttpURLConnectionUtil.post(context, "/my/setComment", map, auth, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                Handler handler;
                if (result.equals("timeOut")) {
                    // 注册自动刷新监听器
                    if (!timeOutRefreshReg) {
                        // Registers the listener passed by the caller. The publish button passes
                        // the parent fragment.
                        ListenerClass.addAutoListener(context,CommentBsdFrag.class.getName(),listenerInterface);
                        timeOutRefreshReg=true;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Posting message 1111 to a handler on the main looper moves the input reset
                    // and the button re-enable onto the UI thread.
                    handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            if (msg.what == 1111) {
                                etCommentContent.setText("");
                                tvCommentPublish.setClickable(true);
                            }
                            return false;
                        }
                    });
                    handler.sendEmptyMessage(1111);
                } else {
                    // 自动刷新成功，注销监听器
                    if (timeOutRefreshReg) {
                        ListenerClass.removeAutoListener(CommentBsdFrag.class.getName());
                        timeOutRefreshReg=false;
                    }

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");
                        // For this status the input is cleared and the publish button is left
                        // unclickable.
                        if (status == -501) {
                            // 发布者帐户status异常
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "您的帐户状态异常，不能发布评论！", Toast.LENGTH_SHORT).show());
                            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(@NonNull Message msg) {
                                    if (msg.what == 1111) {
                                        etCommentContent.setText("");
                                        tvCommentPublish.setClickable(false);
                                    }
                                    return false;
                                }
                            });
                        } else if (status == 503) {
                            // 数据状态异常
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "数据状态异常，不能发布评论！", Toast.LENGTH_SHORT).show());
                            // Returns before any message is sent, so the typed text is kept and
                            // the publish button stays unclickable.
                            return;
                        } else if (status == 200) {
                            // Only the first element of "data" is read. The date and text shown
                            // for the new item are the local values passed in, with both counts
                            // "0" and status 0.
                            JSONObject jsonObject1 = jsonObject.getJSONArray("data").getJSONObject(0);
                            int accountid = jsonObject1.getInt("accountid");
                            String headpic = jsonObject1.getString("headpic");
                            String name = jsonObject1.getString("name");
                            int id = jsonObject1.getInt("id");
                            // Uses the fragment's own fields, because the local accountid above
                            // holds the id from the response.
                            common.setMessage(getContext(), CommentBsdFrag.this.accountid, CommentBsdFrag.this.publisherid, CommentBsdFrag.this.dataid, 0, "comment");
                            // The item is inserted on the callback thread; the matching
                            // notifyItemInserted(0) runs on the main thread through the handler
                            // below.
                            list.add(0, new CommentBsdFragRvItems(id, accountid, headpic, name, commentdate, "0", "0", commentcontent, 0));
                            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(@NonNull Message msg) {
                                    if (msg.what == 1111) {
                                        tvCommentRemark.setVisibility(View.GONE);
                                        Objects.requireNonNull(rvComment.getAdapter()).notifyItemInserted(0);
                                        etCommentContent.setText("");
                                        // The count in the title is the size of the loaded list,
                                        // now including the new comment.
                                        tvCommentTitle.setText(String.format(Locale.CHINA, "评 论 (%d)", list.size()));
                                        rvComment.smoothScrollToPosition(0);
                                        tvCommentPublish.setClickable(true);
                                        // 评论入库后再刷新底栏，评论数才含这一条
                                        refreshBBar();
                                    }
                                    return false;
                                }
                            });
                        } else if (status == -701) {
                            // For this status the input is cleared and the button re-enabled, with
                            // no toast.
                            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(@NonNull Message msg) {
                                    if (msg.what == 1111) {
                                        etCommentContent.setText("");
                                        tvCommentPublish.setClickable(true);
                                    }
                                    return false;
                                }
                            });
                        } else {
                            // Any other status only re-enables the button and keeps the typed
                            // text.
                            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(@NonNull Message msg) {
                                    if (msg.what == 1111) {
                                        tvCommentPublish.setClickable(true);
                                    }
                                    return false;
                                }
                            });
                        }
                        // The one send shared by every branch that did not return early.
                        handler.sendEmptyMessage(1111);
                    } catch (JSONException e) {
                        // If the body fails to parse, no message is sent and the publish button
                        // stays unclickable.
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    // 刷新底栏
    private void refreshBBar() {
        // The video activity has its own refreshBBar. For the picture, audio and write activities,
        // the bottom bar is looked up by its id in that activity and reset through
        // initCommonState.
        if (getActivity() instanceof ShowContentPicActivity) {
            ((ShowContentBBar) ((ShowContentPicActivity) (getActivity())).findViewById(R.id.showContentPicBBar)).initCommonState(getContext());
        } else if (getActivity() instanceof ShowContentVideoActivity) {
            ((ShowContentVideoActivity) getActivity()).refreshBBar();
        } else if (getActivity() instanceof ShowContentAudioActivity) {
            ((ShowContentBBar) ((ShowContentAudioActivity) (getActivity())).findViewById(R.id.showContentAudioBBar)).initCommonState(getContext());
        } else if (getActivity() instanceof ShowContentWriteActivity) {
            ((ShowContentBBar) ((ShowContentWriteActivity) (getActivity())).findViewById(R.id.showContentWriteBBar)).initCommonState(getContext());
        }
        // In any other host activity there is no bottom bar to refresh.
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 使用@style
        setStyle(STYLE_NORMAL, R.style.BottomSheetEdit);
        // Without arguments both ids stay at 0.
        if (getArguments() != null) {
            publisherid = getArguments().getInt("PUBLISHERID");
            dataid = getArguments().getInt("DATAID");
        }
        final Context context = getContext();
        // Without a context, accountid keeps its default of 0, which the publish check treats as
        // not signed in.
        if (context != null) accountid = UpdateAccountId.readAccountId(context);
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, normally the main
     * thread, which is where queryData's posted list updates run.
     */
    private final Handler outHandler = new Handler();
    /**
     * Redraws the whole list, updates the count in the title, and hides tvCommentRemark once there
     * is at least one item.
     */
    private final Runnable mUpdateRv = new Runnable() {
        @Override
        public void run() {
            //更新
            Objects.requireNonNull(rvComment.getAdapter()).notifyDataSetChanged();
            tvCommentTitle.setText(String.format(Locale.CHINA, "评 论 (%d)", list.size()));
            if (list.size() > 0) tvCommentRemark.setVisibility(View.GONE);
        }
    };

    @Override
    public void listenerInterfaceCall() {
        // Called through ListenerClass after a timeout registration. It reloads from the start
        // unless a query is running.
        if(!loading){
            queryData(dataid, "init",this);
        }
    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    @Override
    public void listenerCallSetColorMode() {

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comment_bsd_frag, container);
        TextView tvCommentBack = view.findViewById(R.id.tvCommentBack);
        tvCommentTitle = view.findViewById(R.id.tvCommentTitle);
        etCommentContent = view.findViewById(R.id.etCommentContent);
        tvCommentPublish = view.findViewById(R.id.tvCommentPublish);
        rvComment = view.findViewById(R.id.rvComment);
        tvCommentRemark = view.findViewById(R.id.tvCommentRemark);

        if (accountid > -1) {
            etCommentContent.setHint(getResources().getString(R.string.inputCommentContnet));
        } else {
            etCommentContent.setHint("登录后才能发表评论");
        }
        // The results are posted to the main thread's queue, so they are applied only after this
        // method returns and the adapter below has been set.
        queryData(dataid, "init",this);
        if (list.size() > 0) tvCommentRemark.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rvComment.setLayoutManager(linearLayoutManager);
        CommentBsdFragRvAdapter commentBsdFragRvAdapter=new CommentBsdFragRvAdapter(list,accountid);
        rvComment.setAdapter(commentBsdFragRvAdapter);
        tvCommentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        tvCommentPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (ButtonUtils.isFastClick(-1)) return;
                // Posting needs an account id above 0, non-blank text, and fewer than 5 comments
                // by this account among the loaded items. With 5 of the account's comments already
                // loaded, the toast shows instead of a post.
                if (accountid > 0) {
                    if (etCommentContent != null && etCommentContent.getText().toString().trim().length() > 0) {
                        int tempNum=0;
                        for(int i=0;i<list.size();i++){
                            if(list.get(i).getAccountId()==accountid) tempNum++;
                        }
                        if(tempNum<5) {
                            // The timestamp is formatted here in the default locale and becomes
                            // the displayed date of the new comment.
                            setComment(getContext(), accountid, dataid, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()), etCommentContent.getText().toString(), (ListenerClass.ListenerInterface) getParentFragment());
                        }else{
                            Toast.makeText(getContext(), "不要独宠这一个！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "请输入评论内容", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "登录才能发表评论", Toast.LENGTH_SHORT).show();
                }
            }
        });

        rvComment.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // 向下浏览接近列表末尾时加载更多
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager=recyclerView.getLayoutManager();
                // Only downward scrolls can load more. A load starts when the last visible
                // position is within 10 of the end: with 50 items, 6 visible and the first visible
                // at 35, 6 + 35 = 41 ≥ 40.
                if (dy > 0) {
                    if(layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                        int visibleItemCount = lm.getChildCount();
                        int totalItemcount = lm.getItemCount();
                        int pastItemCount = lm.findFirstVisibleItemPosition();
                        if (!loadDataComplete && !loading) {
                            if (visibleItemCount + pastItemCount >= totalItemcount - 10) {
                                queryData(dataid, "add", (ListenerClass.ListenerInterface) getParentFragment());
                            }
                        }
                    }
                    }
                }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // 注销自动刷新监听器
        if (timeOutRefreshReg) {
            ListenerClass.removeAutoListener(CommentBsdFrag.class.getName());
            timeOutRefreshReg=false;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView must be non-null here. Its parent is the bottom sheet container that
        // BottomSheetBehavior.from reads.
        View parent = (View) Objects.requireNonNull(getView()).getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // A factor of 1.0 makes the peek height the full screen height in pixels; a
        // 2340-pixel-high screen gives a peek of 2340.
        double percent = 1.0;
        int d = (int) (this.getResources().getDisplayMetrics().heightPixels * percent);
        behavior.setPeekHeight(d * 1);
        parent.setBackgroundResource(android.R.color.transparent);

        // The sheet opens fully expanded, its container pinned to the top and centred
        // horizontally, over a transparent background.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(layoutParams);
    }
}
