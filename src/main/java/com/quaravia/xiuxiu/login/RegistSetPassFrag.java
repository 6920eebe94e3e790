/*
 * Second step of a registration flow: the user types a new password twice, and on a successful
 * server update the screen slides on to the head-picture step. newInstance packs the account id,
 * colour mode and style into the arguments. onCreate restores them into fields, and onCreateView
 * uses them to colour the views and wire the listeners. The confirm button validates both entries,
 * Base64-encodes the password and hands it to updateMyInfoValue, which posts it to "/my/setMyInfo"
 * and advances only when the reply's status is 200. The title-bar skip button jumps to the same
 * next step without sending anything.
 */
package com.quaravia.xiuxiu.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistSetPassFrag extends Fragment {
    /**
     * Bundle keys shared by newInstance (writer) and onCreate (reader); changing one side alone
     * makes the values read back as 0.
     */
    private static final String ARG_PARAM1 = "accountId";
    private static final String ARG_PARAM2 = "presentColorMode";
    private static final String ARG_PARAM3 = "presentStyle";

    /**
     * Restored from arguments in onCreate and passed unchanged to RegistSetHeadPicFrag, so the
     * next step keeps the same account, colour mode and style.
     */
    private int accountId;
    private int presentColorMode;
    private int presentStyle;

    private Context context;

    private EditText etRegSetPass, etRegSetPass2;
    private ImageView ivRegSetPassClear, ivRegSetPassClear2;
    private CheckBox cbRegSetPassVisible, cbRegSetPassVisible2;
    private TextView tvRegSetPassConform;

    public RegistSetPassFrag() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments Bundle rather than fields because the framework keeps arguments
     * when it recreates the fragment, and onCreate reads them back from there.
     */
    public static RegistSetPassFrag newInstance(int accountId, int presentColorMode, int presentStyle) {
        RegistSetPassFrag fragment = new RegistSetPassFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, accountId);
        args.putInt(ARG_PARAM2, presentColorMode);
        args.putInt(ARG_PARAM3, presentStyle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the request map from the given property and value plus this device's sign and
     * description, then posts it asynchronously. The navigation happens inside the callback, so
     * the screen only moves on after the server answers with status 200.
     */
    private void updateMyInfoValue(int id, String property, Object value, final int type) {
        Map myMap = new HashMap<String, Object>();
        myMap.put("id", id);
        myMap.put("property", property);
        myMap.put("value", value);
        myMap.put("devSign", common.getDeviceSign(context));
        myMap.put("devDesc", common.getDevDesc());

        HttpURLConnectionUtil.post(getContext(), "/my/setMyInfo", myMap, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // "timeOut" is the result string the HTTP helper's callback is checked against for
                // a timeout; the toast is posted to the main looper so it is shown from the UI
                // thread whatever thread runs the callback.
                if (result.equals("timeOut")) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int status = jsonObject.getInt("status");

                        // Any other status, or JSON without an int "status", leaves the user on
                        // this screen with no message; a parse failure only prints the stack
                        // trace.
                        if (status == 200) {
                            RegistSetHeadPicFrag fragNext = RegistSetHeadPicFrag.newInstance(accountId, presentColorMode, presentStyle);
                            // The reply can arrive after the fragment has been detached, when
                            // getActivity() returns null; navigation is then skipped instead of
                            // throwing.
                            if (getActivity() != null) {
                                // The four animations are enter, exit, pop-enter and pop-exit.
                                // addToBackStack lets the back key slide back to this password
                                // step.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(
                                                R.anim.frag_slide_right_in, R.anim.frag_slide_left_out,
                                                R.anim.frag_slide_left_in, R.anim.frag_slide_right_out
                                        )
                                        .replace(R.id.flReg, fragNext)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built with the bare constructor instead of
        // newInstance; the three ints then stay 0.
        if (getArguments() != null) {
            accountId = getArguments().getInt(ARG_PARAM1);
            presentColorMode = getArguments().getInt(ARG_PARAM2);
            presentStyle = getArguments().getInt(ARG_PARAM3);
        }
        // Cached here for the toasts and for the device-sign lookup in updateMyInfoValue.
        context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.regist_set_pass_frag, container, false);
        etRegSetPass = view.findViewById(R.id.etRegSetPass);
        cbRegSetPassVisible = view.findViewById(R.id.cbRegSetPassVisible);
        ivRegSetPassClear = view.findViewById(R.id.ivRegSetPassClear);
        etRegSetPass2 = view.findViewById(R.id.etRegSetPass2);
        cbRegSetPassVisible2 = view.findViewById(R.id.cbRegSetPassVisible2);
        ivRegSetPassClear2 = view.findViewById(R.id.ivRegSetPassClear2);

        tvRegSetPassConform = view.findViewById(R.id.tvRegSetPassConform);

        TextView tvTitleBack = view.findViewById(R.id.tvTitleBarBackThree);
        TextView tvTitleButton = view.findViewById(R.id.tvTitleBarButtonThree);
        TextView tvTitleTitle = view.findViewById(R.id.tvTitleBarTitleThree);
        tvTitleTitle.setText(getResources().getString(R.string.setPassword));
        tvTitleButton.setText(getResources().getString(R.string.skip));

        ConstraintLayout rlTitle = view.findViewById(R.id.rlRegTitle);
        // Top padding equal to the status bar height keeps the title bar from being drawn under
        // the status bar.
        rlTitle.setPadding(0, common.getStatusBarHeight(context), 0, 0);

        ConstraintLayout clRegAtyPassBack = view.findViewById(R.id.clRegSetPass);
        // Configured colours are looked up by style suffix, e.g. presentStyle 2 reads
        // "registFragBackColorS2". The value is trimmed because Color.parseColor throws
        // IllegalArgumentException on text it cannot parse; without a configured value the
        // layout's own background stays.
        String color = common.paramMap.get("registFragBackColorS" + presentStyle);
        if (color != null) {
            clRegAtyPassBack.setBackgroundColor(Color.parseColor(color.trim()));
        }
//editText
        switch (presentColorMode) {
            // Mode 0 prefers the configured text colour and falls back to dark gray; mode 1 is
            // fixed dark gray and mode 2 is white with translucent white hints. Any other mode
            // keeps the layout's colours.
            case 0:
                color = common.paramMap.get("registAtyTextColorS" + presentStyle);
                if (color != null) {
                    etRegSetPass.setTextColor(Color.parseColor(color));
                    etRegSetPass2.setTextColor(Color.parseColor(color));
                } else {
                    etRegSetPass.setTextColor(getResources().getColor(R.color.colorDarkGray));
                    etRegSetPass2.setTextColor(getResources().getColor(R.color.colorDarkGray));
                }
                etRegSetPass.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                etRegSetPass2.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                break;
            case 1:
                etRegSetPass.setTextColor(getResources().getColor(R.color.colorDarkGray));
                etRegSetPass.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                etRegSetPass2.setTextColor(getResources().getColor(R.color.colorDarkGray));
                etRegSetPass2.setHintTextColor(getResources().getColor(R.color.colorDarkHalfTrans));
                break;
            case 2:
                etRegSetPass.setTextColor(Color.WHITE);
                etRegSetPass.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));
                etRegSetPass2.setTextColor(Color.WHITE);
                etRegSetPass2.setHintTextColor(getResources().getColor(R.color.colorWhiteTrans));
                break;
        }

        // Caps the field at the passwd_length resource; characters beyond it are rejected as they
        // are typed or pasted.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.passwd_length))};
        etRegSetPass.setFilters(filters);

        etRegSetPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirm button is enabled only while both fields hold text. Example: "a"
                // here with the second field empty leaves it disabled but shows the clear icon;
                // deleting back to "" disables it and hides the icon, and the early return stops
                // the icon being shown again.
                if (s.length() > 0 && !etRegSetPass2.getText().toString().isEmpty()) {
                    tvRegSetPassConform.setEnabled(true);
                } else if (s.length() <= 0) {
                    tvRegSetPassConform.setEnabled(false);
                    ivRegSetPassClear.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    tvRegSetPassConform.setEnabled(false);
                }
                ivRegSetPassClear.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clearing fires the text watcher above, which disables confirm and hides this icon; focus
        // is then moved back so the user can retype at once.
        ivRegSetPassClear.setOnClickListener((view1) -> {
            etRegSetPass.setText("");
            if (etRegSetPass.isFocused() == false) {
                etRegSetPass.requestFocus();
            }
        });

        // Toggle between hidden (129) and visible (145) password input
        cbRegSetPassVisible.setOnClickListener((view1) -> {
            // 129 equals TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, the same value set in the
            // second branch, so repeated taps alternate between the two states. Any other input
            // type leaves the field and checkbox untouched.
            if (etRegSetPass.getInputType() == 129) {
                etRegSetPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                cbRegSetPassVisible.setChecked(true);
            } else if (etRegSetPass.getInputType() == 145) {
                etRegSetPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                cbRegSetPassVisible.setChecked(false);
            } else {
                return;
            }
            // Puts the caret after the last character once the input type has been swapped.
            etRegSetPass.setSelection(etRegSetPass.length());
        });

        InputFilter[] filters2 = new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.passwd_length))};
        etRegSetPass2.setFilters(filters2);

        // Mirror of the first watcher, checking the first field for the enable rule and driving
        // the second clear icon.
        etRegSetPass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && !etRegSetPass.getText().toString().isEmpty()) {
                    tvRegSetPassConform.setEnabled(true);
                } else if (s.length() <= 0) {
                    tvRegSetPassConform.setEnabled(false);
                    ivRegSetPassClear2.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    tvRegSetPassConform.setEnabled(false);
                }
                ivRegSetPassClear2.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ivRegSetPassClear2.setOnClickListener((view1) -> {
            etRegSetPass2.setText("");
            if (etRegSetPass2.isFocused() == false) {
                etRegSetPass2.requestFocus();
            }
        });

        // Same toggle as for the first field, with the caret reset inside each branch instead of
        // after them.
        cbRegSetPassVisible2.setOnClickListener((view1) -> {
            if (etRegSetPass2.getInputType() == 129) {
                etRegSetPass2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                cbRegSetPassVisible2.setChecked(true);
                etRegSetPass2.setSelection(etRegSetPass2.length());
            } else if (etRegSetPass2.getInputType() == 145) {
                etRegSetPass2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                cbRegSetPassVisible2.setChecked(false);
                etRegSetPass2.setSelection(etRegSetPass2.length());
            } else {
                return;
            }
        });

        tvRegSetPassConform.setOnClickListener((view1) -> {
            // Both entries are trimmed before comparison, so " abc123" and "abc123" count as the
            // same password.
            String password = etRegSetPass.getText().toString().trim();
            String password2 = etRegSetPass2.getText().toString().trim();
            // The checks run in order and only the first that matches shows its toast. The update
            // request is sent only when none of them match.
            if (common.isPassword(password)) {
                Toast.makeText(context, "密码至少要包含字母、数字，且长度6位以上！", Toast.LENGTH_SHORT).show();
            } else if (!password.equals(password2)) {
                Toast.makeText(context, "输入密码不一致！", Toast.LENGTH_SHORT).show();
            } else if (password.equals("") || password.length() == 0) {
                Toast.makeText(context, "密码不能为空！", Toast.LENGTH_SHORT).show();
            } else {
                // Base64.DEFAULT wraps long output and ends it with a newline, so the server
                // receives exactly that string.
                String passwordBase64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
                updateMyInfoValue(accountId, "passwd", passwordBase64, -1);
            }
        });

        // Skip opens the same next step with the same animations, and the password is never sent.
        tvTitleButton.setOnClickListener((onClickView) -> {
            RegistSetHeadPicFrag fragNext = RegistSetHeadPicFrag.newInstance(accountId, presentColorMode, presentStyle);
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                R.anim.frag_slide_right_in, R.anim.frag_slide_left_out,
                                R.anim.frag_slide_left_in, R.anim.frag_slide_right_out
                        )
                        .replace(R.id.flReg, fragNext)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Delegates to the activity's back handling, which pops the back stack when this fragment
        // was added through it.
        tvTitleBack.setOnClickListener((onClickView) -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
