/*
 * Shows a SeekBar vertically by keeping the horizontal widget and swapping its axes. Measured
 * width and height are exchanged, the canvas is rotated -90 degrees before drawing, and touch Y is
 * mapped to progress with the minimum at the bottom. Sizes reaching the parent are passed with
 * width and height swapped, so it lays out the track as if horizontal.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

//继承AppCompatSeekBar。
public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class sees the view's height as its width, so its track runs along the long
        // vertical side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The base measures as a horizontal bar; the swap makes the view occupy the transposed
        // size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);          //逆时针旋转90度。默认位置是水平0度时最小在左边，旋转后是最小在底部。因为宽和高颠倒了，所以在onMeasure()交换了。
        // After the -90 rotation about the origin the content lies above the view; shifting by
        // -height along the rotated x axis moves it back into bounds.
        c.translate(-getHeight(), 0);     //表示在画布方向上要移动的x和y值。

        super.onDraw(c);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // 触摸进度条时移动进度
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                performClick();
                // Example: max 100, height 200, touch at y=50 gives 100 - 100*50/200 = 75; y=0
                // gives max and y=200 gives 0.
                setProgress((int) (getMax() - (getMax() * event.getY() / getHeight()))); //它能将坐标点的值与滑动条相符。点在下面最小在最下面，与滑动条一致。
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                setProgress((int) (getMax() - (getMax() * event.getY() / getHeight())));
                break;
            default:
                // Other actions, such as CANCEL, are handled by the base class.
                return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running the size change with the current size makes the base recompute the thumb
        // position for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);                   //所有的getWidth()与getHeight()都已经是旋转前的view值。与用户所看到的倒翻。
    }
}
