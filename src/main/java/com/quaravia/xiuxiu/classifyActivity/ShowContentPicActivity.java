/*
 * Shows the pictures of one content item full screen in a swipeable pager, with a bottom bar and
 * an info panel laid over them. The picture file names come from a semicolon-separated content
 * string, which is either passed in the launch bundle or fetched from "/show/getData" when
 * missing. mInitWidget splits that string into picList, refreshes the adapter and configures both
 * overlay widgets. Each page loads its image with Glide, picks a scale type from the aspect ratio,
 * and adds the loaded drawable to drawableList, which the bottom bar also holds. Login and
 * personal-space results come back through onActivityResult, which refreshes the account id in
 * both widgets.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.MatrixImageView;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.login.LoginActivity;
import com.quaravia.xiuxiu.my.MyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowContentPicActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell a login result from a personal-space result.
     */
    private static final int REQUEST_CODE_LOGIN = 111;
    private static final int REQUEST_CODE_MY = 222;

    /**
     * One file name per page; it stays empty until mInitWidget fills it, so the pager shows no
     * pages before then.
     */
    private List<String> picList;
    /**
     * Read from UpdateAccountId; the value -1 leaves the person checkbox unchecked, which the
     * touch handler treats as not logged in.
     */
    private int mAccountID;
    private TextView tvClassifyDetailCnt;
    private TextView tvClassifyDetailBack;
    private CheckBox cbClassifyPersion;
    private TextView tvFirst;
    private TextView tvLast;

    private BounceBackViewPager vpContent;
    private PagerAdapter adapter;

    private int mDataID;
    private int mClassifyID;
    private int myItemFlag;
    private int publisherID;
    /**
     * A value of 1 makes mInitWidget disable share, favorite, zan and comment on the bottom bar;
     * it may be replaced by the server's flag1.
     */
    private int commentFlag;

    private boolean isMyHyFlag;
    private boolean isMySpace;

    private String title;
    private String content;

    private ShowContentCommonInfo showContentPicCommon;
    private ShowContentBBar showContentBBarPic;

    /**
     * Screen size in pixels, compared with each image's aspect ratio in onResourceReady; it is set
     * in onCreate, and mInitWidget only runs after a post, so it is set before any page exists.
     */
    private int screenW;
    private int screenH;

    /**
     * The same list instance is handed to the bottom bar in mInitWidget and keeps growing as pages
     * finish loading, in load order rather than page order.
     */
    private final List<Drawable> drawableList = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so every Runnable posted here runs on the UI
     * thread.
     */
    private final Handler outHandler = new Handler();

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller always
        // gets RESULT_OK with an empty intent.
        setResult(Activity.RESULT_OK,new Intent());
        //点赞了，需要刷新MainLoopPagerFrg
        if(showContentBBarPic.getZanStatus()){
            // The listener is looked up by key and may be absent, hence the null check before
            // calling it.
            ListenerClass.ListenerInterface listenerInterface = ListenerClass.getListener("MainLoopPagerFrg");
            if(listenerInterface != null){
                listenerInterface.listenerInterfaceCall();
            }
        }
        super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen and no-title must be requested before setContentView, or
        // requestWindowFeature fails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_content_pic_aty);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        Intent intent = getIntent();
        // Without the bundle every field keeps its default, so content stays null and the data is
        // fetched from the server below.
        Bundle bundle = intent.getBundleExtra("BUNDLE");
        if(bundle != null){
            mDataID = bundle.getInt("DATAID");
            publisherID = bundle.getInt("PUBLISHERID");
            mClassifyID = bundle.getInt("CLASSIFYID");
            isMyHyFlag = bundle.getBoolean("ISMYHYFLAG");
            isMySpace = bundle.getBoolean("ISMYSPACE");
            myItemFlag = bundle.getInt("MYITEMFLAG");
            title = bundle.getString("ITEMTITLE");
            content = bundle.getString("ITEMCONTENT");
            commentFlag = bundle.getInt("commentFlag");
        }

        mAccountID = UpdateAccountId.readAccountId(this);

        picList = new ArrayList<>();

        tvClassifyDetailCnt = findViewById(R.id.tvClassifyDetailCnt);
        tvClassifyDetailBack = findViewById(R.id.tvClassifyDetailBack);
        cbClassifyPersion = findViewById(R.id.cbClassifyPersion);
        tvFirst = findViewById(R.id.tvFirst);
        tvLast = findViewById(R.id.tvLast);

        vpContent = findViewById(R.id.vpClassifyDetailContent);
        vpContent.setVisibility(View.VISIBLE);

        showContentBBarPic = findViewById(R.id.showContentPicBBar);
        showContentBBarPic.setFragmentManager(getSupportFragmentManager());
        showContentPicCommon = findViewById(R.id.showContentPicCommon);

        // The pager reports when the bounce gesture completes, which closes the screen like Back,
        // and reports the remaining fade while it is pulled.
        vpContent.setCallOutListener(new BounceBackViewPager.CallOut() {
            @Override
            public void onCallOutFinish() {
                onBackPressed();
            }

            @Override
            public void onCallOutRemainder(int index, float alpha) {
                // Index 0 fades the tvFirst label and any other index fades tvLast; either way the
                // label ends at the reported alpha.
                if(index == 0){
                    if(alpha == 0 && tvFirst.getAlpha() != 0){
                        tvFirst.setAlpha(0f);
                    }else{
                        tvFirst.setAlpha(alpha);
                    }
                }else{
                    if(alpha == 0 && tvLast.getAlpha() != 0){
                        tvLast.setAlpha(0f);
                    }else{
                        tvLast.setAlpha(alpha);
                    }
                }
            }
        });

        //初始化viewPager的数据源
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count follows picList, so new pages appear only after
                // notifyDataSetChanged in mInitWidget.
                return picList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                // Each page object is its own view, as returned by instantiateItem.
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // A fresh MatrixImageView is built for each page and added to the container;
                // destroyItem removes it again.
                final MatrixImageView imageView = new MatrixImageView(ShowContentPicActivity.this, null);
                imageView.setClickListener(new MatrixImageView.OnMyClickListener() {
                    @Override
                    public void onMyClick() {
                        // Any bar alpha above 0 counts as shown, so a tap during a fade-in starts
                        // fading all five overlays out over 500 ms.
                        float alpha = showContentBBarPic.getAlpha();
                        if(alpha > 0){
                            //显示的，清除掉
                            showContentBBarPic.animate().alpha(0).setDuration(500).start();

                            showContentPicCommon.animate().alpha(0).setDuration(500).start();

                            tvClassifyDetailCnt.animate().alpha(0).setDuration(500).start();

                            cbClassifyPersion.animate().alpha(0).setDuration(500).start();

                            tvClassifyDetailBack.animate().alpha(0).setDuration(500).start();
                        }else{
                            //不显示的，显示出来
                            showContentBBarPic.animate().alpha(1).setDuration(500).start();

                            showContentPicCommon.animate().alpha(1).setDuration(500).start();

                            tvClassifyDetailCnt.animate().alpha(1).setDuration(500).start();

                            cbClassifyPersion.animate().alpha(1).setDuration(500).start();

                            tvClassifyDetailBack.animate().alpha(1).setDuration(500).start();
                        }
                    }
                });
                //获取图片
                String rootUrl = HttpURLConnectionUtil.getRootAudioAndVideoUrl();
                // For example, mDataID 42 and file name "a.jpg" give root +
                // "/dataContent/42/a.jpg", and the token parameter string is appended when
                // loading.
                String url = rootUrl + "/dataContent/" + mDataID + "/" + picList.get(position);
                //使用GLide从服务器中下载图片并加载到ImageView里面
                Glide.with(ShowContentPicActivity.this)
                        .load(url + HttpURLConnectionUtil.getdTokenParmStr())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                                // Returning false lets Glide carry on with its normal failure
                                // handling after the toast.
                                Toast.makeText(ShowContentPicActivity.this,"加载出错！",Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                // For example, a 1600x900 image (ratio 1.78) on a 1080x1920 screen
                                // (ratio 0.5625) is wider, so FIT_CENTER shows it whole; a
                                // narrower image uses CENTER_CROP and fills the screen.
                                double bL = (double)drawable.getIntrinsicWidth() / (double)drawable.getIntrinsicHeight();
                                double sL= (double) screenW / (double)screenH;

                                if(bL > sL){
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }else{
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                                //加入drawableList，showContentBBarPic设置分享
                                if(!drawableList.contains(drawable)){
                                    drawableList.add(drawable);
                                }
                                // Returning false lets Glide put the drawable into imageView
                                // itself, with the cross-fade below.
                                return false;
                            }
                        })
                        .transition(new DrawableTransitionOptions().crossFade())
                        .into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        };//---------end of adapter
        vpContent.setAdapter(adapter);
        vpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page index 2 of five pictures shows "3/5".
                String textNo = (i + 1) + "/" +
                        picList.size();
                tvClassifyDetailCnt.setText(textNo);

                // The bottom bar is told the selected page index.
                showContentBBarPic.setPos(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // An account id of -1 leaves the checkbox unchecked; any other id checks it.
        if(mAccountID == -1){
            cbClassifyPersion.setChecked(false);
        }else{
            cbClassifyPersion.setChecked(true);
        }

        if(isMyHyFlag){
            // INVISIBLE hides the checkbox but keeps its space in the layout.
            cbClassifyPersion.setVisibility(View.INVISIBLE);
        }

        // The default display's metrics give the screen width and height in pixels.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        //获取手机的分辨率
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;

        tvClassifyDetailBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Returning true consumes every event, so the checkbox never toggles itself; its checked
        // state changes only in code, and only ACTION_UP acts.
        cbClassifyPersion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Unchecked means not logged in, so the login screen opens and its result
                        // arrives under REQUEST_CODE_LOGIN.
                        if (!cbClassifyPersion.isChecked()) {
                            Intent intent = new Intent(ShowContentPicActivity.this, LoginActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_LOGIN);
                        } else {
                            //已登录，询问是否进入个人空间
                            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ShowContentPicActivity.this);
                            View bsdView = View.inflate(ShowContentPicActivity.this, R.layout.delete_conform_bsd, null);
                            TextView tvBsdOkMydetail = bsdView.findViewById(R.id.tvBsdOkMydetail);
                            tvBsdOkMydetail.setText("是");
                            TextView tvBsdNoMydetail = bsdView.findViewById(R.id.tvBsdNoMydetail);
                            tvBsdNoMydetail.setText("否");
                            TextView tvBsdTitleMydetail = bsdView.findViewById(R.id.tvBsdTitleMydetail);
                            tvBsdTitleMydetail.setText("是否要进入个人空间？");
                            bottomSheetDialog.setContentView(bsdView);
                            Window window = bottomSheetDialog.getWindow();
                            if (window != null) {
                                // The dialog's sheet container gets a transparent background, so
                                // only the inflated layout draws.
                                View bottomSheetInternal = window.findViewById(R.id.design_bottom_sheet);
                                bottomSheetInternal.setBackgroundResource(android.R.color.transparent);
                            }
                            bottomSheetDialog.show();
                            tvBsdOkMydetail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ShowContentPicActivity.this, MyActivity.class);
                                    intent.putExtra("ISTOMYSPACE", true);
                                    // Opens the personal space; its result, including an isExit
                                    // logout flag, returns under REQUEST_CODE_MY.
                                    startActivityForResult(intent, REQUEST_CODE_MY);
                                    bottomSheetDialog.dismiss();
                                }
                            });
                            tvBsdNoMydetail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    bottomSheetDialog.dismiss();
                                }
                            });
                        }
                        break;
                }
                return true;
            }
        });

        // Blank content from the launch bundle means it must be fetched (status -1); otherwise
        // mInitWidget is posted and runs after onCreate returns.
        if(content == null || content.trim().length() == 0){
            queryData(ShowContentPicActivity.this,mDataID,-1);
        }else{
            outHandler.post(mInitWidget);
        }

        enableChangingTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOGIN: {
                // A cancelled login changes nothing and returns before the follow info is
                // refreshed.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                cbClassifyPersion.setChecked(true);
                mAccountID = UpdateAccountId.readAccountId(this);
                showContentBBarPic.setmAccountID(mAccountID);
                showContentBBarPic.initCommonState(this);

                showContentPicCommon.setmAccountID(mAccountID);
            }
            break;
            case REQUEST_CODE_MY: {
                if (resultCode == RESULT_OK) {
                    boolean isExit = data.getBooleanExtra("isExit", false);
                    // isExit means the user logged out in the personal space, so the account id is
                    // re-read and pushed to both widgets.
                    if (isExit) {
                        cbClassifyPersion.setChecked(false);
                        mAccountID = UpdateAccountId.readAccountId(this);
                        showContentBBarPic.setmAccountID(mAccountID);
                        showContentPicCommon.setmAccountID(mAccountID);
                    }
                }
                // The bar's state is refreshed after the personal space returns, whatever its
                // result code.
                showContentBBarPic.initCommonState(this);
            }
            break;
            default:
                // Unknown request codes return early and skip the refresh below.
                return;
        }
        // Both handled request codes end here and reload the follow info for the current account
        // and publisher.
        showContentPicCommon.getGuanZhuInfo(this, mAccountID,publisherID);
    }

    /**
     * enableTransitionType exists from API 16; the layout must already have a LayoutTransition,
     * since getLayoutTransition returns null otherwise.
     */
    @TargetApi(16)
    private void enableChangingTransition() {
        ViewGroup rlClassifyDetailBack = findViewById(R.id.rlClassifyDetailBack);
        // CHANGING also animates views that move because a sibling changed size.
        rlClassifyDetailBack.getLayoutTransition()
                .enableTransitionType(LayoutTransition.CHANGING);
    }


    /**
     * Wraps mInitWidget so it can be posted through outHandler both from onCreate and from the
     * network callback.
     */
    private final Runnable mInitWidget = new Runnable() {
        @Override
        public void run() {
            mInitWidget();
        }
    };

    private void mInitWidget(){
        // content must be non-null here; an empty string shows a toast and leaves the pager with
        // no pages.
        if(content.length() == 0){
            Toast.makeText(this,"没有取到数据！",Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, "a.jpg;b.jpg" gives two pages; String.split drops trailing empty strings,
        // so "a.jpg;" gives one.
        Collections.addAll(picList, content.split(";"));

        // The first file name becomes the pager's shared-element transition name, so picList must
        // hold at least one entry.
        ViewCompat.setTransitionName(vpContent,picList.get(0));
        adapter.notifyDataSetChanged();

        //底部信息条添加图片的标题和文本描述
        showContentBBarPic.setmAccountID(mAccountID);
        showContentBBarPic.setmClassifyID(mClassifyID);
        showContentBBarPic.setmDataID(mDataID);
        showContentBBarPic.setPublisherID(publisherID);
        showContentBBarPic.initCommonState(this);
        // The list is handed over before any image has loaded and fills in later as pages load.
        showContentBBarPic.setDrawableList(drawableList);
        showContentBBarPic.setShareTitle(title);

        // With flag 1, all four bottom-bar actions are disabled.
        if(commentFlag == 1){
            showContentBBarPic.setShareEnable(false);
            showContentBBarPic.setFavoriteEnable(false);
            showContentBBarPic.setZanEnable(false);
            showContentBBarPic.setCommentEnable(false);
        }

        showContentPicCommon.setmAccountID(mAccountID);
        showContentPicCommon.setmClassifyID();
        showContentPicCommon.setmDataID(mDataID);
        showContentPicCommon.setPublisherID(publisherID);
        showContentPicCommon.setMyItemFlag(myItemFlag);
        showContentPicCommon.setMyHyFlag(isMyHyFlag);
        showContentPicCommon.setIsMySpace(isMySpace);
        showContentPicCommon.setReadT("欣赏：");
        showContentPicCommon.initCommonState(this,"init");

        // onPageSelected is not called for the first page, so the counter is set to "1/n" here.
        String textNo = "1/" + picList.size();
        tvClassifyDetailCnt.setText(textNo);
    }

    /**
     * Posts the data id and status to "/show/getData"; on success the reply overwrites the launch
     * fields and mInitWidget is posted.
     */
    private void queryData(final Context context,int dataID,int status){
        String urlPath = "/show/getData";

        Map<String,Object> map = new HashMap<>();
        map.put("dataid",dataID);
        map.put("status",status);

        HttpURLConnectionUtil.post(context,
                urlPath,
                map,
                null,
                null,
                new HttpURLConnectionUtil.CallBack() {

            @Override
            public void onRequestComplete(Object result) {
                // The util signals a timeout with the string "timeOut"; any other result is parsed
                // as JSON.
                if(result.equals("timeOut")) { //连接超时
                    // The Toast and finish() are posted through outHandler so they run on the UI
                    // thread.
                    outHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(ShowContentPicActivity.this,
                                    "网络连接超时，请检查网络...",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                            Intent intent = new Intent();
                            // The timeOut extra lets the caller tell a timeout apart from a normal
                            // close.
                            intent.putExtra("timeOut",true);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    });
                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // 200 fills in the fields and 300 closes with RESULT_CANCELED; any other
                        // status is ignored and the screen stays empty.
                        int status = jsonObject.getInt("status");
                        if(status == 200){
                            final JSONObject data = jsonObject.getJSONObject("data");
                            // These fields are written on the callback's thread before mInitWidget
                            // is posted, so they are in place when it reads them.
                            content = data.getString("content");
                            title = data.getString("title");
                            publisherID = data.getInt("publisherid");
                            // The server's flag1 replaces commentFlag and controls the bottom-bar
                            // actions in mInitWidget.
                            commentFlag = data.getInt("flag1");

                            outHandler.post(mInitWidget);
                        }else if(status == 300){
                            // Same UI-thread Toast pattern as the timeout branch, but it
                            // returns RESULT_CANCELED with no extras.
                            outHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(ShowContentPicActivity.this,
                                            "抱歉！没有取到数据，可能发布者已撤消发布...",Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER,0,0);
                                    toast.show();
                                    Intent intent = new Intent();
                                    setResult(RESULT_CANCELED,intent);
                                    finish();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is only logged, and the screen stays on with no pages.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
