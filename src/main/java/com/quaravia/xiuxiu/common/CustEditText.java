/*
 * Watches context-menu actions and calls the listener only for the two paste ids, then lets the
 * normal handling run.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * 粘贴之前先通知监听，让它知道下一次改动是粘贴进来的文字。
 */
public class CustEditText extends AppCompatEditText {
    private CustEditTextCallInterface listener;

    public interface CustEditTextCallInterface {
        void onCustEditTextCall();
    }

    public CustEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(CustEditTextCallInterface listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The listener fires before super performs the paste; other items such as cut or copy pass
        // through untouched.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && listener != null) {
            listener.onCustEditTextCall();
        }
        return super.onTextContextMenuItem(id);
    }
}
