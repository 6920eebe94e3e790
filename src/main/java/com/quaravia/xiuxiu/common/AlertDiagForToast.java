/*
 * An AlertDialog shaped like a toast: one line of text from a layout, with no dimming, a
 * transparent background and no close on an outside touch. It sits at the bottom center or the
 * center of the screen. Each constructor passes its arguments to the matching AlertDialog
 * constructor and then to init. When showTime is positive, show schedules a dismiss that many
 * milliseconds later on the main looper.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;

public class AlertDiagForToast extends AlertDialog {
    //位置标志，底部显示
    public static final int TOAST_DIAG_GRAVITY_BOTTOM=0;
    //中心显示
    public static final int TOAST_DIAG_GRAVITY_CENTER=1;

    //显示文本
    private TextView tvDiagText;
    //显示时间(毫秒），0 为不自动消失
    private int showTime;

    public AlertDiagForToast(@NonNull Context context,String text, int showTime, int gravity) {
        super(context);
        init(context,text,showTime,gravity);
    }

    public AlertDiagForToast(@NonNull Context context,String text, int showTime, int gravity, int themeResId) {
        super(context, themeResId);
        init(context,text,showTime,gravity);
    }

    public AlertDiagForToast(@NonNull Context context, String text,int showTime, int gravity, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context,text,showTime,gravity);
    }

    private void init(Context context,String text, int showTime,int gravity){
        this.showTime=showTime;
        //不能点空白处消失
        setCanceledOnTouchOutside(false);
        //设置界面
        View view=View.inflate(context.getApplicationContext(), R.layout.diag_for_toast,null);
        // The view is set before the dialog is shown, so it is used when the dialog builds its
        // content.
        setView(view);
        //设置阴影和位置
        Window window=getWindow();
        if(window!=null){
            //去阴影
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Any value other than TOAST_DIAG_GRAVITY_BOTTOM gives the center position.
            int position=(gravity==TOAST_DIAG_GRAVITY_BOTTOM)?Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL:Gravity.CENTER;
            window.getAttributes().gravity=position;
        }
        //设置textview
        tvDiagText=(TextView)view.findViewById(R.id.tv_dialog);
        tvDiagText.setText(text);
    }


    /**
     * 设置显示位置
     */
    public void setGravity(int gravity){
        Window window=getWindow();
        if(window!=null){
            // Uses the same mapping as init: bottom-center for TOAST_DIAG_GRAVITY_BOTTOM and
            // center for anything else.
            int position=(gravity==TOAST_DIAG_GRAVITY_BOTTOM)?Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL:Gravity.CENTER;
            window.getAttributes().gravity=position;
        }
    }

    /**
     * 设置显示内容
     */
    public void setShowText(String text){
        tvDiagText.setText(text);
    }

    /**
     * 设置显示时间
     */
    public void setShowTime(int showTime){
        // The new time only affects later calls to show, because the timer is set there.
        this.showTime=showTime;
    }


    public void setTvDiagText(String text){
        tvDiagText.setText(text);
    }

    @Override
    public void show() {
        super.show();
        //定时销毁
        if(showTime>0){
            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if(message.what==1111){
                        AlertDiagForToast.this.dismiss();
                    }
                    return false;
                }
            }).sendEmptyMessageDelayed(1111,showTime);
        }
    }


}
