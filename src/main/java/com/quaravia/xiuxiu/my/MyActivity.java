/*
 * Shows a user's space screen: a header with name, head picture, four counters and a guanzhu
 * checkbox, above a fragment area that switches between list, detail, history, message and info
 * fragments. onCreate reads the intent and picks one of two modes: another publisher's space, or
 * the signed-in account's own space. It then places the first fragment, and onResume calls
 * refresh. refresh posts HTTP requests whose callbacks store results in fields and post Runnables
 * through outHandler to update the views. Child screens are started with request codes; before
 * each start, the listener that should get the result is stored in a field, and onActivityResult
 * passes the result back to it. A shared loading flag and timeOutRefreshReg register a retry
 * listener with ListenerClass after a timeout and remove it after the next reply or in onDestroy.
 */
package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentAudioActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentPicActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentVideoActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyFragment;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends ContainerActivity implements MyListFragment.OnMyListRvAdapterHolderClickListener,
        SubClassifyFragment.OnListFragmentInteractionListener, MyDetailGuanZhuFrag.OnMyDetailFrag2InteractListener,
        MyDetailMessageFrag.OnFragMyDetailMsgListener, MyInfoFragment.OnFragMyInfoListener, ListenerClass.ListenerInterface,
        MyDetailHisFrag.OnMyDetailHisFragListener {
    /**
     * isMyHyFlag or a false isToMySpace selects the other-publisher mode; loading is true while
     * any of the three requests is in flight, and timeOutRefreshReg records whether a timeout
     * retry listener is registered under this class name.
     */
    private boolean isMyHyFlag, isToMySpace, isGuanZhu, loading, timeOutRefreshReg;
    private Context context;
    /**
     * Request codes that onActivityResult uses to route each child result to the listener stored
     * when that child was started.
     */
    private final static int REQUEST_CODE_DETAIL = 111, REQUEST_CODE_FOR_SHOW_ACTIVITY = 1111,
            REQUEST_CODE_PUBLISH = 222, REQUEST_CODE_GUANZHU = 333;
    /**
     * Header values filled by queryAndSetData's callback and read later by mUpdateResults on the
     * main thread.
     */
    private String hyId, publishName, favoritecnt, readcnt, zancnt, guanzhucnt, publishNameSex, headPicStr;
    private CheckBox cbGuanzhuT;
    private TextView tvName, tvMyhuayang, tvMyMore, tvMyGuanzhuV, tvMyDianzanV, tvMyLiuLanV, tvMyFavoriteV, tvMyBack;
    /**
     * accountid is the signed-in account read in onCreate, with -1 meaning none; publisherId comes
     * from the intent and is -1 when absent.
     */
    private int publisherId, accountid, presentColorMode;
    private MyListFragment myListFragment;
    /**
     * Stored by onGuanZhuAdapterCallAty and onMyDetailHisFragListener; onActivityResult calls them
     * when the matching child screen returns.
     */
    private MyDetailGuanZhuFrag.OnMyDetailFrag2InteractListener onGuanZhucallBackListener;
    private MyDetailHisFrag.OnMyDetailHisFragListener onMyHisCallbackListener;
    private ImageView ivHeadPic;
    private RoundedBitmapDrawable headPic;
    /**
     * Lets mUpdateResults set the title only on the first data load, so later refreshes do not
     * overwrite titles set while fragments are navigated.
     */
    private boolean initFlag = true;
    private LinearLayout llMy, llMyup;
    private FrameLayout flMy;
    private ConstraintLayout clMyinfo;
    /**
     * calbackInterface receives REQUEST_CODE_DETAIL results and atyCallBackAdapterInterface
     * receives REQUEST_CODE_PUBLISH results; each is replaced on every new launch.
     */
    private SubClassifyFragment.AtyCallBackAdapterInterface calbackInterface, atyCallBackAdapterInterface;

    /**
     * Created with the activity, so it is tied to the main looper; network callbacks use it to
     * hand view updates to that thread.
     */
    private final Handler outHandler = new Handler();
    /**
     * Values of the MYITEMFLAG extra and of OnClick's curFlag; 5 in OnClick opens the exit dialog.
     */
    private final static int MY_ITEM_GUANZHU_FLAG = 10, MY_ITEM_EXIT_FLAG = 5, MY_ITEM_MESS_FLAG = 4;

    /**
     * Asks the server whether accountid has guanzhu on publisherId; a status of 200 counts as yes,
     * and any other status counts as no.
     */
    private void queryGuanZhuStatus(final int accountid, final int publisherId, final ListenerClass.ListenerInterface listener) {
        loading = true;
        Map<String, Object> params = new HashMap<>();
        params.put("accountId", accountid);
        params.put("publisherId", publisherId);

        HttpURLConnectionUtil.post(context, "/my/getGuanZhu", params, null, null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        loading = false;
                        // On a timeout the view is left unchanged, and listener is registered once
                        // so ListenerClass can call listenerInterfaceCall later to retry.
                        if (result.equals("timeOut")) {
                            if (!timeOutRefreshReg) {
                                ListenerClass.addAutoListener(context, MyActivity.this.getClass().getName(), listener);
                                timeOutRefreshReg = true;
                            }
                            return;
                        }

                        // Any reply other than a timeout ends the retry registration, so one
                        // successful request stops automatic retries for every query.
                        if (timeOutRefreshReg) {
                            ListenerClass.removeAutoListener(MyActivity.this.getClass().getName());
                            timeOutRefreshReg = false;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(result.toString());
                            int flag = jsonObject.getInt("status");
                            // The callback does not update the checkbox itself; it posts
                            // mSetGuanZhu so the view is touched only on the main thread.
                            isGuanZhu = flag == 200;
                            outHandler.post(mSetGuanZhu);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Makes the checkbox visible and sets its checked state and label from isGuanZhu.
     */
    private final Runnable mSetGuanZhu = new Runnable() {
        @Override
        public void run() {
            cbGuanzhuT.setVisibility(View.VISIBLE);
            if (isGuanZhu) {
                cbGuanzhuT.setChecked(true);
                cbGuanzhuT.setText("\u5df2\u5173\u6ce8");
            } else {
                cbGuanzhuT.setChecked(false);
                cbGuanzhuT.setText("+\u5173\u6ce8");
            }
        }
    };

    /**
     * Runs after the server accepted a checkbox toggle; the checkbox already holds the new state,
     * so the counter moves in the same direction.
     */
    private final Runnable mUpdateGuanZhuResultSucess = new Runnable() {
        @Override
        public void run() {
            // the count may have been written with either a full-width or an ASCII colon
            int guanzhucnt = Integer.parseInt(
                    tvMyGuanzhuV.getText().toString().replace("关注：", "").replace("关注:", ""));
            // Example: a label with count 5 and a checked box gives isGuanZhu true, a "guanzhu"
            // message, and a label showing 6.
            if (cbGuanzhuT.isChecked()) {
                cbGuanzhuT.setText("已关注");
                isGuanZhu = true;
                common.setMessage(context, accountid, publisherId, -1, 0, "guanzhu");
                tvMyGuanzhuV.setText(String.format(Locale.CHINA, "关注：%d", guanzhucnt + 1));
            } else {
                cbGuanzhuT.setText("+关注");
                isGuanZhu = false;

                common.setMessage(context, accountid, publisherId, -1, 0, "unguanzhu");

                // At zero the count is not decremented, so the label never shows a negative value;
                // the label, state and message above are still updated.
                if (guanzhucnt <= 0) {
                    return;
                }

                tvMyGuanzhuV.setText(String.format(Locale.CHINA, "关注：%d", guanzhucnt - 1));
            }
        }
    };

    /**
     * Runs when the server rejected the toggle; the checkbox shows the state the user just chose,
     * so inverting it restores the state from before the click.
     */
    private final Runnable mUpdateGuanZhuResultFail = new Runnable() {
        @Override
        public void run() {
            if (cbGuanzhuT.isChecked()) {
                cbGuanzhuT.setText("+关注");
                isGuanZhu = false;
            } else {
                cbGuanzhuT.setText("已关注");
                isGuanZhu = true;
            }
            cbGuanzhuT.setChecked(isGuanZhu);
        }
    };

    /**
     * Sends newFlag 0 for this account and publisher pair. Only loading is cleared in the
     * callback; the reply is not read.
     */
    private void updateGuanZhuNewFlag(final int accountid, final int publisherId) {
        loading = true;
        Map<String, Object> params = new HashMap<>();
        params.put("accountId", accountid);
        params.put("publisherId", publisherId);
        params.put("newFlag", 0);

        HttpURLConnectionUtil.post(context, "/my/updateGuanZhuNewFlag", params, null, null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        loading = false;
                    }
                });
    }

    /**
     * Loads the header data for the given id: the publisher's id in other-publisher mode, or
     * accountid in own-space mode.
     */
    private void queryAndSetData(final int publisherId, final ListenerClass.ListenerInterface listener) {
        loading = true;
        Map<String, Object> params = new HashMap<>();
        params.put("publisherId", publisherId);
        // audStatus -1 is sent as is; how the server reads it is not handled here.
        params.put("audStatus", -1);

        HttpURLConnectionUtil.post(context, "/my/getMyCnt", params, null, null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        loading = false;
                        if (result.equals("timeOut")) {
                            if (!timeOutRefreshReg) {
                                ListenerClass.addAutoListener(context, MyActivity.this.getClass().getName(), listener);
                                timeOutRefreshReg = true;
                            }
                            return;
                        }

                        try {
                            if (timeOutRefreshReg) {
                                ListenerClass.removeAutoListener(MyActivity.this.getClass().getName());
                                timeOutRefreshReg = false;
                            }

                            JSONObject jsonObject = new JSONObject(result.toString());
                            int resultCode = jsonObject.getInt("status");
                            // Any status other than 200 leaves the header unchanged; an empty data
                            // array throws JSONException, which is only printed.
                            if (resultCode == 200) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                JSONObject json = jsonArray.getJSONObject(0);

                                publishName = json.getString("name");
                                hyId = json.getString("hyid");
                                // An empty name falls back to hyid when hyid is not empty; if both
                                // are empty, the name stays empty.
                                if ((publishName == null || publishName.equals(""))
                                        && (hyId != null && !hyId.equals(""))) {
                                    publishName = hyId;
                                }
                                favoritecnt = String.valueOf(json.getInt("favoritecnt"));
                                readcnt = String.valueOf(json.getInt("readcnt"));
                                zancnt = String.valueOf(json.getInt("zancnt"));
                                guanzhucnt = String.valueOf(json.getInt("guanzhucnt"));
                                headPicStr = json.getString("headpic");
                                int sexId = json.getInt("sexid");
                                // sexid 1 and 2 choose a pronoun for the title; any other value
                                // uses the combined form.
                                if (sexId == 1) {
                                    publishNameSex = "他";
                                } else if (sexId == 2) {
                                    publishNameSex = "她";
                                } else {
                                    publishNameSex = "他（她）";
                                }

                                // The text fields are posted before the head picture download
                                // starts, so the counts appear without waiting for the blocking
                                // image read below.
                                outHandler.post(mUpdateResults);

                                // URL is the head picture base, then "/publisherId/headpic", then
                                // the token query part; for example publisherId 42 and headpic
                                // "a.jpg" give base + "/42/a.jpg" + token.
                                String urlStr = HttpURLConnectionUtil.getHeadPicUrlStr() + "/" + publisherId
                                        + "/" + headPicStr + HttpURLConnectionUtil.getdTokenParmStr();
                                // try-with-resources closes the stream on every path; a decode
                                // that returns null or an IOException both show the placeholder
                                // image.
                                try (InputStream in = new URL(urlStr).openStream()) {
                                    Bitmap bm = BitmapFactory.decodeStream(in);
                                    if (bm != null) {
                                        // Scales to a square of R.integer.headpic_big_size on both
                                        // sides without filtering, then wraps the result in a
                                        // circular drawable for the header.
                                        Bitmap newBm = Bitmap.createScaledBitmap(bm,
                                                getResources().getInteger(R.integer.headpic_big_size),
                                                getResources().getInteger(R.integer.headpic_big_size),
                                                false);
                                        headPic = RoundedBitmapDrawableFactory.create(getResources(), newBm);

                                        headPic.setCircular(true);

                                        outHandler.post(mRefreshHeadPic);
                                    } else {
                                        outHandler.post(mSetNoHeadPic);
                                    }
                                } catch (IOException e) {
                                    outHandler.post(mSetNoHeadPic);
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The header writes counts with an ASCII colon, which is why mUpdateGuanZhuResultSucess strips
     * both colon forms before parsing.
     */
    private final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
            tvName.setText(publishName);
            tvMyFavoriteV.setText(String.format("收藏:%s", favoritecnt));
            tvMyLiuLanV.setText(String.format("欣赏:%s", readcnt));
            tvMyDianzanV.setText(String.format("喜欢:%s", zancnt));
            tvMyGuanzhuV.setText(String.format("关注:%s", guanzhucnt));

            if (initFlag) {
                String str;
                // Other-publisher mode titles the page with the pronoun chosen from sexid;
                // own-space mode uses a fixed title.
                if (isMyHyFlag || !isToMySpace) {
                    str = String.format("%s的空间", publishNameSex);
                    tvMyhuayang.setText(str);
                } else {
                    tvMyhuayang.setText("我的空间");
                }

                initFlag = false;
            }
        }
    };

    private final Runnable mRefreshHeadPic = new Runnable() {
        @Override
        public void run() {
            ivHeadPic.setImageDrawable(headPic);
        }
    };

    /**
     * Placeholder used when the head picture cannot be read or decoded.
     */
    private final Runnable mSetNoHeadPic = new Runnable() {
        @Override
        public void run() {
            ivHeadPic.setImageDrawable(getDrawable(R.drawable.noheadpic));
        }
    };

    /**
     * Mode 2 and mode 1 use fixed background shapes, and mode 1 also darkens the text. Any other
     * mode reads colours from common.paramMap instead.
     */
    private void setPresentColorMode(int presentColorMode) {
        if (presentColorMode == 2) {
            llMyup.setBackground(getDrawable(R.drawable.my_activity_up_b_shape));
            flMy.setBackground(getDrawable(R.drawable.my_activity_down_b_shape));
        } else if (presentColorMode == 1) {
            llMyup.setBackground(getDrawable(R.drawable.my_activity_up_w_shape));
            flMy.setBackground(getDrawable(R.drawable.my_activity_down_w_shape));

            tvName.setTextColor(Color.DKGRAY);
            tvMyhuayang.setTextColor(Color.DKGRAY);
            tvMyMore.setTextColor(Color.DKGRAY);
            ColorStateList colorStateList = ColorStateList.valueOf(Color.DKGRAY);
            tvMyGuanzhuV.setTextColor(Color.DKGRAY);
            tvMyDianzanV.setTextColor(Color.DKGRAY);
            tvMyLiuLanV.setTextColor(Color.DKGRAY);
            tvMyFavoriteV.setTextColor(Color.DKGRAY);
            // Below Android M, setCompoundDrawableTintList is not available, so the method returns
            // here; this also skips the status bar text colour change on those versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }

            tvMyGuanzhuV.setCompoundDrawableTintList(colorStateList);
            tvMyDianzanV.setCompoundDrawableTintList(colorStateList);
            tvMyLiuLanV.setCompoundDrawableTintList(colorStateList);
            tvMyFavoriteV.setCompoundDrawableTintList(colorStateList);
            tvMyMore.setCompoundDrawableTintList(colorStateList);
            tvMyBack.setCompoundDrawableTintList(colorStateList);

            common.setStatusBarTextColor(this, true);
        } else {
            String colorStr = common.paramMap.get("myAtyBackColor");
            // A value consisting of two double-quote characters is treated as unset, just like
            // null, and the default shapes are used.
            if (colorStr != null && !colorStr.equals("\"\"")) {
                llMy.setBackgroundColor(Color.parseColor(colorStr.trim()));

                // With one solid colour on llMy, the upper and lower parts become transparent so
                // that colour shows through both.
                llMyup.setBackgroundColor(Color.TRANSPARENT);
                flMy.setBackgroundColor(Color.TRANSPARENT);
            } else {
                llMy.setBackground(getDrawable(R.drawable.my_activity_up_shape));
                flMy.setBackground(getDrawable(R.drawable.my_activity_down_shape));
            }

            // Only the exact value "1" selects dark text; anything else leaves the text colours
            // from the layout unchanged.
            String temp = common.paramMap.get("myAtyTextColorDark");
            if (temp != null && temp.equals("1")) {
                tvName.setTextColor(Color.DKGRAY);
                tvMyhuayang.setTextColor(Color.DKGRAY);
                tvMyMore.setTextColor(Color.DKGRAY);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.DKGRAY);
                tvMyGuanzhuV.setTextColor(Color.DKGRAY);
                tvMyDianzanV.setTextColor(Color.DKGRAY);
                tvMyLiuLanV.setTextColor(Color.DKGRAY);
                tvMyFavoriteV.setTextColor(Color.DKGRAY);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }

                tvMyGuanzhuV.setCompoundDrawableTintList(colorStateList);
                tvMyDianzanV.setCompoundDrawableTintList(colorStateList);
                tvMyLiuLanV.setCompoundDrawableTintList(colorStateList);
                tvMyFavoriteV.setCompoundDrawableTintList(colorStateList);
                tvMyMore.setCompoundDrawableTintList(colorStateList);
                tvMyBack.setCompoundDrawableTintList(colorStateList);

                common.setStatusBarTextColor(this, true);
            }
        }
    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    /**
     * Called by ListenerClass for the timeout retry registration; it skips the call while a
     * request is still pending to avoid overlapping requests.
     */
    @Override
    public void listenerInterfaceCall() {
        if (!loading) {
            refresh();
        }
    }

    /**
     * Called through the colour mode listener registered in onCreate; it reapplies the mode
     * currently held by App.
     */
    @Override
    public void listenerCallSetColorMode() {
        setPresentColorMode(((App) getApplication()).getPresentColorMode());
    }

    /**
     * Other-publisher mode loads that publisher's counts and, when signed in, the guanzhu state.
     * Own-space mode loads counts for accountid and never queries guanzhu.
     */
    private void refresh() {
        if (isMyHyFlag || !isToMySpace) {
            queryAndSetData(publisherId, this);
            if (accountid != -1) {
                queryGuanZhuStatus(accountid, publisherId, this);
            }
        } else {
            queryAndSetData(accountid, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case needs the listener stored by the matching launch method; results with no
        // launch earlier in this activity's life find those fields null.
        switch (requestCode) {
            case REQUEST_CODE_DETAIL:
                if (data != null) {
                    // A detail screen that returned after a timeout does not trigger the list
                    // callback.
                    if (data.getBooleanExtra("timeOut", false)) {
                        return;
                    }
                }

                if (calbackInterface != null)
                    calbackInterface.onAtyCallBackAdapter(0);
                break;
            case REQUEST_CODE_PUBLISH:
                if (resultCode == RESULT_OK && data != null) {
                    int editResult = data.getIntExtra("EDITRESULT", 0);
                    atyCallBackAdapterInterface.onAtyCallBackAdapter(editResult);
                }
                break;
            // The child MyActivity returns RESULT_OK when its isGuanZhu is false and
            // RESULT_CANCELED when it is true, so the boolean passed on is true exactly when the
            // child ended without guanzhu.
            case REQUEST_CODE_GUANZHU:
                if (resultCode == RESULT_OK) {
                    onGuanZhucallBackListener.onGuanZhuAtyCallBackAdapter(true, data.getIntExtra("ACCOUNTID", -1), data.getIntExtra("PUBLISHERID", 0));
                } else if (resultCode == RESULT_CANCELED) {
                    onGuanZhucallBackListener.onGuanZhuAtyCallBackAdapter(false, data.getIntExtra("ACCOUNTID", -1), data.getIntExtra("PUBLISHERID", 0));
                }
                break;
            case REQUEST_CODE_FOR_SHOW_ACTIVITY:
                onMyHisCallbackListener.onMyDetailHisFragCallBack();
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the header first, then only the fragment currently visible in flMy.
     */
    @Override
    public void onRefreshClassifyPage() {
        listenerInterfaceCall();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fg = fm.findFragmentById(R.id.flMy);
        if (fg instanceof MyDetail1Fragment && !fg.isHidden()) {
            ((MyDetail1Fragment) fg).onRefreshClassifyPage();
        }

        // When the list is visible, the refresh goes to the fragment in flMyDetailList rather than
        // to the list fragment itself.
        if (fg instanceof MyListFragment && !fg.isHidden()) {
            MyDetailGuanZhuFrag myDetailGuanZhuFrag = (MyDetailGuanZhuFrag) getSupportFragmentManager()
                    .findFragmentById(R.id.flMyDetailList);
            if (myDetailGuanZhuFrag != null) {
                myDetailGuanZhuFrag.listenerInterfaceCall();
            }
        }

        if (fg instanceof MyDetailMessageFrag && !fg.isHidden()) {
            ((MyDetailMessageFrag) fg).listenerInterfaceCall();
        }

        if (fg instanceof MyInfoFragment && !fg.isHidden()) {
            ((MyInfoFragment) fg).listenerInterfaceCall();
        }

        if (fg instanceof MyDetailHisFrag && !fg.isHidden()) {
            ((MyDetailHisFrag) fg).listenerInterfaceCall();
        }
    }

    @Override
    public void onClassifyItemLongClick() {

    }

    @Override
    public void myInfolFragCallRefresh() {
        onRefreshClassifyPage();
    }

    /**
     * Opens the show screen that matches classifyid 1 to 4, passing the item's fields from the
     * holder in a bundle, and keeps calbackInterface for the REQUEST_CODE_DETAIL result.
     */
    @Override
    public void onListFragmentInteraction(SubClassifyRvHolder holder, int classifyid, int subClassifyId,
                                          boolean isMyHyFlag, int myItemFlag, String baseUrlStr, ImageView thumb,
                                          int atyHashCode, int commentFlag, SubClassifyFragment.AtyCallBackAdapterInterface calbackInterface) {
        Intent intent = null;
        switch (classifyid) {
            case 1:
                intent = new Intent(this, ShowContentWriteActivity.class);
                break;
            case 2:
                intent = new Intent(this, ShowContentPicActivity.class);
                break;
            case 3:
                intent = new Intent(this, ShowContentAudioActivity.class);
                break;
            case 4:
                intent = new Intent(this, ShowContentVideoActivity.class);
                break;
            default:
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("DATAID", holder.id);
        bundle.putInt("CLASSIFYID", classifyid);
        bundle.putInt("SUBCLASSIFYID", subClassifyId);
        // ISMYHYFLAG is always true here, whatever the isMyHyFlag parameter holds.
        bundle.putBoolean("ISMYHYFLAG", true);
        bundle.putInt("MYITEMFLAG", myItemFlag);
        bundle.putBoolean("ISMYSPACE", isToMySpace);
        bundle.putString("IMITEMIMAGEPATH", baseUrlStr);
        bundle.putInt("PUBLISHERID", holder.getItemAuthorID());
        bundle.putString("CONTENTPROXYURL", holder.getVideoUrlStr());
        bundle.putString("PUBLISHDATE", holder.getPublishDate());
        bundle.putString("ITEMTITLE", holder.getItemTitle());
        bundle.putString("ITEMCONTENT", holder.getContent());
        bundle.putInt("commentFlag", commentFlag);
        // A classifyid outside 1 to 4 leaves intent null, so the bundle is never attached.
        if (intent != null) {
            intent.putExtra("BUNDLE", bundle);
        }

        this.calbackInterface = calbackInterface;

        startActivityForResult(intent, REQUEST_CODE_DETAIL);
    }

    public ImageView getIvHeadPic() {
        return ivHeadPic;
    }

    @Override
    public void myDetailFragCallRefresh() {
        onRefreshClassifyPage();
    }

    /**
     * Opens a history item with classifyId 1 to 4 and MYITEMFLAG -1, keeping the fragment's
     * listener so onActivityResult can notify it when the show screen returns.
     */
    @Override
    public void onMyDetailHisFragListener(int dataId, int classifyId, MyDetailHisFrag.OnMyDetailHisFragListener onMyHisCallbackListener) {

        this.onMyHisCallbackListener = onMyHisCallbackListener;

        Intent intent = null;
        switch (classifyId) {
            case 1:
                intent = new Intent(this, ShowContentWriteActivity.class);
                break;
            case 2:
                intent = new Intent(this, ShowContentPicActivity.class);
                break;
            case 3:
                intent = new Intent(this, ShowContentAudioActivity.class);
                break;
            case 4:
                intent = new Intent(this, ShowContentVideoActivity.class);
                break;
            default:
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("DATAID", dataId);
        bundle.putInt("CLASSIFYID", classifyId);
        bundle.putBoolean("ISMYHYFLAG", true);
        bundle.putInt("MYITEMFLAG", -1);
        if (intent != null) {
            intent.putExtra("BUNDLE", bundle);
        }

        startActivityForResult(intent, REQUEST_CODE_FOR_SHOW_ACTIVITY);
    }

    /**
     * Opens another instance of this activity for the chosen publisher; ISMYHYFLAG true puts the
     * child into other-publisher mode, and its guanzhu outcome comes back under
     * REQUEST_CODE_GUANZHU.
     */
    @Override
    public void onGuanZhuAdapterCallAty(int accountid, int publisherId, MyDetailGuanZhuFrag.OnMyDetailFrag2InteractListener onGuanZhuCallBackListener) {
        Intent intent = new Intent(this, MyActivity.class);
        intent.putExtra("ACCOUNTID", accountid);
        intent.putExtra("PUBLISHERID", publisherId);
        intent.putExtra("ISMYHYFLAG", true);
        intent.putExtra("MYITEMFLAG", MY_ITEM_GUANZHU_FLAG);
        intent.putExtra("ISMYSPACE", isToMySpace);
        intent.putExtra("presentColorMode", presentColorMode);

        startActivityForResult(intent, REQUEST_CODE_GUANZHU);

        // The listener is stored after the start call; the result is delivered later on the main
        // thread, so it is set by then.
        this.onGuanZhucallBackListener = onGuanZhuCallBackListener;
    }

    @Override
    public void myDetailGuanZhuCallAtyRefresh() {
    }

    @Override
    public void onGuanZhuAtyCallBackAdapter(boolean isCall, int accountId, int publisherId) {
    }

    /**
     * Opens PublishActivity to edit an existing item; the result returns under
     * REQUEST_CODE_PUBLISH to the stored adapter callback.
     */
    @Override
    public void onItemEdit(int dataId, int curClassfyId, boolean isMyHyFlag, int myItemFlag, SubClassifyFragment.AtyCallBackAdapterInterface atyCallBackAdapterInterface) {
        Intent intent = new Intent(this, PublishActivity.class);
        intent.putExtra("PUBLISHERID", accountid);
        // Shifts the 1-to-4 classify id down to 0-to-3; for example 2 becomes 1.
        intent.putExtra("CLASSIFYID", curClassfyId - 1);
        intent.putExtra("ISMYHYFLAG", true);
        intent.putExtra("MYITEMFLAG", myItemFlag);
        intent.putExtra("ISMYSPACE", isToMySpace);
        intent.putExtra("DATAID", dataId);
        intent.putExtra("presentColorMode", presentColorMode);

        startActivityForResult(intent, REQUEST_CODE_PUBLISH);

        this.atyCallBackAdapterInterface = atyCallBackAdapterInterface;
    }

    @Override
    public void onRecycleViewScroll(int lastPositon) {

    }

    /**
     * A message about an account opens that user's space. Otherwise a message about content opens
     * the content screen; the message carries the server's classify id 0 to 3, which the show
     * screens get as 1 to 4, as from the other openers.
     */
    @Override
    public void onFragMyDetailMsgCall(int accountId, int publisherId, int dataId, int classifyId) {
        // MYITEMFLAG 4 is the same value as MY_ITEM_MESS_FLAG; both targets use startActivity, so
        // no result comes back.
        if (accountId != -1) {
            Intent intent = new Intent(this, MyActivity.class);
            intent.putExtra("ACCOUNTID", accountId);
            intent.putExtra("PUBLISHERID", publisherId);
            intent.putExtra("ISMYHYFLAG", true);
            intent.putExtra("MYITEMFLAG", 4);
            intent.putExtra("ISMYSPACE", isToMySpace);
            intent.putExtra("presentColorMode", presentColorMode);

            startActivity(intent);
        } else if (dataId != -1) {
            Intent intent = null;
            switch (classifyId) {
                case 0:
                    intent = new Intent(this, ShowContentWriteActivity.class);
                    break;
                case 1:
                    intent = new Intent(this, ShowContentPicActivity.class);
                    break;
                case 2:
                    intent = new Intent(this, ShowContentAudioActivity.class);
                    break;
                case 3:
                    intent = new Intent(this, ShowContentVideoActivity.class);
                    break;
                default:
                    break;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("DATAID", dataId);
            // Example: a message with classifyId 2 opens the audio screen with CLASSIFYID 3.
            bundle.putInt("CLASSIFYID", classifyId + 1);
            bundle.putBoolean("ISMYHYFLAG", true);
            bundle.putInt("MYITEMFLAG", MY_ITEM_MESS_FLAG);
            bundle.putBoolean("ISMYSPACE", isToMySpace);
            if (intent != null) {
                intent.putExtra("BUNDLE", bundle);
            }

            startActivity(intent);
        }
    }

    @Override
    public void onMyDetailHisFragRefresh() {
        onRefreshClassifyPage();
    }

    @Override
    public void onMyDetailHisFragCallBack() {

    }

    @Override
    public void onMyListCallAtyRefresh() {
        onRefreshClassifyPage();
    }

    /**
     * curFlag 2 or lower opens MyDetail1Fragment, 3 history, 4 messages, and 5 the exit dialog;
     * every fragment is added to the back stack so that back returns to the list.
     */
    @Override
    public void OnClick(int curFlag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String fgTagStr = null;

        // A negative curFlag also takes this branch and gets the third title, because only 0 and 1
        // are checked explicitly.
        if (curFlag <= 2) {
            if (clMyinfo.getVisibility() != View.VISIBLE)
                clMyinfo.setVisibility(View.VISIBLE);

            if (curFlag == 0) {
                tvMyhuayang.setText("我的草稿");
            } else if (curFlag == 1) {
                tvMyhuayang.setText("我的发布");
            } else {
                tvMyhuayang.setText("我的收藏");
            }

            Fragment frg = MyDetail1Fragment.newInstance(curFlag, accountid, false, presentColorMode);
            fgTagStr = "MyDetail1Fragment";
            ft.setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_left_out,
                    R.anim.frag_slide_left_in, R.anim.frag_slide_right_out);
            ft.replace(R.id.flMy, frg, fgTagStr).addToBackStack(null).commit();
        } else if (curFlag == 3 || curFlag == 4) {
            Fragment fg;
            if (curFlag == 3) {
                tvMyhuayang.setText("最近观看");
                fg = MyDetailHisFrag.newInstance(accountid, presentColorMode);
                ft.setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_left_out,
                        R.anim.frag_slide_left_in, R.anim.frag_slide_right_out);
                ft.replace(R.id.flMy, fg, "myDetailHisFrag").addToBackStack(null).commit();
            } else {
                fg = MyDetailMessageFrag.newInstance(accountid, presentColorMode);
                ft.setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_left_out,
                        R.anim.frag_slide_left_in, R.anim.frag_slide_right_out);
                ft.replace(R.id.flMy, fg, "myDetailMessageFrag").addToBackStack(null).commit();

                tvMyhuayang.setText("我的消息");

                // Opening messages clears the new-message mark on the list fragment, found by the
                // tag it was added with in onCreate.
                FragmentManager fm = getSupportFragmentManager();
                Fragment frg = fm.findFragmentByTag("myListFragment");
                if (frg != null) {
                    ((MyListFragment) frg).clearNewMsgFlag();
                }
            }
        } else if (curFlag == MY_ITEM_EXIT_FLAG) {
            //弹出层提示信息

            BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetEdit);
            dialog.setTitle("提示消息:");
            View dialogView = View.inflate(this, R.layout.delete_conform_bsd, null);
            TextView tvTitle = dialogView.findViewById(R.id.tvBsdTitleMydetail);
            TextView tvNo = dialogView.findViewById(R.id.tvBsdNoMydetail);
            tvTitle.setText("确认要退出?");
            TextView tvOk = dialogView.findViewById(R.id.tvBsdOkMydetail);

            dialog.setContentView(dialogView);

            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                // The bottom sheet container is made transparent so the inflated layout's own
                // background shows.
                FrameLayout bottomSheet = dialogWindow.findViewById(android.support.design.R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            }

            dialog.show();

            // The exit result is set before the logout call, so the caller sees isExit even though
            // finish happens only in the logout callback.
            tvOk.setOnClickListener(v -> {
                //记录登出后清除本地账号
                Intent intent = new Intent();
                intent.putExtra("isExit", true);
                setResult(Activity.RESULT_OK, intent);

                common.recordUserLogout(context, accountid, UpdateAccountId.getToken(context),
                        common.getDeviceSign(context),
                        result -> {
                            // After the logout is recorded, the stored account is reset to -1 with
                            // an empty token, and only then does the screen close.
                            UpdateAccountId.updateAccountId(MyActivity.this, -1, "");
                            dialog.dismiss();
                            finish();
                        });
            });
            tvNo.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * The result is set before super.onBackPressed, which either pops a fragment from the back
     * stack or finishes the activity with this result.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("ACCOUNTID", accountid);
        intent.putExtra("PUBLISHERID", publisherId);

        if (!isGuanZhu) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }

        super.onBackPressed();

        // After a pop back to the list, the own-space title and the info block are restored, since
        // the detail fragments changed the title.
        Fragment fg = getSupportFragmentManager().findFragmentById(R.id.flMy);
        if (fg instanceof MyListFragment) {
            tvMyhuayang.setText("我的空间");

            if (clMyinfo.getVisibility() != View.VISIBLE) {
                clMyinfo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_activity);

        // The signed-in account comes from local storage; the intent supplies only the mode flags,
        // the publisher and the colour mode.
        accountid = UpdateAccountId.readAccountId(this);
        Intent intent = getIntent();
        if (intent != null) {
            isMyHyFlag = intent.getBooleanExtra("ISMYHYFLAG", false);
            isToMySpace = intent.getBooleanExtra("ISTOMYSPACE", false);
            publisherId = intent.getIntExtra("PUBLISHERID", -1);
            presentColorMode = intent.getIntExtra("presentColorMode", 0);
        }

        context = this;

        llMy = findViewById(R.id.llMy);
        llMyup = findViewById(R.id.llMyup);
        flMy = findViewById(R.id.flMy);
        tvName = findViewById(R.id.tvName);
        ivHeadPic = findViewById(R.id.ivHeadPic);
        clMyinfo = findViewById(R.id.clMyinfo);
        tvMyBack = findViewById(R.id.tvTitleBarBackTwo);
        tvMyhuayang = findViewById(R.id.tvTitleBarTitleTwo);
        tvMyMore = findViewById(R.id.tvMyMore);
        tvMyGuanzhuV = findViewById(R.id.tvMyGuanzhuV);
        tvMyDianzanV = findViewById(R.id.tvMyDianzanV);
        tvMyLiuLanV = findViewById(R.id.tvMyLiuLanV);
        tvMyFavoriteV = findViewById(R.id.tvMyFavoriteV);
        cbGuanzhuT = findViewById(R.id.cbGuanzhuT);

        ConstraintLayout constraint = findViewById(R.id.rlMyTitle);
        // Colour mode is applied before any fragment is added; the top bar is then padded by the
        // status bar height so it sits below the status bar.
        setPresentColorMode(presentColorMode);

        constraint.setPadding(0, common.getStatusBarHeight(this), 0, 0);

        // Same mode test as refresh: another publisher's space shows their published items and the
        // guanzhu checkbox instead of the more button.
        if (isMyHyFlag || !isToMySpace) {
            tvMyMore.setVisibility(View.GONE);
            cbGuanzhuT.setVisibility(View.VISIBLE);

            MyDetail1Fragment myDetailFrag = MyDetail1Fragment.newInstance(1, publisherId,
                    true, presentColorMode);
            getSupportFragmentManager().beginTransaction().replace(R.id.flMy, myDetailFrag, "guanZhuFragment").commit();

            // The checkbox has already toggled when the click arrives, so checked sends operation
            // 1 and unchecked sends operation 2. A reply of "1" counts as success; anything else
            // triggers the revert.
            cbGuanzhuT.setOnClickListener(v -> {
                if (accountid >= 0) {
                    if (cbGuanzhuT.isChecked()) {
                        common.updateDbGuanZhuStatus(context, 1, accountid, publisherId, result -> {
                            if (result.equals("1")) {
                                outHandler.post(mUpdateGuanZhuResultSucess);
                            } else {
                                outHandler.post(mUpdateGuanZhuResultFail);
                            }
                        });
                    } else {
                        common.updateDbGuanZhuStatus(context, 2, accountid, publisherId, result -> {
                            if (result.equals("1")) {
                                outHandler.post(mUpdateGuanZhuResultSucess);
                            } else {
                                outHandler.post(mUpdateGuanZhuResultFail);
                            }
                        });
                    }
                } else {
                    // When not signed in (accountid below 0), the toggle is undone and a sign-in
                    // toast is shown, with no request sent.
                    cbGuanzhuT.setChecked(false);
                    Toast.makeText(MyActivity.this, "需要登录后才能关注!", Toast.LENGTH_SHORT)
                            .show();
                }
            });
        } else {
            cbGuanzhuT.setVisibility(View.GONE);

            if (myListFragment == null) {
                myListFragment = MyListFragment.newInstance(accountid, presentColorMode);
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.flMy, myListFragment, "myListFragment").commit();

            // Tapping the info block opens MyInfoFragment unless it is already shown, reusing a
            // tagged instance that still exists in the fragment manager.
            clMyinfo.setOnClickListener(v -> {
                Fragment fg = getSupportFragmentManager().findFragmentById(R.id.flMy);
                if (!(fg instanceof MyInfoFragment)) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                    Fragment frg = getSupportFragmentManager().findFragmentByTag("myInfoFragment");
                    if (frg == null) {
                        frg = MyInfoFragment.newInstance(accountid, "myInfo", presentColorMode);
                    }

                    ft.setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_left_out,
                            R.anim.frag_slide_left_in, R.anim.frag_slide_right_out);

                    ft.replace(R.id.flMy, frg, "myInfoFragment").addToBackStack(null).commit();
                    tvMyhuayang.setText("我的信息");
                }
            });
        }

        // Clears the new flag for this account and publisher pair only when both ids are known and
        // the screen is not the own-space view.
        if (accountid != -1 && publisherId != -1 && !isToMySpace) {
            updateGuanZhuNewFlag(accountid, publisherId);
        }

        tvMyBack.setOnClickListener(v -> onBackPressed());

        ListenerClass.addColorModeListener(this);
    }

    /**
     * Removes both ListenerClass registrations so that no callbacks reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (timeOutRefreshReg) {
            ListenerClass.removeAutoListener(getClass().getName());
            timeOutRefreshReg = false;
        }

        ListenerClass.removeColorModeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fg = fm.findFragmentById(R.id.flMy);
        // Every resume reloads the header except while MyInfoFragment is visible.
        if (!((fg instanceof MyInfoFragment) && !fg.isHidden())) {
            refresh();
        }

        common.setGlobalTextSize(this);
    }

    /**
     * Lets other code replace the header image directly, bypassing the download in
     * queryAndSetData.
     */
    public void setIvHeadPic(Drawable drawable) {
        ivHeadPic.setImageDrawable(drawable);
    }

    /**
     * Sets the header name directly; the next mUpdateResults overwrites it with publishName.
     */
    public void setName(String name) {
        tvName.setText(name);
    }
}
