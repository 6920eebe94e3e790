/*
 * Pull-to-refresh layout that stops intercepting a gesture once it turns mainly horizontal, so a
 * pager inside it can swipe pages without starting a refresh. DOWN records the start point. MOVE
 * compares horizontal and vertical travel against the touch slop. Once set, the horizontal flag
 * holds for the rest of the gesture, and it is cleared on UP, CANCEL or the next DOWN.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

public class VpWaveSwipeRefreshLayout extends WaveSwipeRefreshLayout {
    /**
     * Start point of the current gesture, measured against on each move.
     */
    private float startX, startY;
    private int mTouchSlop;
    private boolean mIsVpDragger;

    public VpWaveSwipeRefreshLayout(Context context) {
        super(context);
        // The scaled touch slop is the distance in pixels a finger must move before it counts as a
        // drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    //在xml中调用。
    public VpWaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor sets the slop the same way.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();   //该方法返回的以像素为单位的距离。
    }

    public VpWaveSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN://手指按下时
                startX = ev.getX();
                startY = ev.getY();
                mIsVpDragger = false;          //手指按下时初始化为否。
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the gesture is judged horizontal, later moves skip the distance test and
                // are never intercepted.
                if (mIsVpDragger) {                 //即如果是viewPager变更动作，则不拦截，不让刷新。
                    return false;
                }

                float vX = ev.getX();        //在ACTION_MOVE事件中判断是否为viewPage的横向拖动。
                float vY = ev.getY();
                float dX = Math.abs(vX - startX);
                float dY = Math.abs(vY - startY);
                // Example: slop 16 px, moving 20 right and 5 down is horizontal and stays with the
                // child; moving 10 right and 30 down falls through to the base class.
                if (dX > mTouchSlop && dX > dY) {
                    mIsVpDragger = true;                  //如果是拖动viewPage，则不进行刷新。
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsVpDragger = false;
                break;
        }
        // Every case that was not claimed as a horizontal drag is left to the base class, which
        // decides whether a pull starts.
        return super.onInterceptTouchEvent(ev);
    }
}
