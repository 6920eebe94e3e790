/*
 * Shows one written article: two server queries fetch its fields and its style lists, and once
 * both have reported in, the text is drawn, the read is counted, styles are applied and inline
 * images are loaded. Request callbacks only fill fields and post runnables to outHandler or the
 * main looper, so view changes from them happen on the main thread; baseThreadFin and
 * spanThreadFin join the two queries. setDataStyleBySpanInfo turns the style lists into spans and
 * passes image entries to loadImageSpan. That method swaps placeholders for loaded pictures, picks
 * the share picture and starts text to speech with the image ranges cut out. The base query also
 * loads the publisher's head picture and then the follow state, which drives the follow checkbox
 * and its request round trip.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.CustImageSpan;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.login.LoginActivity;
import com.quaravia.xiuxiu.my.MyActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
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

public class ShowContentWriteActivity extends ContainerActivity {
    /**
     * Article id from the launching bundle; it keys both queries, the read and follow messages,
     * and the image folder in loadImageSpan. It stays 0 when the bundle is absent.
     */
    private int mDataID;
    /**
     * Publisher id, 0 until the base query fills it; it also keys the head picture URL and the
     * follow requests.
     */
    private int publisherId;
    private String title;
    /**
     * Raw style lists from the span query: entries separated by ';', fields by '|', as
     * type|start|end or type|start|end|extra. They stay null when the span query fails or times
     * out.
     */
    private String titlespan;
    private String content;
    private String contentspan;
    private String publishDate;
    private String publishName;
    private int readNum;
    private int guanZhuNum;
    /**
     * Value of the base query's flag1 field; 1 disables comment, like, favorite and share on the
     * bottom bar.
     */
    private int commentFlag;
    private int mClassifyID;
    /**
     * Whether the account passed to getGuanZhuInfo is among the publisher's followers; it is only
     * ever set to true, never cleared.
     */
    private boolean isGuanZhu;
    private boolean isMyHyFlag;
    private int myItemFlag;
    private boolean isMySpace;
    /**
     * Completion flags of the base and span queries, written from the request callbacks and read
     * in mUpdateDataBase on the main thread.
     */
    private boolean baseThreadFin = false;
    private boolean spanThreadFin = false;
    /**
     * Set once the first image to finish loading has been handed to the bottom bar as the share
     * picture, so later images do not replace it.
     */
    private boolean isSelectSharePic = false;
    /**
     * Count of network image spans met in loadImageSpan; horizontal rules are not counted. The
     * first three get IMMEDIATE priority, and a count of zero selects the default share picture.
     */
    private int picImageSpanNum =0;
    /**
     * Display width in pixels, read in onCreate; it sizes every inline image, placeholder and
     * rule.
     */
    private int screenW;

    private TextView tvClassifyTitle;
    private TextView tvClassifyDetailContent;
    private TextView tvClassifyDetaiAuthor;
    private CheckBox cbClassDetailGuanzhuT;
    private TextView tvClassDetailGuanzhuV;
    private TextView tvClassDetailReadV;
    private TextView tvClassifyDetailDate;
    private ShowContentBBar showContentBBarWrite;
    private CheckBox cbClassifyPersion;
    private Context context;
    private RoundedBitmapDrawable headpic;
    private Drawable noHeadPic;
    private TextToSpeech tts;
    private ShowContentWPlayArticle pcShowContent;
    private ConstraintLayout rlClassifyDetailPersion;

    /**
     * Previous AppBarLayout offset, compared with each new one to tell the direction of scrolling.
     */
    private int verticalOffsetOld;

    /**
     * Request codes that onActivityResult uses to tell a login return from a personal space
     * return.
     */
    private static final int REQUEST_CODE_LOGIN=111;
    private static final int REQUEST_CODE_MY=222;


    /**
     * Checks one parsed span entry before it is applied: at least fieldCount fields, start and end
     * parse as ints with 0 <= start <= end <= textLength, and when hasSize the fourth field parses
     * too. For example "UnderlineSpan|2|5" on a 10 character text passes, while
     * "UnderlineSpan|2|12" or "UnderlineSpan|x|5" fail, so setSpan never gets an out of range
     * offset. Fields past the fourth are not looked at.
     */
    private static boolean isValidSpan(String[] spanFields, int fieldCount, boolean hasSize, int textLength) {
        if(spanFields.length<fieldCount){
            return false;
        }
        try {
            int start = Integer.parseInt(spanFields[1]);
            int end = Integer.parseInt(spanFields[2]);
            if(hasSize){
                Integer.parseInt(spanFields[3]);
            }
            return start>=0 && start<=end && end<=textLength;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True only when the engine initialised, the tts field is already assigned, and Locale.CHINA
     * is neither missing data nor unsupported. setLanguage is called along the way, so a true
     * result leaves the engine set to that locale.
     */
    private boolean checkTTs(int status) {
        if(status == TextToSpeech.SUCCESS&&tts!=null){
            int result = tts.setLanguage(Locale.CHINA);
            if(result==TextToSpeech.LANG_MISSING_DATA|| result==TextToSpeech.LANG_NOT_SUPPORTED){
                return false;
            }else {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the collected image entries into spans on the live Editable of tvClassifyDetailContent
     * and starts speech. Each entry is either the horizontal rule drawable, applied at once, or a
     * file name under the article's dataContent folder, loaded by Glide with a placeholder span
     * swapped for the real picture when it arrives. In the same pass it builds the text to read
     * aloud by cutting every image range out of the displayed text.
     */
    @SuppressLint("CheckResult")
    private void loadImageSpan(Editable tvSs, List<Map<String,String>> imgSpanList, int dataId) {

        // Image URLs are this folder plus the entry's name, with the token query string appended
        // when the load starts.
        String baseUrlStr = HttpURLConnectionUtil.getRootAudioAndVideoUrl()+"/"+"dataContent"+"/"+dataId+"/";
        String showArticle = tvClassifyDetailContent.getText().toString();
        //倒序加入图片span
        for(int i=imgSpanList.size()-1;i>=0;i--) {
            // Going from the last entry to the first means each cut happens after text that later
            // iterations still point into, so earlier offsets stay valid as long as entries are in
            // ascending order. For example, with ranges 3..4 and 10..11 in a 20 character text,
            // 10..11 is cut first (19 characters left) and 3..4 still covers the same characters.
            Map<String, String> spanMap = imgSpanList.get(i);
            // These offsets already passed isValidSpan in setDataStyleBySpanInfo, so parsing them
            // again here does not fail for entries collected there.
            int strart= Integer.valueOf(Objects.requireNonNull(spanMap.get("start")));
            int end=Integer.valueOf(Objects.requireNonNull(spanMap.get("end")));

            // Removes the image's placeholder characters from the spoken text; the cut is skipped
            // when end is not below the current length of that text.
            if(end<showArticle.length()){
                showArticle = showArticle.substring(0, strart)+showArticle.substring(end);
            }

            String picName = spanMap.get("name");
            if(picName!=null){
                // This name is an app drawable, not a file: it is drawn locally as a bar 3 px high
                // and screenW-60 wide, with no network load and no change to picImageSpanNum.
                if(picName.equals("R.drawable.hbar_border_shape")){
                    Drawable background = getResources().getDrawable(R.drawable.hbar_border_shape);
                    background.setBounds(0, 0, screenW-60, 3);
                    CustImageSpan span = new CustImageSpan(background,"R.drawable.hbar_border_shape", DynamicDrawableSpan.ALIGN_BASELINE);
                    tvSs.setSpan(span,strart,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else{
                    // Counted before the load starts, so the count is final when the loop ends and
                    // the zero check at the end of the method sees every network image.
                    picImageSpanNum++;
                    String picUrl = baseUrlStr+picName;
                    RequestOptions options=new RequestOptions();
                    // Because the loop runs backwards, the three IMMEDIATE loads are the last
                    // three images of the article; all others get HIGH.
                    if(picImageSpanNum<=3){
                        options.priority(Priority.IMMEDIATE);
                    }else{
                        options.priority(Priority.HIGH);
                    }
                    // Placeholder and error drawables are not drawn by Glide here; they come back
                    // through onLoadStarted and onLoadFailed, which place them as temporary spans
                    // over the image range.
                    Glide.with(context).load(picUrl+HttpURLConnectionUtil.getdTokenParmStr())
                            .placeholder(R.drawable.image_loading)
                            .error(R.drawable.image_load_error).apply(options).
                            transition(new DrawableTransitionOptions().crossFade()).
                            into(new CustomTarget<Drawable>() {
                        // Span holding the placeholder or error picture, kept so onResourceReady
                        // can remove it before adding the real image.
                        ImageSpan placeImageSpan=null;
                        CustImageSpan imageSpan=null;
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            // The placeholder fills the full screen width with its aspect ratio
                            // kept; a 200x100 drawable on a 1080 px screen becomes 1080x540.
                            if(placeholder!=null){
                                int dw=screenW;
                                placeholder.setBounds(0, 0, dw, dw*placeholder.getIntrinsicHeight()/placeholder.getIntrinsicWidth());
                                placeImageSpan = new ImageSpan(placeholder);
                                tvSs.setSpan(placeImageSpan,strart,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // The error picture is 60 px narrower than the screen, like loaded
                            // images, with its height in proportion.
                            if(errorDrawable!=null){
                                int dw=screenW-60;
                                errorDrawable.setBounds(0, 0, dw, dw*errorDrawable.getIntrinsicHeight()/errorDrawable.getIntrinsicWidth());
                                placeImageSpan = new ImageSpan(errorDrawable);
                                tvSs.setSpan(placeImageSpan,strart,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }

                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            //替换图片span，先移除上一次加载的展位iamgeSpan，然后将加载的图片进行压缩处理，再加入到span中
                            if(placeImageSpan!=null){
                                tvSs.removeSpan(placeImageSpan);
                                placeImageSpan=null;
                            }
                            // Width is the drawable's own width, at most the screen width, minus
                            // 60 (a drawable of 60 px or less keeps its own width), and height
                            // keeps the aspect ratio with integer division. For example, 800x600
                            // gives dw=740 and height 740*600/800=555.
                            int dw= resource.getIntrinsicWidth()>60 ? Math.min(resource.getIntrinsicWidth(), screenW)-60 : resource.getIntrinsicWidth();
                            resource.setBounds(0, 0, dw, dw*resource.getIntrinsicHeight()/resource.getIntrinsicWidth());
                            //将第一张图采用专门的共享图片
                            if(!isSelectSharePic){
                                // Loads finish in any order, so the share picture is whichever
                                // image arrives first, not necessarily the first in the article.
                                // The share summary is the displayed text cut to 40 characters and
                                // trimmed.
                                String shArticleStr = tvClassifyDetailContent.getText().toString();
                                if(shArticleStr.length()>40){
                                    shArticleStr = shArticleStr.substring(0,40);
                                }
                                showContentBBarWrite.setShareData(tvClassifyTitle.getText().toString().trim(),
                                        shArticleStr.trim(), resource);
                                isSelectSharePic = true;
                            }
                            // The real image takes over the range the placeholder covered; the
                            // Editable is the view's own buffer, so the view updates without
                            // another setText.
                            imageSpan = new CustImageSpan(resource,DynamicDrawableSpan.ALIGN_BASELINE);
                            tvSs.setSpan(imageSpan,strart,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // Left empty: spans already placed stay in the text when Glide clears the
                        // target.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
                }
            }
        }

        // Copied to a final local so the speech callback reads the text after all cuts.
        final String finalActicleStr = showArticle;
        //开启朗读系统
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener(){
            @Override
            public void onInit(int status) {
                if(checkTTs(status)){
                    pcShowContent.setVisibility(View.VISIBLE);
                    if(finalActicleStr.trim().length()==0){
                        pcShowContent.setActicle(tts,"对不起，没有找到文字");
                    }else{
                        pcShowContent.setActicle(tts, finalActicleStr);
                    }
                }
            }
        });
        // With no network images the share data uses a default picture; the summary takes at most
        // the first 40 characters, and fewer when the text is shorter, so subSequence stays in
        // range.
        if(picImageSpanNum==0){//全是文字，加入默认图片
            showContentBBarWrite.setShareData(tvClassifyTitle.getText().toString().trim(),
                    tvClassifyDetailContent.getText().subSequence(0,Math.min(40,tvClassifyDetailContent.getText().length())).toString().trim(),
                    getDrawable(R.drawable.wirtedefaultpic));
        }
    }

    /**
     * Created with the activity on the main thread, so everything posted to it runs there; request
     * callbacks route their view updates through it.
     */
    private final android.os.Handler outHandler = new android.os.Handler();
    /**
     * A timed-out query closes the screen with RESULT_OK and a timeOut extra, after a toast.
     */
    private final Runnable mTimeOutFinish = new Runnable() {
        @Override
        public void run() {
            Toast toast = Toast.makeText(ShowContentWriteActivity.this, "网络连接超时，请检查网络...",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
            Intent intent=new Intent();
            intent.putExtra("timeOut",true);
            setResult(RESULT_OK,intent);
            finish();
        }
    };

    /**
     * Draws the article from the fields both queries filled, counts the read, then applies span
     * styles and images. The commentFlag check at the end runs on every post, including one that
     * draws nothing.
     */
    private final Runnable mUpdateDataBase = new Runnable(){
        @Override
        public void run() {
            // Both the base query and the span query post this runnable. The article is drawn only
            // once both flags are set, whichever finishes last; clearing one keeps the other post
            // from drawing it (and counting the read) again.
            if(baseThreadFin&&spanThreadFin){
                spanThreadFin=false;
                //显示文章基本信息
                if(isMyHyFlag&&!isGuanZhu){
                    // With isMyHyFlag set and the viewer not marked as following, the stored count
                    // is shown unchanged and no read is recorded. isGuanZhu comes from
                    // getGuanZhuInfo, which starts only after the base query has posted this
                    // runnable, so it may still be false here.
                    tvClassDetailReadV.setText(String.valueOf(readNum));
                }else{
                    // updateData records the read and bumps the shown number, but the next line
                    // overwrites it, so the shown value ends as readNum+1; a readcnt of 7 shows 8.
                    updateData("datatable", 0, "readnum");
                    tvClassDetailReadV.setText(String.valueOf(readNum+1));
                }
                // Plain text is set first, and setDataStyleBySpanInfo reads it back from the
                // views, so span offsets are measured against exactly this text.
                tvClassifyTitle.setText(title);
                tvClassifyDetailContent.setText(content);
                tvClassifyDetaiAuthor.setText(publishName);
                @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Parsing and formatting with the same pattern normalises the date; a value that
                // does not parse is shown as received.
                try {
                    Date time = simpleDateFormat.parse(publishDate);
                    publishDate = simpleDateFormat.format(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                tvClassifyDetailDate.setText(publishDate);
                // Passes the real publisher id; in onCreate the bar received the default 0 because
                // the base query had not finished yet.
                if(showContentBBarWrite!=null)
                    showContentBBarWrite.setPublisherID(publisherId);

                setDataStyleBySpanInfo();
            }
            if(commentFlag==1){
                setContentBBarStatus();
            }
        }
    };

    /**
     * Runs on the main thread to put the circular head picture left of the author name;
     * setCompoundDrawables draws with the bounds set in queryDataBase.
     */
    private final Runnable mUpdataHeadPic=new Runnable() {
        @Override
        public void run() {
            tvClassifyDetaiAuthor.setCompoundDrawables(headpic,null,null, null);
        }
    };

    /**
     * Same for the default picture used when no head picture could be loaded.
     */
    private final Runnable mSetNoHeadPic=new Runnable() {
        @Override
        public void run() {
            tvClassifyDetaiAuthor.setCompoundDrawables(noHeadPic,null,null, null);
        }
    };

    /**
     * Current account id, read at create time and again after login or after leaving the personal
     * space. noLoginAccoutId is the resource value that marks no login; onCreate compares against
     * it, and getGuanZhuInfo sends it as the accountId parameter.
     */
    private int mAccountID;
    private int noLoginAccoutId;
    /**
     * Shows the follow checkbox and count once getGuanZhuInfo has finished. A CheckBox toggles
     * itself before onClick runs, so isChecked there is the new state: checked sends upStatus 0,
     * unchecked sends 1. With a negative account id the click is undone and a login hint is shown.
     * The listener is set again on each post, replacing the previous one.
     */
    private final Runnable mUpdateGuanZhuInfo= new Runnable(){
        @Override
        public void run() {
            cbClassDetailGuanzhuT.setVisibility(View.VISIBLE);
            tvClassDetailGuanzhuV.setText(String.valueOf(guanZhuNum));
            cbClassDetailGuanzhuT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAccountID>=0){
                        updateData("guanzhu",cbClassDetailGuanzhuT.isChecked()?0:1, null);
                    }else{
                        cbClassDetailGuanzhuT.setChecked(false);
                        Toast.makeText(ShowContentWriteActivity.this,"需要登录后才能关注!",Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Set after the listener; setChecked does not call an OnClickListener, so this sends
            // no request.
            cbClassDetailGuanzhuT.setChecked(isGuanZhu);
            cbClassDetailGuanzhuT.setText(isGuanZhu?"已关注":"+关注");
        }
    };

    /**
     * Follow request succeeded: moves the shown count by one in the direction of the checkbox,
     * never below 0, and records a follow or unfollow message. For example 5 becomes 6 on follow,
     * and 0 stays 0 on unfollow. The count is parsed from the view, so the view must hold a plain
     * integer.
     */
    private final Runnable mUpdateGuanZhuResultSucess = new Runnable(){
        @Override
        public void run() {
            //关注状态已经变化，刷新关注按钮的状态，成功才更新本地数据设置
            int orgFloNum = Integer.parseInt(tvClassDetailGuanzhuV.getText().toString());
            if(cbClassDetailGuanzhuT.isChecked()){
                cbClassDetailGuanzhuT.setText("已关注");
                tvClassDetailGuanzhuV.setText(String.valueOf(++orgFloNum));
                common.setMessage(context, mAccountID, publisherId, mDataID, 0, "guanzhu");
            }else{
                cbClassDetailGuanzhuT.setText("+关注");
                if(orgFloNum>0){
                    tvClassDetailGuanzhuV.setText(String.valueOf(--orgFloNum));
                }
                common.setMessage(context, mAccountID, publisherId, mDataID, 0, "unguanzhu");
            }
        }
    };
    /**
     * Follow request failed: flips the checkbox back to the state it had before the click and
     * restores its label; the count is left alone.
     */
    private final Runnable mUpdateGuanZhuResultFail = new Runnable(){
        @Override
        public void run() {
            //关注状态已经变化，刷新关注按钮的状态
            if(cbClassDetailGuanzhuT.isChecked()){
                cbClassDetailGuanzhuT.setText("+关注");
                cbClassDetailGuanzhuT.setChecked(false);
            }else{
                cbClassDetailGuanzhuT.setChecked(true);
                cbClassDetailGuanzhuT.setText("已关注");
            }
        }
    };

    /**
     * For "guanzhu", upStatus 0 becomes operation 1 and upStatus 1 becomes operation 2 for
     * updateDbGuanZhuStatus, and the success or failure runnable is posted depending on whether
     * the result is "1"; other upStatus values send nothing. For "datatable" with fieldName
     * "readnum" it records a read and adds one to the shown count. fieldName is read only for
     * "datatable" and must be non-null there; any other table name does nothing.
     */
    private void updateData(String tablestr, int upStatus,  String fieldName) {

        switch (tablestr) {
            case "guanzhu":
                if (upStatus == 0) {
                    common.updateDbGuanZhuStatus(context, 1, mAccountID, publisherId, new common.CommonResultCallInterface() {
                        @Override
                        public void callback(String upResult) {
                            // View changes go through outHandler, so they run on the main thread
                            // whichever thread delivers this result.
                            if(upResult.equals("1")){
                                outHandler.post(mUpdateGuanZhuResultSucess);
                            }else {
                                outHandler.post(mUpdateGuanZhuResultFail);
                            }
                        }
                    });

                }else if(upStatus==1){
                    common.updateDbGuanZhuStatus(context, 2, mAccountID, publisherId, new common.CommonResultCallInterface() {
                        @Override
                        public void callback(String upResult) {
                            if(upResult.equals("1")){
                                outHandler.post(mUpdateGuanZhuResultSucess);
                            }else {
                                outHandler.post(mUpdateGuanZhuResultFail);
                            }
                        }
                    });
                }
                break;
            case "datatable":
                if(fieldName.equals("readnum")){
                    common.setRead(context,mAccountID, mDataID);
                    // Parses the current text of the view, so it must hold a number when this
                    // runs.
                    tvClassDetailReadV.setText(String.valueOf(Integer.parseInt(tvClassDetailReadV.getText().toString())+1));
                }
                break;
        }
    }

    /**
     * Fetches the publisher's followers and derives two values: guanZhuNum is the length of the
     * data array, and isGuanZhu turns true when any entry's accountid equals the accountId
     * argument. The request itself carries noLoginAccoutId, not accountId. The display runnable is
     * posted after any non-timeout reply that parses, including a status other than 200, which
     * shows the earlier values; a JSON error posts nothing.
     */
    private void getGuanZhuInfo(final Context context, int accountId) {
        Map<String, Object> PrivParams = new HashMap<>();
        PrivParams.put("accountId",noLoginAccoutId);
        PrivParams.put("publisherId", publisherId);

        HttpURLConnectionUtil.post(context, "/my/getGuanZhu", PrivParams, null, null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        if(result.equals("timeOut")){
                            // This callback runs on a thread without a Looper, and a Toast needs
                            // one, so it is posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "获取关注状态超时！",Toast.LENGTH_SHORT).show());
                        }else{
                            try {
                                JSONObject jsonObject = new JSONObject(result.toString());
                                if (jsonObject.getInt("status") == 200) {
                                    JSONArray jsonArray=jsonObject.getJSONArray("data");
                                    guanZhuNum=jsonArray.length();
                                    for(int i=0; i < jsonArray.length(); i++) {
                                        // The Integer is compared with an int, so it is unboxed
                                        // and compared by value rather than by reference.
                                        if(Integer.valueOf(jsonArray.getJSONObject(i).getString("accountid"))==accountId){
                                            isGuanZhu=true;
                                        }
                                    }
                                }
                                outHandler.post(mUpdateGuanZhuInfo);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Only "init" starts loading: the span query first, then the base query, each answering on its
     * own callback and joined through mUpdateDataBase. Other types, such as the "refresh" passed
     * from onActivityResult, change nothing here. The base query is sent with status -1 when
     * isMyHyFlag is set, otherwise 2.
     */
    private void initCommonState(Context context, String type) {
        if (type.equals("init")) {
            queryDataSpan(context, mDataID);
            if(isMyHyFlag){
                queryDataBase(context, mDataID, -1);
            }else{
                queryDataBase(context, mDataID, 2);
            }
        }
    }

    /**
     * Loads the article's fields, then on the same callback downloads the publisher's head
     * picture, and at the end always asks for follow info, whether the reply was a timeout, an
     * error status or a success. Status 200 fills the fields and signals completion before the
     * picture download, so the text does not wait for the image. Status 300 closes the screen with
     * RESULT_CANCELED; other statuses lead only to the follow request.
     */
    private void queryDataBase(final Context context, int dataID, int upStatus) {
        Map<String, Object> PrivParams = new HashMap<>();
        PrivParams.put("dataid", dataID);
        PrivParams.put("status", upStatus);

        HttpURLConnectionUtil.post(context, "/show/getDataBase", PrivParams, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    // The Toast and finish() run on the main thread. finish() hands back
                    // RESULT_OK with a timeOut extra, and getGuanZhuInfo below still runs.
                    outHandler.post(mTimeOutFinish);
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            JSONObject jsonObjData = jsonObject.getJSONObject("data");
                            title = jsonObjData.getString("title");
                            content=jsonObjData.getString("content");
                            publisherId = jsonObjData.getInt("publisherid");
                            publishDate = jsonObjData.getString("publishdate");
                            publishName = jsonObjData.getString("publishername");
                            // An empty publisher name falls back to the hyid field.
                            if(publishName==null||publishName.equals("")){
                                publishName = jsonObjData.getString("hyid");
                            }
                            readNum=jsonObjData.getInt("readcnt");

                            commentFlag=jsonObjData.getInt("flag1");
                            String headpicUrlStr=jsonObjData.getString("headpic");
                            // Set before posting so the runnable sees it; drawing still waits for
                            // spanThreadFin.
                            baseThreadFin=true;
                            outHandler.post(mUpdateDataBase);

                            // The URL is the head picture root, the publisher id as a folder, the
                            // stored file name and the token parameter.
                            String urlStr =HttpURLConnectionUtil.getHeadPicUrlStr()+publisherId+"/"+headpicUrlStr+HttpURLConnectionUtil.getdTokenParmStr();

                            try {
                                // A blocking download on the callback thread; the stream is closed
                                // in finally even when decoding throws.
                                InputStream in = new URL(urlStr).openStream();
                                Bitmap bitmap;
                                try {
                                    bitmap = BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }
                                if(bitmap!=null){
                                    // Scaled to a square of headpic_midium_size on each side, made
                                    // circular, and bounded to its own size so
                                    // setCompoundDrawables can draw it.
                                    bitmap= Bitmap.createScaledBitmap(bitmap,getResources().getInteger(R.integer.headpic_midium_size),
                                            getResources().getInteger(R.integer.headpic_midium_size),false);
                                    headpic = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                    headpic.setCircular(true);
                                    headpic.setBounds(0, 0, headpic.getMinimumWidth(),headpic.getMinimumHeight());
                                    outHandler.post(mUpdataHeadPic);
                                }else{
                                    // A stream that does not decode to a bitmap shows the default
                                    // picture at the same size.
                                    noHeadPic= getDrawable(R.drawable.noheadpic);
                                    if(null!=noHeadPic){
                                        noHeadPic.setBounds(0,0,getResources().getInteger(R.integer.headpic_midium_size),getResources().getInteger(R.integer.headpic_midium_size));
                                        outHandler.post(mSetNoHeadPic);
                                    }
                                }
                            } catch (IOException e) {
                                // A failed connection or read also falls back to the default
                                // picture.
                                noHeadPic= getDrawable(R.drawable.noheadpic);
                                if(null!=noHeadPic){
                                    noHeadPic.setBounds(0,0,getResources().getInteger(R.integer.headpic_midium_size),getResources().getInteger(R.integer.headpic_midium_size));
                                    outHandler.post(mSetNoHeadPic);
                                }
                                e.printStackTrace();
                            }
                        }else if(status==300){
                            // Shows the message and closes the screen from the main thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast toast = Toast.makeText(ShowContentWriteActivity.this, "抱歉！没有取到数据，可能发布者已撤消发布...",Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                                Intent intent=new Intent();
                                setResult(RESULT_CANCELED,intent);
                                finish();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                getGuanZhuInfo(context, mAccountID);
            }
        });
    }

    /**
     * Fetches the title and content style lists. Any reply that is not a timeout marks the span
     * side done and posts mUpdateDataBase, even when the status is not 200 or the JSON does not
     * parse; the styles then stay null and the text is shown without them.
     */
    private void queryDataSpan(final Context context, int dataID) {
        Map<String, Object> PrivParams = new HashMap<>();
        PrivParams.put("dataid", dataID);
        HttpURLConnectionUtil.post(context, "/show/getDataSpan", PrivParams, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    // On timeout the Toast and finish happen only if the base query already
                    // finished. Otherwise the article is drawn without span styles.
                    if(baseThreadFin){
                        outHandler.post(mTimeOutFinish);
                    }else{
                        spanThreadFin=true;
                        outHandler.post(mUpdateDataBase);
                    }
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            JSONObject jsonObjData = jsonObject.getJSONObject("data");
                            titlespan = jsonObjData.getString("titlespan");
                            contentspan=jsonObjData.getString("contentspan");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spanThreadFin=true;
                    outHandler.post(mUpdateDataBase);
                }
            }
        });
    }

    /**
     * Disables comment, like, favorite and share on the bottom bar; mUpdateDataBase calls it when
     * the base query's flag1 is 1.
     */
    private void setContentBBarStatus() {
        showContentBBarWrite.setCommentEnable(false);
        showContentBBarWrite.setZanEnable(false);
        showContentBBarWrite.setFavoriteEnable(false);
        showContentBBarWrite.setShareEnable(false);
    }

    /**
     * Rebuilds the title and body from their plain text with the styles listed in titlespan and
     * contentspan. Each entry is type|start|end, plus a fourth field for size, image name,
     * alignment or URL; unknown types and entries that fail isValidSpan are skipped. For example
     * "AbsoluteSizeSpan|0|4|20" sets a size of 20 px on the first four characters. Image entries
     * are only collected here and handed to loadImageSpan after the body is set.
     */
    private void setDataStyleBySpanInfo() {
        //显示标题的样式
        String[] itlspans=(titlespan==null?"":titlespan).split(";");
        SpannableString titleStyle =new SpannableString(tvClassifyTitle.getText().toString());
        for(String spanS:itlspans){
            final String[] finalSpans=spanS.split("\\|");
            CharacterStyle spanCh=null;
            String flag = finalSpans[0];
            int intFlag=-1;
            // The title accepts only the five character styles; image, alignment and URL entries
            // are ignored there.
            switch (flag){
                case "Typeface.BOLD":
                    intFlag = 0;
                    break;
                case "Typeface.ITALIC":
                    intFlag = 1;
                    break;
                case "UnderlineSpan":
                    intFlag =2;
                    break;
                case "StrikethroughSpan":
                    intFlag =3;
                    break;
                case "AbsoluteSizeSpan":
                    intFlag =4;
                    break;
            }
            // Size entries need four fields with a numeric size; the other styles need three.
            if(intFlag<0||!isValidSpan(finalSpans, intFlag==4?4:3, intFlag==4, titleStyle.length())){
                continue;
            }
            switch (intFlag){
                case 0:
                    spanCh = new StyleSpan(Typeface.BOLD);
                    break;
                case 1:
                    spanCh = new StyleSpan(Typeface.ITALIC);
                    break;
                case 2:
                    spanCh = new UnderlineSpan();
                    break;
                case 3:
                    spanCh = new StrikethroughSpan();
                    break;
                case 4:
                    spanCh =new AbsoluteSizeSpan(Integer.parseInt(finalSpans[3]));
                    break;
                default:
                    continue;
            }
            titleStyle.setSpan(spanCh,Integer.parseInt(finalSpans[1]),Integer.parseInt(finalSpans[2]),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvClassifyTitle.setText(titleStyle);

        //显示文章样式
        String[] couspans=(contentspan==null?"":contentspan).split(";");

        SpannableStringBuilder contentStyle=new SpannableStringBuilder(tvClassifyDetailContent.getText().toString());
        CharacterStyle spanCh = null;

        List<Map<String,String>> imgSpanList=new ArrayList<>();
        for(String spanS:couspans){
            final String[] finalSpans=spanS.split("\\|");
            String flag = finalSpans[0];
            int intFlag=-1;
            switch (flag){
                case "Typeface.BOLD":
                    intFlag = 0;
                    break;
                case "Typeface.ITALIC":
                    intFlag = 1;
                    break;
                case "UnderlineSpan":
                    intFlag =2;
                    break;
                case "StrikethroughSpan":
                    intFlag =3;
                    break;
                case "AbsoluteSizeSpan":
                    intFlag =4;
                    break;
                case "ImageSpan":
                    intFlag =5;
                    break;
                case "AlignmentSpan":
                    intFlag =6;
                    break;
                case "URLSpan":
                    intFlag =7;
                    break;
            }
            // Types from size upward need four fields, but only the size field must be numeric;
            // image names, alignment values and URLs are taken as given.
            if(intFlag<0||!isValidSpan(finalSpans, intFlag>=4?4:3, intFlag==4, contentStyle.length())){
                continue;
            }
            switch (intFlag){
                case 0:
                    spanCh = new StyleSpan(Typeface.BOLD);
                    contentStyle.setSpan(spanCh,Integer.parseInt(finalSpans[1]),Integer.parseInt(finalSpans[2]),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 1:
                    spanCh = new StyleSpan(Typeface.ITALIC);
                    contentStyle.setSpan(spanCh,Integer.parseInt(finalSpans[1]),Integer.parseInt(finalSpans[2]),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 2:
                    spanCh = new UnderlineSpan();
                    contentStyle.setSpan(spanCh,Integer.parseInt(finalSpans[1]),Integer.parseInt(finalSpans[2]),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 3:
                    spanCh = new StrikethroughSpan();
                    contentStyle.setSpan(spanCh,Integer.parseInt(finalSpans[1]),Integer.parseInt(finalSpans[2]),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 4:
                    spanCh =new AbsoluteSizeSpan(Integer.parseInt(finalSpans[3]));
                    contentStyle.setSpan(spanCh,Integer.parseInt(finalSpans[1]),Integer.parseInt(finalSpans[2]),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 5:
                    // Image entries keep their raw strings; loadImageSpan parses the offsets again
                    // and loads the named file.
                    Map<String,String> sappMap = new HashMap<>();
                    sappMap.put("start",finalSpans[1]);
                    sappMap.put("end",finalSpans[2]);
                    sappMap.put("name",finalSpans[3]);
                    imgSpanList.add(sappMap);
                    break;
                case 6:
                    // Only ALIGN_CENTER is applied; any other alignment value leaves the range as
                    // it is.
                    if("ALIGN_CENTER".equals(finalSpans[3])){
                        AlignmentSpan alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                        contentStyle.setSpan(alignmentSpan,Integer.parseInt(finalSpans[1]),Integer.parseInt(finalSpans[2]),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case 7:
                    // The same range carries a URLSpan and a ClickableSpan; the click opens the
                    // address in BrowserActivity and passes this screen's class name too.
                    URLSpan span = new URLSpan(finalSpans[3]);
                    contentStyle.setSpan(span, Integer.parseInt(finalSpans[1]), Integer.parseInt(finalSpans[2]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            //处理点击事件
                            Uri uri = Uri.parse(finalSpans[3]);
                            String netAddressUri = uri.toString();
                            Intent intent = new Intent(ShowContentWriteActivity.this, BrowserActivity.class);
                            intent.putExtra("netAddressUri", netAddressUri);
                            intent.putExtra("upClassName","ShowContentWriteActivity");
                            startActivity(intent);
                        }
                    };
                    contentStyle.setSpan(clickableSpan, Integer.parseInt(finalSpans[1]), Integer.parseInt(finalSpans[2]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // LinkMovementMethod is what delivers taps to clickable spans; without it the
                    // link does nothing.
                    tvClassifyDetailContent.setMovementMethod(LinkMovementMethod.getInstance());
                    break;
            }
        }

        // EDITABLE makes getEditableText return the view's own Editable, which loadImageSpan keeps
        // changing as images arrive; with a normal buffer it would return null.
        tvClassifyDetailContent.setText(contentStyle, TextView.BufferType.EDITABLE);
        //显示文章的图片样式
        loadImageSpan(tvClassifyDetailContent.getEditableText(), imgSpanList, mDataID);
    }

    /**
     * After a successful login the new account id goes to the bottom bar and the person checkbox
     * is checked. After the personal space returns with isExit set, the checkbox is cleared and
     * the account re-read; the bottom bar refreshes its state whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case REQUEST_CODE_LOGIN:
                if(resultCode==RESULT_OK){
                    mAccountID = UpdateAccountId.readAccountId(this);
                    showContentBBarWrite.setmAccountID(mAccountID);
                    showContentBBarWrite.initCommonState(this);
                    initCommonState(this, "refresh");
                    cbClassifyPersion.setChecked(true);
                }
                break;
            case REQUEST_CODE_MY:
                if(resultCode==RESULT_OK){
                    boolean isExit = data.getBooleanExtra("isExit",false);
                    if(isExit){
                        cbClassifyPersion.setChecked(false);
                        mAccountID = UpdateAccountId.readAccountId(this);
                        showContentBBarWrite.setmAccountID(mAccountID);
                    }
                }
                initCommonState(this, "refresh");
                showContentBBarWrite.initCommonState(this);
                break;
        }
    }

    /**
     * Always returns RESULT_OK; when the bottom bar reports a like, the listener registered as
     * "MainLoopPagerFrg", if any, is notified before the screen closes.
     */
    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        setResult(RESULT_OK,intent);
        if(showContentBBarWrite.getZanStatus()){
            ListenerClass.ListenerInterface listener = ListenerClass.getListener("MainLoopPagerFrg");
            if(listener!=null){
                listener.listenerInterfaceCall();
            }
        }
        super.onBackPressed();
    }

    /**
     * Reads the launch bundle, the account and the screen width, sets up views and the bottom bar,
     * and starts loading. Missing bundle values keep their defaults of 0 and false.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_content_write_aty);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("BUNDLE");
        if(bundle!=null){
            mDataID= bundle.getInt("DATAID");
            mClassifyID = bundle.getInt("CLASSIFYID");
            isMyHyFlag = bundle.getBoolean("ISMYHYFLAG");
            myItemFlag= bundle.getInt("MYITEMFLAG");
            isMySpace = bundle.getBoolean("ISMYSPACE");
        }
        mAccountID= UpdateAccountId.readAccountId(this);
        Resources resources = getResources();
        noLoginAccoutId= resources.getInteger(R.integer.nologin_accountid);
        context=this;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M) {
            common.setStatusBarTextColor(this, true);
        }

        tvClassifyTitle = findViewById(R.id.tvClassifyTitle);
        tvClassifyDetailContent = findViewById(R.id.tvClassifyDetailContent);
        TextView tvClassifyDetailBack= findViewById(R.id.tvClassifyDetailBack);
        tvClassifyDetaiAuthor= findViewById(R.id.tvClassifyDetaiAuthor);
        cbClassDetailGuanzhuT= findViewById(R.id.cbClassDetailGuanzhuT);
        tvClassDetailGuanzhuV= findViewById(R.id.tvClassDetailGuanzhuV);
        tvClassifyDetailDate= findViewById(R.id.tvClassifyDetailDate);
        tvClassDetailReadV= findViewById(R.id.tvClassDetailReadV);
        cbClassifyPersion= findViewById(R.id.cbClassifyPersion);
        AppBarLayout ablClassifyDetaiPersion = findViewById(R.id.ablClassify);
        rlClassifyDetailPersion= findViewById(R.id.rlClassifyDetailPersion);
        showContentBBarWrite = findViewById(R.id.showContentWriteBBar);
        pcShowContent= findViewById(R.id.pcContent);

        Typeface mtypeface=Typeface.createFromAsset(getResources().getAssets(), "fonts/xingshugangbi.ttf");
        tvClassifyDetaiAuthor.setTypeface(mtypeface);

        // The person checkbox shows login state: unchecked when the account equals the no-login
        // id.
        if(mAccountID==noLoginAccoutId){
            cbClassifyPersion.setChecked(false);
        }else{
            cbClassifyPersion.setChecked(true);
        }

        if(isMyHyFlag){
            cbClassifyPersion.setVisibility(View.GONE);
        }

        DisplayMetrics dm=new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Measured before initCommonState, so every later image sizing in loadImageSpan has it.
        screenW = dm.widthPixels;

        //初始化文章内容
        initCommonState(this, "init");

        tvClassifyDetailBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowContentWriteActivity.this.onBackPressed();
            }
        });

        // Returns true for every event, so the CheckBox never toggles itself; its checked state
        // changes only from code. On release, an unchecked box opens login and a checked one asks
        // whether to enter the personal space.
        cbClassifyPersion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if (!cbClassifyPersion.isChecked()) {
                        Intent intent = new Intent(ShowContentWriteActivity.this, LoginActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    } else {
                        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ShowContentWriteActivity.this);
                        @SuppressLint("InflateParams") View view=View.inflate(ShowContentWriteActivity.this,R.layout.delete_conform_bsd,null);
                        final TextView commentOkBtn=view.findViewById(R.id.tvBsdOkMydetail);
                        commentOkBtn.setText("是");
                        final TextView commentNoBtn=view.findViewById(R.id.tvBsdNoMydetail);
                        commentNoBtn.setText("否");
                        TextView bsdTitle=view.findViewById(R.id.tvBsdTitleMydetail);
                        bsdTitle.setText("是否要进入个人空间？");
                        bottomSheetDialog.setContentView(view);
                        Window window = bottomSheetDialog.getWindow();
                        if (window != null) {
                            // design_bottom_sheet is the sheet container inside the design
                            // library's BottomSheetDialog.
                            View bottomSheet = window.findViewById(R.id.design_bottom_sheet);
                            //更改为透明背景
                            bottomSheet.setBackgroundResource(android.R.color.transparent);
                        }
                        bottomSheetDialog.show();

                        commentOkBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ShowContentWriteActivity.this, MyActivity.class);
                                intent.putExtra("ISTOMYSPACE", true);
                                //跳转到MyActivity界面
                                startActivityForResult(intent, REQUEST_CODE_MY);
                                bottomSheetDialog.dismiss();
                            }
                        });

                        commentNoBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bottomSheetDialog.dismiss();
                            }
                        });
                    }
                }
                return true;
            }
        });

        tvClassifyDetaiAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With isMyHyFlag set outside the personal space, the viewer is told they are
                // already in that space; otherwise MyActivity opens for the publisher.
                if(isMyHyFlag&&!isMySpace){
                    Toast.makeText(context,"已经在他（她）的空间里！",Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent(ShowContentWriteActivity.this, MyActivity.class);
                    intent.putExtra("ACCOUNTID", mAccountID);
                    intent.putExtra("PUBLISHERID", publisherId);
                    intent.putExtra("ISMYHYFLAG", isMyHyFlag);
                    intent.putExtra("MYITEMFLAG", myItemFlag);
                    startActivity(intent);
                }
            }
        });

        showContentBBarWrite.setBackgroundResource(R.color.colorWhiteLittleTrans);
        showContentBBarWrite.setFragmentManager(getSupportFragmentManager());
        showContentBBarWrite.setmAccountID(mAccountID);
        showContentBBarWrite.setmClassifyID(mClassifyID);
        showContentBBarWrite.setmDataID(mDataID);
        showContentBBarWrite.setPublisherID(publisherId);
        showContentBBarWrite.setColorStyle("DARK");
        showContentBBarWrite.initCommonState(this);

        verticalOffsetOld=0;
        // Offsets are 0 when the bar is fully expanded and grow negative as it collapses. While
        // expanding inside a band near full collapse the author row is hidden; for a 600 px bar
        // and a 100 px row that band is offsets between -590 and -490, exclusive. Any collapsing
        // or unchanged step shows the row again if it was hidden.
        ablClassifyDetaiPersion.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if(verticalOffset>verticalOffsetOld){
                    if(verticalOffset<-(appBarLayout.getHeight()-rlClassifyDetailPersion.getMeasuredHeight()-10)&&
                            verticalOffset>(-appBarLayout.getHeight()+10)){
                        rlClassifyDetailPersion.setVisibility(View.INVISIBLE);
                    }else{
                        rlClassifyDetailPersion.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(rlClassifyDetailPersion.getVisibility()==View.INVISIBLE){
                        rlClassifyDetailPersion.setVisibility(View.VISIBLE);
                    }
                }
                verticalOffsetOld=verticalOffset;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(tts!=null){
            // Releases the speech engine created in loadImageSpan.
            tts.shutdown();
        }
    }
}
