/*
 * Horizontal toolbar that inflates its own layout, sizes its inner bar to a fraction of the screen
 * width, and routes icon taps to one registered listener as integer codes. Tapping the logo
 * instead slides the whole toolbar sideways, and a second tap slides it back. Callers can change
 * the bar's background, the icon tint and which of the home or message icons is shown.
 */
package com.quaravia.xiuxiu.toolbar;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaravia.xiuxiu.R;

public class AniToolBar extends LinearLayout implements View.OnClickListener {

    private View view;
    private ImageView tvAniBarHome, tvAniBarSearch, tvAniBarSetup;
    private ImageView tvAniBarMessage;
    private LinearLayout llAniToolBar;

    /**
     * Width in pixels of the decoded logo bitmap, read when the field is initialized after the
     * superclass constructor; the slide keeps this much of the toolbar uncovered.
     */
    private final int logoWidth = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_logo_white_little).getWidth();
    private OnAniToolBarClickListener OnAniToolBarClickListener;

    public AniToolBar(Context context) {
        super(context);
        init(context);
    }

    public AniToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true, inflate returns the root, so view is this toolbar itself
        // and the slide animation moves the whole widget.
        view = inflater.inflate(R.layout.ani_tool_bar, this, true);
        ImageView logo = findViewById(R.id.tvAniBarLogo);
        tvAniBarHome = findViewById(R.id.tvAniBarHomePage);
        tvAniBarSearch = findViewById(R.id.tvAnibarSearch);
        tvAniBarSetup = findViewById(R.id.tvAniBarSetup);
        llAniToolBar = findViewById(R.id.llAniToolBar);
        tvAniBarMessage = findViewById(R.id.tvAniBarMessage);
        // 設定Bar的寬度
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            // If there is no window manager, widthPixels stays 0 and the bar below gets zero
            // width.
            manager.getDefaultDisplay().getMetrics(metrics);
        }
        int width = metrics.widthPixels;
        // The cast requires the bar's layout params to be LinearLayout.LayoutParams.
        LayoutParams params = (LayoutParams) llAniToolBar.getLayoutParams();
        // Integer math truncates, so a 1080-pixel-wide screen gives 4320 / 7 = 617 pixels.
        params.width = width * 4 / 7;
        llAniToolBar.setLayoutParams(params);
        // 設定點擊事件
        logo.setOnClickListener(this);
        tvAniBarHome.setOnClickListener(this);
        tvAniBarSearch.setOnClickListener(this);
        tvAniBarSetup.setOnClickListener(this);
        tvAniBarMessage.setOnClickListener(this);
    }

    public AniToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Toggles the slide based on the current translation: any nonzero offset animates back to 0,
     * and 0 animates to width minus logo width. For a 600-pixel view and an 80-pixel logo, the
     * toolbar moves 520 pixels right.
     */
    private void anitoolbarMove() {
        int offset = view.getWidth() - logoWidth;
        ObjectAnimator animator = null;
        float start = view.getTranslationX();
        if (view.getTranslationX() != 0) {
            animator = ObjectAnimator.ofFloat(view, "translationX", new float[]{start, 0});
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(300);
            // Auto-cancel stops another running translationX animator on this view, so a return
            // slide can interrupt an outward one.
            animator.setAutoCancel(true);
        } else {
            animator = ObjectAnimator.ofFloat(view, "translationX", new float[]{start, offset})
                    .setDuration(300);
        }
        animator.start();
    }

    public Drawable getAniBackupGroup() {
        return llAniToolBar.getBackground();
    }

    public ImageView getTvAniBarMessage() {
        return tvAniBarMessage;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onClick(View v) {
        // The logo toggles the slide; the other icons send codes: home 1, search 2, setup 3,
        // message 4.
        switch (v.getId()) {
            case R.id.tvAniBarLogo:
                anitoolbarMove();
                break;
            case R.id.tvAniBarHomePage:
                OnAniToolBarClickListener.OnAniToolBarClick(1);
                break;
            case R.id.tvAniBarMessage:
                OnAniToolBarClickListener.OnAniToolBarClick(4);
                break;
            case R.id.tvAnibarSearch:
                OnAniToolBarClickListener.OnAniToolBarClick(2);
                break;
            case R.id.tvAniBarSetup:
                OnAniToolBarClickListener.OnAniToolBarClick(3);
                break;
            default:
                break;
        }
    }

    public void setAniBackupGroup(Drawable drawable) {
        llAniToolBar.setBackground(drawable);
    }

    public void setButtonTintColor(int color) {
        tvAniBarHome.setImageTintList(ColorStateList.valueOf(color));
        tvAniBarSearch.setImageTintList(ColorStateList.valueOf(color));
        tvAniBarMessage.setImageTintList(ColorStateList.valueOf(color));
        tvAniBarSetup.setImageTintList(ColorStateList.valueOf(color));
    }

    public void setBackgoundColor(int color) {
        llAniToolBar.setBackgroundColor(color);
    }

    public void setMode(String mode) {
        // The string "single" shows the message icon and hides home. Any other value does the
        // reverse, so only one of the two is visible after each call.
        if (mode.equals("single")) {
            tvAniBarHome.setVisibility(GONE);
            tvAniBarMessage.setVisibility(VISIBLE);
        } else {
            tvAniBarHome.setVisibility(VISIBLE);
            tvAniBarMessage.setVisibility(GONE);
        }
    }

    public void setOnAniToolBarClickListener(com.quaravia.xiuxiu.toolbar.AniToolBar.OnAniToolBarClickListener onAniToolBarClickListener) {
        OnAniToolBarClickListener = onAniToolBarClickListener;
    }

    public interface OnAniToolBarClickListener {
        void OnAniToolBarClick(int what);
    }
}
