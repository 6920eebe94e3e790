/*
 * A LinearLayout that inflates a password field and a checkbox into itself. Toggling the checkbox
 * switches the field between masked and visible password input. getEtPass exposes the field, and
 * getEtPassString returns its current text.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quaravia.xiuxiu.R;

/**
 * 密码输入框：输入框加一个显示/隐藏密码的勾选框。
 */
public class PasswdEditText extends LinearLayout {
    private final EditText etPass;

    public PasswdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // attachToRoot true adds the inflated views directly under this layout, so the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.passwd_edit_text, this, true);
        etPass = findViewById(R.id.etPasswdEdit);
        final CheckBox cbPassVisible = findViewById(R.id.cbPasswdVisible);
        cbPassVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both input types keep TYPE_CLASS_TEXT; only the variation decides whether the
                // characters are masked.
                if (cbPassVisible.isChecked()) {
                    etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // 改输入类型会移动光标，放回末尾
                etPass.setSelection(etPass.length());
            }
        });
    }

    public EditText getEtPass() {
        return etPass;
    }

    public String getEtPassString() {
        return etPass.getText().toString();
    }
}
