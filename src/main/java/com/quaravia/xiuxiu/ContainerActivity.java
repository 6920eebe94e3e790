/*
 * Base activity that makes the window lay its content out under a transparent status bar;
 * subclasses read the bar height from getStatusBarHeight to pad their own title bars.
 */
package com.quaravia.xiuxiu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quaravia.xiuxiu.common.common;

/**
 * 各页面的基类：内容画到透明状态栏下面，子类按状态栏高度给自己的标题栏留出上边距。
 */
public class ContainerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The translucent-status flag is cleared and the draw-backgrounds flag set because
        // setStatusBarColor only takes effect under that combination; the layout flags then let
        // content reach the top edge.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 状态栏高度(px)，与 common.getStatusBarHeight 相同。
     */
    public static int getStatusBarHeight(Context context) {
        return common.getStatusBarHeight(context);
    }
}
