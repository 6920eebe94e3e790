/*
 * Adds no behaviour beyond ImageSpan's constructors; the source string passed in is what getSource
 * later returns, and the third constructor takes no source.
 */
package com.quaravia.xiuxiu.common;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 文章里的图片 span。source 记下图片的来源名（如 "R.drawable.hbar_border_shape" 或图片文件名），
 * 保存文章时由 getSource() 读回。
 */
public class CustImageSpan extends ImageSpan {

    public CustImageSpan(Drawable drawable, String source) {
        super(drawable, source);
    }

    public CustImageSpan(Drawable drawable, String source, int verticalAlignment) {
        super(drawable, source, verticalAlignment);
    }

    public CustImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }
}
