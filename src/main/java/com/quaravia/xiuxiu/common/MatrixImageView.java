/*
 * Handles pinch zoom and drag for an image using one shared Matrix. Each touch event goes to a
 * ScaleGestureDetector and then to a GestureDetector. A pinch calls zoomBy, which seeds the matrix
 * from the one the current ScaleType produced, switches to MATRIX only once the scale passes 1,
 * and restores the saved type when the scale falls back to 1. While zoomed, each scroll moves the
 * same matrix, and fixTranslate clamps or centres it after every scale or drag. The parent is
 * stopped from intercepting on a second finger or on a touch-down while zoomed, and allowed again
 * when a mostly horizontal drag reaches a left or right edge.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/**
 * 看图用的 ImageView：双指缩放、放大后单指拖动，单击回调 OnMyClickListener.onMyClick()。
 * 没放大时横向滑动交给外层 ViewPager 翻页；缩回原大小时恢复调用方设的 ScaleType。
 */
public class MatrixImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    /**
     * Holds the zoom and pan state; it is applied only while zoomed and is reseeded from
     * getImageMatrix() each time a new zoom starts.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch rectangle reused by each fixTranslate call to hold the image bounds mapped through
     * matrix.
     */
    private final RectF rect = new RectF();
    /**
     * The ScaleType in force when the current zoom began; it is put back when the scale drops to
     * 1.
     */
    private ScaleType baseScaleType;
    private float scale = 1f;       //相对于原显示大小的倍数
    private boolean zoomed;
    private OnMyClickListener clickListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public interface OnMyClickListener {
        void onMyClick();
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onMyClick();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoomed) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    boolean atEdge = fixTranslate(distanceX);
                    setImageMatrix(matrix);
                    // 拖到左右边缘再往外拉时交给 ViewPager 翻页
                    if (atEdge && Math.abs(distanceX) > Math.abs(distanceY)) {
                        disallowParentIntercept(false);
                    }
                }
                // Returning false while not zoomed leaves the scroll unconsumed, and no disallow
                // was requested on ACTION_DOWN, so the parent can take the swipe.
                return zoomed;
            }
        });
    }

    public void setClickListener(OnMyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 调用方设 ScaleType 时取消缩放。
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any type other than MATRIX resets the zoom state; zoomBy reaches MATRIX through
        // super.setScaleType, which skips this reset.
        if (scaleType != ScaleType.MATRIX) {
            zoomed = false;
            scale = 1f;
        }
        super.setScaleType(scaleType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN || (action == MotionEvent.ACTION_DOWN && zoomed)) {
            disallowParentIntercept(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the later MOVE and UP events coming to this view, which both
        // detectors need.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        // Without an intrinsic size there are no bounds to map, and fixTranslate reads the
        // drawable directly.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        if (!zoomed) {
            // 从调用方 ScaleType 算出的矩阵开始缩放
            baseScaleType = getScaleType();
            matrix.set(getImageMatrix());
            scale = 1f;
        }
        // Example: scale 3.5 with factor 1.5 gives 5.25, capped at 4; scale 1 with factor 0.8
        // gives 0.8, raised to 1.
        float newScale = Math.max(1f, Math.min(scale * factor, MAX_SCALE));
        // Pinching back to 1 ends the zoom: setScaleType restores the saved type and clears zoomed
        // and scale. If the view was never zoomed, nothing changes.
        if (newScale <= 1f) {
            if (zoomed) {
                setScaleType(baseScaleType);
            }
            return;
        }
        if (!zoomed) {
            zoomed = true;
            super.setScaleType(ScaleType.MATRIX);
        }
        // Scaling by the ratio of new to old scale keeps the total relative to the starting
        // matrix; going from 2 to 3 scales by 1.5 about the pinch focus.
        matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        fixTranslate(0);
        setImageMatrix(matrix);
    }

    /**
     * 图片比视图大时不留空边，比视图小时居中。返回横向是否已到边缘（再往 distanceX 方向拖不动）。
     */
    private boolean fixTranslate(float distanceX) {
        Drawable drawable = getDrawable();
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0, dy = 0;
        int w = getWidth(), h = getHeight();
        // Example: view width 1000 and image mapped to 800 wide at left 50 give dx = (1000 - 800)
        // / 2 - 50 = 50, which centres it.
        if (rect.width() <= w) {
            dx = (w - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < w) {
            dx = w - rect.right;
        }
        if (rect.height() <= h) {
            dy = (h - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < h) {
            dy = h - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        rect.offset(dx, dy);
        // A negative distanceX means the finger moved right, so the edge that blocks further
        // dragging is the left one, reached once rect.left is at 0 after clamping.
        return (distanceX < 0 && rect.left >= 0) || (distanceX > 0 && rect.right <= w);
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
