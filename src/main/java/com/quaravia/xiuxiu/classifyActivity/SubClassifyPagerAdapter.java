/*
 * Pages one SubClassifyFragment for each sub-category map in the list, with the title taken from
 * "subClassifyName" and the id from "subClassifyId". When refreshCurrent is set and
 * notifyDataSetChanged is called, getItemPosition answers POSITION_NONE for up to getCount()
 * queries. The existing pages are then destroyed and rebuilt through getItem.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * 用此类实现主界面分类标签viewPage中的内容。
 */
public class SubClassifyPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Held by reference, so getCount reflects the caller's list at the time it is asked.
     */
    private final List<HashMap<String, Object>> strings;
    private final int classifyFlag;
    private final int colorMode;
    private int mChildCount = 0;
    private boolean refreshCurrent = false;   //如果设为true，在加载时强制重新获取数据。

    public void setRefreshCurrent(boolean refreshCurrent) {
        this.refreshCurrent = refreshCurrent;
    }

    public SubClassifyPagerAdapter(FragmentManager fm, List<HashMap<String, Object>> list, int classifyFlag, int colorMode) {
        super(fm);
        strings = list;
        this.classifyFlag = classifyFlag;
        this.colorMode = colorMode;
    }

    @Override
    public int getCount() {
        return strings.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Records how many pages to recreate before the base class asks for positions again.
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // requireNonNull throws NullPointerException if a map has no name entry.
        return Objects.requireNonNull(strings.get(position).get("subClassifyName")).toString();
    }

    @Override
    public Fragment getItem(int position) {
        // The id value is unboxed by the cast, so it must be an Integer.
        return SubClassifyFragment.newInstance(classifyFlag, (int) strings.get(position).get("subClassifyId"), false, 0, 0, false,
                false, colorMode);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        //需要刷新时，让现有的各页都重新创建。
        if (refreshCurrent) {
            // Example: with 3 pages and refreshCurrent true, notifyDataSetChanged sets the count
            // to 3, the next three calls return POSITION_NONE and count down to 0, and later calls
            // fall back to the default.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }else {         //这是不刷新数据的情况。
                return super.getItemPosition(object);
            }
        } else return super.getItemPosition(object);
    }

}
