/*
 * A Scroller that ignores any duration it is given and uses scrollDuration for every scroll. It is
 * installed into a ViewPager by reflection so each page change animates for that fixed time.
 */
package com.quaravia.xiuxiu.mainFragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import com.quaravia.xiuxiu.common.common;

import java.lang.reflect.Field;

/**
 * 轮播图的 Scroller：ViewPager 每次换页都用固定的时长滑动。
 */
public class MainLoopPagerFragVpScroller extends Scroller {
    /**
     * Stays 0 until setScrollDuration is called. It is read at each startScroll, so a change
     * applies from the next page change on.
     */
    private int scrollDuration;

    public MainLoopPagerFragVpScroller(Context context) {
        super(context);
    }

    public void setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration is dropped in favour of scrollDuration.
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    /**
     * ViewPager keeps its Scroller in a private field with no setter, so it is replaced there.
     */
    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // If the field cannot be set, the failure is only logged and the ViewPager keeps its
            // own Scroller.
            common.logi("initViewPagerScroll: " + e);
        }
    }
}
