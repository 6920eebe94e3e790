/*
 * A crop-frame overlay drawn over an image: it dims everything outside the frame and outlines the
 * frame in white, as either a rectangle or a circle. In rectangle mode a short bar on the bottom
 * edge can be dragged vertically, and the frame grows or shrinks evenly about its centre. Every
 * change goes to the OnCropViewChangeListener: onCropViewChange while the frame moves, then
 * onCropViewChangeComplete once it settles. The listener must be set before setCropRectF is called
 * or a drag begins.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 裁剪框
 */

public class CropBoundView extends View {
  private static final float DRAGLINEWIDTH = 16f;
  private static final float CROPBOUNDWIDTH = 5.0f;
  /**
   * Smallest frame height a drag may leave. The largest is the view height minus two
   * DRAGLINEWIDTH.
   */
  private static final float MINCROPHEIGHT = 40f;
  private static final int SHAPE_RECT = 0;
  private static final int SHAPE_CIRCLE = 1;
  private Paint paint;
  private RectF cropRectF;
  private RectF shadowRectFU;
  private RectF shadowRectFD;
  /**
   * Hit area of the drag bar, rebuilt on every draw from the current frame, so touches test the
   * bar as last drawn.
   */
  private RectF bottomDragRectF;
  private Path path;
  private Path cropPath;
  private boolean isDrag = false;

  private Paint dragPaint;
  private final PointF startPointF = new PointF();
  private OnCropViewChangeListener onCropViewChangeListener;
  /**
   * Zero (SHAPE_RECT) until setShape is called.
   */
  private int shape;

  public CropBoundView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CropBoundView(Context context) {
    super(context);
    init();
  }

  private void init() {
    paint = new Paint();
    dragPaint = new Paint();
    path = new Path();
    cropRectF = new RectF();
    shadowRectFU = new RectF();
    shadowRectFD = new RectF();
    bottomDragRectF = new RectF();
    cropPath = new Path();
    dragPaint.setStrokeWidth(DRAGLINEWIDTH);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    if (shape == SHAPE_RECT) {
      paint.setColor(Color.parseColor("#90000000"));
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      shadowRectFU.left = getLeft();
      shadowRectFU.top = getTop();
      shadowRectFU.right = getRight();
      shadowRectFU.bottom = cropRectF.top - CROPBOUNDWIDTH;
      shadowRectFD.left = getLeft();
      shadowRectFD.right = getRight();
      shadowRectFD.bottom = getBottom();
      shadowRectFD.top = cropRectF.bottom + CROPBOUNDWIDTH;
      canvas.drawRect(shadowRectFU, paint);
      canvas.drawRect(shadowRectFD, paint);
    } else if (shape == SHAPE_CIRCLE) {
      // The dimmed area is the full view rectangle minus the circle, so the inside of the circle
      // stays undimmed.
      cropPath.addCircle(cropRectF.centerX(), cropRectF.centerY(), cropRectF.width() / 2, Path.Direction.CW);
      path.addRect(getLeft(), getTop(), getWidth(), getHeight(), Path.Direction.CW);
      paint.setColor(Color.parseColor("#90000000"));
      path.op(cropPath, Path.Op.DIFFERENCE);
      canvas.drawPath(path, paint);
    }

    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(CROPBOUNDWIDTH);
    dragPaint.setColor(Color.WHITE);
    dragPaint.setStyle(Paint.Style.STROKE);

    if (shape == SHAPE_RECT) {
      canvas.drawRect(cropRectF, paint);
      // The bar spans the middle third of the frame's bottom edge and reaches 20 px above and
      // below it (stroke 5 plus 15). For example, a frame with left 0, width 300 and bottom 500
      // gives a hit area from x 100 to 200 and y 480 to 520.
      bottomDragRectF.left = cropRectF.left + cropRectF.width() / 3;
      bottomDragRectF.top = cropRectF.bottom - paint.getStrokeWidth() - 15;
      bottomDragRectF.right = cropRectF.left + cropRectF.width() * 2 / 3;
      bottomDragRectF.bottom = cropRectF.bottom + paint.getStrokeWidth() + 15;
      canvas.drawLine(bottomDragRectF.left, cropRectF.bottom, bottomDragRectF.right, cropRectF.bottom, dragPaint);
    } else if (shape == SHAPE_CIRCLE) {
      canvas.drawCircle(cropRectF.left + cropRectF.width() / 2, cropRectF.top + cropRectF.height() / 2, cropRectF.width() / 2, paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (shape == SHAPE_RECT) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          startPointF.x = event.getX();
          startPointF.y = event.getY();
          // Returning true on a down inside the bar claims the gesture, so the later move and up
          // events arrive here. A down elsewhere counts as a click and then goes to the
          // superclass.
          if (startPointF.x >= bottomDragRectF.left && startPointF.x <= bottomDragRectF.right && startPointF.y >= bottomDragRectF.top && startPointF.y <= bottomDragRectF.bottom) {
            isDrag = true;
            dragPaint.setStrokeWidth(DRAGLINEWIDTH + 10);
            invalidate();
            return true;
          }
          performClick();
          break;
        case MotionEvent.ACTION_MOVE:
          if (isDrag) {
            float y = event.getY();
            // The bottom moves by v and the top by minus v, so the height changes by 2v. The
            // clamps keep it within range. For example, with height 100 and v of minus 40 the
            // height would be 20, so v becomes (40 - 100) / 2 = -30 and the height lands exactly
            // on 40.
            float v = y - startPointF.y;
            if (v > 0 && cropRectF.height() + v * 2 >= getHeight() - 2 * DRAGLINEWIDTH) {
              v = (getHeight() - 2 * DRAGLINEWIDTH - cropRectF.height()) / 2;
            } else if (v < 0 && cropRectF.height() + v * 2 <= MINCROPHEIGHT) {
              v = (MINCROPHEIGHT - cropRectF.height()) / 2;
            }
            cropRectF.bottom = cropRectF.bottom + v;
            cropRectF.top = cropRectF.top - v;
            // Resetting the start point makes each move apply only the distance since the previous
            // event.
            startPointF.y = y;
            invalidate();
            onCropViewChangeListener.onCropViewChange(cropRectF, true);
            return true;
          }
          break;
        // When no drag is active, up falls through to the superclass.
        case MotionEvent.ACTION_UP:
          if (isDrag) {
            isDrag = false;
            dragPaint.setStrokeWidth(DRAGLINEWIDTH);
            invalidate();
            onCropViewChangeListener.onCropViewChangeComplete();
            return true;
          }
        default:
      }
    }
    return super.onTouchEvent(event);
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  /**
   * Keeps the caller's RectF object rather than a copy, so later drags change that same object. It
   * notifies the listener and ends with the complete callback only when the change is not marked
   * as a drag.
   */
  public void setCropRectF(RectF cropRectF, boolean isDrag) {
    this.cropRectF = cropRectF;
    onCropViewChangeListener.onCropViewChange(this.cropRectF, isDrag);    // 回调
    invalidate();
    if (!isDrag)
      onCropViewChangeListener.onCropViewChangeComplete();
  }

  public void setOnCropViewChangeListener(OnCropViewChangeListener onCropViewChangeListener) {
    this.onCropViewChangeListener = onCropViewChangeListener;
  }

  public void setShape(int shape) {
    this.shape = shape;
  }

  public interface OnCropViewChangeListener {
    void onCropViewChange(RectF cropRectF, boolean isDrag);// 伴随垂直拖拽而变化

    void onCropViewChangeComplete();
  }
}
