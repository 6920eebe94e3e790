/*
 * Shows the password login form inside the login activity: newInstance packs the color mode, style
 * and account text into arguments, onCreate unpacks them, and onCreateView builds and wires the
 * form. Two text watchers keep the login button enabled only while both fields have text, and show
 * each clear icon only while its own field has text. Tapping the button first checks the host
 * activity's agreement checkbox. It then Base64-encodes the password and posts it with the account
 * and device data to /user/loginByPass. On status 200 it stores the account and finishes the host
 * with RESULT_OK; other replies are shown as a toast.
 */
package com.quaravia.xiuxiu.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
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

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.AccCommonData;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//密码登录
public class LoginByPassFrag extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "presentColorMode";
    private static final String ARG_PARAM3 = "presentStyle";
    private static final String ARG_PARAM4 = "accountStr";

    private int presentColorMode;
    private int presentStyle;
    private String accountStr;
    /**
     * account and passwd hold the trimmed values of the last login attempt; account may be
     * rewritten by encryptionPhoneNum before it is sent.
     */
    private String account;
    private String passwd;

    private TextView tvLgLgButton;
    private EditText etLgAccount;
    private EditText etLgPass;
    private ImageView ivAccountClear;
    private ImageView ivPassClear;
    private CheckBox cbLgPassVisible;

    /**
     * Reads cbLoginAgreement from the host activity's layout, not from this fragment, and returns
     * true only when it is checked. When the box exists but is unchecked, it closes the keyboard
     * and shakes llLoginAgreement: translationX to 50 px over 200 ms with CycleInterpolator(4),
     * which gives four back-and-forth swings toward the box. With no host or no checkbox it
     * returns false without any feedback.
     */
    private boolean getAtyAgreementStatus() {
        if (getActivity() == null) {
            return false;
        }
        CheckBox cbLoginAgreement = getActivity().findViewById(R.id.cbLoginAgreement);
        if (cbLoginAgreement != null && cbLoginAgreement.isChecked()) {
            return true;
        } else {
            if (cbLoginAgreement != null) {
                common.closeKeybord(getActivity());
                LinearLayout llLoginAgreement = getActivity().findViewById(R.id.llLoginAgreement);
                if (llLoginAgreement != null) {
                    llLoginAgreement.animate().translationX(50).setDuration(200).setInterpolator(new CycleInterpolator(4)).start();
                }
            }
        }
        return false;
    }

    public LoginByPassFrag() {
        // Required empty public constructor
    }

    /**
     * Arguments go in a Bundle so the fragment manager can rebuild the fragment with the same
     * values after recreation.
     */
    public static LoginByPassFrag newInstance(String param1, int presentColorMode, int presentStyle, String accountStr) {
        LoginByPassFrag fragment = new LoginByPassFrag();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, presentColorMode);
        args.putInt(ARG_PARAM3, presentStyle);
        args.putString(ARG_PARAM4, accountStr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: mode 0, style 0 and a null account.
        if (getArguments() != null) {
            presentColorMode = getArguments().getInt(ARG_PARAM2);
            presentStyle = getArguments().getInt(ARG_PARAM3);
            accountStr = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frg = inflater.inflate(R.layout.login_by_pass_frag, container, false);
        etLgAccount = frg.findViewById(R.id.etLgAccount);
        etLgPass = frg.findViewById(R.id.etLgPass);
        tvLgLgButton = frg.findViewById(R.id.tvLgLgButton);
        ivAccountClear = frg.findViewById(R.id.ivAccountClear);
        ivPassClear = frg.findViewById(R.id.ivPassClear);
        cbLgPassVisible = frg.findViewById(R.id.cbLgPassVisible);

        InputFilter[] arr = new InputFilter[1];
        // Caps password input at the passwd_length integer resource; longer pastes are cut to that
        // length.
        arr[0] = new InputFilter.LengthFilter(this.getResources().getInteger(R.integer.passwd_length));
        etLgPass.setFilters(arr);

        // 0: default style colors, 1: light, 2: dark
        switch (presentColorMode){
            case 0:
                // Unlike the activity's background color, this value is parsed as is, without
                // trim.
                String temp = common.paramMap.get("logonAtyTextColorS" + presentStyle);
                if (temp != null) {
                    etLgAccount.setTextColor(Color.parseColor(temp));
                    etLgPass.setTextColor(Color.parseColor(temp));
                } else{
                    etLgAccount.setTextColor(getResources().getColor(R.color.colorDarkGray));
                    etLgPass.setTextColor(getResources().getColor(R.color.colorDarkGray));
                }

                etLgAccount.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                etLgPass.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                break;
            case 1:
                etLgAccount.setTextColor(getResources().getColor(R.color.colorDarkGray));
                etLgAccount.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));

                etLgPass.setTextColor(getResources().getColor(R.color.colorDarkGray));
                etLgPass.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                break;
            // Dark mode uses white text and translucent white hints.
            case 2:
                etLgAccount.setTextColor(Color.WHITE);
                etLgAccount.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));

                etLgPass.setTextColor(Color.WHITE);
                etLgPass.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));
                break;
        }

        etLgAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: account "abc" with an empty password disables the button but shows the
                // account clear icon; clearing the account hides the icon and returns before the
                // icon line below.
                if (s.length() > 0 && !etLgPass.getText().toString().isEmpty()) {
                    tvLgLgButton.setEnabled(true);
                } else if(s.length() > 0) {
                    tvLgLgButton.setEnabled(false);
                }else{
                    tvLgLgButton.setEnabled(false);
                    ivAccountClear.setVisibility(View.INVISIBLE);
                    return;
                }
                ivAccountClear.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etLgPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror of the account watcher with the fields swapped, so whichever field
                // changes last decides the button state from both fields.
                if (s.length() > 0 && !etLgAccount.getText().toString().isEmpty()) {
                    tvLgLgButton.setEnabled(true);
                } else if(s.length() > 0) {
                    tvLgLgButton.setEnabled(false);
                }else{
                    tvLgLgButton.setEnabled(false);
                    ivPassClear.setVisibility(View.INVISIBLE);
                    return;
                }
                ivPassClear.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ivAccountClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which disables the button and hides this
                // icon.
                etLgAccount.setText("");
                etLgAccount.requestFocus();
            }
        });

        ivPassClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etLgPass.setText("");
                etLgPass.requestFocus();
            }
        });

        cbLgPassVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only between the two exact text-password input types; any other input
                // type leaves the field and checkbox unchanged and skips moving the cursor.
                if (etLgPass.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    etLgPass.setInputType((InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT));
                    cbLgPassVisible.setChecked(true);
                }else if (etLgPass.getInputType() == (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT)){
                    etLgPass.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    cbLgPassVisible.setChecked(false);
                }else{
                    return;
                }
                // Puts the cursor back at the end of the text after the input type changes.
                etLgPass.setSelection(etLgPass.length());
            }
        });

        //密码登录
        tvLgLgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ButtonUtils.isFastClick(-1) is true, the tap is dropped before any check or
                // request.
                if (ButtonUtils.isFastClick(-1))
                    return;
                if (LoginByPassFrag.this.getAtyAgreementStatus()) {
                    account = etLgAccount.getText().toString().trim();
                    passwd = etLgPass.getText().toString().trim();

                    // Base64.DEFAULT appends a newline to the encoded text, and the password bytes
                    // use the platform default charset.
                    byte[] encodeData = Base64.encode(passwd.getBytes(), Base64.DEFAULT);
                    String encodeStr = new String(encodeData);
                    final Map<String, Object> params = new HashMap<>();

                    if (!account.isEmpty()) {
                        // Accounts starting with a letter are sent as typed; any other first
                        // character, such as a leading digit, routes the account through
                        // common.encryptionPhoneNum. An empty account skips the check and is sent
                        // empty.
                        char c1 = account.charAt(0);
                        if (!((c1 >= 'a' && c1 <= 'z') || (c1 >= 'A' && c1 <= 'Z'))) {
                            account = common.encryptionPhoneNum(account);
                        }
                    }

                    params.put("account", account);
                    params.put("passwd", encodeStr);
                    // The device sign and device description from common are sent along with the
                    // credentials.
                    params.put("devSign", common.getDeviceSign(getContext()));
                    params.put("devDesc", common.getDevDesc());

                    // Kept for the toasts of the reply: getContext() is null once the screen is left.
                    final Context context = getContext();
                    HttpURLConnectionUtil.post(getContext(), "/user/loginByPass", params, null, null, new HttpURLConnectionUtil.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            // "timeOut" is the callback's marker for a timed-out request.
                            if (result.equals("timeOut")) {
                                // Posted to the main looper so the toast is shown from the UI
                                // thread, whatever thread runs the callback.
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时，请检查网络！", Toast.LENGTH_SHORT).show());
                            } else {
                                try {
                                    // The reply must be a JSON object with an integer status; a
                                    // missing field or a malformed body throws JSONException and
                                    // ends in the catch below.
                                    JSONObject jsonObject = new JSONObject(result.toString());
                                    int status = jsonObject.getInt("status");
                                    if (status == 200) {
                                        // A 200 reply carries data as an array: element 0 is an
                                        // object whose id is the account id, and element 1 is the
                                        // account name string.
                                        JSONArray dataArr = jsonObject.getJSONArray("data");
                                        JSONObject userObject = dataArr.getJSONObject(0);
                                        int accId = userObject.getInt("id");
                                        String accountName = dataArr.getString(1);
                                        UpdateAccountId.updateAccountId(getContext(), accId,accountName);

                                        // Local account data is cleared only for ids of 0 or more.
                                        if (accId > -1)
                                            AccCommonData.clearAccLocData(getContext(), accId);

                                        // RESULT_OK reports success to whoever started the login
                                        // screen for a result; when no host remains, nothing is
                                        // finished.
                                        if (getActivity() != null) {
                                            Intent getIntent = new Intent();
                                            getActivity().setResult(Activity.RESULT_OK, getIntent);
                                            getActivity().finish();
                                        }
                                    } else {
                                        // Any other status shows the msg text from the reply.
                                        String msg = jsonObject.getString("msg");
                                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
                                    }
                                } catch (JSONException e) {
                                    // A bad reply is only logged; the user sees no message and
                                    // stays on the form.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });

        // Set after the watchers are attached, so a prefilled account also shows its clear icon
        // and updates the button state.
        etLgAccount.setText(accountStr);

        return frg;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
