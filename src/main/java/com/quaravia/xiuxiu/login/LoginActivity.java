/*
 * Hosts the login screen. onCreate reads the color mode and style from the launching intent,
 * styles the container, and places the password-login fragment in flLogin. The mode label swaps
 * that fragment for the verification-code fragment and back, carrying the typed account across
 * through getAccountString, which reads the etLgAccount field of whichever fragment is current.
 * The fragments check this activity's cbLoginAgreement box before logging in, and the password
 * fragment finishes this activity with RESULT_OK on success. The title bar also opens
 * registration, and two links open the agreement texts in BrowserActivity.
 */
package com.quaravia.xiuxiu.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mob.MobSDK;
import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.BrowserActivity;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.SaveContent;
import com.quaravia.xiuxiu.common.common;

public class LoginActivity extends ContainerActivity implements ListenerClass.ListenerInterface {

    private CheckBox cbLoginAgreement;
    /**
     * Color mode from the intent extra, 0 when absent; it is passed on to the login fragments and
     * to the registration screen.
     */
    private int presentColorMode;
    private TextView tvLgLoginMode;
    private ConstraintLayout clLogon;
    /**
     * Style index appended to paramMap keys, so style 3 reads keys such as logonFragBackColorS3
     * and logonAtyBackColorS3.
     */
    private int presentStyle;
    /**
     * 0 while the password fragment is shown and 1 while the verification-code fragment is; the
     * tvLgLoginMode click handler flips it.
     */
    private int loginMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent retIntent = this.getIntent();
        presentColorMode = retIntent.getIntExtra("presentColorMode", 0);
        presentStyle = retIntent.getIntExtra("presentStyle", 0);

        setContentView(R.layout.login_activity);

        TextView tvTitleBarBackThree = findViewById(R.id.tvTitleBarBackThree);
        TextView tvTitleBarButtonThree = findViewById(R.id.tvTitleBarButtonThree);
        TextView tvTitleBarTitleThree = findViewById(R.id.tvTitleBarTitleThree);

        tvTitleBarButtonThree.setText(getResources().getString(R.string.regist));
        tvTitleBarTitleThree.setText(getResources().getString(R.string.userLogin));

        tvLgLoginMode = findViewById(R.id.tvLgLoginMode);
        ConstraintLayout rlLoginTitle = findViewById(R.id.rlLoginTitle);
        TextView tvUserServiceAgreement = findViewById(R.id.tvUserServiceAgreement);
        TextView tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        TextView tvAgreementTitle = findViewById(R.id.tvAgreementTitle);
        clLogon = findViewById(R.id.clLogon);
        FrameLayout flLogin = findViewById(R.id.flLogin);
        cbLoginAgreement = findViewById(R.id.cbLoginAgreement);

        // Pushes the title row down by the status bar height so it is not drawn under the status
        // bar.
        rlLoginTitle.setPadding(0, common.getStatusBarHeight(this), 0, 0);

        setPresentColorMode(presentColorMode);

        // A per-style color string overrides the layout's background for the fragment area; trim
        // lets values with stray spaces still parse.
        String temp = common.paramMap.get("logonFragBackColorS" + presentStyle);
        if (temp != null)
            flLogin.setBackgroundColor(Color.parseColor(temp.trim()));

        // The tag lets this fragment be found by name later; the empty account starts the field
        // blank.
        LoginByPassFrag loginByPassFrag = LoginByPassFrag.newInstance(null, presentColorMode,presentStyle, "");
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.flLogin, loginByPassFrag, "loginByPassFrag")
                .commit();

        tvLgLoginMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before the replace so the text typed in the outgoing fragment is handed to
                // the incoming one.
                String accountStr = getAccountString();
                if (loginMode == 0) {
                    LoginByVerifyCodeFrg loginByVerifyCodeFrg = LoginByVerifyCodeFrg.newInstance(-1,presentColorMode, presentStyle, accountStr);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_left_out,R.anim.frag_slide_left_in, R.anim.frag_slide_right_out)
                            .replace(R.id.flLogin, loginByVerifyCodeFrg)
                            .commit();
                    // The label always names the mode the next tap switches to, not the one
                    // currently shown.
                    tvLgLoginMode.setText("密码登录");
                    loginMode = 1;
                }else if (loginMode == 1){
                    // Uses the reverse animations of the switch above so the password form slides
                    // back in from the other side, and reuses the same tag as at start.
                    LoginByPassFrag loginByPassFrag = LoginByPassFrag.newInstance(null, presentColorMode,presentStyle, accountStr);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.frag_slide_left_in, R.anim.frag_slide_right_out,R.anim.frag_slide_right_in, R.anim.frag_slide_left_out)
                            .replace(R.id.flLogin, loginByPassFrag, "loginByPassFrag")
                            .commit();
                    tvLgLoginMode.setText("验证码登录");
                    loginMode = 0;
                }
            }
        });

        tvTitleBarButtonThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                intent.putExtra("presentColorMode", presentColorMode);
                intent.putExtra("presentStyle", presentStyle);
                // Whatever account is typed prefills the registration screen.
                intent.putExtra("accountStr", getAccountString());
                startActivity(intent);
            }
        });

        tvTitleBarBackThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });

        tvUserServiceAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The document URL is the audit-and-video root, plus a fixed path, plus the token
                // query string from HttpURLConnectionUtil; upClassName labels the document for
                // BrowserActivity.
                String url = Uri.parse(HttpURLConnectionUtil.getHttpRootAuditAndVideo() + "/userServiceAgreement/userServiceAgreement.txt" + HttpURLConnectionUtil.getdTokenParmStr()).toString();
                Intent intent = new Intent(MobSDK.getContext(), BrowserActivity.class);
                intent.putExtra("netAddressUri", url);
                intent.putExtra("upClassName", "userServiceAgreement");
                startActivity(intent);
            }
        });

        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same scheme as the service agreement, with the privacy policy path and label.
                String url = Uri.parse(HttpURLConnectionUtil.getHttpRootAuditAndVideo() + "/userServiceAgreement/privacyPolicy.txt" + HttpURLConnectionUtil.getdTokenParmStr()).toString();
                Intent intent = new Intent(MobSDK.getContext(), BrowserActivity.class);
                intent.putExtra("netAddressUri", url);
                intent.putExtra("upClassName", "privacyPolicy");
                startActivity(intent);
            }
        });

        tvAgreementTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the agreement text toggles the checkbox just as tapping the box itself
                // would, including firing any click listener on it.
                cbLoginAgreement.performClick();
            }
        });
    }

    /**
     * Returns the trimmed account text of the fragment currently in flLogin. It returns an empty
     * string when no fragment is attached yet or its view is not created, so callers never get
     * null.
     */
    @NonNull
    private String getAccountString(){
        String accountStr = "";
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flLogin);
        if (fragment != null && fragment.getView() != null) {
            EditText etLgAccount = fragment.getView().findViewById(R.id.etLgAccount);
            accountStr = etLgAccount.getText().toString().trim();
        }
        return accountStr;
    }

    // 0: default style colors, 1: light, 2: dark
    private void setPresentColorMode(int presentColorMode) {
        // Mode 0 takes the per-style color from paramMap and falls back to white; any value other
        // than 0, 1 or 2 leaves the background as it is.
        switch (presentColorMode) {
            case 0:
                String temp = common.paramMap.get("logonAtyBackColorS" + presentStyle);
                if (temp != null)
                    clLogon.setBackgroundColor(Color.parseColor(temp.trim()));
                else
                    clLogon.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                break;
            case 1:
                clLogon.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                break;
            case 2:
                clLogon.setBackgroundColor(getResources().getColor(R.color.colorDarkGray));
                break;
        }
    }

    @Override
    public void listenerCallSetColorMode() {
        // Re-reads the mode saved under presentColorMode and repaints only the activity
        // background; the field passed to new fragments keeps the intent's value.
        setPresentColorMode(SaveContent.readInt(this, "presentColorMode"));
    }

    @Override
    public void listenerInterfaceCall() {
    }
    @Override
    public void listenerInterfaceCallBack() {
    }
}
