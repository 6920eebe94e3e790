/*
 * A ViewPager whose one-argument setCurrentItem animates only when the stored flag is true; the
 * flag starts false, so page jumps are instant until setsCrollSmooth(true) is called.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ClassifyViewPager extends ViewPager {
    private boolean sCrollSmooth;

    public ClassifyViewPager(Context context) {
        super(context);
    }

    public ClassifyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, sCrollSmooth);
    }

    public void setsCrollSmooth(boolean sCrollSmooth) {
        this.sCrollSmooth = sCrollSmooth;
    }
}
