/*
 * Runs the launch screen: it fetches a splash image name from the server, shows it, then loads
 * key=value parameters into common.paramMap. Next it either shows a privacy-policy dialog or goes
 * straight to a permission screen, depending on the stored policy version. Each step moves to the
 * next by posting a Runnable on outHandler or through the server callbacks, so the order is image
 * list, then parameters, then privacy, then permissions, then token check, then OutActivity. A
 * server timeout or bad reply at the image stage shows a disconnect picture and closes the
 * activity.
 */
package com.quaravia.xiuxiu.splashActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mob.MobSDK;
import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.BrowserActivity;
import com.quaravia.xiuxiu.common.GetAndClearCacheUtil;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.SaveContent;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSION_CODE = 0;
    /**
     * Delay in milliseconds used both before opening OutActivity and before finishing after the
     * disconnect picture.
     */
    private final int SPLASH_DISPLAY_LENGHT = 500;
    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * activity; the server callbacks post their view work through it.
     */
    private final Handler outHandler = new Handler();
    private Context context;
    private int presentStyle;
    private int presentColorMode;
    private String upPicStr;
    /**
     * Server-side policy version; it stays 0 when the parameters carry no privacyPolicyVer entry,
     * which lets any stored version pass the check.
     */
    private int privacyPolicyVer;
    private int localPrivacyPolicyVer;
    private ImageView ivSplash;
    /**
     * Shows the disconnect drawable and closes the splash after SPLASH_DISPLAY_LENGHT, so the flow
     * ends here without loading parameters.
     */
    private final Runnable setDisConnectPic = new Runnable() {
        @Override
        public void run() {
            ivSplash.setImageResource(R.drawable.disconnect);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, SPLASH_DISPLAY_LENGHT);
        }
    };
    /**
     * Runs after the image list reply; even with no image name it still calls loadParams, so a
     * non-200 reply only skips the picture.
     */
    private final Runnable setUpPic = new Runnable() {
        @Override
        public void run() {
            if (upPicStr != null && upPicStr.length() > 0) {
                // For example, an upPicStr of "a.png" gives the media root, then "/splash/a.png",
                // then the token parameter string.
                String urlStr = HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/splash/" + upPicStr + HttpURLConnectionUtil.getdTokenParmStr();
                Glide.with(SplashActivity.this).load(urlStr).into(ivSplash);
            }
            loadParams();
        }
    };
    /**
     * Wraps callMainAty so onActivityResult can post it rather than call it inline.
     */
    private final Runnable callMainAty = new Runnable() {
        @Override
        public void run() {
            callMainAty(context);
        }
    };
    /**
     * Last step of the flow: opens OutActivity with the display settings read in callMainAty,
     * clears the app cache and finishes, so Back does not return to the splash.
     */
    private final Runnable startActivity = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, OutActivity.class);
            intent.putExtra("presentStyle", presentStyle);
            intent.putExtra("presentColorMode", presentColorMode);
            startActivity(intent);
            GetAndClearCacheUtil.getInstance().clearAppCache(context);
            finish();
        }
    };
    /**
     * Carries the two version fields into the dialog when loadParams posts it.
     */
    private final Runnable showPrivacyPolicyRemarkDiag = new Runnable() {
        @Override
        public void run() {
            showPrivacyPolicyRemarkDiag(SplashActivity.this, privacyPolicyVer, localPrivacyPolicyVer);
        }
    };

    /**
     * Reads the saved display settings into the App object, then checks a stored account token
     * before opening OutActivity. Without a saved account (id 0 or below) it skips the check and
     * schedules OutActivity at once.
     */
    private void callMainAty(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences("splash_pref", Context.MODE_PRIVATE);
        // With nothing saved, presentStyle defaults to 2 and presentColorMode to 0.
        presentStyle = sharedPreferences.getInt("presentStyle", 2);
        ((App) getApplication()).setPresentStyle(presentStyle);
        presentColorMode = sharedPreferences.getInt("presentColorMode", 0);
        // Keeps the color mode in 0..2; a stored 5 or -1 becomes 0.
        if (presentColorMode < 0 || presentColorMode > 2) presentColorMode = 0;
        ((App) getApplication()).setPresentColorMode(presentColorMode);
        int accountId = UpdateAccountId.readAccountId(this);
        if (accountId > 0) {
            common.CommonResultCallInterface resultCall = new common.CommonResultCallInterface() {
                @Override
                public void callback(String result) {
                    // Any reply other than "1" resets the saved account to id -1 with an empty
                    // token; either way OutActivity opens after the delay.
                    if (!result.equals("1")) {
                        UpdateAccountId.updateAccountId(SplashActivity.this, -1, "");
                    }
                    outHandler.postDelayed(startActivity, SPLASH_DISPLAY_LENGHT);
                }
            };
            common.checkToken(this, accountId, UpdateAccountId.getToken(this), resultCall);
        } else outHandler.postDelayed(startActivity, SPLASH_DISPLAY_LENGHT);
    }

    /**
     * Posts to /file/getParams and handles the reply in the callback. That callback both fills
     * common.paramMap and decides between the privacy dialog and the permission request.
     */
    private void loadParams() {
        HttpURLConnectionUtil.CallBack callBack = new HttpURLConnectionUtil.CallBack() {//回调
            @Override
            public void onRequestComplete(Object obj) {
                // A timeout shows the disconnect picture and returns, so the privacy check below
                // does not run.
                if (obj.equals("timeOut")) {
                    outHandler.post(setDisConnectPic);
                    return;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(obj.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            String data = jsonObject.getString("data");
                            // data is a semicolon-separated list; for example "privacyPolicyVer=3;
                            // x = y" gives the entries privacyPolicyVer→3 and x→y after trimming.
                            String[] dataArray = data.split(";");
                            if (dataArray.length > 0) {
                                for (String partStr : dataArray) {
                                    String[] partArray = partStr.split("=");
                                    // Pieces with no '=' or with more than one are skipped.
                                    if (partArray.length == 2) {
                                        common.paramMap.put(partArray[0].trim(), partArray[1].trim());
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached after a non-200 status or a JSON error too, in which case the version
                // comes from whatever paramMap already holds.
                String privacyPolicyVerStr = common.paramMap.get("privacyPolicyVer");
                if (privacyPolicyVerStr != null && privacyPolicyVerStr.trim().length() > 0)
                    privacyPolicyVer = Integer.valueOf(privacyPolicyVerStr);
                localPrivacyPolicyVer = SaveContent.readInt(SplashActivity.this, "privacyPolicyVer");
                // The dialog is skipped only when the user has agreed before and the stored
                // version is at least the server's. For example, stored 2 against server 3 shows
                // the dialog again.
                if (localPrivacyPolicyVer >= privacyPolicyVer && SaveContent.readInt(SplashActivity.this, "privacyPolicyShowed") == 1)
                    requestPermission();
                else {
                    //显示隐私
                    outHandler.post(showPrivacyPolicyRemarkDiag);
                }
            }
        };
        // The parameter request runs only after the splash image step, because setUpPic calls this
        // method.
        HttpURLConnectionUtil.post(context, "/file/getParams", null, null, null, callBack);
    }

    /**
     * Hands permission handling to RequestPemssionAty, passing the full list plus a storage-only
     * list as extras; its result returns through onActivityResult under REQUEST_PERMISSION_CODE.
     */
    private void requestPermission() {
        String[] permissionArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE};
        String[] mustPermissionArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Intent intent = new Intent(this, RequestPemssionAty.class);
        intent.putExtra("permissionArray", permissionArray);
        intent.putExtra("mustPermissionArray", mustPermissionArray);
        intent.putExtra("needGotoPermissionWin", true);
        startActivityForResult(intent, REQUEST_PERMISSION_CODE);
    }

    /**
     * First network step, started from onCreate: asks /file/getFileList for files of type "splash"
     * and turns the reply into either setUpPic or setDisConnectPic.
     */
    private void setSplashPic() {
        Map<String, Object> parmMap = new HashMap<>();
        parmMap.put("type", "splash");
        parmMap.put("subType", "");
        HttpURLConnectionUtil.CallBack callBack = new HttpURLConnectionUtil.CallBack() {//回调
            @Override
            public void onRequestComplete(Object obj) {
                if (obj.equals("timeOut")) outHandler.post(setDisConnectPic);
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(obj.toString());
                        int status = jsonObject.getInt("status");
                        if (status == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Only the first name in the data array is used; an empty array makes
                            // getString throw JSONException, which leads to the disconnect
                            // picture.
                            upPicStr = jsonArray.getString(0);
                            outHandler.post(setUpPic);
                        } else outHandler.post(setUpPic);
                    } catch (JSONException e) {
                        // A malformed reply ends the flow the same way a timeout does, without
                        // loading parameters.
                        outHandler.post(setDisConnectPic);
                        e.printStackTrace();
                    }
                }
            }
        };
        HttpURLConnectionUtil.post(context, "/file/getFileList", parmMap, null, null, callBack);
    }

    /**
     * Builds the agreement dialog from the request_permission_remark layout. It makes three marked
     * phrases in its text into links that open BrowserActivity, and wires agree and disagree to
     * continue or close.
     */
    private void showPrivacyPolicyRemarkDiag(Context context, int newVer, int localLocalVer) {
        View layout = View.inflate(this, R.layout.request_permission_remark, null);
        AlertDialog privacyPolicyDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog).setView(layout).create();
        // With both cancel paths off, only the agree or disagree text can close the dialog.
        privacyPolicyDialog.setCanceledOnTouchOutside(false);
        privacyPolicyDialog.setCancelable(false);
        Window window = privacyPolicyDialog.getWindow();
        if (window != null) {
            // A fully transparent background, so the layout draws its own shape instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        TextView tvAgree = layout.findViewById(R.id.tvAgree);
        TextView tvDisagree = layout.findViewById(R.id.tvDisagree);
        TextView tvContent = layout.findViewById(R.id.tvContent);
        // The changed title is used only for a user who agreed to an earlier, lower version; a
        // first-time user with a stored version of 0 keeps the layout's title.
        if (localLocalVer != 0 && localLocalVer < newVer) {
            TextView tvTitle = layout.findViewById(R.id.tvTitle);
            tvTitle.setText("服务协议和隐私政策更新");
        }
        String content = tvContent.getText().toString();
        int serviceIndexStart = content.indexOf("《服务协议》");
        // Each marker, such as 《服务协议》, is 6 characters including the brackets, so start plus 6 is
        // the exclusive end of the whole marker. The layout text must contain all three markers
        // for these ranges to be valid.
        int serviceIndexEnd = serviceIndexStart + 6;
        int privacyIndexStart = content.indexOf("《隐私政策》");
        int privacyIndexEnd = privacyIndexStart + 6;
        int authorityIndexStart = content.indexOf("《权限说明》");
        int authorityIndexEnd = authorityIndexStart + 6;
        SpannableString spannableString = new SpannableString(content);
        // The three spans differ only in the file they open and in the upClassName extra:
        // userServiceAgreement, privacyPolicy and authority.
        ClickableSpan serviceClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                String urlString = HttpURLConnectionUtil.getHttpRootAuditAndVideo() + "/userServiceAgreement/userServiceAgreement.txt" + HttpURLConnectionUtil.getdTokenParmStr();
                Uri httpUri = Uri.parse(urlString);
                String netAddressUri = httpUri.toString();
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("netAddressUri", netAddressUri);
                intent.putExtra("upClassName", "userServiceAgreement");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link style from super and only sets the link color to
                // greenTabText.
                ds.setColor(SplashActivity.this.getResources().getColor(R.color.greenTabText));
            }
        };
        spannableString.setSpan(serviceClickableSpan, serviceIndexStart, serviceIndexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                String urlString = HttpURLConnectionUtil.getHttpRootAuditAndVideo() + "/userServiceAgreement/privacyPolicy.txt" + HttpURLConnectionUtil.getdTokenParmStr();
                Uri httpUri = Uri.parse(urlString);
                String netAddressUri = httpUri.toString();
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("netAddressUri", netAddressUri);
                intent.putExtra("upClassName", "privacyPolicy");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(SplashActivity.this.getResources().getColor(R.color.greenTabText));
            }
        };
        spannableString.setSpan(privacyClickableSpan, privacyIndexStart, privacyIndexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan authorityClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                String urlString = HttpURLConnectionUtil.getHttpRootAuditAndVideo() + "/userServiceAgreement/authority.txt" + HttpURLConnectionUtil.getdTokenParmStr();
                Uri httpUri = Uri.parse(urlString);
                String netAddressUri = httpUri.toString();
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("netAddressUri", netAddressUri);
                intent.putExtra("upClassName", "authority");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(SplashActivity.this.getResources().getColor(R.color.greenTabText));
            }
        };
        spannableString.setSpan(authorityClickableSpan, authorityIndexStart, authorityIndexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpans.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(spannableString);

        // The isShowing guard means a second tap after dismissal does nothing, so permissions are
        // not requested twice.
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacyPolicyDialog.isShowing()) {
                    privacyPolicyDialog.dismiss();
                    // Reports the user's consent to MobSDK before the permission screen opens.
                    MobSDK.submitPolicyGrantResult(true, null);
                    requestPermission();
                    // Saving the flag together with newVer makes the next launch skip the dialog
                    // until the server version rises.
                    SaveContent.saveInt(SplashActivity.this, "privacyPolicyShowed", 1);
                    SaveContent.saveInt(SplashActivity.this, "privacyPolicyVer", newVer);
                }
            }
        });
        // Declining closes the splash without requesting permissions or saving anything, so the
        // dialog appears again on the next launch.
        tvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacyPolicyDialog.isShowing()) {
                    privacyPolicyDialog.dismiss();
                    finish();
                }
            }
        });
        privacyPolicyDialog.show();
    }

    /**
     * Only the permission screen's result is handled. RESULT_OK moves on to the token check and
     * OutActivity; any other result, including a cancel, closes the splash.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //这个后便是请求权限以后调用成功处理
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                outHandler.post(callMainAty);
            } else {
                finish();
            }
        }
    }

    /**
     * Switches to full screen before setContentView, then starts the network chain. The context
     * field must be set before setSplashPic, because the server call and later steps read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //应用已在运行、只是被带到前台时，直接结束启动页
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        //隐藏状态栏设置
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash);
        ivSplash = findViewById(R.id.ivSplash);
        context = this;
        setSplashPic();
    }
}
