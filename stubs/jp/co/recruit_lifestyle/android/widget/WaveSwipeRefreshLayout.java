/*
 * Stand-in for the WaveSwipeRefreshLayout pull-to-refresh library (jp.co.recruit_lifestyle).
 * It hands the work on to the support library's SwipeRefreshLayout and adds only what the app
 * calls that SwipeRefreshLayout lacks: setWaveColor and the three-argument constructor.
 * setOnRefreshListener, setColorSchemeColors, isRefreshing and setRefreshing are inherited, and
 * WaveSwipeRefreshLayout.OnRefreshListener (void onRefresh()) is the inherited
 * SwipeRefreshLayout.OnRefreshListener.
 */
package jp.co.recruit_lifestyle.android.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class WaveSwipeRefreshLayout extends SwipeRefreshLayout {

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
}
