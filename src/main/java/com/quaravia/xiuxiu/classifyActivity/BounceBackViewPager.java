package com.quaravia.xiuxiu.classifyActivity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 第一页再向右拉、最后一页再向左拉时，页面跟着手指有阻尼地移动，松手后弹回；拉过一定距离松手则
 * 通知 CallOut 关闭。拉动中通过 onCallOutRemainder 报告拉动程度（0..1）。
 */
public class BounceBackViewPager extends ViewPager {
    private static final float DAMPING = 0.4f;          //页面移动距离 = 手指移动距离 * DAMPING
    private static final float CALL_OUT_PART = 0.2f;    //页面移动超过宽度的这一部分时，松手即关闭
    private static final int BOUNCE_BACK_MILLIS = 300;

    private CallOut callOut;
    private float lastX;
    /**
     * Finger distance spent on the pull, kept from the pager so its paging does not jump.
     */
    private float pull;
    private boolean pullAtFirst;

    public BounceBackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setCallOutListener(CallOut callOut) {
        this.callOut = callOut;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        lastX = ev.getX();
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pull = 0;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - lastX;
            if (pull == 0) {
                if (dx > 0 && !canScrollHorizontally(-1)) {
                    pullAtFirst = true;
                } else if (dx < 0 && !canScrollHorizontally(1)) {
                    pullAtFirst = false;
                } else {
                    dx = 0;
                }
            }
            if (dx != 0 || pull != 0) {
                // Moving back past the edge ends the pull; the rest of the move pages as usual.
                pull = pullAtFirst ? Math.max(0, pull + dx) : Math.min(0, pull + dx);
                setPageOffset(pull * DAMPING);
                if (callOut != null) {
                    callOut.onCallOutRemainder(edgeIndex(), Math.min(1f, Math.abs(pull * DAMPING) / callOutDistance()));
                }
            }
        }
        // The pager sees the finger as if the pulled distance had not been moved.
        MotionEvent event = MotionEvent.obtain(ev);
        event.offsetLocation(-pull, 0);
        boolean handled = super.onTouchEvent(event);
        event.recycle();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pull != 0) {
            boolean finish = action == MotionEvent.ACTION_UP && Math.abs(pull * DAMPING) >= callOutDistance();
            releasePull();
            if (callOut != null) {
                if (finish) {
                    callOut.onCallOutFinish();
                } else {
                    callOut.onCallOutRemainder(edgeIndex(), 0f);
                }
            }
        }
        return handled;
    }

    /**
     * 0 for the first page; otherwise an index other than 0 (the last page, or 1 when the only
     * page is pulled from its right side).
     */
    private int edgeIndex() {
        if (pullAtFirst) return 0;
        return getAdapter() == null ? 1 : Math.max(1, getAdapter().getCount() - 1);
    }

    private float callOutDistance() {
        return getWidth() * CALL_OUT_PART;
    }

    private void setPageOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(offset);
        }
    }

    private void releasePull() {
        pull = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).animate().translationX(0).setDuration(BOUNCE_BACK_MILLIS).start();
        }
    }

    public interface CallOut {
        /**
         * Pulled past the call-out distance and let go.
         */
        void onCallOutFinish();

        /**
         * How far the pull has gone at the page index, from 0 (none, or bounced back) to 1.
         */
        void onCallOutRemainder(int index, float alpha);
    }
}
