/*
 * A ViewPager with two switches set from outside. While subPriorScroll is false, canScroll reports
 * that no child can scroll, so horizontal drags page the pager instead of scrolling children.
 * While multiPageMode is true, the pager intercepts every touch and detects taps. A press released
 * without moving more than 20 pixels from where it started calls the listener's onSingleClick.
 * Swipes still page because each event also reaches the base onTouchEvent.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OutViewPager extends ViewPager {
    public interface OnViewPagerTouchEvent {
        void onSingleClick();
    }

    private int mDownX;
    private int mDownY;
    private OnViewPagerTouchEvent listener;
    /**
     * Tap state: 1 after a press, 2 once the finger has moved more than 20 pixels; setFlag lets
     * callers reset it.
     */
    private int flag;
    private boolean subPriorScroll;                    // ACTION_MOVE事件时，是否主界面优先滚动
    private boolean multiPageMode;

    public OutViewPager(Context context) {
        super(context);
        multiPageMode = false;
        flag = 0;
    }

    public OutViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        multiPageMode = false;
        flag = 0;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (!subPriorScroll) {
            return false;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (multiPageMode) {
            // Taking every event here keeps children from receiving touches in multi-page mode, so
            // this view sees the whole gesture.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (multiPageMode) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = (int) ev.getX();
                    mDownY = (int) ev.getY();
                    flag = 1;
                    // Reports the press to the view's click handling, which also covers
                    // accessibility.
                    performClick();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveX = (int) ev.getX();
                    int moveY = (int) ev.getY();
                    // Straight-line distance from the press point. A move of 12 right and 16 down
                    // is exactly 20 and still counts as a tap; 21 or more does not.
                    double distance = Math.sqrt((moveX - mDownX) * (moveX - mDownX) + (moveY - mDownY) * (moveY - mDownY));
                    if (distance > 20) {
                        flag = 2;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (flag == 1) {
                        listener.onSingleClick();
                    }
                    break;
            }
        }
        // The event still reaches ViewPager in multi-page mode, so dragging between pages keeps
        // working alongside tap detection.
        return super.onTouchEvent(ev);
    }

    @Override
    @SuppressWarnings("all")
    public boolean performClick() {
        return super.performClick();
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setMultiPageMode(boolean multiPageMode) {
        this.multiPageMode = multiPageMode;
    }

    public void setOnViewPagerTouchEventListener(OnViewPagerTouchEvent listener) {
        this.listener = listener;
    }

    public void setSubPriorScroll(boolean subPriorScroll) {
        this.subPriorScroll = subPriorScroll;
    }
}
