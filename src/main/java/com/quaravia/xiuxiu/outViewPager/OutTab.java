/*
 * Gives each tab of a TabLayout a custom view with an icon above its text, drawing the selected
 * tab's icon at full size and unselected icons smaller and tinted light grey. init builds the
 * custom views for the tabs that already exist, then calls refreshColorMode. refreshColorMode
 * styles the current tab as selected and installs one selection listener that restyles tabs as
 * they gain or lose selection. init must run after the tabs are added, since a tab added later
 * gets no custom view and is never restyled.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;

public class OutTab extends TabLayout {
    private final Context context;
    private OnTabSelectedListener listener;

    public OutTab(Context context) {
        super(context);
        this.context = context;
    }

    public OutTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public OutTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private View getTabView(Context context, int position) {
        // A throwaway TabLayout is passed only as the inflation parent, so the root's layout
        // attributes are resolved; attachToRoot is false, so the view is not added to it.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_out_cust_view, new TabLayout(context), false);
        TextView textView = view.findViewById(R.id.tab_item_textview);
        textView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        Drawable drawable = null;
        // Positions 0 to 3 each get their own icon; any other position keeps drawable null and
        // shows text only.
        switch (position) {
            case 0:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_tab_write_select);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_tab_pic_select);
                break;
            case 2:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_tab_sound_select);
                break;
            case 3:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_tab_video_select);
        }
        if (drawable != null) {
            // setCompoundDrawables needs explicit bounds. Both sides use 90% of the intrinsic
            // height, so the icon is square: a 40-pixel-high icon becomes 36 by 36.
            drawable.setBounds(0, 0, Double.valueOf(drawable.getIntrinsicHeight() * 0.9).intValue(), Double.valueOf(drawable.getIntrinsicHeight() * 0.9).intValue());
            drawable.setTint(Color.LTGRAY);
            textView.setCompoundDrawables(null, drawable, null, null);
        }
        return view;
    }

    /**
     * Restyles the top compound drawable of the tab's custom view; a null tab, or a tab without a
     * custom view, is left unchanged.
     */
    private void updateTabTextView(Tab tab, boolean selected, int colorMode) {
        if (tab == null) {
            return;
        }
        if (tab.getCustomView() != null) {
            TextView textView = tab.getCustomView().findViewById(R.id.tab_item_textview);
            // Index 1 of the compound drawables array is the top drawable, the one getTabView set.
            Drawable drawable = textView.getCompoundDrawables()[1];
            if (drawable != null) {
                if (selected) {
                    // The selected icon goes back to the full intrinsic height. DST_IN with the
                    // opaque grey tint keeps the icon's own pixels, which undoes the grey from
                    // getTabView.
                    drawable.setBounds(0, 0, Double.valueOf(drawable.getIntrinsicHeight() * 1.0).intValue(), Double.valueOf(drawable.getIntrinsicHeight() * 1.0).intValue());
                    drawable.setTintMode(PorterDuff.Mode.DST_IN);
                } else {
                    drawable.setBounds(0, 0, Double.valueOf(drawable.getIntrinsicHeight() * 0.9).intValue(), Double.valueOf(drawable.getIntrinsicHeight() * 0.9).intValue());
                    drawable.setTint(Color.LTGRAY);
                    // SRC_IN paints light grey over the icon's opaque pixels.
                    drawable.setTintMode(PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    public void init(final int colorMode) {
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = getTabAt(i);
            if (tab != null) {
                tab.setCustomView(getTabView(context, i));
            }
        }
        refreshColorMode(colorMode);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void refreshColorMode(final int colorMode) {
        // When no tab is selected, the position is -1, getTabAt returns null, and
        // updateTabTextView returns early.
        updateTabTextView(getTabAt(getSelectedTabPosition()), true, colorMode);

        // The listener captures colorMode, so each call builds a new one; removing the previous
        // listener first leaves just one of them attached.
        if (listener != null) {
            removeOnTabSelectedListener(listener);
        }
        listener = new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                updateTabTextView(tab, true, colorMode);
            }

            @Override
            public void onTabUnselected(Tab tab) {
                updateTabTextView(tab, false, colorMode);
            }

            // A reselected tab already has the selected style, so nothing is done.
            @Override
            public void onTabReselected(Tab tab) {
            }
        };
        addOnTabSelectedListener(listener);
    }
}
