/*
 * Stand-in for the WaveSwipeRefreshLayout pull-to-refresh library (jp.co.recruit_lifestyle).
 * It hands the work on to the support library's SwipeRefreshLayout and adds only what the app
 * calls that SwipeRefreshLayout lacks: setWaveColor and the three-argument constructor.
 * setColorSchemeColors, isRefreshing and setRefreshing are inherited, and
 * WaveSwipeRefreshLayout.OnRefreshListener (void onRefresh()) is the inherited
 * SwipeRefreshLayout.OnRefreshListener. The listener is called here, when a pull released past
 * the trigger distance turns refreshing on (SwipeRefreshLayout would call it only when its spinner
 * animation ends, which needs the view drawn).
 */
package jp.co.recruit_lifestyle.android.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WaveSwipeRefreshLayout extends SwipeRefreshLayout {
    private OnRefreshListener listener;

    public WaveSwipeRefreshLayout(Context context) {
        super(context);
    }

    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // SwipeRefreshLayout takes no default style, so defStyleAttr is not used.
    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    // The wave that follows the pull is drawn here as the background of the progress circle.
    public void setWaveColor(int color) {
        setProgressBackgroundColorSchemeColor(color);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    // A pull on this view itself.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.onTouchEvent(ev);
        released(wasRefreshing);
        return handled;
    }

    // A pull passed on by a scrolling child (RecyclerView) at its top.
    @Override
    public void onStopNestedScroll(View target) {
        boolean wasRefreshing = isRefreshing();
        super.onStopNestedScroll(target);
        released(wasRefreshing);
    }

    private void released(boolean wasRefreshing) {
        if (!wasRefreshing && isRefreshing() && listener != null) {
            listener.onRefresh();
        }
    }
}
