/*
 * An image view that, after the image is drawn, paints a gray oval over it. The oval is inset on
 * each side by three eighths of the width, recomputed on every draw, so a value from setOvalDiff
 * is replaced at the next draw.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CdImageView extends AppCompatImageView {
    private Paint paint;
    private Path path;
    private int ovalDiff;

    public CdImageView(Context context) {
        super(context);
        init();
    }

    public CdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        path = new Path();
    }

    public int getOvalDiff() {
        return ovalDiff;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Uses integer arithmetic; for example, a width of 200 gives 600/4 = 150, then 150/2 = 75,
        // so the oval spans x 75 to 125.
        ovalDiff=getWidth()*3/4/2;
        path.addOval(ovalDiff, ovalDiff, getWidth()-ovalDiff, getHeight()-ovalDiff, Path.Direction.CW);//CCW为逆时针，CW为顺时针
        paint.setColor(Color.parseColor("#737373"));
        canvas.drawPath(path, paint);

    }

    public void setOvalDiff(int ovalDiff) {
        this.ovalDiff = ovalDiff;
    }
}
