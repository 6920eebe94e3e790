/*
 * Shows one content item's header: the title, the publisher's name and round avatar, the follower
 * count, a read count and a follow checkbox. A caller sets the data, account and publisher ids and
 * then calls initCommonState. That call posts a "/show/getDataBase" request and a "/my/getGuanZhu"
 * request, and each reply's UI changes are posted to outHandler. On a "timeOut" reply the view
 * registers itself with ListenerClass, so listenerInterfaceCall can run the whole load again, and
 * any later non-timeout reply unregisters it. Clicking the checkbox sends a follow or unfollow
 * update, then changes the shown count on success or puts the checkbox back on failure.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Util;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.my.MyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ListenerClass.ListenerInterface so that a timed-out request can register this
 * instance and be called back for a retry.
 */
class ShowContentCommonInfo extends LinearLayout implements View.OnClickListener, ListenerClass.ListenerInterface {

    private ImageView ivClassifyDetaiAuthor;
    private TextView tvClassifyTitle;
    private TextView tvClassifyDetaiAuthor;
    private CheckBox cbClassDetailGuanzhuT;
    private TextView tvClassDetailGuanzhuV;
    private TextView tvClassDetailReadV;
    private TextView tvClassDetailReadT;
    private ConstraintLayout llCommInfo;

    /**
     * Id of the content item shown here; it is sent as "dataid" and passed to common.setRead and
     * common.setMessage.
     */
    private int mDataID;
    /**
     * initCommonState treats -1 as logged out, while onClick treats any negative value as not
     * logged in.
     */
    private int mAccountID;
    private String title;
    /**
     * Starts as the value from setPublisherID and is overwritten by the query reply;
     * postGuanZhuInfo compares replies against it.
     */
    private int publisherID;
    private String publishName;

    private String publishDate;
    /**
     * Cached follower count and followed flag. Only postGuanZhuInfo writes them, and only
     * updataGuanZhuinfo reads them.
     */
    private int guanZhuNum;
    private boolean isGuanZhu;

    private boolean isMyHyFlag  = false;// 点击作者头像是否跳转我的交友的标志位，为真时跳转
    private boolean isMySpace = false; //是否为自己的空间

    /**
     * mUpdateDataBase acts only when this is "init".
     */
    private String oprType;

    /**
     * Only the attribute-set constructor inflates the layout, so with this one the view fields
     * stay null.
     */
    public ShowContentCommonInfo(Context context) {
        super(context);
    }

    public ShowContentCommonInfo(Context context, @Nullable AttributeSet attrs) {
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout and findViewById can find them right away.
        super(context, attrs);
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.show_content_common_info, this, true);

        tvClassifyTitle = findViewById(R.id.tvClassifyTitle);

        ivClassifyDetaiAuthor = findViewById(R.id.ivClassifyDetaiAuthor);
        tvClassifyDetaiAuthor = findViewById(R.id.tvClassifyDetaiAuthor);
        cbClassDetailGuanzhuT = findViewById(R.id.cbClassDetailGuanzhuT);
        tvClassDetailGuanzhuV = findViewById(R.id.tvClassDetailGuanzhuV);

        tvClassDetailReadV = findViewById(R.id.tvClassDetailReadV);
        tvClassDetailReadT = findViewById(R.id.tvClassDetailReadT);

        llCommInfo = findViewById(R.id.llCommInfo);

        // The asset font is loaded on each construction and is applied only to the author name.
        Typeface face = Typeface.createFromAsset(getResources().getAssets(),
                "fonts/xingshugangbi.ttf");
        tvClassifyDetaiAuthor.setTypeface(face);

    }

    /**
     * Both requests run asynchronously, so the checkbox reset below happens before either reply
     * arrives. The follow request uses the publisherID known at this point. The query reply later
     * requests follow info again for the publisher id returned by the server.
     */
    void initCommonState(Context context, String oprType){
        this.oprType = oprType;
        queryData(getContext(), mDataID, -1);
        getGuanZhuInfo(context, mAccountID, publisherID);

        if (mAccountID != -1) {
            //已登录模式下强制 checkbox 不是选中状态
            if(cbClassDetailGuanzhuT.isChecked()){
                cbClassDetailGuanzhuT.setChecked(false);
            }

        }
    }

    /**
     * Resets the counters to "0" rather than empty, because updateData and
     * mUpdateGuanZhuResultSucess parse these texts with Integer.parseInt.
     */
    void clearData(){
        tvClassifyTitle.setText("");
        ivClassifyDetaiAuthor.setImageResource(R.drawable.noheadpic);
        tvClassifyDetaiAuthor.setText("");
        cbClassDetailGuanzhuT.setChecked(false);
        tvClassDetailGuanzhuV.setText("0");
        tvClassDetailReadV.setText("0");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Listeners are attached here, so they are set only when the view comes from an XML
        // inflation that calls onFinishInflate.
        cbClassDetailGuanzhuT.setOnClickListener(this);
        ivClassifyDetaiAuthor.setOnClickListener(this);
        tvClassifyDetaiAuthor.setOnClickListener(this);
    }

    /**
     * Posted after a successful query reply. It adds one read through updateData, fills in the
     * title and name, and requests follow info for the publisher id from the reply. Each
     * successful "init" run adds one to the shown read count.
     */
    private final Runnable mUpdateDataBase = new Runnable() {
        @Override
        public void run() {
            if(oprType.equals("init")){
                updateData(getContext(), "datatable", 0, "readnum", publisherID);

                tvClassifyTitle.setText(title);

                tvClassifyDetaiAuthor.setText(publishName);

                getGuanZhuInfo(getContext(), mAccountID, publisherID);
            }
        }
    };


    @Override
    public void onClick(View view) {
        // A CheckBox toggles its checked state before onClick runs, so isChecked is the new state.
        // Checked maps to type 0 (follow) and unchecked maps to type 1 (unfollow).
        if (view.getId() == R.id.cbClassDetailGuanzhuT){
            if (mAccountID >= 0) {

                if (cbClassDetailGuanzhuT.isChecked()){
                    updateData(getContext(), "guanzhu", 0, null, publisherID);
                }else{
                    updateData(getContext(), "guanzhu", 1, null, publisherID);
                }

            }else{
                // For a logged-out user the toggle is undone here, so the box never shows
                // followed.
                cbClassDetailGuanzhuT.setChecked(false);
                Toast.makeText(getContext(),"需要登录后才能关注!", Toast.LENGTH_SHORT).show();
            }
        }else if (view.getId() == R.id.ivClassifyDetaiAuthor || view.getId() == R.id.tvClassifyDetaiAuthor){
            // Opens MyActivity unless isMyHyFlag is set and isMySpace is not. For example,
            // isMyHyFlag true with isMySpace false gives the toast. getContext() must be an
            // Activity because of the cast below.
            if (!isMyHyFlag || isMySpace) {
                Intent intent = new Intent(getContext(), MyActivity.class);
                intent.putExtra("ACCOUNTID", mAccountID);
                intent.putExtra("PUBLISHERID", publisherID);
                intent.putExtra("GUANZHUFLAG", true);
                ((Activity)getContext()).startActivityForResult(intent, 222);
            }else {
                Toast.makeText(getContext(), "已经在他（她）的空间里！", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * 根据数据id 到服务器上查询标题、发布人昵称、头像地址等数据，更新到界面上
     * @param dataID
     */
    private void queryData(final Context context, int dataID, int type){
        // The server reads status -1 together with the data id. Replies come back as a String, and
        // the literal "timeOut" marks a timeout.
        Map<String, Object> params = new HashMap<>();
        params.put("dataid", dataID);
        params.put("status", type);
        HttpURLConnectionUtil.post(context, "/show/getDataBase", params, null,null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object response) {
                        if (response.equals("timeOut")) {

                            // This flag is shared by both requests, so a timeout in either one
                            // registers the view only once, and a good reply from either one
                            // unregisters it.
                            if (!timeOutRefreshReg){
                                ListenerClass.addAutoListener(context,ShowContentCommonInfo.class.getName(), ShowContentCommonInfo.this);
                                timeOutRefreshReg = true;
                            }

                            // Toast needs a Looper, so the toast is shown through outHandler.
                            showToast(context, "连接超时！");
                        } else {
                            if (timeOutRefreshReg) {
                                ListenerClass.removeAutoListener(ShowContentCommonInfo.class.getName());
                                timeOutRefreshReg = false;
                            }
                            try {
                                JSONObject jSon = new JSONObject(response.toString());
                                // A JSONException here or below is only printed, and the view
                                // keeps whatever it showed before.
                                int status = jSon.getInt("status");

                                if (status == 200) {
                                    //获取该条记录的数据

                                        JSONObject data = jSon.getJSONObject("data");

                                        title = data.getString("title");
                                        // The publisher id arrives as a string and is parsed,
                                        // replacing the value from setPublisherID.
                                        publisherID = Integer.valueOf(data.getString("publisherid"));
                                        publishDate = data.getString("publishdate");

                                        publishName = data.getString("publishername");
                                        // When publishername is empty, the hyid field is shown in
                                        // its place.
                                        if (publishName == null || publishName.equals("")) {
                                            publishName = data.getString("hyid");
                                        }

                                        String headPic = data.getString("headpic");

                                        // Posts the text update before the avatar load, so the
                                        // title and name can appear while the image is still
                                        // loading.
                                        outHandler.post(mUpdateDataBase);

                                        // The avatar URL is the head-picture base plus
                                        // publisherID, "/" and the file name. The token parameter
                                        // string is appended at load time.
                                        final String urlStr = HttpURLConnectionUtil.getHeadPicUrlStr() + publisherID + "/" + headPic;

                                        // This Handler is bound to the main Looper, so the Glide
                                        // call runs on the UI thread. Message 1111 only triggers
                                        // that call, and the Util.isOnMainThread check guards it.
                                        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {

                                                if (msg.what == 1111) {
                                                    RequestOptions options = new RequestOptions()
                                                            .error(R.drawable.noheadpic);
                                                    if (context != null && Util.isOnMainThread() &&
                                                            ivClassifyDetaiAuthor != null) {
                                                        try {
                                                            Glide.with(context)
                                                                    .load(urlStr+HttpURLConnectionUtil.getdTokenParmStr())
                                                                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                                                    .apply(options)
                                                                    .transition(new DrawableTransitionOptions().crossFade())
                                                                    .override(90, 90)
                                                                    .into(ivClassifyDetaiAuthor);
                                                        } catch (Exception ex) {
                                                        }
                                                    }


                                                }
                                                return false;
                                            }
                                        });
                                        handler.sendEmptyMessage(1111);

                                } else {
                                    // For any status other than 200, the server's msg text is
                                    // shown as a toast.
                                    String msg = jSon.getString("msg"); //失败错误信息
                                    showToast(context, msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Passing -1 as accountId asks for every follower of hyId. The count is the length of the
     * returned array, and the user counts as following if any entry's accountid equals accountId.
     * For example, three entries with one accountid "7" and accountId 7 give num 3 and followed
     * true. Status 300 means no followers, so 0 and false. Any other status leaves both null.
     */
    void getGuanZhuInfo(final Context context, int accountId, int hyId){
        Map<String, Object> params = new HashMap<>();
        params.put("accountId", -1); //查询所有关注人
        params.put("publisherId", hyId); //关注人id，就是publisherid

        HttpURLConnectionUtil.post(context, "/my/getGuanZhu", params, null, null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object response) {
                        // Unlike queryData, a timeout here shows no toast.
                        if (response.equals("timeOut")) {
                            if (!timeOutRefreshReg){
                                ListenerClass.addAutoListener(context,ShowContentCommonInfo.class.getName(), ShowContentCommonInfo.this);
                                timeOutRefreshReg = true;
                            }
                        } else {
                            if (timeOutRefreshReg){
                                ListenerClass.removeAutoListener(ShowContentCommonInfo.class.getName());
                                timeOutRefreshReg = false;
                            }

                            try {
                                JSONObject jSon = new JSONObject(response.toString());
                                int status = jSon.getInt("status");

                                Integer num = null;
                                Boolean followed = null;
                                if (status == 200) {
                                    JSONArray data = jSon.getJSONArray("data");
                                    num = data.length(); //计算关注人数
                                    followed = false;
                                    for (int i=0; i< data.length(); i++){
                                        JSONObject object = data.getJSONObject(i);
                                        if (Integer.valueOf(object.getString("accountid")) == accountId){ //如果账号id已经关注，设置关注标志为真
                                            followed = true;
                                        }

                                    }
                                } else if (status == 300){
                                    //没人关注或关注数量为零
                                    num = 0;
                                    followed = false;
                                }

                                // Called for every parsed reply, including one with an unknown
                                // status that carries null values.
                                postGuanZhuInfo(hyId, num, followed);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Runs on outHandler. A reply whose hyId no longer equals publisherID is dropped, for example
     * the one requested with the old id from setPublisherID after the query changed it. A null num
     * or followed keeps the cached value, but the display is still refreshed.
     */
    private void postGuanZhuInfo(final int hyId, final Integer num, final Boolean followed) {
        outHandler.post(new Runnable() {
            @Override
            public void run() {
                // A reply for a publisher other than the current one is ignored.
                if (hyId != publisherID) {
                    return;
                }
                if (num != null) {
                    guanZhuNum = num;
                }
                if (followed != null) {
                    isGuanZhu = followed;
                }
                updataGuanZhuinfo();
            }
        });
    }

    /**
     * Posts the toast to outHandler, so it can be called from the request callbacks.
     */
    private void showToast(final Context context, final String text) {
        outHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private final Runnable mUpdateGuanZhuInfo = new Runnable() {
        @Override
        public void run() {
            updataGuanZhuinfo();
        }
    };

    /**
     * Makes the checkbox visible and sets the count, the checked state and the label from
     * guanZhuNum and isGuanZhu.
     */
    private void updataGuanZhuinfo(){
        cbClassDetailGuanzhuT.setVisibility(View.VISIBLE);
        tvClassDetailGuanzhuV.setText(String.valueOf(guanZhuNum));
        cbClassDetailGuanzhuT.setChecked(isGuanZhu);
        if(isGuanZhu){
            cbClassDetailGuanzhuT.setText("已关注");
        }else{
            cbClassDetailGuanzhuT.setText("+关注");
        }
    }

    /**
     * field is read only in the "datatable" branch, and the "guanzhu" callers pass null for it.
     * publisherId is used only by the "guanzhu" branch.
     */
    private void updateData(final Context context, String tableType, final int type, String field, final int publisherId){
        switch (tableType){
            case "datatable":
                switch (field){
                    case "readnum":
                        common.setRead(context, mAccountID, mDataID);
                        //模拟刷新数据
                        tvClassDetailReadV.setText(String.valueOf( Integer.parseInt(tvClassDetailReadV.getText().toString()) + 1));

                        break;
                }

                break;
            case "guanzhu":
                // type 0 sends status 1 (follow) and type 1 sends status 2 (unfollow) to
                // common.updateDbGuanZhuStatus. A result of "1" means success.
                if(type == 0){
                    //关注，添加绑定关系

                    common.updateDbGuanZhuStatus(context, 1, mAccountID, publisherId, new common.CommonResultCallInterface() {
                        @Override
                        public void callback(String result) {
                            if (result.equals("1")){
                                outHandler.post(mUpdateGuanZhuResultSucess);
                            }else{
                                outHandler.post(mUpdateGuanZhuResultFail);
                            }
                        }
                    });
                }else if (type == 1){
                    //取消
                    common.updateDbGuanZhuStatus(context, 2, mAccountID, publisherId, new common.CommonResultCallInterface() {
                        @Override
                        public void callback(String result) {
                            if (result.equals("1")){
                                //操作成功
                                outHandler.post(mUpdateGuanZhuResultSucess);
                            }else {
                                outHandler.post(mUpdateGuanZhuResultFail);
                            }
                        }
                    });

                }
                break;
        }
    }

    /**
     * Adjusts the count shown on screen, parsed from the text rather than taken from guanZhuNum,
     * by the direction of the checkbox. For example, "5" while checked becomes "6". Unchecking
     * never goes below zero. A "guanzhu" or "unguanzhu" message is also sent. The cached
     * guanZhuNum and isGuanZhu are not changed here.
     */
    private final Runnable mUpdateGuanZhuResultSucess = new Runnable() {
        @Override
        public void run() {
            int guaZhuNum = Integer.parseInt(tvClassDetailGuanzhuV.getText().toString());

            if (cbClassDetailGuanzhuT.isChecked()) {
                cbClassDetailGuanzhuT.setText("已关注");
                tvClassDetailGuanzhuV.setText(String.valueOf(guaZhuNum + 1));
                common.setMessage(getContext(), mAccountID, publisherID, mDataID, 0, "guanzhu");
            } else {
                cbClassDetailGuanzhuT.setText("+关注");
                if (guaZhuNum > 0) {
                    tvClassDetailGuanzhuV.setText(String.valueOf(guaZhuNum - 1));
                }
                common.setMessage(getContext(), mAccountID, publisherID, mDataID, 0, "unguanzhu");
            }
        }
    };

    /**
     * Puts the checkbox and label back to their state before the click. The count was not changed
     * before the result, so it stays as it is.
     */
    private final Runnable mUpdateGuanZhuResultFail = new Runnable() {
        @Override
        public void run() {
            if (cbClassDetailGuanzhuT.isChecked()) {

                cbClassDetailGuanzhuT.setText("+关注");
                cbClassDetailGuanzhuT.setChecked(false);
            }else{

                cbClassDetailGuanzhuT.setChecked(true);
                cbClassDetailGuanzhuT.setText("已关注");
            }
        }
    };


    /**
     * Created with the no-argument constructor during construction, so it is bound to the
     * constructing thread's Looper, normally the UI thread.
     */
    private final Handler outHandler = new Handler();

    /**
     * Called through ListenerClass after a timeout registration, and reruns the full load in
     * "init" mode.
     */
    @Override
    public void listenerInterfaceCall() {
        initCommonState(getContext(), "init");
    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    /**
     * True while this class is registered with ListenerClass for a timeout retry.
     */
    private boolean timeOutRefreshReg;
    public void setColorStyle(String mode){
        // Only "DARK" changes anything, so any other mode leaves the current colors and background
        // as they are.
        if(mode.equals("DARK")) {
            tvClassifyTitle.setTextColor(Color.DKGRAY);
            tvClassifyDetaiAuthor.setTextColor(Color.DKGRAY);
            cbClassDetailGuanzhuT.setTextColor(Color.DKGRAY);
            tvClassDetailGuanzhuV.setTextColor(Color.DKGRAY);
            tvClassDetailReadV.setTextColor(Color.DKGRAY);
            tvClassDetailReadT.setTextColor(Color.DKGRAY);

            llCommInfo.setBackgroundColor(Color.TRANSPARENT);
        }
    }
    @Override
    public void listenerCallSetColorMode() {

    }

    public void setMyHyFlag(boolean myHyFlag) {
        isMyHyFlag = myHyFlag;
    }

    public void setMyItemFlag(int myItemFlag) {
    }
    /**
     * These ids should be set before initCommonState, which sends them at once.
     */
    public void setmDataID(int mDataID) {
        this.mDataID = mDataID;
    }
    public void setmAccountID(int mAccountID) {
        this.mAccountID = mAccountID;
    }
    public void setPublisherID(int publisherID) {
        this.publisherID = publisherID;
    }

    public void setmClassifyID(){}

    /**
     * When true, clicking the author still opens MyActivity even if setMyHyFlag set the flag.
     */
    public void setIsMySpace(boolean mySpace) {
        isMySpace = mySpace;
    }

    /**
     * Sets the text of the label next to the read count.
     */
    public void setReadT(String content){
        tvClassDetailReadT.setText(content);
    }
}
