/*
 * Keeps an activity's content view as tall as the visible part of the window, which shrinks when
 * the soft keyboard covers part of it. assistActivity attaches a global-layout listener to the
 * first child of the content frame. On each layout pass where the visible bottom edge has moved,
 * the listener sets that child's height to the new bottom and requests a layout. It must be called
 * after setContentView, because it reads the content frame's first child.
 */
package com.quaravia.xiuxiu.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class WindowSoftModeAdjustResizeExecutor {

    private final View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always resizes the view.
     */
    private int usableHeightPrevious;
    private final FrameLayout.LayoutParams frameLayoutParams;

    private WindowSoftModeAdjustResizeExecutor(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    public static void assistActivity(Activity activity) {
        // The object is not stored here; the listener registered with the view tree observer holds
        // it.
        new WindowSoftModeAdjustResizeExecutor(activity);
    }

    //bottom of the visible window area
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // This works out to usableHeightNow: with a root height of 1920 and a visible bottom
            // of 1100, the difference is 820 and the height set is 1920 − 820 = 1100.
            frameLayoutParams.height = usableHeightSansKeyboard-heightDifference;
            mChildOfContent.requestLayout();
            // Stored so that the height changes only when the bottom edge moves. Without it, every
            // layout pass would request another layout.
            usableHeightPrevious = usableHeightNow;
        }
    }
}
