/*
 * Keeps one Matrix that maps the bitmap onto this view and edits it by posting translations,
 * scales, rotations and flips, from touch gestures or from tool calls. After each tool call and at
 * the end of each gesture, checkAndScaleBmp maps the crop frame into bitmap coordinates, scales up
 * if the frame isn't covered and shifts the image until the frame lies inside the bitmap. The
 * frame rectangle is stored by reference, not copied, and is moved into view coordinates with
 * ivRectF's offset. cropPic renders the frame area at the bitmap's own resolution into a JPEG in
 * the cache directory.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 被裁剪的图片：用矩阵平移、缩放、旋转、翻转，始终铺满裁剪框（CropBoundView 的框）；cropPic 把框内的图存成文件。
 * 单指拖动；双指在旋转模式(3)下旋转，其他模式下缩放。
 */
public class CropedImageView extends AppCompatImageView {
    private static final int MODE_ROTATE = 3;
    private static final int SHAPE_ROUND = 1;
    private static final float MAX_SCALE = 10f;     //最多放大到一个图片像素占 10 个屏幕像素
    private static final int MAX_OUT_SIZE = 2048;   //输出图片的最大边长
    /**
     * The only image transform: every edit is posted onto it and then pushed with setImageMatrix,
     * and cropPic draws with a copy of it.
     */
    private final Matrix matrix = new Matrix();
    private final RectF ivRectF = new RectF();
    private RectF cropRectF;        //与 CropBoundView 共用的同一个对象，坐标与 ivRectF 相同
    private Bitmap bmp;
    private int mode;
    private int cropShape;
    private OnCropedImageViewInteract onCropedImageViewInteract;
    private float lastX, lastY;
    /**
     * A value of -1 means the next two-finger move only records distance and angle, so a new
     * finger pair never jumps by its gap to the old pair.
     */
    private float lastDist = -1, lastAngle;
    private float pinchX, pinchY;    //最近一次双指手势的中心
    /**
     * Set when a finger lifts during multi-touch, so the next one-finger move re-anchors lastX and
     * lastY to the remaining finger instead of jumping the image.
     */
    private boolean needInitPan;
    /**
     * These record whether the current gesture zoomed or rotated; they are reset on ACTION_DOWN
     * and reported to the listener on ACTION_UP.
     */
    private boolean zoomByTouch, rotateByTouch;

    public interface OnCropedImageViewInteract {
        void onImageViewZoomByTouch();

        void onImageViewRotateByTouch();
    }

    public interface CallBack {
        void cropComplete(Uri uri);
    }

    /**
     * The MATRIX scale type is required, otherwise the image view ignores setImageMatrix.
     */
    public CropedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnCropedImageViewInteract(OnCropedImageViewInteract onCropedImageViewInteract) {
        this.onCropedImageViewInteract = onCropedImageViewInteract;
    }

    public void setCropRectF(RectF cropRectF) {
        this.cropRectF = cropRectF;
    }

    /**
     * 视图在父布局中的位置，复制保存。
     */
    public void setIvRectF(RectF ivRectF) {
        this.ivRectF.set(ivRectF);
    }

    public void setCropShape(int cropShape) {
        this.cropShape = cropShape;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 图片先缩放到刚好铺满裁剪框（框的外接矩形），居中在框内。
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        bmp = bm;
        super.setImageBitmap(bm);
        if (bm == null) {
            return;
        }
        RectF frame = getFrame();
        // The cover scale takes the larger ratio so both sides reach the frame: a 1000x500 bitmap
        // and a 300x300 frame give s = max(0.3, 0.6) = 0.6, a 600x300 image centred on the frame.
        float s = Math.max(frame.width() / bm.getWidth(), frame.height() / bm.getHeight());
        matrix.reset();
        matrix.postScale(s, s);
        matrix.postTranslate(frame.centerX() - bm.getWidth() * s / 2, frame.centerY() - bm.getHeight() * s / 2);
        setImageMatrix(matrix);
    }

    /**
     * 裁剪框变化或手势结束后调用：图片不够铺满框时放大（aroundPoint 为 true 时以 (px,py) 为中心，
     * 否则以框中心），再移动到铺满框。
     */
    public void checkAndScaleBmp(boolean aroundPoint, int px, int py) {
        if (bmp == null) {
            return;
        }
        RectF frame = getFrame();
        if (frame.width() <= 0 || frame.height() <= 0) {
            return;
        }
        RectF b = frameInBitmap(frame);
        if (b == null) {
            return;
        }
        // k is how much larger the frame is than the bitmap in bitmap units. A frame spanning 1200
        // bitmap pixels over an 800-wide bitmap gives k = 1.5, and scaling the view by 1.5 shrinks
        // the frame to 800 bitmap pixels.
        float k = Math.max(b.width() / bmp.getWidth(), b.height() / bmp.getHeight());
        if (k > 1) {
            float cx = aroundPoint ? px : frame.centerX();
            float cy = aroundPoint ? py : frame.centerY();
            matrix.postScale(k, k, cx, cy);
            // The scale moved the image, so the frame has to be mapped again before the overhang
            // is measured.
            b = frameInBitmap(frame);
            if (b == null) {
                return;
            }
        }
        // 框在图片坐标里要移动 t 才落在图内，图片在视图里就反向移动 t 经矩阵换算后的量
        float[] t = {0, 0};
        // At most one side per axis can overhang here, because the frame now fits within the
        // bitmap's width and height.
        if (b.left < 0) {
            t[0] = -b.left;
        } else if (b.right > bmp.getWidth()) {
            t[0] = bmp.getWidth() - b.right;
        }
        if (b.top < 0) {
            t[1] = -b.top;
        } else if (b.bottom > bmp.getHeight()) {
            t[1] = bmp.getHeight() - b.bottom;
        }
        // mapVectors applies only the linear part of the matrix, without translation, so the shift
        // respects rotation and flips.
        matrix.mapVectors(t);
        matrix.postTranslate(-t[0], -t[1]);
        setImageMatrix(matrix);
    }

    /**
     * op 1..3：缩放到刚好铺满裁剪框的 1、2、3 倍。
     */
    public void setZoomMatrixByCall(int op) {
        if (bmp == null || op < 1) {
            return;
        }
        RectF frame = getFrame();
        RectF b = frameInBitmap(frame);
        if (b == null) {
            return;
        }
        float cover = Math.max(b.width() / bmp.getWidth(), b.height() / bmp.getHeight());
        // The target is op times the cover scale, capped so one bitmap pixel stays at most
        // MAX_SCALE screen pixels, but never below cover. With cover 1.2, op 3 and current scale
        // 4, this gives max(1.2, min(3.6, 2.5)) = 2.5.
        float k = Math.max(cover, Math.min(cover * op, MAX_SCALE / getScale()));
        matrix.postScale(k, k, frame.centerX(), frame.centerY());
        checkAndScaleBmp(false, 0, 0);
    }

    /**
     * 绕裁剪框中心旋转 deg 度（op 1 顺时针按钮、2 逆时针按钮，角度已带正负号）。
     */
    public void setRotateMatrixByCall(int op, int deg) {
        if (bmp == null) {
            return;
        }
        RectF frame = getFrame();
        // deg already carries its sign; rotation leaves corners of the frame uncovered, which the
        // following checkAndScaleBmp fills by scaling up.
        matrix.postRotate(deg, frame.centerX(), frame.centerY());
        checkAndScaleBmp(false, 0, 0);
    }

    public void setHorizintalRotate() {
        flip(-1, 1);
    }

    public void setVerticalRotate() {
        flip(1, -1);
    }

    private void flip(float sx, float sy) {
        if (bmp == null) {
            return;
        }
        RectF frame = getFrame();
        // A scale of -1 on one axis around the frame centre mirrors the image in place; getScale
        // stays positive because it takes a vector length.
        matrix.postScale(sx, sy, frame.centerX(), frame.centerY());
        checkAndScaleBmp(false, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bmp == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                needInitPan = false;
                zoomByTouch = false;
                rotateByTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDist = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    twoFingerMove(event);
                } else if (needInitPan) {
                    lastX = event.getX();
                    lastY = event.getY();
                    needInitPan = false;
                } else {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    setImageMatrix(matrix);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastDist = -1;
                needInitPan = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 双指缩小到不够铺满时，以手势中心放大回来
                checkAndScaleBmp(zoomByTouch, (int) pinchX, (int) pinchY);
                if (onCropedImageViewInteract != null) {
                    if (zoomByTouch) {
                        onCropedImageViewInteract.onImageViewZoomByTouch();
                    }
                    if (rotateByTouch) {
                        onCropedImageViewInteract.onImageViewRotateByTouch();
                    }
                }
                break;
            default:
        }
        return true;
    }

    private void twoFingerMove(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        float dist = (float) Math.hypot(dx, dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float cx = (event.getX(0) + event.getX(1)) / 2;
        float cy = (event.getY(0) + event.getY(1)) / 2;
        pinchX = cx;
        pinchY = cy;
        if (lastDist > 0 && dist > 0) {
            if (mode == MODE_ROTATE) {
                matrix.postRotate(angle - lastAngle, cx, cy);
                rotateByTouch = true;
            } else {
                // The pinch factor is the distance ratio, capped by MAX_SCALE over the current
                // scale: fingers moving from 200 to 300 px apart at scale 2 give min(1.5, 5) =
                // 1.5.
                float k = Math.min(dist / lastDist, MAX_SCALE / getScale());
                matrix.postScale(k, k, cx, cy);
                zoomByTouch = true;
            }
            setImageMatrix(matrix);
        }
        lastDist = dist;
        lastAngle = angle;
    }

    /**
     * 在工作线程调用：按图片原分辨率（最长边不超过 MAX_OUT_SIZE）取出框内图像，存为 jpg，回调文件 Uri；失败回调 null。
     * 圆形裁剪输出的是圆的外接正方形（圆外未铺到的角为白色），由使用方再切圆。
     */
    public void cropPic(CallBack callBack) {
        Uri uri = null;
        RectF frame = getFrame();
        if (bmp != null && frame.width() >= 1 && frame.height() >= 1) {
            Matrix m = new Matrix(matrix);
            float s = getScale();
            // The output scale is 1/s to return to bitmap pixels, limited so the longer side is at
            // most MAX_OUT_SIZE. A 600x400 frame at scale 0.25 would be 2400 wide, so outScale =
            // min(4, 2048/600) ≈ 3.41, which gives 2048x1365.
            float outScale = Math.min(1f / s, MAX_OUT_SIZE / Math.max(frame.width(), frame.height()));
            int w = Math.max(1, Math.round(frame.width() * outScale));
            int h = Math.max(1, Math.round(frame.height() * outScale));
            try {
                Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawColor(Color.WHITE);
                // The scale and translate turn view coordinates inside the frame into output
                // pixels, so drawing with the copied view matrix reproduces exactly what the frame
                // shows.
                canvas.scale(w / frame.width(), h / frame.height());
                canvas.translate(-frame.left, -frame.top);
                canvas.drawBitmap(bmp, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                File dir = getContext().getExternalCacheDir();
                if (dir == null) {
                    dir = getContext().getCacheDir();
                }
                File file = new File(dir, "cropPic" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    if (result.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                        uri = Uri.fromFile(file);
                    }
                }
                result.recycle();
            } catch (IOException | OutOfMemoryError | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // The callback runs on the calling thread, with uri null when there was nothing to crop or
        // saving failed.
        callBack.cropComplete(uri);
    }

    /**
     * 裁剪框在本视图坐标中的位置；还没有框时取整个视图。
     */
    private RectF getFrame() {
        RectF frame = new RectF();
        if (cropRectF != null) {
            frame.set(cropRectF);
            // cropRectF is in the parent's coordinates; subtracting this view's left and top,
            // taken from ivRectF, moves it into view coordinates.
            frame.offset(-ivRectF.left, -ivRectF.top);
        } else {
            frame.set(0, 0, getWidth(), getHeight());
        }
        return frame;
    }

    /**
     * 裁剪框换算到图片坐标后的外接矩形。圆形框只需铺满框内的圆：矩阵只有等比缩放、旋转和翻转，圆仍是圆。
     */
    private RectF frameInBitmap(RectF frame) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return null;
        }
        if (cropShape == SHAPE_ROUND) {
            float[] c = {frame.centerX(), frame.centerY()};
            inverse.mapPoints(c);
            // The radius is turned into bitmap pixels by dividing by the on-screen size of one
            // bitmap pixel.
            float r = Math.min(frame.width(), frame.height()) / 2 / getScale();
            return new RectF(c[0] - r, c[1] - r, c[0] + r, c[1] + r);
        }
        float[] pts = {frame.left, frame.top, frame.right, frame.top, frame.right, frame.bottom, frame.left, frame.bottom};
        inverse.mapPoints(pts);
        // The box is seeded with the first mapped corner so it never includes the origin. Under
        // rotation, the four corners give the axis-aligned box, so a square frame at 45° yields a
        // box about 1.41 times wider.
        RectF b = new RectF(pts[0], pts[1], pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            b.union(pts[i], pts[i + 1]);
        }
        return b;
    }

    // 一个图片像素在屏幕上的边长
    private float getScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        // This is the length of the mapped x unit vector, which stays the true scale under
        // rotation and flips: scale 2 rotated 90° has MSCALE_X 0 and MSKEW_Y 2, which gives 2.
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }
}
