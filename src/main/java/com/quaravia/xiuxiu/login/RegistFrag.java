/*
 * Runs phone-number sign-up with an SMS verification code. Tapping "get code" first asks the
 * server whether the number may register, and only then asks the SMS SDK to send a code. SDK
 * callbacks are turned into messages on OutHandler, which starts the resend countdown or, once a
 * submitted code checks out, posts the registration and swaps in RegistSetPassFrag. The number
 * captured when the code was requested, the countdown timer and the shared
 * common.RegVerifyCodeStartTime tie these steps together across callbacks and lifecycle events.
 * Colours come from the presentColorMode and presentStyle arguments, looked up in common.paramMap.
 */
package com.quaravia.xiuxiu.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.BrowserActivity;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.common;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose callbacks share its fields: the SMS event handler, the HTTP callbacks, the
 * countdown timer and the text watchers all reach the same views and phoneNum.
 */
public class RegistFrag extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "presentColorMode";
    private static final String ARG_PARAM3 = "presentStyle";
    private static final String ARG_PARAM4 = "accountStr";

    //向handler发的短信接口模块的消息标识码
    private static final int HANDLER_MSG_GET_VERIFYCODE = 1111;     //发送接口请求获取验证码
    private static final int HANDLER_MSG_GET_VERIFYCODE_RESULT = 2222;  //短信接口返回的验证状态码

    private int presentColorMode;
    private int presentStyle;

    private TextView tvRegButton;
    private EditText etRegAccount;
    private ImageView ivAccountClear;
    private EditText etRegVerifyCode;
    private TextView tvRegGetVerifyCode;
    private CheckBox cbRegAgreement;
    private LinearLayout llRegAgreement;

    private EventHandler eventHandler  ;    //短信回调接口接口
    private OutHandler outHandler;  //内部handler子类
    private Context context;
    /**
     * Set only when "get code" is tapped. Registration submits this value, not whatever is in the
     * account field at that moment.
     */
    private String phoneNum;

    private CountTimer countTimer;  //计时获取验证码控制
    /**
     * Read from R.integer.verify_code_reget_millis in onCreateView. It is both the countdown
     * length and the window onResume uses to restore it.
     */
    private int verifyCodeReGetMillis;  //再次获取验证码间隔，毫秒
    private String accountStr;  //预填的账号

    public RegistFrag() {
        // Required empty public constructor
    }

    /**
     * Packs the four values into the argument Bundle, so Android can rebuild the fragment with the
     * same arguments through the empty constructor.
     */
    public static RegistFrag newInstance(String param1, int param2, int param3, String param4) {
        RegistFrag fragment = new RegistFrag();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putInt(ARG_PARAM3, param3);
        args.putString(ARG_PARAM4, param4);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate reads only the colour mode, the style and the prefilled account from the
        // arguments.
        if (getArguments() != null) {
            presentColorMode = getArguments().getInt(ARG_PARAM2);
            presentStyle = getArguments().getInt(ARG_PARAM3);
            accountStr = getArguments().getString(ARG_PARAM4);
        }
        // Kept so the HTTP callbacks can still show toasts after they leave the UI thread.
        context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.regist_frag, container, false);
        ConstraintLayout clRegBy = view.findViewById(R.id.clRegBy);
        etRegAccount = view.findViewById(R.id.etRegAccount);
        ivAccountClear = view.findViewById(R.id.ivAccountClear);
        etRegVerifyCode = view.findViewById(R.id.etRegVerifyCode);
        tvRegGetVerifyCode = view.findViewById(R.id.tvRegGetVerifyCode);
        tvRegButton = view.findViewById(R.id.tvRegButton);
        cbRegAgreement = view.findViewById(R.id.cbRegAgreement);
        llRegAgreement = view.findViewById(R.id.llRegAgreement);

        TextView tvTitleBarBack = view.findViewById(R.id.tvTitleBarBackThree);
        TextView tvTitleBarButton = view.findViewById(R.id.tvTitleBarButtonThree);

        TextView tvTitleBarTitleThree = view.findViewById(R.id.tvTitleBarTitleThree);
        tvTitleBarTitleThree.setText(getResources().getString(R.string.userRegist));
        tvTitleBarButton.setText(getResources().getString(R.string.login));
        TextView tvUserServiceAgreement = view.findViewById(R.id.tvUserServiceAgreement);
        TextView tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy);
        TextView tvAgreementTitle = view.findViewById(R.id.tvAgreementTitle);

        ConstraintLayout cl = view.findViewById(R.id.rlRegTitle);
        // Pads the title bar by the status-bar height so it sits below the status bar.
        cl.setPadding(0, common.getStatusBarHeight(context), 0 ,0);


        // The key is built from the style; style 2 looks up "registFragBackColorS2". With no
        // entry, the layout's own background stays.
        String backcolor = common.paramMap.get("registFragBackColorS" + presentStyle);
        if (backcolor != null) {
            clRegBy.setBackgroundColor(Color.parseColor(backcolor.trim()));
        }

        // Mode 0 uses the configured text colour. Mode 1 uses dark grey, and mode 2 uses white
        // with translucent hints.
        switch (presentColorMode) {
            case 0:
                // With no "registAtyTextColorS" entry there is no break, so mode 0 falls through
                // to case 1's dark colours.
                String textColorS = common.paramMap.get("registAtyTextColorS" + presentStyle);
                if (textColorS != null) {
                    etRegAccount.setTextColor(Color.parseColor(textColorS));
                    etRegAccount.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));

                    etRegVerifyCode.setTextColor(Color.parseColor(textColorS));
                    etRegVerifyCode.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));

                    tvRegGetVerifyCode.setTextColor(Color.parseColor(textColorS));
                    break;
                }
            case 1:
                etRegAccount.setTextColor(getResources().getColor(R.color.colorDarkGray));
                etRegAccount.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));

                etRegVerifyCode.setTextColor(getResources().getColor(R.color.colorDarkGray));
                etRegVerifyCode.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));

                tvRegGetVerifyCode.setTextColor(getResources().getColor(R.color.colorDarkGray));

                break;
            case 2:
                etRegAccount.setTextColor(Color.WHITE);
                etRegAccount.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));

                etRegVerifyCode.setTextColor(Color.WHITE);
                etRegVerifyCode.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));

                tvRegGetVerifyCode.setTextColor(getResources().getColor(R.color.colorWhiteTrans));
                break;
        }

        verifyCodeReGetMillis = getResources().getInteger(R.integer.verify_code_reget_millis);
        // Ticks once a second, so the button label counts down in whole seconds.
        countTimer = new CountTimer(verifyCodeReGetMillis, 1000);
        // Created here on the thread that builds the view, so its messages are handled on that
        // thread's looper.
        outHandler = new OutHandler(this);

        //设置短信sdk回调结果监视器
        eventHandler = new EventHandler(){
            @Override
            public void afterEvent(int event, int result, Object data){
                Message msg = new Message();
                msg.what = HANDLER_MSG_GET_VERIFYCODE_RESULT;
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                outHandler.sendMessage(msg);
            }
        };
        //注册短信回调
        SMSSDK.registerEventHandler(eventHandler);

        etRegAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // An empty account disables the button and hides the clear icon. Otherwise the icon
            // shows, and the button is enabled only if a code has also been typed.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() <= 0) {
                    tvRegButton.setEnabled(false);
                    ivAccountClear.setVisibility(View.INVISIBLE);
                } else if (!etRegVerifyCode.getText().toString().isEmpty()){
                    tvRegButton.setEnabled(true);
                    ivAccountClear.setVisibility(View.VISIBLE);
                } else {
                    tvRegButton.setEnabled(false);
                    ivAccountClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etRegVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Mirrors the account watcher: the register button is enabled only while both fields
            // are non-empty.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && !etRegAccount.getText().toString().isEmpty()) {
                    tvRegButton.setEnabled(true);
                } else {
                    tvRegButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ivAccountClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etRegAccount.setText("");
                etRegAccount.requestFocus();
            }
        });

        // Validates the trimmed number locally, then checks it with the server. No code is
        // requested until the server allows it.
        tvRegGetVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNum = etRegAccount.getText().toString().trim();

                // A true result from common.checkPhoneNumPattern rejects the number here.
                if (common.checkPhoneNumPattern(phoneNum)) {
                    Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                checkPhoneNum(phoneNum);
            }
        });

        // Submits the typed code for phoneNum under country code "86". The result arrives later
        // through eventHandler as a submit event.
        tvRegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early when ButtonUtils.isFastClick reports a repeated tap, so one press
                // submits once.
                if (ButtonUtils.isFastClick(-1)) return;
                String code = etRegVerifyCode.getText().toString().trim();
                if (etRegAccount == null) {
                    Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                    etRegAccount.requestFocus();
                } else {
                    if (code.length() == 0) {
                        Toast.makeText(getContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
                        etRegVerifyCode.requestFocus();
                    } else {
                        // If the agreement box is unchecked, getAgreementStatus shakes the
                        // agreement row and nothing is submitted.
                        if (getAgreementStatus()) {
                            SMSSDK.submitVerificationCode("86", phoneNum, code);    //发送验证
                        }
                    }
                }

            }
        });

        tvTitleBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // The "login" title button does the same as back: it leaves this fragment through the
        // activity's back handling.
        tvTitleBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        tvUserServiceAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The document URL is the server root, a fixed path and the token query string
                // from HttpURLConnectionUtil. BrowserActivity receives it under "netAddressUri".
                String sourceUri = HttpURLConnectionUtil.getHttpRootAuditAndVideo() +
                        "/userServiceAgreement/userServiceAgreement.txt" + HttpURLConnectionUtil.getdTokenParmStr() ;
                String NetAddressUri = Uri.parse(sourceUri).toString();
                Intent intent = new Intent(getContext(), BrowserActivity.class);
                intent.putExtra("netAddressUri", NetAddressUri);
                intent.putExtra("upClassName", "userServiceAgreement");
                startActivity(intent);
            }
        });

        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same as the service agreement link, but for the privacy policy file, with a
                // different "upClassName" extra.
                String sourceUri = HttpURLConnectionUtil.getHttpRootAuditAndVideo() +
                        "/userServiceAgreement/privacyPolicy.txt" + HttpURLConnectionUtil.getdTokenParmStr() ;
                String NetAddressUri = Uri.parse(sourceUri).toString();
                Intent intent = new Intent(getContext(), BrowserActivity.class);
                intent.putExtra("netAddressUri", NetAddressUri);
                intent.putExtra("upClassName", "privacyPolicy");
                startActivity(intent);
            }
        });

        tvAgreementTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the agreement title clicks the checkbox, which toggles it just as a
                // direct tap would.
                cbRegAgreement.performClick();
            }
        });

        // Runs after the watchers are attached, so a prefilled account also updates the clear icon
        // and register button state.
        etRegAccount.setText(accountStr);

        return view;
    }

    /**
     * Unregisters the SDK callback so it stops reaching this fragment, and stops the countdown.
     * Resetting the shared start time to 0 keeps onResume of a later instance from restoring an
     * old countdown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(eventHandler);
        countTimer.cancel();
        common.RegVerifyCodeStartTime = 0L;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Static, with only a weak reference to the fragment, so queued messages do not hold the
     * fragment in memory. All SMS SDK work and results go through handleMessage.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<RegistFrag> mTarget;

        OutHandler(RegistFrag mTarget) {
            this.mTarget = new WeakReference<RegistFrag>(mTarget);
        }

        @Override
        public void handleMessage(Message msg) {
            RegistFrag target = mTarget.get();

            switch (msg.what) {
                // Requests an SMS for the number in msg.obj. The 86 and -1 packed into arg1 and
                // arg2 by checkPhoneNum are not read here.
                case HANDLER_MSG_GET_VERIFYCODE:
                    SMSSDK.getVerificationCode("86", (String) msg.obj);
                    break;
                case HANDLER_MSG_GET_VERIFYCODE_RESULT:
                    int event = msg.arg1;   //回调的事件
                    int result = msg.arg2;  //回调的结果
                    if (event == 3){  //事件为提交验证码
                        if (result == -1){//验证成功
                            target.writeToDb();   //写数据库
                        } else {
                            Toast.makeText(target.getContext(), "验证码错误！", Toast.LENGTH_SHORT).show();
                        }
                    } else if (event == 2){    //事件为获取验证码
                        if (result == -1){
                            // A successful send starts the resend countdown. Any other result only
                            // shows a failure toast and leaves the button clickable.
                            target.countTimer.start();
                        } else {
                            Toast.makeText(target.getContext(), "获了验证码失败，请稍候重试！", Toast.LENGTH_SHORT).show();
                        }
                    } else if (event != 1){
                        Toast.makeText(target.getContext(), "验证出错，请稍候重试！", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Returns whether the agreement box is checked. If not, it hides the keyboard and shakes the
     * agreement row as a hint.
     */
    private boolean getAgreementStatus() {

        if (cbRegAgreement.isChecked()) {
            return true;
        } else {
            common.closeKeybord(getActivity());
            // CycleInterpolator(4) over 200 ms swings the row between +50 and -50 px four times.
            // It ends back at 0 because the sine cycle finishes where it began.
            llRegAgreement.animate().translationX(50).setDuration(200)
                    .setInterpolator(new CycleInterpolator(4)).start();

            return false;
        }
    }

    /**
     * Called only after the SMS code was verified. It registers the encrypted phoneNum with an
     * empty password plus the device sign and description. On status 200 it moves to the
     * set-password step with the returned user id.
     */
    private void writeToDb() {
        Map<String,Object> map = new HashMap<>();
        map.put("phoneNum", common.encryptionPhoneNum(phoneNum));
        map.put("passwd", "");
        map.put("devSign", common.getDeviceSign(context));
        map.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(getContext(), "/user/registByPhoneNum", map,
                null, null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        // The literal "timeOut" is how HttpURLConnectionUtil reports a timeout.
                        // Any other result is parsed as JSON.
                        if (result.equals("timeOut")) {
                            // Toasts are posted to the main looper because the callback thread is
                            // not guaranteed to be the UI thread.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(result.toString());
                                int status = jsonObject.getInt("status");
                                String msg = jsonObject.getString("msg");

                                // The server's msg is shown whatever the status, so failures
                                // display the server's own text.
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());

                                if (status == 200) {
                                    JSONObject jsonData = jsonObject.getJSONObject("data");
                                    int id = jsonData.getInt("id");

                                    // Passes the new user id and the same colour mode and style
                                    // forward. The set-password fragment replaces this one in
                                    // R.id.flReg with slide animations.
                                    RegistSetPassFrag fragment = RegistSetPassFrag.newInstance(id, presentColorMode, presentStyle);    //跳转到设置密码页面
                                    if (getActivity() != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_left_out,
                                                        R.anim.frag_slide_left_in, R.anim.frag_slide_right_out)
                                                .replace(R.id.flReg, fragment).commit();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


    /**
     * Inner class so it can update the "get code" button directly. It greys the button out during
     * the resend interval and re-enables it at the end.
     */
    class CountTimer extends CountDownTimer {   //验证码获取按钮灰置、倒计时实现

        CountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the seconds; 59400 ms left shows "59秒".
            tvRegGetVerifyCode.setText(String.format(Locale.CHINA,"%d秒", millisUntilFinished / 1000));
            tvRegGetVerifyCode.setClickable(false);
            // Records the time of every tick in the shared common field. onResume later works out
            // the remaining time from it.
            common.RegVerifyCodeStartTime = System.currentTimeMillis();
        }

        @Override
        public void onFinish() {
            tvRegGetVerifyCode.setText("重新获取");
            tvRegGetVerifyCode.setClickable(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the countdown display after a pause. With a 60000 ms interval and 5000 ms since
        // the last recorded tick, 55000 ms remain, so the label shows "55秒" and stays unclickable.
        if (countTimer != null && common.RegVerifyCodeStartTime != null && common.RegVerifyCodeStartTime != 0L) {
            long millisRemain = common.RegVerifyCodeStartTime + verifyCodeReGetMillis - System.currentTimeMillis();
            if (millisRemain > 1) {
                // Calls onTick directly instead of restarting the timer. Only the label and
                // clickability are refreshed from the computed remaining time.
                countTimer.onTick(millisRemain);
            }
        }
    }

    //检查当前手机号在服务器上是否已使用
    private void checkPhoneNum(String phoneNum){
        Map<String,Object> map = new HashMap<>();
        map.put("phoneNum", common.encryptionPhoneNum(phoneNum));
        map.put("devSign", common.getDeviceSign(context));
        map.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(getContext(), "/user/checkPhoneNumIsExist", map,
                null, null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        if (result.equals("timeOut")) {
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时，请检查网络！", Toast.LENGTH_SHORT).show());
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(result.toString());
                                int status = jsonObject.getInt("status");

                                if (status == 300) {
                                    // The message goes through outHandler, so the SDK request runs
                                    // on the handler's looper and not on the HTTP callback thread.
                                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_GET_VERIFYCODE, 86, -1, phoneNum));

                                } else {
                                    if (status == 403) {
                                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "该号码禁止注册！", Toast.LENGTH_LONG).show());
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "用户已存在！", Toast.LENGTH_SHORT).show());
                                    }
                                }
                            } catch (JSONException e) {
                                // Malformed JSON is only logged. No toast is shown and no code is
                                // requested.
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

}
