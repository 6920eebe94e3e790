/*
 * Implements a button the user can drag anywhere inside its parent. A finger that moves within the
 * touch slop counts as a tap, and one that moves beyond it counts as a drag. onTouchEvent records
 * the raw finger position and the view position on ACTION_DOWN and moves the view by the raw delta
 * while dragging. On ACTION_UP it calls performClick only if no drag happened, and performClick
 * forwards to the OnMyListener when the button is clickable.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 可以随手拖动的悬浮按钮，用户可把它挪开以免挡住内容。没拖动的点击调用 OnMyListener.myClick()；
 * setClickable(false) 时只能拖动，不响应点击。
 */
public class MovableImageButton extends AppCompatImageButton {
    private OnMyListener onMyListener;
    private final int touchSlop;
    /**
     * Raw screen coordinates are used because the view moves under the finger, which would shift
     * view-relative coordinates.
     */
    private float downRawX, downRawY;
    /**
     * The view position at the down event; each move places the view at this position plus the
     * finger's total offset.
     */
    private float downX, downY;
    private boolean isDrag;

    public interface OnMyListener {
        void myClick();
    }

    public MovableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 与 setOnClickListener 一样，设置监听时按钮变为可点击。
     */
    public void setOnMyClickListener(OnMyListener onMyListener) {
        if (!isClickable()) {
            setClickable(true);
        }
        this.onMyListener = onMyListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = getX();
                downY = getY();
                isDrag = false;
                // The pressed state shows only when clickable, so a drag-only button gives no tap
                // feedback.
                setPressed(isClickable());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Example: with a slop of 16, a move of (10, 12) has length about 15.6 and stays a
                // tap, while (12, 12) gives about 17 and starts a drag.
                if (!isDrag && Math.hypot(dx, dy) > touchSlop) {
                    isDrag = true;
                    setPressed(false);
                    if (getParent() != null) {
                        // Once dragging starts, the parent is asked not to intercept, so a
                        // scrolling parent cannot take over the gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (isDrag) {
                    moveTo(downX + dx, downY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (!isDrag) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (isClickable() && onMyListener != null) {
            onMyListener.myClick();
            return true;
        }
        return handled;
    }

    // 不拖出父布局
    private void moveTo(float x, float y) {
        if (getParent() instanceof View) {
            View parent = (View) getParent();
            // Clamps the button to the parent's bounds; a parent width of 1080 and a button width
            // of 120 limit x to 0..960.
            x = Math.max(0, Math.min(x, parent.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - getHeight()));
        }
        setX(x);
        setY(y);
    }
}
