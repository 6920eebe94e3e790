/*
 * Runs the SMS-code login screen: the user types a phone number, asks for a code, types the code
 * and submits it. A code request first posts the number to the server's phone-exists endpoint, and
 * only on status 200 does it keep the returned account id and ask SMSSDK to send a text. SMSSDK
 * reports back through the registered EventHandler, whose results are handed to the main thread: a
 * sent code starts CountTimer, and a verified code records the login and finishes the host
 * activity with RESULT_OK. The countdown's start time is kept in common.loginVerifyCodeStartTime
 * so onResume can redraw the remaining seconds and onDestroy can reset it.
 */
package com.quaravia.xiuxiu.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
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
import com.quaravia.xiuxiu.common.AccCommonData;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByVerifyCodeFrg extends Fragment {
    private final String TAG=LoginByVerifyCodeFrg.class.toString();


    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same key for each
     * value or the fields fall back to 0 or null.
     */
    private static final String ARG_PARAM1 = "accountId";
    private static final String ARG_PARAM2 = "presentColorMode";
    private static final String ARG_PARAM3 = "presentStyle";
    private static final String ARG_PARAM4 = "accountStr";
    private int accountId;
    private int presentColorMode;
    private int presentStyle;
    private String accountStr;

    /**
     * Built in onCreateView, started only when SMSSDK confirms a code was sent, and cancelled in
     * onDestroy.
     */
    private CountTimer countTimer;
    /**
     * Total lock-out time in milliseconds, read from resources; CountTimer, onTick's start-time
     * sum and onResume's remaining-time sum all depend on it.
     */
    private int verifyCodeReGetMillis;

    private EditText etLgPhone;
    private TextView tvLgLgButton;
    private ImageView ivAccountClear;
    private EditText etLgVerifyCode;
    private TextView tvLgGetVerifyCode;
    private EventHandler eventHandler;
    /**
     * Number captured at the last get-code click; submitting the code uses this value, not
     * whatever the phone field holds at submit time.
     */
    private String phoneNum;


    //验证手机是否已被注册
    private void checkPhoneNum(final String phone) {
        // The number goes through common.encryptionPhoneNum before sending, while SMSSDK later
        // gets the plain number.
        Map<String, Object> map = new HashMap<>();
        map.put("phoneNum", common.encryptionPhoneNum(phone));
        map.put("devSign", common.getDeviceSign(getContext()));
        map.put("devDesc", common.getDevDesc());
        // Kept for the toasts of the reply: getContext() is null once the screen is left.
        final Context context = getContext();
        HttpURLConnectionUtil.post(getContext(), "/user/checkPhoneNumIsExist", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // "timeOut" is the callback's marker for a connection timeout; anything else is
                // parsed as a JSON reply with status, data and msg.
                if (result.equals("timeOut")) {
                    // The callback may run off the main thread, so the toast is posted to a
                    // main-looper Handler.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时，请检查网络！", Toast.LENGTH_SHORT).show());
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        if (jsonObject.getInt("status") == 200) {
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            // The server's id replaces the default set in onCreateView and is what
                            // recordUserLogin receives after the code is verified.
                            accountId = dataObj.getInt("id");             //服务器端反给的
                            // "86" is the country calling code passed to SMSSDK; the outcome
                            // arrives later in eventHandler as EVENT_GET_VERIFICATION_CODE.
                            SMSSDK.getVerificationCode("86", phone);
                        } else {
                            String msg = jsonObject.getString("msg");
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged, so the user sees no message and no
                        // code is requested.
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    //检查用户协议状态    true 已同意  false 未同意
    private boolean getAtyAgreementStatus() {
        // Reads the agreement checkbox from the host activity's layout; a missing activity or
        // checkbox yields false without any feedback.
        if (getActivity() != null) {
            CheckBox cbLoginAgreement = (CheckBox) getActivity().findViewById(R.id.cbLoginAgreement);
            if (cbLoginAgreement != null && cbLoginAgreement.isChecked()) {
                return true;
            } else if (cbLoginAgreement != null) {
                // When the box exists but is unchecked, the keyboard is closed and the agreement
                // row is shaken: CycleInterpolator(4) swings the 50-pixel offset back and forth
                // four times within 200 ms.
                common.closeKeybord(getActivity());
                LinearLayout llLoginAgreement = (LinearLayout) getActivity().findViewById(R.id.llLoginAgreement);
                if (llLoginAgreement != null) {
                    llLoginAgreement.animate().translationX(50).setDuration(200)
                            .setInterpolator(new CycleInterpolator(4)).start();
                }
            }
        }
        return false;
    }

    public LoginByVerifyCodeFrg() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param accountId
     * @param presentColorMode
     * @param presentStyle
     * @param accountStr
     */
    public static LoginByVerifyCodeFrg newInstance(int accountId, int presentColorMode, int presentStyle, String accountStr) {
        LoginByVerifyCodeFrg fragment = new LoginByVerifyCodeFrg();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, accountId);
        args.putInt(ARG_PARAM2, presentColorMode);
        args.putInt(ARG_PARAM3, presentStyle);
        args.putString(ARG_PARAM4, accountStr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as with the empty constructor, the fields keep 0 and null, so color
        // mode 0 and style 0 are used.
        if (getArguments() != null) {
            accountId = getArguments().getInt(ARG_PARAM1);
            presentColorMode = getArguments().getInt(ARG_PARAM2);
            presentStyle = getArguments().getInt(ARG_PARAM3);
            accountStr = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.login_by_verify_code_frg, container, false);
        this.etLgPhone = view.findViewById(R.id.etLgAccount);
        this.tvLgLgButton = view.findViewById(R.id.tvLgLgButton);
        this.ivAccountClear = view.findViewById(R.id.ivAccountClear);
        this.etLgVerifyCode = view.findViewById(R.id.etLgVerifyCode);
        this.tvLgGetVerifyCode = view.findViewById(R.id.tvLgGetVerifyCode);
        ////////////////////////////////////////////////////////////////////////////////////////////////
        switch (presentColorMode) {
            // Mode 0 looks up a style-specific text color, e.g. presentStyle 2 reads
            // "logonAtyTextColorS2"; a missing entry falls back to dark gray, and a value
            // Color.parseColor cannot read throws IllegalArgumentException.
            case 0: {
                //系统主题
                String strColor = common.paramMap.get("logonAtyTextColorS" + presentStyle);
                if (strColor != null) {
                    etLgPhone.setTextColor(Color.parseColor(strColor));
                    etLgVerifyCode.setTextColor(Color.parseColor(strColor));
                } else {
                    etLgPhone.setTextColor(getResources().getColor(R.color.colorDarkGray));
                    etLgVerifyCode.setTextColor(getResources().getColor(R.color.colorDarkGray));
                }
                etLgPhone.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                etLgVerifyCode.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                tvLgGetVerifyCode.setTextColor(getResources().getColor(R.color.colorDarkGray));
                break;
            }
            case 1: {
                //亮色
                etLgPhone.setTextColor(getResources().getColor(R.color.colorDarkGray));
                etLgPhone.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                etLgVerifyCode.setTextColor(getResources().getColor(R.color.colorDarkGray));
                etLgVerifyCode.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                tvLgGetVerifyCode.setTextColor(getResources().getColor(R.color.colorDarkGray));
                break;
            }
            case 2: {
                //暗色
                etLgPhone.setTextColor(Color.WHITE);
                etLgPhone.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));
                etLgVerifyCode.setTextColor(Color.WHITE);
                etLgVerifyCode.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));
                tvLgGetVerifyCode.setTextColor(getResources().getColor(R.color.colorElightGray));
                break;
            }
            // Any other mode leaves the colors from the layout untouched.
            default:
                break;
        }
        /////////////////////////////////////////////////////////////////////////////////////////////////
        //监听插件
        accountId = getResources().getInteger(R.integer.nologin_accountid);
        verifyCodeReGetMillis = getResources().getInteger(R.integer.verify_code_reget_millis);
        // Ticks once per second over the resource duration.
        countTimer = new CountTimer(verifyCodeReGetMillis, 1000);

        eventHandler = new EventHandler() {
            @SuppressWarnings({"StatementWithEmptyBody", "unchecked"})
            public void afterEvent(final int event, final int result, final Object data) {
                // afterEvent can be called off the main thread, so the event, result and data are
                // packed into a Message and handled on the main looper, where views can be
                // touched.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;

                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        // A failed send only logs the Throwable, so the countdown does not start
                        // and the get-code button stays clickable.
                        if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                            if (result == SMSSDK.RESULT_COMPLETE) {
                                //短信发送成功
                                countTimer.start();         //倒计时期间不允许再发
                                // Focus moves to the code field so the user can type the received
                                // code.
                                etLgVerifyCode.requestFocus();
                            } else {
                                ((java.lang.Throwable) data).printStackTrace();
                            }
                        } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                            if (result == SMSSDK.RESULT_COMPLETE) {
                                //提交验证成功
                                //手机号已注册
                                common.recordUserLogin(getContext(), accountId, common.getDeviceSign(getContext()), new common.CommonResultCallInterface() {
                                    @Override
                                    public void callback(String result) {
                                        // The account id and the callback's result string are
                                        // stored before the activity closes, and local data is
                                        // cleared only for a positive id.
                                        UpdateAccountId.updateAccountId(getContext(), accountId, result);
                                        if (accountId > 0) {
                                            AccCommonData.clearAccLocData(getContext(), accountId);
                                        }
                                        // getActivity() is null if the fragment was detached
                                        // before the login call answered; then nothing is
                                        // finished.
                                        if(getActivity()!=null){
                                            Intent resultData=new Intent();
                                            // The caller sees RESULT_OK with an empty Intent; no
                                            // data travels back.
                                            getActivity().setResult(Activity.RESULT_OK,resultData);
                                            getActivity().finish();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(getContext(), "验证码错误", Toast.LENGTH_SHORT).show();
                                ((java.lang.Throwable) data).printStackTrace();
                            }
                        }
                        // Returning false lets the Handler fall through to its own handleMessage.
                        return false;
                    }
                }).sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eventHandler);

        etLgPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The login button is enabled only while both the phone and code fields are
                // non-empty; the clear icon follows the phone field alone, and INVISIBLE keeps its
                // layout space.
                if (s.length() > 0) {
                    if (!etLgVerifyCode.getText().toString().isEmpty()) {
                        tvLgLgButton.setEnabled(true);
                    } else {
                        tvLgLgButton.setEnabled(false);
                    }
                    ivAccountClear.setVisibility(View.VISIBLE);
                } else {
                    tvLgLgButton.setEnabled(false);
                    ivAccountClear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etLgVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the phone watcher so that editing either field re-evaluates the login
                // button.
                if (s.length() > 0) {
                    if (!etLgPhone.getText().toString().isEmpty()) {
                        tvLgLgButton.setEnabled(true);
                    } else {
                        tvLgLgButton.setEnabled(false);
                    }
                } else {
                    tvLgLgButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ivAccountClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the phone watcher, which disables the login button and
                // hides this icon.
                etLgPhone.setText("");
                etLgPhone.requestFocus();
            }
        });

        //监听按钮事件
        tvLgGetVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNum = etLgPhone.getText().toString().trim();
                // A true result from checkPhoneNumPattern is treated as a malformed number and
                // blocks the server check.
                if (common.checkPhoneNumPattern(phoneNum)) {
                    Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                } else {
                    checkPhoneNum(phoneNum);
                }
            }
        });

        //监听按钮事件
        tvLgLgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonUtils.isFastClick(-1)) {
                    return;
                }
                // Order of checks: phone, then code, then the agreement checkbox, which shakes its
                // row when unchecked.
                String verifyCodeStr = etLgVerifyCode.getText().toString().trim();
                if (etLgPhone == null) {
                    Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                    etLgPhone.requestFocus();
                    return;
                } else if (verifyCodeStr.length() == 0) {
                    Toast.makeText(getContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
                    etLgVerifyCode.requestFocus();
                    return;
                } else if (!getAtyAgreementStatus()) {
                    return;
                }
                // The outcome arrives in eventHandler as EVENT_SUBMIT_VERIFICATION_CODE.
                SMSSDK.submitVerificationCode("86", phoneNum, verifyCodeStr);
            }
        });

        // Set after the watchers are attached so the prefilled account text updates the clear icon
        // and login button straight away.
        this.etLgPhone.setText(this.accountStr);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops SMSSDK from calling into this fragment's views after it is gone.
        SMSSDK.unregisterEventHandler(eventHandler);
        countTimer.cancel();
        // Resetting to 0 makes a later onResume skip the countdown restore, since it ignores a
        // zero start time.
        common.loginVerifyCodeStartTime=0L;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countTimer != null && common.loginVerifyCodeStartTime != null && common.loginVerifyCodeStartTime != 0) {
            // Example: with a 60000 ms lock-out started at time T and now T+20000, leftMillis is
            // 40000 and the label shows "40秒".
            long leftMillis = common.loginVerifyCodeStartTime + this.verifyCodeReGetMillis - System.currentTimeMillis();
            if (leftMillis > 1) {
                // Calling onTick directly only redraws the label and disables the button; it does
                // not restart the timer itself.
                countTimer.onTick(leftMillis);
            }
        }
    }

    //第二个参数是固定的
    class CountTimer extends CountDownTimer {
        /**
         * CountDownTimer
         *
         * @param millisInFuture    倒计时的总时间
         * @param countDownInterval 倒计时的频率 millisUntilFinished
         */
        CountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 59999 ms shows as "59秒".
            String s = String.format(Locale.CHINA, "%d秒", millisUntilFinished / 1000);
            tvLgGetVerifyCode.setText(s);
            tvLgGetVerifyCode.setClickable(false);
            // Stores the moment the countdown began: now + remaining − total; e.g. total 60000 and
            // 45000 left at time N gives N−15000, which onResume turns back into 45000.
            common.loginVerifyCodeStartTime = System.currentTimeMillis() + millisUntilFinished - verifyCodeReGetMillis;
        }

        @Override
        public void onFinish() {
            String s2 = TAG;
            tvLgGetVerifyCode.setText("重新获取");
            // Re-enables the button that onTick made unclickable.
            tvLgGetVerifyCode.setClickable(true);
        }

    }


}
