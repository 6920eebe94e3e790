/*
 * Shows the app's main page: a pull-to-refresh container holding five category cards, a child
 * looping pager and four preview slots filled from the server. The fragment is built through
 * newInstance, and onCreate copies its arguments into fields. onCreateView binds views only when
 * the sheet flag is 1, applies the color mode, starts the data request and wires the cards to the
 * hosting activity's listener. getMainDataList sends the request, and its callback hands parsed
 * items back through outHandler, where refresh copies them into the slots and getHeadPic loads
 * avatars. Color-mode changes arrive through ListenerClass and re-run setPresentColorMode, and
 * onDestroyView removes the registrations made with ListenerClass.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.VpWaveSwipeRefreshLayout;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.mainFragment.MainFragItem;
import com.quaravia.xiuxiu.mainFragment.MainLoopPagerFrg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面页面
 */
public class MainFragment extends Fragment implements ListenerClass.ListenerInterface,
        MainLoopPagerFrg.OnMainLoopFrgAdaCallMain{

    /**
     * Root of the inflated layout, returned from onCreateView; it is assigned only when sheetflag
     * is 1.
     */
    private View view;

    /**
     * Taken from getContext() in onCreateView and used for Glide, toasts, fonts and requests; it
     * stays null until then, so the loaders below need onCreateView to have run first.
     */
    private Context context;

    /**
     * Bundle keys written by newInstance and read back by onCreate; the two sides must use the
     * same three keys.
     */
    private static final String SHEETFLAG = "SHEETFLAG";

    private static final String PRESENTSTYLE = "presentStyle";

    private static final String COLOR_MODE = "presentColorMode";

    /**
     * Layout selector from the arguments; only the value 1 inflates and binds the main layout.
     */
    private int sheetflag = 0;

    /**
     * 0 applies the server style parameters for presentStyle, 1 is day and 2 is night; any other
     * value changes nothing in setPresentColorMode.
     */
    private int presentColorMode;

    /**
     * Suffix appended to every common.paramMap key read in mode 0, so style 3 reads
     * mainFragAlphaS3, mainFragBackPicS3 and so on.
     */
    private int presentStyle;

    private VpWaveSwipeRefreshLayout wsrMain;

    /**
     * cvMain is the page background and cvMainPager frames the looping pager; the other five are
     * the category cards, whose alpha, elevation and radius are styled as one group.
     */
    private CardView cvMain, cvMainPager, ivMainItemWrite, ivMainItemPic;

    private CardView ivMainItemSound, ivMainItemVideo, ivMainItemMy;

    private TextView ivMainItemTitle;

    /**
     * Hosting activity, captured in onAttach; it receives card clicks, long presses and toolbar
     * refresh requests.
     */
    private OnHolderInteractionListener listener;

    /**
     * Items from the latest successful reply; created once in onCreate, cleared at the start of
     * each load and replaced on outHandler's thread before refresh reads it.
     */
    private List<MainFragItem> mainFragItemList;

    /**
     * Built with the no-argument constructor, so it is tied to the looper of the thread that
     * constructs the fragment; the request callback posts through it to reach that thread.
     */
    private final Handler outHandler = new Handler();

    // 循环视图
    private ImageView imItemImaW, imItemImaP, imItemImaA, imItemImaV;

    /**
     * Text slots of the four preview cards; refresh fills suffix W from classify id 0, P from 1, A
     * from 2 and V from 3.
     */
    private TextView tvItemTitleW, tvItemContentW, tvItemAuthorW, tvItemTitleP, tvItemAuthorP,
            tvItemTitleA, tvItemAuthorA, tvItemTitleV, tvItemAuthorV;

    /**
     * Card alpha as text from the style parameters, read only in mode 0; a value that parses to 0
     * makes getMainDataList skip the request entirely.
     */
    private String mainFragAlpha;

    /**
     * True while this fragment is registered with ListenerClass for a reload after a timeout; it
     * keeps repeated timeouts to one registration and tells a later success and onDestroyView
     * whether to remove it.
     */
    private boolean timeOutRefreshReg;


    /*---------接口回调-------*/
    /**
     * 点击、长按及工具栏刷新的接口回调
     */
    public interface OnHolderInteractionListener {
        /**
         * Receives the index of the tapped card: 0 to 3 for the Write, Pic, Sound and Video cards
         * and 5 for My; this class never sends 4.
         */
        void onHolerInteraction(int mFlag);

        /**
         * Called for a long press on the page background or on any of the five cards.
         */
        void onLongClick();

        /**
         * Called after a reload is triggered from listenerInterfaceCall and after a
         * pull-to-refresh finishes.
         */
        void refreshAniToolBarBack();
    }

    // 下载网络图片，缓冲加载头像
    private void getHeadPic(MainFragItem mainFragItem, final TextView tvAuthor) {

        //获取文件下载url
        String urlPicStr = HttpURLConnectionUtil.getHeadPicUrlStr() + mainFragItem.getPublisherId()
                + "/" + mainFragItem.getHeadPicStr() + HttpURLConnectionUtil.getdTokenParmStr();

        // 缓冲加载头像，利用glide
        RequestOptions options =new RequestOptions().error(R.drawable.noheadpic);
        // Loads the avatar circle-cropped and places it left of the author text; because an error
        // drawable is set, a failed load still shows the fallback avatar through onLoadFailed. The
        // URL is the head-picture base, then the publisher id, a slash and the head picture name,
        // then the token suffix.
        Glide.with(context).load(urlPicStr)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        Drawable drawable;
                        if (errorDrawable != null) {
                            drawable = errorDrawable;
                            // setCompoundDrawables draws with the drawable's own bounds, unlike
                            // the intrinsic-bounds variant, so a 40 by 40 pixel box is set before
                            // attaching it.
                            drawable.setBounds(0,0,40,40);
                            tvAuthor.setCompoundDrawables(drawable, null,null, null);
                        }
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                                                @Nullable Transition<? super Drawable> transition) {
                        // Same 40 by 40 pixel box as the failure path, so the loaded avatar and
                        // the fallback take the same space.
                        resource.setBounds(0,0,40,40);
                        tvAuthor.setCompoundDrawables(resource, null, null, null);
                    }

                    // Left empty, so a cleared request leaves the last drawable on the TextView.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

    }

    // 加载列表数据
    private void getMainDataList(final Context context, final List<MainFragItem> mainFragItemList,
                                 final ListenerClass.ListenerInterface listenerInterface) {

        // In style mode an alpha of 0 skips the request and leaves the list as it was; a missing
        // alpha does not block loading, and modes 1 and 2 always load.
        if (presentColorMode == 0) {
            if (mainFragAlpha != null) {
                if (Float.parseFloat(mainFragAlpha) == 0f) return;
            }
        }

        //调用时先清空数组
        mainFragItemList.clear();

        // 请求参数
        Map<String, Object> params = new HashMap<String, Object>();

        // 发送请求，通过JSON接收返回数据
        HttpURLConnectionUtil.post(context,
                "/show/getMainDataList",
                params,
                null,null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(final Object result) {
                        // A timeout is reported as the string timeOut instead of a reply body;
                        // every other result is parsed as JSON.
                        if (result.equals("timeOut")) {
                            // addAutoListener is called once per run of timeouts; the flag is
                            // cleared again by a later non-timeout reply or by onDestroyView.
                            if (!timeOutRefreshReg) {
                                //timeout后注册监听，以便重新加载
                                ListenerClass.addAutoListener(context,MainFragment.class.getName(), listenerInterface);
                                timeOutRefreshReg = true;
                            }
                            //超时，显示“超时”信息
                            outHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted through outHandler because the callback may run on a
                                    // worker thread, where the toast must not be shown.
                                    Toast.makeText(context,"连接超时！",Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Any non-timeout reply removes the reload registration, since the
                            // server answered.
                            if (timeOutRefreshReg) {
                                ListenerClass.removeAutoListener(MainFragment.class.getName());
                                timeOutRefreshReg = false;
                            }
                            //回调成功
                            //通过Jason 接收参数
                            try {
                                //异步方式,子线程不能更新UI
                                JSONObject obj = new JSONObject(result.toString());
                                // The status is read as an int and compared as text; only 200 is
                                // accepted, and any other status leaves the list empty, as it was
                                // cleared before the request.
                                String vertifycode = obj.getInt("status") + "";
                                if (vertifycode.equals("200")) {
                                    JSONArray jsonArray = obj.getJSONArray("data");
                                    // Items are gathered in a separate list on the callback thread
                                    // so that mainFragItemList is changed only on outHandler's
                                    // thread.
                                    final List<MainFragItem> newItems = new ArrayList<>();

                                    //通过数组的形式将数据list刷新进去
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject obj1 = jsonArray.getJSONObject(i);
                                        // Uses hyid as the display name when publishername is
                                        // empty.
                                        String strId = obj1.getString("publishername");
                                        if (strId == null || strId.equals("")) {
                                            strId = obj1.getString("hyid");
                                        }

                                        // Arguments follow the MainFragItem constructor order; the
                                        // last one, classifyid, decides which preview slot refresh
                                        // fills.
                                        newItems.add(new MainFragItem(
                                                obj1.getInt("dataid"),
                                                obj1.getString("title"),
                                                obj1.getString("content"),
                                                obj1.getString("datapic"),
                                                obj1.getInt("publisherid"),
                                                strId,
                                                obj1.getString("headpic"),
                                                obj1.getInt("zancnt"),
                                                obj1.getInt("readcnt"),
                                                obj1.getInt("classifyid")));
                                    }

                                    //数据放置结束，子线程返回主线程更新UI
                                    outHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Cleared again here so the list holds exactly this
                                            // reply's items, even if another reply was added
                                            // between the request and this post.
                                            mainFragItemList.clear();
                                            mainFragItemList.addAll(newItems);
                                            // Runs the slot update directly, since this code
                                            // already runs on outHandler's thread.
                                            refresh.run();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // A malformed reply, or a missing key in any item, drops the whole
                                // batch: the list stays cleared and the slots keep their last
                                // content.
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }

    // 刷新循环UI的数据内容
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Each item fills the slot for its classify id; if two items share an id the later one
            // wins, and ids outside 0 to 3 are ignored. Example: ids 1, 0, 1 fill slot W from the
            // second item and leave slot P showing the third.
            if (mainFragItemList.size() > 0) {
                for (MainFragItem mainFragItem : mainFragItemList) {
                    // Slot W is the only one that also shows content text; ids 0 and 1 take their
                    // picture from the data-content base, and ids 2 and 3 take it from the
                    // cover-picture base.
                    if (mainFragItem.getClassifyId() == 0) {
                        tvItemTitleW.setText(mainFragItem.getTitle());
                        tvItemContentW.setText(mainFragItem.getContent());
                        tvItemAuthorW.setText(mainFragItem.getPublisherName());

                        // The image URL is the base, then the data id, a slash and the picture
                        // name, then the token suffix; for id 7 and x.jpg that is base, 7, /x.jpg,
                        // token.
                        String urlPicStr = HttpURLConnectionUtil.getDataContentUrlStr()
                                + mainFragItem.getDataId() + "/" + mainFragItem.getPicStr()
                                + HttpURLConnectionUtil.getdTokenParmStr();
                        // Fades in over 300 ms; Glide ties the request to the ImageView, so a
                        // later load into the same view replaces this one.
                        Glide.with(context).load(urlPicStr)
                                .transition(new DrawableTransitionOptions().crossFade(300))
                                .into(imItemImaW);
                        // 加载头像
                        getHeadPic(mainFragItem, tvItemAuthorW);
                    }

                    if (mainFragItem.getClassifyId() == 1) {
                        tvItemTitleP.setText(mainFragItem.getTitle());
                        // Slots P and V get this asset font on each refresh; slots W and A keep
                        // the layout font.
                        Typeface mFTypeFace = Typeface.createFromAsset(context.getResources().getAssets(),
                                "fonts/jindianzhongyijian.TTF");
                        tvItemTitleP.setTypeface(mFTypeFace);

                        tvItemAuthorP.setText(mainFragItem.getPublisherName());

                        String urlPicStr = HttpURLConnectionUtil.getDataContentUrlStr()
                                + mainFragItem.getDataId() + "/" + mainFragItem.getPicStr()
                                + HttpURLConnectionUtil.getdTokenParmStr();
                        Glide.with(context).load(urlPicStr)
                                .transition(new DrawableTransitionOptions().crossFade(300))
                                .into(imItemImaP);
                        // 加载头像
                        getHeadPic(mainFragItem, tvItemAuthorP);
                    }

                    if (mainFragItem.getClassifyId() == 2) {
                        tvItemTitleA.setText(mainFragItem.getTitle());

                        tvItemAuthorA.setText(mainFragItem.getPublisherName());

                        // The audio slot and the video slot use the cover-picture base instead of
                        // the data-content base.
                        String urlPicStr = HttpURLConnectionUtil.getDataCoverPicUrlStr()
                                + mainFragItem.getDataId() + "/" + mainFragItem.getPicStr()
                                + HttpURLConnectionUtil.getdTokenParmStr();
                        Glide.with(context).load(urlPicStr)
                                .transition(new DrawableTransitionOptions().crossFade(300))
                                .into(imItemImaA);
                        // 加载头像
                        getHeadPic(mainFragItem, tvItemAuthorA);
                    }

                    if (mainFragItem.getClassifyId() == 3) {
                        tvItemTitleV.setText(mainFragItem.getTitle());
                        Typeface mFTypeFace = Typeface.createFromAsset(context.getResources().getAssets(),
                                "fonts/jindianzhongyijian.TTF");
                        tvItemTitleV.setTypeface(mFTypeFace);

                        tvItemAuthorV.setText(mainFragItem.getPublisherName());
                        String urlPicStr = HttpURLConnectionUtil.getDataCoverPicUrlStr()
                                + mainFragItem.getDataId() + "/" + mainFragItem.getPicStr()
                                + HttpURLConnectionUtil.getdTokenParmStr();
                        Glide.with(context).load(urlPicStr)
                                .transition(new DrawableTransitionOptions().crossFade(300))
                                .into(imItemImaV);
                        // 加载头像
                        getHeadPic(mainFragItem, tvItemAuthorV);
                    }
                }
            }
        }
    };


    //产生实例
    public static MainFragment newInstance(int mflag, int presentColorMode, int presentStyle) {
        // Arguments go in a Bundle so that the fragment manager can restore them when it recreates
        // the fragment; onCreate reads them back.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(SHEETFLAG, mflag);
        args.putInt(COLOR_MODE, presentColorMode);
        args.putInt(PRESENTSTYLE, presentStyle);
        fragment.setArguments(args);
        return fragment;
    }

    //设置当前模式
    private void setPresentColorMode(int presentColorMode) {
        // Applies one of three looks to the title, background, refresh wave and cards; modes 1 and
        // 2 also undo any alpha, elevation and radius that mode 0 set.
        switch (presentColorMode) {
            case 0:
                //按当前风格参数设置
                String picS = common.paramMap.get("mainFragBackPicS" + presentStyle);
                String colorS = common.paramMap.get("mainFragBackColorS" + presentStyle);
                mainFragAlpha = common.paramMap.get("mainFragAlphaS" + presentStyle);
                String loopPagerAlpha = common.paramMap.get("mainLoopPagerAlphaS" + presentStyle);
                String loopPagerColorS = common.paramMap.get("mainLoopBackColorS" + presentStyle);
                String shadowValue = common.paramMap.get("mainFragShadowValueS" + presentStyle);
                String radiusValue = common.paramMap.get("mainFragRadiusValueS" + presentStyle);

                // Title color and a transparent background are set in every case, so a style with
                // neither color nor picture lets whatever lies behind cvMain show.
                ivMainItemTitle.setTextColor(Color.WHITE);
                ivMainItemTitle.setShadowLayer(4, 5, 5,
                        getResources().getColor(R.color.colorDarkGray));
                cvMain.setBackgroundColor(Color.TRANSPARENT);

                // One alpha string applies to all five cards; the pager card uses its own
                // loopPagerAlpha.
                if (mainFragAlpha != null) {
                    ivMainItemWrite.setAlpha(Float.parseFloat(mainFragAlpha));
                    ivMainItemPic.setAlpha(Float.parseFloat(mainFragAlpha));
                    ivMainItemSound.setAlpha(Float.parseFloat(mainFragAlpha));
                    ivMainItemVideo.setAlpha(Float.parseFloat(mainFragAlpha));
                    ivMainItemMy.setAlpha(Float.parseFloat(mainFragAlpha));
                }

                if (loopPagerAlpha != null) {
                    cvMainPager.setAlpha(Float.parseFloat(loopPagerAlpha));
                }

                    // Elevation and radius are parsed as whole numbers and passed as pixels; a
                    // non-integer string throws NumberFormatException.
                    if (shadowValue != null) {
                        cvMainPager.setElevation(Integer.valueOf(shadowValue));
                        ivMainItemWrite.setElevation(Integer.valueOf(shadowValue));
                        ivMainItemPic.setElevation(Integer.valueOf(shadowValue));
                        ivMainItemSound.setElevation(Integer.valueOf(shadowValue));
                        ivMainItemVideo.setElevation(Integer.valueOf(shadowValue));
                        ivMainItemMy.setElevation(Integer.valueOf(shadowValue));
                    }

                    if (radiusValue != null) {
                        cvMainPager.setRadius(Integer.valueOf(radiusValue));
                        ivMainItemWrite.setRadius(Integer.valueOf(radiusValue));
                        ivMainItemPic.setRadius(Integer.valueOf(radiusValue));
                        ivMainItemSound.setRadius(Integer.valueOf(radiusValue));
                        ivMainItemVideo.setRadius(Integer.valueOf(radiusValue));
                        ivMainItemMy.setRadius(Integer.valueOf(radiusValue));
                    }

                    // The background URL is the audio-video root, then /mainPage/mainBackgroup/,
                    // the style number, a slash and picS, then the token suffix.
                    if (picS != null) {
                        String urlPicStr = HttpURLConnectionUtil.getRootAudioAndVideoUrl() +
                                "/mainPage/mainBackgroup/" + presentStyle + "/" + picS
                                + HttpURLConnectionUtil.getdTokenParmStr();

                        //加载主界面背景图片
                        Glide.with(context)
                                .load(urlPicStr)
                                .into(new CustomTarget<Drawable>() {
                                    // Whichever runs last, this callback or the colorS line below,
                                    // decides cvMain's background.
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource,
                                                                @Nullable Transition<? super Drawable> transition) {
                                        cvMain.setBackground(resource);
                                    }

                                    // Left empty, so the background drawable stays on cvMain when
                                    // the request is cleared.
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }

                                });
                    }

                    // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
                    // IllegalArgumentException for other text.
                    if (colorS != null) {
                        cvMain.setBackgroundColor(Color.parseColor(colorS));
                    }

                    if (loopPagerColorS != null) {
                        cvMainPager.setBackgroundColor(Color.parseColor(loopPagerColorS));
                    }

                    // 下拉刷新产生的效果
                    String outAtyBackPic = common.paramMap.get("outAtyBackPicS" + presentStyle);
                    String outAtyColor = common.paramMap.get("outAtyBackColorS" + presentStyle);
                    // Wave color: a page picture gives half-transparent black; without one, colorS
                    // is used if set; if neither the page nor the outer activity has a picture,
                    // outAtyColor is used, or black when that is missing; with only the outer
                    // picture, half-transparent black.
                    if (picS == null) {
                        if (colorS != null) {
                            wsrMain.setWaveColor(Color.parseColor(colorS));
                        } else if (colorS == null && outAtyBackPic == null) {
                            if (outAtyColor != null) {
                                wsrMain.setWaveColor(Color.parseColor(outAtyColor));
                            } else {
                                wsrMain.setWaveColor(getResources().getColor(R.color.colorBlack));
                            }
                        } else {
                            wsrMain.setWaveColor(getResources().getColor(R.color.colorhalftransblackForWsr));
                        }
                    } else {
                        wsrMain.setWaveColor(getResources().getColor(R.color.colorhalftransblackForWsr));
                    }

                break;


            // Day mode ignores the style parameters and uses fixed values: white background and
            // wave, dark gray title.
            case 1:
                //白天模式
                ivMainItemTitle.setTextColor(getResources().getColor(R.color.colorDarkGray));
                ivMainItemTitle.setShadowLayer(4, 5, 5, Color.GRAY);
                cvMain.setBackgroundColor(Color.WHITE);
                wsrMain.setWaveColor(Color.WHITE);

                // ivMainItemWrite stands for the five item cards, which are always set together;
                // the pager card is set on its own. This undoes what mode 0 may have applied.
                if (ivMainItemWrite.getAlpha() != 1.0f || cvMainPager.getAlpha() != 1.0f) {
                    cvMainPager.setAlpha(1.0f);
                    ivMainItemWrite.setAlpha(1.0f);
                    ivMainItemPic.setAlpha(1.0f);
                    ivMainItemSound.setAlpha(1.0f);
                    ivMainItemVideo.setAlpha(1.0f);
                    ivMainItemMy.setAlpha(1.0f);
                }

                // Day mode restores a fixed 15 px elevation and square corners, values that mode 0
                // may have changed.
                if (ivMainItemWrite.getElevation() != 15.0f) {
                    cvMainPager.setElevation(15.0f);
                    ivMainItemWrite.setElevation(15.0f);
                    ivMainItemPic.setElevation(15.0f);
                    ivMainItemSound.setElevation(15.0f);
                    ivMainItemVideo.setElevation(15.0f);
                    ivMainItemMy.setElevation(15.0f);
                }

                if (ivMainItemWrite.getRadius() != 0f) {
                    cvMainPager.setRadius(0f);
                    ivMainItemWrite.setRadius(0f);
                    ivMainItemPic.setRadius(0f);
                    ivMainItemSound.setRadius(0f);
                    ivMainItemVideo.setRadius(0f);
                    ivMainItemMy.setRadius(0f);
                }

                break;

            case 2:
                //夜间模式
                ivMainItemTitle.setTextColor(Color.WHITE);
                ivMainItemTitle.setShadowLayer(4, 5, 5,
                        getResources().getColor(R.color.colorDarkGray));
                cvMain.setBackgroundColor(getResources().getColor(R.color.colorDarkGray));
                wsrMain.setWaveColor(getResources().getColor(R.color.colorDarkGray));

                // Night mode makes the same alpha and radius reset as day mode, but flattens all
                // six cards to zero elevation.
                if (ivMainItemWrite.getAlpha() != 1.0f || cvMainPager.getAlpha() != 1.0f) {
                    cvMainPager.setAlpha(1.0f);
                    ivMainItemWrite.setAlpha(1.0f);
                    ivMainItemPic.setAlpha(1.0f);
                    ivMainItemSound.setAlpha(1.0f);
                    ivMainItemVideo.setAlpha(1.0f);
                    ivMainItemMy.setAlpha(1.0f);
                }

                if (ivMainItemWrite.getElevation() != 0.0f) {
                    cvMainPager.setElevation(0.0f);
                    ivMainItemWrite.setElevation(0.0f);
                    ivMainItemPic.setElevation(0.0f);
                    ivMainItemSound.setElevation(0.0f);
                    ivMainItemVideo.setElevation(0.0f);
                    ivMainItemMy.setElevation(0.0f);
                }

                if (ivMainItemWrite.getRadius() != 0f) {
                    cvMainPager.setRadius(0f);
                    ivMainItemWrite.setRadius(0f);
                    ivMainItemPic.setRadius(0f);
                    ivMainItemSound.setRadius(0f);
                    ivMainItemVideo.setRadius(0f);
                    ivMainItemMy.setRadius(0f);
                }

                break;

            default:
                break;
        }
    }


    //获取当前颜色模式
    @Override
    public void listenerCallSetColorMode() {
        // requireNonNull throws if the fragment is detached, so this works only while attached;
        // the mode is read from the App object and stored in presentColorMode for the next alpha
        // check in getMainDataList.
        App app = (App) Objects.requireNonNull(getActivity()).getApplication();
        presentColorMode = app.getPresentColorMode();
        setPresentColorMode(presentColorMode);
    }

    /**
     * ListenerInterface的接口方法，在主线程重新加载数据
     */
    @Override
    public void listenerInterfaceCall() {
        // A new Handler on the main looper moves the reload onto the UI thread whatever thread
        // calls this; the value sent below must match the check in this callback.
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1111) {
                    //实现UI操作等刷新
                    getMainDataList(context, mainFragItemList, MainFragment.this);
                }
                return false;
            }
        });
        handler.sendEmptyMessage(1111);

        //提示工具栏刷新
        listener.refreshAniToolBarBack();
    }

    //timeOut回调
    @Override
    public void listenerInterfaceCallBack() {
        //不执行
    }

    /**
     * Empty: this fragment takes no action on the pager's notification.
     */
    @Override
    public void onMainLoopFrgAdaCallMainSha() {
        // 不执行
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnHolderInteractionListener; any other context fails at once
        // with a RuntimeException, so listener is set for all later callbacks.
        if (context instanceof MainFragment.OnHolderInteractionListener) {
            listener = (MainFragment.OnHolderInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay: sheetflag 0, so no layout is inflated, and color
        // mode and style 0.
        if (getArguments() != null) {
            sheetflag = getArguments().getInt(SHEETFLAG);
            presentColorMode = getArguments().getInt(COLOR_MODE);
            presentStyle = getArguments().getInt(PRESENTSTYLE);
        }

        //初始化列表
        if (mainFragItemList == null) {
            // Guarded so that a list the instance already holds is not replaced.
            mainFragItemList = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every binding, listener and load below runs only for sheetflag 1.
        if (sheetflag == 1) {
            view = inflater.inflate(R.layout.main_fragment, container, false);
            context = getContext();

            wsrMain = view.findViewById(R.id.wsrMain);

            cvMain = view.findViewById(R.id.cvMain);
            ivMainItemTitle = view.findViewById(R.id.ivMainItemTitle);
            ivMainItemWrite = view.findViewById(R.id.ivMainItemWrite);
            ivMainItemPic = view.findViewById(R.id.ivMainItemPic);
            ivMainItemSound = view.findViewById(R.id.ivMainItemSound);
            ivMainItemVideo = view.findViewById(R.id.ivMainItemVideo);
            ivMainItemMy = view.findViewById(R.id.ivMainItemMy);

            cvMainPager = view.findViewById(R.id.cvMainPager);
            imItemImaW = view.findViewById(R.id.imItemImaW);
            tvItemTitleW = view.findViewById(R.id.tvItemTitleW);
            tvItemContentW = view.findViewById(R.id.tvItemContentW);
            tvItemAuthorW = view.findViewById(R.id.tvItemAuthorW);

            imItemImaP = view.findViewById(R.id.imItemImaP);
            tvItemTitleP = view.findViewById(R.id.tvItemTitleP);
            tvItemAuthorP = view.findViewById(R.id.tvItemAuthorP);

            imItemImaA = view.findViewById(R.id.imItemImaA);
            tvItemTitleA = view.findViewById(R.id.tvItemTitleA);
            tvItemAuthorA = view.findViewById(R.id.tvItemAuthorA);

            imItemImaV = view.findViewById(R.id.imItemImaV);
            tvItemTitleV = view.findViewById(R.id.tvItemTitleV);
            tvItemAuthorV = view.findViewById(R.id.tvItemAuthorV);

            TextView tvItemTitleMy = view.findViewById(R.id.tvItemTitleMy);

            Typeface mTypeface1 = Typeface.createFromAsset(getResources().getAssets(),
                    "fonts/shishangzhongheijian.ttf");

            ivMainItemTitle.setTypeface(mTypeface1);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
                    ivMainItemTitle.getLayoutParams();
            // Top margin is the status bar height plus 5 px, so the title sits below the status
            // bar; the left margin is 10 px.
            params.setMargins(10, common.getStatusBarHeight(context) + 5, 0, 0);
            ivMainItemTitle.setLayoutParams(params);

            tvItemTitleMy.setTypeface(mTypeface1);
            // Fake bold thickens the asset font in paint, on top of the typeface set above.
            tvItemTitleMy.getPaint().setFakeBoldText(true);

            //设置当前模式
            setPresentColorMode(presentColorMode);

            //加载数据
            getMainDataList(context, mainFragItemList, this);

            MainLoopPagerFrg fragment = null;
            // Reuses the pager fragment by tag when the child fragment manager already has one,
            // for example after recreation; replace then places it in flMainPager under the same
            // tag.
            fragment = (MainLoopPagerFrg) getChildFragmentManager().findFragmentByTag("tagForLoopPagerFrg");
            if (fragment == null) {
                fragment = MainLoopPagerFrg.newInstance(null, null);
            }
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.flMainPager, fragment, "tagForLoopPagerFrg")
                    .commit();

            // Hides the activity's back button while this page is shown; the activity must contain
            // tvBackButton or this throws.
            View v = Objects.requireNonNull(getActivity()).findViewById(R.id.tvBackButton);
            v.setVisibility(View.INVISIBLE);

            /*---------事件监听-------*/
            ivMainItemWrite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFastClick(-1) filters rapid repeated taps before the host is told.
                    if (ButtonUtils.isFastClick(-1)) {
                        return;
                    }
                    listener.onHolerInteraction(0);
                }
            });

            ivMainItemPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ButtonUtils.isFastClick(-1)) {
                        return;
                    }
                    listener.onHolerInteraction(1);
                }
            });

            ivMainItemSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ButtonUtils.isFastClick(-1)) {
                        return;
                    }
                    listener.onHolerInteraction(2);
                }
            });

            ivMainItemVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ButtonUtils.isFastClick(-1)) {
                        return;
                    }
                    listener.onHolerInteraction(3);
                }
            });

            ivMainItemMy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ButtonUtils.isFastClick(-1)) {
                        return;
                    }
                    // The My card sends 5, not 4.
                    listener.onHolerInteraction(5);
                }
            });

            /*---------长按事件-------*/
            cvMain.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onLongClick();
                    // Returning true consumes the long press, so no click fires when the finger
                    // lifts.
                    return true;
                }
            });

            ivMainItemWrite.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onLongClick();
                    return true;
                }
            });

            ivMainItemPic.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onLongClick();
                    return true;
                }
            });

            ivMainItemSound.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onLongClick();
                    return true;
                }
            });

            ivMainItemVideo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onLongClick();
                    return true;
                }
            });

            ivMainItemMy.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onLongClick();
                    return true;
                }
            });
        }

        // Indicator colors of the wave refresh view; the wave color itself comes from
        // setPresentColorMode.
        wsrMain.setColorSchemeColors(getResources().getColor(R.color.colordiaggreen),
                getResources().getColor(R.color.colorhalftransgreen));
        wsrMain.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 1000 ms delay this reloads only the child pager, not this fragment's
                // preview list, then tells the host and stops the indicator.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //重编子控件数据
                        Fragment mFragment = getChildFragmentManager()
                                .findFragmentById(R.id.flMainPager);
                        // Looked up by container id, which holds the MainLoopPagerFrg placed by
                        // the replace above; a hidden pager is skipped.
                        if (mFragment instanceof MainLoopPagerFrg && !mFragment.isHidden()) {
                            ((MainLoopPagerFrg) mFragment).listenerInterfaceCall();
                        }

                        //提示工具栏刷新
                        listener.refreshAniToolBarBack();

                        //设置底部刷新器不显示
                        if (wsrMain.isRefreshing()) {
                            // Guarded so the indicator is stopped only while it is still showing.
                            wsrMain.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        });

        //注册监听颜色模式
        ListenerClass.addColorModeListener(this);

        // Null when sheetflag is not 1, as no layout was inflated.
        return view;
    }

    @Override
    public void onDestroyView() {
        //注销返回信息的监听
        if (timeOutRefreshReg) {
            // Both ListenerClass registrations are removed before the view goes away, so no
            // callback reaches views that are gone; the timeout one is removed only if it was
            // added.
            ListenerClass.removeAutoListener(MainFragment.class.getName());
            timeOutRefreshReg = false;
        }
        ListenerClass.removeColorModeListener(this);
        super.onDestroyView();
    }

}
