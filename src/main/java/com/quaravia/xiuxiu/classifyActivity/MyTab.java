/*
 * TabLayout whose tabs are redrawn with a custom text view from tab_out_cust_view, coloured by two
 * stored colours. init must run after the tabs exist: it swaps in the custom views and installs
 * one selection listener that recolours the text as tabs gain or lose selection. setTextColor can
 * run at any time and recolours whatever custom views are present.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;

/**
 * 子分类标签栏：每个标签用 tab_out_cust_view 的文字，选中与未选中各用一种文字颜色。
 */
public class MyTab extends TabLayout {
    private OnTabSelectedListener listener;
    private int unselectedColor;
    private int selectedColor;

    public MyTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call after the tabs exist (the pager adapter builds them anew on every change). Gives each
     * tab its custom text view and keeps the colours following the selection.
     */
    public void init(int unselectedColor, int selectedColor) {
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = getTabAt(i);
            if (tab != null) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_out_cust_view, this, false);
                TextView textView = view.findViewById(R.id.tab_item_textview);
                textView.setText(tab.getText());
                tab.setCustomView(view);
            }
        }
        // Dropping the listener of an earlier init call keeps repeated calls from stacking
        // listeners that would each recolour the same tabs.
        if (listener != null) {
            removeOnTabSelectedListener(listener);
        }
        listener = new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                updateTabTextView(tab, true);
            }

            @Override
            public void onTabUnselected(Tab tab) {
                updateTabTextView(tab, false);
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        };
        addOnTabSelectedListener(listener);
        // Colours the new custom views right away, because the listener only reacts to later
        // selection changes; setTabTextColors covers tabs that still have no custom view.
        setTextColor(unselectedColor, selectedColor);
    }

    /**
     * May come before any tab exists: the colours are kept for the tabs made later.
     */
    public void setTextColor(int unselectedColor, int selectedColor) {
        this.unselectedColor = unselectedColor;
        this.selectedColor = selectedColor;
        setTabTextColors(unselectedColor, selectedColor);
        for (int i = 0; i < getTabCount(); i++) {
            updateTabTextView(getTabAt(i), i == getSelectedTabPosition());
        }
    }

    private void updateTabTextView(Tab tab, boolean selected) {
        // Tabs without a custom view, as before init runs, are left to the built-in colours set by
        // setTabTextColors.
        if (tab == null || tab.getCustomView() == null) {
            return;
        }
        TextView textView = tab.getCustomView().findViewById(R.id.tab_item_textview);
        textView.setTextColor(selected ? selectedColor : unselectedColor);
    }
}
