/*
 * Paints a filled shape in one color: a band along the bottom of the view, topped by a curved hump
 * reaching up toward the top center. The band height and the color come from styled attributes.
 * The width and height are taken only from exact measure specs and are kept in fields for onDraw.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.quaravia.xiuxiu.R;

public class ArcView extends View {

    //背景色
    private final int mBgColor;
    //宽高
    private int mWidth;
    private int mHeight;
    private final Paint mPaint;
    //矩形高度
    private final int mRectHeight;

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read by position in the R.styleable.ArcView array: 1 is the band height, with 0 as
        // default, and 0 is the color, with a fixed hex default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
        mRectHeight = typedArray.getDimensionPixelSize(1, 0);
        mBgColor = typedArray.getColor(0, Color.parseColor("#303F9F"));
        typedArray.recycle();
        mPaint = new Paint();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /** 设置矩形样式 **/
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBgColor);
        // For example, with a height of 200 and a band of 80, the rectangle spans y 120 to 200
        // across the full width.
        Rect rect = new Rect(0, mHeight - mRectHeight, mWidth, mHeight);
        canvas.drawRect(rect, mPaint);

        /** 设置弧形样式 **/
        Path path = new Path();
        path.moveTo(0, mHeight - mRectHeight);
        // The control point is at the top center. A quadratic curve only goes halfway to it, so
        // with the band top at 120 the curve peaks at y 60. The fill closes the path back to the
        // start.
        path.quadTo(mWidth / 2, 0, mWidth, mHeight - mRectHeight);
        canvas.drawPath(path, mPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 获得控件测量尺寸和测量模式
        int widthsize = MeasureSpec.getSize(widthMeasureSpec);
        int widthmode = MeasureSpec.getMode(widthMeasureSpec);
        int heightsize = MeasureSpec.getSize(heightMeasureSpec);
        int heightmode = MeasureSpec.getMode(heightMeasureSpec);
        // 只有测量模式为精确值时才更新宽高
        if (widthmode == MeasureSpec.EXACTLY) {
            mWidth = widthsize;
        }
        if (heightmode == MeasureSpec.EXACTLY) {
            mHeight = heightsize;
        }
        setMeasuredDimension(mWidth, mHeight);
    }
}
