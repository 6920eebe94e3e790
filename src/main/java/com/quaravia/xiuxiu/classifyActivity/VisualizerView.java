/*
 * Draws a spectrum of bars from an android.media.audiofx.Visualizer. setVisualizer registers this
 * view for FFT captures only. onFftDataCapture turns each capture into 30 bar levels in mData,
 * each level falling one step per capture. onDraw draws each bar as stacked short lines above the
 * centre line, with a fading mirror image below it. onLayout scales stroke width, stroke length
 * and gaps from a 450x360 design size to the real view size.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View implements Visualizer.OnDataCaptureListener {
    private int hgap = 0;       //柱子之间的间隔。
    private int vgap = 0;       //显示两行之间的间隔。
    private int levelStep = 0;  //频谱高度
    private static final int DN_W = 450;    //设计时的频谱视图大小
    private static final int DN_H = 360;
    private static final int DN_SW = 5;     //画笔定义宽度
    /**
     * Design stroke length; onLayout scales it by the view width.
     */
    private static final int DN_SL = 3;

    private float strokeWidth = 0;
    private float strokeLength = 0;

    private static final int MAX_LEVEL = 20;
    private static final int CYLINDER_NUM = 30; //柱子数。
    private Visualizer mVisualizer = null;

    private Paint mPaint = null;

    /**
     * Holds each bar's current level between captures so that falling bars can decay gradually.
     */
    private final byte[] mData = new byte[CYLINDER_NUM];   //有几个柱子，数组就应注明多长。

    public VisualizerView(Context context) {
        super(context);
        init();
    }

    public VisualizerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisualizerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);                      //设置抗锯齿
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }


    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                      int samplingRate) {   //波形随时间变化的数据。

    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft,
                                 int samplingRate) {              //频率的数据。
        //第一个值取fft[1]的绝对值，其余每两个值求模。
        byte[] model = new byte[fft.length / 2 + 1];
        // Visualizer FFT data stores the real parts of the first and last bins in bytes 0 and 1,
        // then real/imaginary pairs. Example: a capture of 128 bytes gives 65 entries, and the
        // pair (3, 4) gives a magnitude of 5.
        model[0] = (byte) Math.abs(fft[1]);
        for (int i = 2, j = 1; i < fft.length; ) {
            // Clamping to 127 keeps the byte cast from wrapping large magnitudes to negative
            // values.
            model[j] = (byte) Math.min(Math.hypot(fft[i], fft[i + 1]), 127);
            i += 2;
            j += 1;
        }


        for (int i = 0; i < CYLINDER_NUM; i++) {
            // Reads model[30] down to model[1], so bar 0 takes bin 30. Example: magnitude 55 with
            // levelStep 11 gives 5 segments.
            byte magnitude = (byte) (Math.abs(model[CYLINDER_NUM - i]) / levelStep);
            // A bar rises to a louder level at once but falls by only one segment per capture.
            if (magnitude > mData[i]) {
                mData[i] = magnitude;
            } else if (mData[i] > 0) {
                mData[i] -= 1;                          //使画出的图形更为平滑，不突然从高处到低处。
            }
        }
        // postInvalidate can be called from the capture callback's thread; onDraw then runs on the
        // UI thread.
        postInvalidate();                                                           //视图无效，执行onDraw
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Slots 0 to 10 show mData[0..10] from left to right.
        for (int i = 0; i < 11; i++) {
            drawCylinder(canvas, strokeWidth / 2 + hgap + i * (hgap + strokeLength), mData[i]);
        }

        //其余位置从数组末尾倒序取值。
        for (int i = 1, j = CYLINDER_NUM - 1; j >= 11; i++, j--) {
            // Slots 11 to 29 take mData[29] down to mData[11]; for example, i=1 and j=29 fills
            // slot 11.
            drawCylinder(canvas, strokeWidth / 2 + hgap + (10 + i) * (hgap + strokeLength) , mData[j]);
        }
    }

    private void drawCylinder(Canvas canvas, float left, byte level) {
        if (level == 0) {
            // A bar at level zero still shows one segment.
            level = 1;                      //至少画一格。
        }
        for (int i = 0; i < level; i++) {
            // Segment i sits (i+1)*vgap above the centre, and its mirror sits the same distance
            // below.
            float top = getHeight() / 2f - i * vgap - vgap;
            float bottom = getHeight() / 2f + i * vgap + vgap;
            mPaint.setColor(Color.DKGRAY);
            canvas.drawLine(left, top, left + strokeLength, top, mPaint);
            // Only the first seven segments are reflected, with alpha falling from 100 to 4 (100 -
            // 6*16).
            if (i <= 6) {
                mPaint.setColor(Color.GRAY);
                mPaint.setAlpha(100 - i * 16);
                canvas.drawLine(left, bottom, left + strokeLength, bottom, mPaint);
            }
        }
    }


    //频谱图设置，封装在VisualizerView内部。传入null时停止并释放原有的Visualizer。
    public void setVisualizer(Visualizer visualizer) {
        if (visualizer != null) {
            if (!visualizer.getEnabled()) {
                // Capture size can only be changed while the visualizer is disabled, so the
                // smallest supported size is set only in that case.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            }
            levelStep = 11;
            // Captures at half the maximum rate, requesting FFT data but no waveform.
            visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, false, true);
        } else if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
        }
        mVisualizer = visualizer;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        // Example: a 450x360 view gives stroke width 5 and length 3, hgap (450-90)/31 = 11 and
        // vgap 360/22 = 16.
        strokeWidth = h / (float) DN_H * DN_SW;                  //等比放大线宽度
        strokeLength = w / (float) DN_W * DN_SL;
        hgap = (int) ((w - strokeLength * CYLINDER_NUM) / (CYLINDER_NUM + 1));
        vgap = (int) (h / 22f);       //两行之间距离
        mPaint.setStrokeWidth(strokeWidth);
    }
}
