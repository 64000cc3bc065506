/*
 * Stand-in for com.chrischen.waveview.WaveView, a third-party waveform view that no registry
 * serves: a plain View that draws the latest values it is given as vertical bars, scaled to the
 * largest value seen.
 */
package com.chrischen.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    private static final int BARS = 64;
    private final int[] values = new int[BARS];
    private int next;
    private int max = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1296DB);
    }

    /** Adds one value; may be called from any thread. */
    public void putValue(int value) {
        synchronized (values) {
            values[next] = Math.abs(value);
            next = (next + 1) % BARS;
            max = Math.max(max, Math.abs(value));
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (float) BARS;
        float mid = getHeight() / 2f;
        synchronized (values) {
            for (int i = 0; i < BARS; i++) {
                float h = values[(next + i) % BARS] * mid / max;
                canvas.drawRect(i * barWidth, mid - h, (i + 1) * barWidth - 1, mid + h, paint);
            }
        }
    }
}
