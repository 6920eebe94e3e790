/*
 * Shows one top-level category as a page: a collapsing header with a title, a background picture
 * and theme colors, a tab strip bound to a ViewPager of sub-category pages, and buttons for
 * sorting and for choosing which sub-categories appear. onCreateView binds the views, applies the
 * color theme through setPresentColorMode, attaches the pager adapter to the shared tabTitle list
 * and requests the sub-category list from the server. Each response is parsed in the network
 * callback, and the resulting tabs are posted to outHandler, which stages them in tabTitleTmp and
 * runs mUpdateRv to swap the adapter's data. A timeout registers this fragment as an auto-refresh
 * listener under the class-name key; the next successful response or onDestroy removes it. Sort
 * choices, pull-to-refresh and color-mode changes either fan out to every child
 * SubClassifyFragment or re-run the theming.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.MyTab;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyFragment;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyPagerAdapter;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.classifyActivity.VpWaveSwipeRefreshLayout;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.SaveContent;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.my.PublishSelectSubClassifyBSD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the callbacks this class implements, only subClassifySaveResult, listenerCallSetColorMode and
 * onRefreshClassifyPage do any work; the others have empty bodies.
 */
public class ClassifyFragment extends android.support.v4.app.Fragment implements SubClassifyFragment.OnListFragmentInteractionListener, ListenerClass.ListenerInterface, PublishSelectSubClassifyBSD.OnBsdCallPublishFragInter {

    private final String TAG = ClassifyFragment.class.toString();
    /**
     * The four ARG_PARAM keys are written by newInstance and read back in onCreate, so the two
     * lists of keys must stay in step.
     */
    private static final String ARG_PARAM1 = "classifyId";
    private static final String ARG_PARAM2 = "tabTitles";
    private static final String ARG_PARAM3 = "presentStyle";
    private static final String ARG_PARAM4 = "presentColorMode";
    /**
     * The list the pager adapter holds by reference, since it is passed to the adapter's
     * constructor. Each entry maps "subClassifyId" to an Integer and "subClassifyName" to a
     * String. Only mUpdateRv changes it, and it does so in place, so the adapter keeps seeing the
     * same list object.
     */
    private List<HashMap<String, Object>> tabTitle;
    /**
     * A staging list that the outHandler runnable fills before mUpdateRv compares it with
     * tabTitle. An equal comparison means no reset is needed.
     */
    private List<HashMap<String, Object>> tabTitleTmp;
    /**
     * Filled from common.paramMap in color mode 0 and parsed with Color.parseColor. mUpdateRv also
     * reads it to choose dark or light tab labels.
     */
    private String ivClassifyUpColor;
    /**
     * The first file name from the /file/getFileList response, read by the setUpPic runnable when
     * it builds the header picture URL.
     */
    private String upPicStr;
    private String outAtyBackColor;
    /**
     * The three sort labels are set in onCreateView for classifyId 1 to 4. They fill the three
     * options of the sort dialog, in the same order as sort styles 0, 1 and 2.
     */
    private String sortStyle1Text;
    private String sortStyle2Text;
    private String sortStyle3Text;


    private Context context;
    private int classifyId;
    private String tabTitles;
    /**
     * True while this fragment is registered with ListenerClass after a timeout. Both server
     * requests share this flag, so at most one registration exists at a time.
     */
    private boolean timeOutRefreshReg;
    private int presentStyle;
    /**
     * Uses the values handled in setPresentColorMode: 0 for the configured style, 1 for the
     * default theme and 2 for night mode. It is re-read from SaveContent when the color mode
     * changes.
     */
    private int presentColorMode;
    private CardView cvClassify;
    private TextView tvClassifyTitle;
    private ImageView tvClassifySort;
    private ImageView tvClassifyCustSub;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView ivClassifyUp;//头部背景图片
    private MyTab myTab;
    private View vvClassifyHBar;
    private ClassifyViewPager mViewPager;
    private SubClassifyPagerAdapter mSubClassifyPagerAdapter;
    private VpWaveSwipeRefreshLayout wsrClassFrag;
    /**
     * Reused as the loop variable whenever child pages are walked, so it ends up holding the last
     * child visited.
     */
    private SubClassifyFragment fragment;
    /**
     * Indexes the sort options: 0 for sortStyle1Text, 1 for sortStyle2Text and 2 for
     * sortStyle3Text. The value is passed to each child's refreshListData.
     */
    private int currentSortStyle=2;//默认按发布时间排序
    /**
     * Set to true at the end of view binding in onCreateView and back to false in onStop. Only the
     * next onCreateView sets it true again.
     */
    private boolean viewBeCreated=false;
    private boolean isVisibleToUser=false;
    /**
     * The tab bar of the host OutActivity, looked up in onCreateView. Its alpha follows the
     * collapse of the app bar.
     */
    private TabLayout tlOut;



    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * fragment. Network callbacks post their toasts and list updates through it so those run on
     * that thread.
     */
    private final Handler outHandler = new Handler();
    /**
     * Applies the staged tab list. Only when the content differs does it replace tabTitle in place
     * and move the pager back to the first page. It always calls notifyDataSetChanged and then
     * re-initializes the tab colors.
     */
    private final Runnable mUpdateRv = new Runnable() {
        public void run() {
            boolean doubleAdapter=false;
            // List.equals compares the entries in order, and HashMap.equals compares key/value
            // pairs. A response identical to the current tabs therefore skips the clear-and-reset
            // path and leaves the user on the current page.
            if(!tabTitle.equals(tabTitleTmp)) {
                tabTitle.clear();
                tabTitle.addAll(tabTitleTmp);
                // The adapter's refresh flag is raised only around this notifyDataSetChanged and
                // lowered right after. Other notifications run with it off.
                mSubClassifyPagerAdapter.setRefreshCurrent(true);
                doubleAdapter=true;
            }
            mSubClassifyPagerAdapter.notifyDataSetChanged();
            if (doubleAdapter) {
                // After the tab set changes, the old page index may no longer exist or may point
                // at a different sub-category. The pager therefore jumps without animation to
                // index 0, which is always the "推荐" tab added in getClassifyTabTitle.
                mViewPager.setCurrentItem(0,false);
                mSubClassifyPagerAdapter.setRefreshCurrent(false);
            }
            if(myTab!=null&&context!=null) {
                //默认主题，或非夜间模式下背景为白色时使用深色标签
                if (presentColorMode==1||(presentColorMode!=2&&(ivClassifyUpColor!=null&&Color.parseColor(ivClassifyUpColor)==Color.WHITE||(ivClassifyUpColor==null&&outAtyBackColor!=null&&Color.parseColor(outAtyBackColor)==Color.WHITE)))) {
                    myTab.init(context.getResources().getColor(R.color.colorDarkLittleGray), context.getResources().getColor(R.color.colorDarkGray));
                } else {
                    myTab.init(context.getResources().getColor(R.color.tabTextColorUnselect), Color.WHITE);
                }
            }

        }
    };


    /**
     * Loads the header picture once a file name is known. The isAdded check returns early if the
     * fragment was detached while the request was in flight. The URL is the root URL, then
     * "/classifyPic/", the classifyId field, the file name and the token parameter. Center-crop
     * and a crossfade give the ImageView a smooth swap.
     */
    private final Runnable setUpPic = new Runnable() {
        public void run() {
            if(!isAdded())
                return;
            String classifyBackImgUrl=HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/classifyPic/" + classifyId + "/" + upPicStr + HttpURLConnectionUtil.getdTokenParmStr();
            Glide.with(context).load(classifyBackImgUrl).centerCrop().transition(new DrawableTransitionOptions().crossFade()).into(ivClassifyUp);
        }
    };

    /**
     * Posts the category id, which callers pass as the field minus one, together with status 2 and
     * dataId -1. A "timeOut" response registers for auto-refresh and shows a toast. Any other
     * response is cached, then parsed; only status 200 produces a new tab list. Other statuses
     * leave the tabs unchanged, and JSON errors are printed and ignored.
     */
    private void getClassifyTabTitle(final Context context, int classifyId, final ListenerClass.ListenerInterface listener) {
        Map<String, Object> requestBodyMap = new HashMap<>();//请求数据主体
        requestBodyMap.put("classifyId", classifyId);
        requestBodyMap.put("status", 2);
        requestBodyMap.put("dataId", -1);
        HttpURLConnectionUtil.post(context, "/show/selectSubClassName", requestBodyMap, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object response) {//在请求完成后回调该函数
                // The callback signals a timeout with the plain string "timeOut" instead of a JSON
                // body, so this check must come before any parsing.
                if(response.equals("timeOut"))
                {
                    if(!timeOutRefreshReg){
                        // The key is the fragment class name, shared with the header picture
                        // request and onDestroy; the status 200 branches remove with the same key.
                        // timeOutRefreshReg keeps it to one registration.
                        ListenerClass.addAutoListener(context,ClassifyFragment.class.getName(),listener);
                        timeOutRefreshReg=true;
                    }
                    // Toast needs a Looper, so it is shown on outHandler's looper.
                    outHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context,"连接超时！",Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    // The raw body is saved before it is parsed, so non-200 and malformed bodies
                    // are stored too. The key uses the fragment's classifyId field, not the
                    // shadowing parameter that the request used.
                    SaveContent.save(context,"avaiableSubsFor"+ClassifyFragment.this.classifyId,response.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            if(timeOutRefreshReg){
                                ListenerClass.removeAutoListener(ClassifyFragment.class.getName());
                                timeOutRefreshReg=false;
                            }
                            // Tabs are built in a local list and handed to outHandler. This way
                            // tabTitleTmp and tabTitle are changed only on the handler's thread,
                            // never in the callback itself.
                            final List<HashMap<String, Object>> newTabs = new ArrayList<>();
                            //*******添加刷新所有子分类频道,必须添加
                            HashMap<String,Object>itemtemp=new HashMap<>();
                            // The -1 entry is the "推荐" tab, which spans all sub-categories. It is
                            // always first, whatever filtering follows, and mUpdateRv's jump to
                            // index 0 relies on this.
                            itemtemp.put("subClassifyId",-1);
                            itemtemp.put("subClassifyName","推荐");
                            newTabs.add(itemtemp);
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            //以下添加可见的子分类
                            List<Integer> toDaySubCId=null;
                            // Reads the saved list of visible sub-category ids for classifyId-1,
                            // stored as text such as "[3, 5, 7]". Removing the brackets and spaces
                            // gives "3,5,7", which splits into 3, 5 and 7. An empty or missing
                            // value leaves toDaySubCId null, and then no filtering is done.
                            String subTmp1 = SaveContent.read(context, "subClassifyIdsFor" +(ClassifyFragment.this.classifyId-1));
                            if(subTmp1!=null&&subTmp1.trim().length()>0){
                                subTmp1 = subTmp1.replace("[", "").replace("]", "").replace(" ", "");
                                // Catches text that held only brackets, spaces or commas. For
                                // example, "[]" becomes "" and ",," becomes "" once the commas are
                                // removed, so neither creates an empty filter.
                                if(subTmp1.replace(",","").length()>0){
                                    toDaySubCId=new ArrayList<>();
                                    String[] tmp_strArr = subTmp1.split(",");
                                    for(String subCId : tmp_strArr){
                                        toDaySubCId.add(Integer.valueOf(subCId.trim()));
                                    }
                                }
                            }

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject itemTmp = dataArray.getJSONObject(i);
                                int subClassifyId=itemTmp.getInt("subClassifyId");
                                // With a filter, only server entries whose id appears in it become
                                // tabs, and they keep the server's order. For example, server ids
                                // 3, 5 and 9 with saved ids 9 and 5 give the tabs 推荐, 5, 9.
                                // Without a filter, every server entry becomes a tab.
                                if(toDaySubCId!=null&&toDaySubCId.size()>0) {
                                    if (toDaySubCId.contains(subClassifyId)) {
                                        String subClassifyName = itemTmp.getString("name");
                                        HashMap<String, Object> item = new HashMap<>();
                                        item.put("subClassifyId", subClassifyId);
                                        item.put("subClassifyName", subClassifyName);
                                        newTabs.add(item);
                                    }
                                }else{
                                    String subClassifyName = itemTmp.getString("name");
                                    HashMap<String, Object> item = new HashMap<>();
                                    item.put("subClassifyId", subClassifyId);
                                    item.put("subClassifyName", subClassifyName);
                                    newTabs.add(item);
                                }
                            }
                            outHandler.post(new Runnable() {
                                public void run() {
                                    tabTitleTmp.clear();
                                    tabTitleTmp.addAll(newTabs);
                                    mUpdateRv.run();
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

    public ClassifyFragment() {
        // Required empty public constructor
    }


    /**
     * The tabTitle argument is the header title text, not a tab list. onCreateView shows it, and
     * its length gates the tab color changes in setPresentColorMode.
     */
    public static Fragment newInstance(int classifyId, String tabTitle,int presentStyle,int presentColorMode) {
        Fragment fragment = new ClassifyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, classifyId);
        args.putString(ARG_PARAM2, tabTitle);
        args.putInt(ARG_PARAM3,presentStyle);
        args.putInt(ARG_PARAM4,presentColorMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run after the views are bound, because every branch writes to them. Mode 0 reads
     * configuration keys that end in presentStyle from common.paramMap; mode 2 applies fixed night
     * colors; mode 1 applies the fixed white default. Any other value changes nothing.
     */
    private void setPresentColorMode(int presentColorMode) {
        String ivClassifyUpAlphaTmp, ivClassifyUpTmp, colorTmp, colorModePagerTmp, classifyAreabackPicColorModeStyle, outAtyBackPicColorModeStyle, visibleTmp;
        switch (presentColorMode) {
            case 0://按当前样式配置的主题
                // Most keys are built as a name plus presentStyle, and some also embed classifyId.
                // For example, with classifyId 2 and style 3, the header picture key is
                // "ivClassify2UpPicS3".
                ivClassifyUpAlphaTmp = common.paramMap.get("ivClassifyUpAlphaS" + presentStyle);
                ivClassifyUpColor = common.paramMap.get("ivClassifyUpColorS"+presentStyle);
                ivClassifyUpTmp = common.paramMap.get("ivClassify" + classifyId + "UpPicS" + presentStyle);
                colorModePagerTmp = common.paramMap.get("ClassifyPagerAlphaS" + presentStyle);//当前样式下页面透明
                colorTmp = common.paramMap.get("ClassifyPagerColorS" + presentStyle);//当前样式下页面颜色
                classifyAreabackPicColorModeStyle=common.paramMap.get("classify"+classifyId+"BackPicS"+presentStyle);//当前分类区域背景图像
                outAtyBackPicColorModeStyle=common.paramMap.get("outAtyBackPicS"+presentStyle);
                outAtyBackColor=common.paramMap.get("outAtyBackColorS"+presentStyle);
                visibleTmp=common.paramMap.get("vvClassifyHBarVisible");
                // Loads into a CustomTarget instead of a view, so the drawable can become the
                // card's background. When it is ready, the card fades in from transparent over 400
                // ms. The empty onLoadCleared leaves the last background in place.
                if (classifyAreabackPicColorModeStyle != null) {//去找背景图像
                    String classifyAreaBackImgUrl= HttpURLConnectionUtil.getRootAudioAndVideoUrl()+"/mainPage/classifyBackgroup/" + presentStyle + "/" + classifyAreabackPicColorModeStyle + HttpURLConnectionUtil.getdTokenParmStr();
                    Glide.with(context).load(classifyAreaBackImgUrl).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // Stops any fade still running from an earlier load before the new one
                            // starts.
                            cvClassify.clearAnimation();
                            AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
                            alphaAnimation1.setDuration(400);
                            cvClassify.startAnimation(alphaAnimation1);
                            cvClassify.setBackground(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
                }
                if (ivClassifyUpColor!= null) {
                    // The configured string must be in a form Color.parseColor accepts, such as
                    // "#RRGGBB" or "#AARRGGBB". Any other form throws.
                    ivClassifyUp.setBackgroundColor(Color.parseColor(ivClassifyUpColor));
                }
                if (ivClassifyUpAlphaTmp!= null) {
                    // A float string such as "0.6" makes the header 60% opaque. Night and default
                    // modes reset this to 1.
                    ivClassifyUp.setAlpha(Float.parseFloat(ivClassifyUpAlphaTmp));
                }
                if (ivClassifyUpTmp != null) {//去找上面图像
                    String ivClassifyUpImgUrl = HttpURLConnectionUtil.getRootAudioAndVideoUrl()+"/mainPage/classifyBackgroup/" + presentStyle + "/" + ivClassifyUpTmp + HttpURLConnectionUtil.getdTokenParmStr();
                    // This configured picture is loaded without a transition. A later
                    // onRefreshClassifyPage may replace it through the setUpPic runnable.
                    Glide.with(context).load(ivClassifyUpImgUrl).into(ivClassifyUp);
                }
                if (colorTmp != null) {//页面背景颜色
                    mViewPager.setBackgroundColor(Color.parseColor(colorTmp));
                }
                if (colorModePagerTmp != null) {
                    mViewPager.setAlpha(Float.parseFloat(colorModePagerTmp));
                }
                if (visibleTmp != null) {
                    try {
                        // The value is a View visibility constant written as text, for example "0"
                        // for VISIBLE or "8" for GONE. Text that is not a number leaves the
                        // visibility as it was.
                        vvClassifyHBar.setVisibility(Integer.valueOf(visibleTmp));
                    } catch (Exception e) {
                        //配置值无效时保持原可见性
                    }
                }
                //依次按上方图像、上方颜色、分类背景图像、导航背景图像、导航背景颜色决定折叠颜色
                if (ivClassifyUpTmp != null) {
                    // When a header picture is set, the scrims stay transparent so the picture
                    // still shows while the toolbar collapses.
                    collapsingToolbar.setContentScrimColor(Color.TRANSPARENT);//设置toobar在滑动过程中的颜色
                    collapsingToolbar.setStatusBarScrimColor(Color.TRANSPARENT);//设置折叠后状态栏的颜色
                    wsrClassFrag.setColorSchemeColors(Color.WHITE, context.getResources().getColor(R.color.colorWhiteTrans));
                    wsrClassFrag.setWaveColor(getResources().getColor(R.color.colorhalftransblackForWsr));
                } else if (ivClassifyUpColor!= null) {
                    collapsingToolbar.setContentScrimColor(context.getResources().getColor(R.color.colorWhiteTrans));//设置toobar在滑动过程中的颜色
                    collapsingToolbar.setStatusBarScrimColor(context.getResources().getColor(R.color.colorWhiteTrans));//设置折叠后状态栏的颜色
                    wsrClassFrag.setColorSchemeColors(getResources().getColor(R.color.colorWhite), context.getResources().getColor(R.color.colorWhiteTrans));
                    // The cast holds because this branch runs only when ivClassifyUpColor is
                    // non-null, and the code above then set the header background with
                    // setBackgroundColor. The wave therefore takes the header's color.
                    wsrClassFrag.setWaveColor(((ColorDrawable) ivClassifyUp.getBackground()).getColor());
                    //设置透明
                    if (ivClassifyUpAlphaTmp != null) {
                        // The header's configured alpha also applies to the whole refresh layout,
                        // so its wave matches the header's transparency.
                        wsrClassFrag.setAlpha(Float.parseFloat(ivClassifyUpAlphaTmp));
                    }
                } else if(classifyAreabackPicColorModeStyle!=null){//这里是一级分类背景
                    collapsingToolbar.setContentScrimColor(Color.TRANSPARENT);//设置toobar在滑动过程中的颜色
                    collapsingToolbar.setStatusBarScrimColor(Color.TRANSPARENT);//设置折叠后状态栏的颜色
                    wsrClassFrag.setColorSchemeColors(Color.WHITE, context.getResources().getColor(R.color.colorWhiteTrans));
                    wsrClassFrag.setWaveColor(getResources().getColor(R.color.colorhalftransblackForWsr));
                } else if (outAtyBackPicColorModeStyle != null) {//去找导航背景图像和颜色
                    collapsingToolbar.setContentScrimColor(Color.TRANSPARENT);//设置toobar在滑动过程中的颜色
                    collapsingToolbar.setStatusBarScrimColor(Color.TRANSPARENT);//设置折叠后状态栏的颜色
                    wsrClassFrag.setColorSchemeColors(Color.WHITE, context.getResources().getColor(R.color.colorWhiteTrans));
                    wsrClassFrag.setWaveColor(getResources().getColor(R.color.colorhalftransblackForWsr));
                } else if (outAtyBackColor != null) {
                    collapsingToolbar.setContentScrimColor(context.getResources().getColor(R.color.colorWhiteTrans));//设置toobar在滑动过程中的颜色
                    collapsingToolbar.setStatusBarScrimColor(context.getResources().getColor(R.color.colorWhiteTrans));//设置折叠后状态栏的颜色
                    wsrClassFrag.setColorSchemeColors(getResources().getColor(R.color.colorWhite), context.getResources().getColor(R.color.colorWhiteTrans));
                    wsrClassFrag.setWaveColor(Color.parseColor(outAtyBackColor));
                } else {
                    // Used when mode 0 configures no picture and no color: a green spinner on a
                    // black wave, with the scrims left as they were.
                    wsrClassFrag.setColorSchemeColors(getResources().getColor(R.color.colorWsrGreen), context.getResources().getColor(R.color.colorWhiteTrans));
                    wsrClassFrag.setWaveColor(Color.BLACK);
                }

                //去找颜色模式*****
                if ((ivClassifyUpColor != null && Color.parseColor(ivClassifyUpColor) == Color.WHITE) || (ivClassifyUpColor == null && outAtyBackColor != null && Color.parseColor(outAtyBackColor) == Color.WHITE)) {//背景为白色时使用深色文字
                    tvClassifyTitle.setTextColor(Color.BLACK);
                    tvClassifySort.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDarkLittleGray)));
                    tvClassifyCustSub.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDarkLittleGray)));
                    if (myTab != null && context != null && tabTitles.length() > 0) {
                        myTab.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorBlackLittle));
                        myTab.setTextColor(context.getResources().getColor(R.color.colorDarkLittleGray), context.getResources().getColor(R.color.colorBlackLittle));//设置常规背景和text颜色
                    }
                } else {//反之这样设置******
                    tvClassifyTitle.setTextColor(Color.WHITE);
                    tvClassifySort.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                    tvClassifyCustSub.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                    myTab.setTextColor(context.getResources().getColor(R.color.tabTextColorUnselect), Color.WHITE);//设置常规背景和text颜色
                    if (myTab != null && tabTitles.length() > 0) {
                        myTab.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorWsrGreen));
                        myTab.setTextColor(getResources().getColor(R.color.tabTextColorUnselect), Color.WHITE);//设置常规背景和text颜色
                    }
                }
                break;
            // Night mode resets each alpha and background that mode 0 may have changed, so
            // leftovers from the configured theme do not show through the dark colors.
            case 2://夜间模式
                tvClassifyTitle.setTextColor(Color.WHITE);
                tvClassifySort.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                tvClassifyCustSub.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                if (myTab != null && tabTitles.length() > 0) {
                    myTab.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorWsrGreen));
                    myTab.setTextColor(getResources().getColor(R.color.tabTextColorUnselect), Color.WHITE);//设置常规背景和text颜色
                }
                ivClassifyUp.setBackgroundColor(getResources().getColor(R.color.colorBlackLittle));//防止日间修改后的背景色和透明在这里不透明
                mViewPager.setBackgroundColor(getResources().getColor(R.color.colorDarkLittleGray));
                if (ivClassifyUp.getAlpha() != 1)//防止日间修改后透明度和背景色会影响到这里，这个影响不了
                    ivClassifyUp.setAlpha(1f);
                // The pager's background alpha is reset on its drawable, separately from the view
                // alpha handled next.
                if (mViewPager.getBackground() != null && mViewPager.getBackground().getAlpha() != 255)
                    mViewPager.getBackground().setAlpha(255);
                if (mViewPager.getAlpha() != 1) {
                    mViewPager.setAlpha(1f);
                }
                // Removes any category picture that mode 0 loaded into the card.
                cvClassify.setBackground(null);

                collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.colorDarkGray));//设置toobar在滑动过程中的颜色
                collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.colorDarkGray));//设置折叠后状态栏的颜色
                wsrClassFrag.setColorSchemeColors(getResources().getColor(R.color.colorWsrGreen), context.getResources().getColor(R.color.colorWhiteTrans));
                wsrClassFrag.setWaveColor(getResources().getColor(R.color.colorBlackLittle));

                if (vvClassifyHBar.getVisibility() != View.VISIBLE) {
                    vvClassifyHBar.setVisibility(View.VISIBLE);
                }
                break;
            // Default mode forces white surfaces and dark text, undoing mode 0's alphas and card
            // picture just as night mode does.
            case 1://默认主题
                tvClassifyTitle.setTextColor(Color.BLACK);
                tvClassifySort.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDarkLittleGray)));
                tvClassifyCustSub.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDarkLittleGray)));
                if (myTab != null && context != null && tabTitles.length() > 0) {
                    myTab.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorBlackLittle));
                    myTab.setTextColor(context.getResources().getColor(R.color.colorDarkLittleGray), context.getResources().getColor(R.color.colorBlackLittle));//设置常规背景和text颜色
                }
                if (ivClassifyUp.getAlpha() != 1) {
                    ivClassifyUp.setAlpha(1f);
                }
                if (mViewPager.getBackground() != null && mViewPager.getBackground().getAlpha() != 255)
                    mViewPager.getBackground().setAlpha(255);
                if (mViewPager.getAlpha() != 1) {
                    mViewPager.setAlpha(1f);
                }
                cvClassify.setBackground(null);
                ivClassifyUp.setBackgroundColor(Color.WHITE);
                mViewPager.setBackgroundColor(getResources().getColor(R.color.colorWhite));

                collapsingToolbar.setContentScrimColor(Color.WHITE);//设置toobar在滑动过程中的颜色
                collapsingToolbar.setStatusBarScrimColor(Color.WHITE);//设置折叠后状态栏的颜色
                wsrClassFrag.setColorSchemeColors(getResources().getColor(R.color.colorWsrGreen), context.getResources().getColor(R.color.colorWhiteTrans));
                wsrClassFrag.setWaveColor(Color.WHITE);

                vvClassifyHBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Requests the file list of type "classifyPic" for the classifyId field itself, not the field
     * minus one. Timeouts are handled with the same shared flag and key as getClassifyTabTitle. On
     * status 200, the first file name is stored and the setUpPic runnable is posted to outHandler.
     */
    private void setUpPic(final ListenerClass.ListenerInterface listener) {
        Map<String, Object> requestBodyMap = new HashMap<>();//请求数据主体
        requestBodyMap.put("type", "classifyPic");
        requestBodyMap.put("subType", classifyId);
        HttpURLConnectionUtil.post(context, "/file/getFileList", requestBodyMap, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object response) {//在请求完成后回调该函数
                if(response.equals("timeOut"))
                {
                    if(!timeOutRefreshReg){
                        ListenerClass.addAutoListener(context,ClassifyFragment.class.getName(),listener);
                        timeOutRefreshReg=true;
                    }
                    outHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context,"连接超时！",Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            if(timeOutRefreshReg){
                                ListenerClass.removeAutoListener(ClassifyFragment.class.getName());
                                timeOutRefreshReg=false;
                            }
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // JSONArray.getString(0) throws JSONException on an empty array. The
                            // catch below absorbs it, so the header picture simply stays as it
                            // was.
                            upPicStr = dataArray.getString(0);
                            outHandler.post(setUpPic);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds a bottom sheet from the delete_conform_bsd layout and repurposes its three buttons as
     * the three sort options. The current option's label gets "(当前）". Choosing a different option
     * makes every child page reload with that style index and records it. Choosing the current
     * option only closes the sheet.
     */
    private void sort() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.BottomSheetEdit);
        View bottomSheetDialogRef = View.inflate(context, R.layout.delete_conform_bsd, null);
        final TextView tvBsdOkMydetail = bottomSheetDialogRef.findViewById(R.id.tvBsdOkMydetail);
        final TextView tvBsdNoMydetail = bottomSheetDialogRef.findViewById(R.id.tvBsdNoMydetail);
        final TextView tvBsdTitleMydetail = bottomSheetDialogRef.findViewById(R.id.tvBsdTitleMydetail);
        final TextView tvBsdDefault = bottomSheetDialogRef.findViewById(R.id.tvBsdDefault);
        tvBsdDefault.setVisibility(View.VISIBLE);
        // The button-to-style mapping is fixed: tvBsdOkMydetail is style 0, tvBsdDefault is style
        // 1 and tvBsdNoMydetail is style 2. Any currentSortStyle other than 0 or 1 marks the third
        // button.
        if(currentSortStyle==0){
            tvBsdOkMydetail.setText(String.format("按%s排序(当前）",sortStyle1Text));
            tvBsdDefault.setText(String.format("按%s排序",sortStyle2Text));
            tvBsdNoMydetail.setText(String.format("按%s排序",sortStyle3Text));
        }else if(currentSortStyle==1){
            tvBsdOkMydetail.setText(String.format("按%s排序",sortStyle1Text));
            tvBsdDefault.setText(String.format("按%s排序(当前）",sortStyle2Text));
            tvBsdNoMydetail.setText(String.format("按%s排序",sortStyle3Text));
        }else{
            tvBsdOkMydetail.setText(String.format("按%s排序",sortStyle1Text));
            tvBsdDefault.setText(String.format("按%s排序",sortStyle2Text));
            tvBsdNoMydetail.setText(String.format("按%s排序(当前）",sortStyle3Text));
        }

        tvBsdOkMydetail.setTextColor(getResources().getColor(R.color.colordiagblue));
        tvBsdOkMydetail.setTextSize(14f);
        tvBsdOkMydetail.setLetterSpacing(0f);
        tvBsdNoMydetail.setTextColor(getResources().getColor(R.color.colordiagblue));
        tvBsdNoMydetail.setTextSize(14f);
        tvBsdNoMydetail.setLetterSpacing(0f);
        tvBsdDefault.setTextColor(getResources().getColor(R.color.colordiagblue));
        tvBsdDefault.setTextSize(14f);
        tvBsdDefault.setLetterSpacing(0f);
        tvBsdTitleMydetail.setText("请选择排序方式");
        tvBsdTitleMydetail.setTypeface(Typeface.DEFAULT_BOLD);
        bottomSheetDialog.setContentView(bottomSheetDialogRef);
        Window bottomSheetWindow = bottomSheetDialog.getWindow();
        if (bottomSheetWindow != null) {
            // design_bottom_sheet is the support library's container view for the sheet. Making it
            // transparent lets the inflated layout's own background show.
            View bottomSheet = bottomSheetWindow.findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);//设置对话框背景透明效果
        }
        bottomSheetDialog.show();
        tvBsdOkMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentSortStyle!=0) {
                    // The child fragment manager's list holds the pager pages created so far. Each
                    // one reloads with the chosen style before currentSortStyle is updated.
                    List<Fragment> list = getChildFragmentManager().getFragments();
                    for (int i = 0; i < list.size(); i++) {
                        fragment = (SubClassifyFragment) list.get(i);
                        fragment.refreshListData(context, false, 0, 0, 0, "sort");
                    }
                    currentSortStyle=0;
                }
                bottomSheetDialog.dismiss();
            }
        });
        tvBsdDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentSortStyle!=1) {
                    List<Fragment> list = getChildFragmentManager().getFragments();
                    for (int i = 0; i < list.size(); i++) {
                        fragment = (SubClassifyFragment) list.get(i);
                        fragment.refreshListData(context, false, 0, 0, 1, "sort");
                    }
                    currentSortStyle=1;
                }
                bottomSheetDialog.dismiss();
            }
        });
        tvBsdNoMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentSortStyle!=2) {
                    List<Fragment> list = getChildFragmentManager().getFragments();
                    for (int i = 0; i < list.size(); i++) {
                        fragment = (SubClassifyFragment) list.get(i);
                        fragment.refreshListData(context, false, 0, 0, 2, "sort");
                    }
                    currentSortStyle=2;
                }
                bottomSheetDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is captured once here and used later by the network callbacks, Glide and the
        // dialogs, which all run after view creation.
        context=getContext();
        if (getArguments() != null) {
            classifyId = getArguments().getInt(ARG_PARAM1);
            tabTitles = getArguments().getString(ARG_PARAM2);
            presentStyle = getArguments().getInt(ARG_PARAM3);
            presentColorMode=getArguments().getInt(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order here matters. Views are bound first, then setPresentColorMode runs because it
        // needs them. Only after that are the tab lists and adapter created and the tab list
        // requested.
        View classifyView = inflater.inflate(R.layout.classify_fragment, container, false);
        cvClassify=classifyView.findViewById(R.id.cvClassify);
        tvClassifyTitle = classifyView.findViewById(R.id.tvClassifyTitle);
        AppBarLayout appBarLayoutfy = classifyView.findViewById(R.id.appBarLayout);//可以折叠的分类顶部view
        myTab = (MyTab) classifyView.findViewById(R.id.mytab);
        collapsingToolbar = (CollapsingToolbarLayout) classifyView.findViewById(R.id.collapsingToolbar);
        wsrClassFrag = (VpWaveSwipeRefreshLayout) classifyView.findViewById(R.id.wsrClassFrag);
        vvClassifyHBar = classifyView.findViewById(R.id.vvClassifyHBar);
        OutActivity outActivity = (OutActivity) getActivity();
        if (outActivity != null) {
            tlOut = (TabLayout) outActivity.findViewById(R.id.vvTabOut);
        }
        ImageView ivClassifyBack = classifyView.findViewById(R.id.ivClassifyUp);//可以折叠的顶部view
        ivClassifyUp = ivClassifyBack;
        tvClassifySort = classifyView.findViewById(R.id.tvClassifySort);
        tvClassifyCustSub = classifyView.findViewById(R.id.tvClassifyCustSub);
        mViewPager = classifyView.findViewById(R.id.container);
        viewBeCreated=true;
        // Theming runs while the tab list is still empty. mUpdateRv re-initializes the tab colors
        // once tabs arrive.
        setPresentColorMode(presentColorMode);
        // Each time the view is created, new tab lists and a new adapter are made. The adapter
        // receives tabTitle itself, so mUpdateRv's in-place edits reach it.
        tabTitle = new ArrayList<>();
        tabTitleTmp = new ArrayList<>();
        // The pages are built with the child fragment manager. This is why the sort, refresh and
        // save handlers can list the pages through getChildFragmentManager().getFragments().
        mSubClassifyPagerAdapter = new SubClassifyPagerAdapter(getChildFragmentManager(), tabTitle, classifyId,presentColorMode);
        mViewPager.setAdapter(mSubClassifyPagerAdapter);
        myTab.setupWithViewPager(mViewPager);
        // Categories 3 and 4 share the same labels. Only the middle label changes between
        // categories.
        switch (classifyId) {
            case 1:
                sortStyle1Text="点赞数";
                sortStyle2Text="阅读量";
                sortStyle3Text="发布时间";
                break;
            case 2:
                sortStyle1Text="点赞数";
                sortStyle2Text="浏览量";
                sortStyle3Text="发布时间";
                break;
            case 3:
            case 4:
                sortStyle1Text="点赞数";
                sortStyle2Text="播放量";
                sortStyle3Text="发布时间";
                break;
        }
        tvClassifyTitle.setText(tabTitles);
        FrameLayout.LayoutParams layoutParams = new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels: 60 on the left, and the status bar height plus 5 on top, so
        // the title sits just below the status bar.
        layoutParams.setMargins(60,(common.getStatusBarHeight(context)+5),0,0);
        tvClassifyTitle.setLayoutParams(layoutParams);//顶部标题
        Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/fangzhengxitanhei.ttf");
        tvClassifyTitle.setTypeface(typeFace);

        // Both this request and PublishSelectSubClassifyBSD receive classifyId minus one. The
        // header picture request and SaveContent's "avaiableSubsFor" key use the field unchanged.
        getClassifyTabTitle(context, classifyId - 1, this);
        appBarLayoutfy.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the app bar is fully expanded and negative while it
                // collapses. The alpha is offset divided by height, plus 1: 0 gives 1 (opaque),
                // and an offset of -300 on a height of 600 gives 0.5.
                tlOut.setAlpha(((float) verticalOffset / appBarLayout.getHeight()) + 1);//根据折叠偏移量渐变导航栏透明度
                // Pull-to-refresh is allowed only when the app bar is fully expanded (offset 0).
                // This keeps the pull gesture from competing with the collapse scroll.
                wsrClassFrag.setEnabled(verticalOffset >= 0);
            }
        });

        wsrClassFrag.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //延迟1秒后刷新页面并结束刷新动画
                final Handler handler2 = new Handler();
                // After 1000 ms, the page reloads and the wave animation stops if it is still
                // running. onRefreshClassifyPage checks isAdded itself in case the fragment was
                // detached during the wait.
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onRefreshClassifyPage();
                        if(wsrClassFrag.isRefreshing())
                        wsrClassFrag.setRefreshing(false);
                    }
                }, 1000);
            }
        });

        tvClassifySort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sort();
            }
        });
        tvClassifyCustSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet receives classifyId - 1, -100, true and this fragment as its callback
                // target, and is titled "显示分类".
                PublishSelectSubClassifyBSD publishSelectSubClassifyBSD = new PublishSelectSubClassifyBSD(context, R.style.BottomSheetEdit, classifyId - 1, -100, true,ClassifyFragment.this);
                publishSelectSubClassifyBSD.setTitle("显示分类");
                publishSelectSubClassifyBSD.show();
            }
        });
        // Registration is tied to the view's lifetime: it is added here and removed in
        // onDestroyView, because the callback writes to views.
        ListenerClass.addColorModeListener(this);
        return classifyView;
    }


    @Override
    public void subClassifyInitFin(boolean isFirst) {

    }

    @Override
    public void onRecycleViewScroll(int y) {

    }

    @Override
    public void onListFragmentInteraction(SubClassifyRvHolder subClassifyRvHolder, final int itemId, final int subCId, boolean isMain, int mainClassifyId, String subClassifyName, ImageView vMyDpvBooster, int gravity, int rePosition, SubClassifyFragment.AtyCallBackAdapterInterface listenerInterface) {

    }

    @Override
    public void onItemEdit(int position, int subClassifyId, boolean everyDayEmpty, int status,final SubClassifyFragment.AtyCallBackAdapterInterface listenerInterface) {

    }

    /**
     * On success, every SubClassifyFragment page is removed in one transaction, then the tab list
     * is requested again so mUpdateRv can rebuild the pager. On failure, nothing changes.
     */
    @Override
    public void subClassifySaveResult(boolean isSuccess, int switchViewSubCId) {
        if (isSuccess) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment fragment: fragments) {
                if (fragment instanceof SubClassifyFragment) {
                    beginTransaction.remove(fragment);
                }
            }
            beginTransaction.commit();
            // Runs the removal immediately instead of on a later frame, so the old pages are gone
            // before the new tab request starts.
            fragmentManager.executePendingTransactions();
            getClassifyTabTitle(context, classifyId - 1, this);
        }
    }

    @Override
    public void onClassifyItemLongClick() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // A timeout that never got a successful response would otherwise leave this fragment
        // registered with ListenerClass after it is destroyed.
        if(timeOutRefreshReg){
            ListenerClass.removeAutoListener(ClassifyFragment.class.getName());
            timeOutRefreshReg=false;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        ListenerClass.removeColorModeListener(this);
        super.onDestroyView();
    }

    @Override
    public void listenerCallSetColorMode() {
        // Clearing both backgrounds to transparent before re-theming means mode 0 starts from a
        // blank surface. For example, after switching from mode 1 to mode 0 with no configured
        // header color, the header stays transparent instead of keeping mode 1's white.
        presentColorMode = SaveContent.readInt(context, "presentColorMode");//读取当前颜色模式
        //设置默认清除背景和透明
        ivClassifyUp.setBackgroundColor(Color.TRANSPARENT);//防止日间修改后透明度和背景色会影响到这里，这个影响不了
        mViewPager.setBackgroundColor(Color.TRANSPARENT);
        setPresentColorMode(presentColorMode);
    }

    @Override
    public void listenerInterfaceCall() {

    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    @Override
    public void execPublish() {

    }

    public int getCurrentSortStyle(){
        return currentSortStyle;
    }

    @Override
    public void onRefreshClassifyPage() {
        // This can run after the 1 s refresh delay, so it returns if the fragment is no longer
        // attached. It reloads the header picture, the tab list and every child page's list, using
        // the current sort style.
        if(!isAdded())
            return;
        setUpPic(this);
        getClassifyTabTitle(context, classifyId - 1, this);
        List<Fragment> list = getChildFragmentManager().getFragments();
        for (int i = 0; i < list.size(); i++) {
            fragment = (SubClassifyFragment)list.get(i);
            fragment.refreshListData(context,false,0,0,currentSortStyle,"sort");
        }
    }

    public boolean isViewBeCreated(){
        return viewBeCreated;
    }

    public int getClassifyId() {
        return classifyId;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Not set back on onStart; only a new onCreateView makes isViewBeCreated true again.
        viewBeCreated=false;
    }
}
