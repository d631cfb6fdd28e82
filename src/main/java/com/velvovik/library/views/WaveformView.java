package com.velvovik.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Draws the last block of recorded audio samples as a waveform around a centre line. */
public class WaveformView extends View {

    private static final int WAVE_COLOR = 0xFF2196F3;
    private static final int AXIS_COLOR = 0x332196F3;
    /** Blocks quieter than this peak are not scaled up further, so silence stays flat. */
    private static final int MIN_PEAK = 2048;

    /** The samples drawn, replaced as a whole so the recorder thread can set them. */
    private volatile short[] samples;

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint();

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        wavePaint.setColor(WAVE_COLOR);
        wavePaint.setStrokeWidth(Math.max(1f, density));
        axisPaint.setColor(AXIS_COLOR);
        axisPaint.setStrokeWidth(Math.max(1f, density));
    }

    /** Shows this block of 16-bit samples; may be called from the recording thread. */
    public void setSamples(short[] data) {
        samples = data == null ? null : data.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float centre = height / 2f;
        canvas.drawLine(0, centre, width, centre, axisPaint);
        short[] data = samples;
        if (data == null || data.length == 0) {
            return;
        }
        int peak = MIN_PEAK;
        for (short s : data) {
            peak = Math.max(peak, Math.abs((int) s));
        }
        float scale = centre / peak;
        int columns = Math.min(width, data.length);
        float columnWidth = (float) width / columns;
        // Each column covers an equal share of the block and shows its lowest and highest sample.
        for (int c = 0; c < columns; c++) {
            int from = (int) ((long) c * data.length / columns);
            int to = Math.max(from + 1, (int) ((long) (c + 1) * data.length / columns));
            int min = 0;
            int max = 0;
            for (int i = from; i < to; i++) {
                min = Math.min(min, data[i]);
                max = Math.max(max, data[i]);
            }
            float x = c * columnWidth + columnWidth / 2f;
            float top = centre - max * scale;
            float bottom = centre - min * scale;
            if (bottom - top < 1f) {
                bottom = top + 1f;
            }
            canvas.drawLine(x, top, x, bottom, wavePaint);
        }
    }
}
