/*
 * Draws a progress ring. A faint full circle forms the track, and an orange arc with round caps
 * starts at the top and sweeps 360 × progress degrees over it. setProgress clamps the value and
 * invalidates, so onDraw repaints with the new sweep.
 */
package com.jalteren.meudorama.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top by the progress fraction (0 to 1).
 */
public class CircularProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An 8 dp stroke in pixels, for example 16 px at density 2.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFFF9800);
    }

    public void setProgress(float progress) {
        // Clamped to 0..1, so 1.3 draws a full ring and -0.2 draws no arc.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = trackPaint.getStrokeWidth() / 2;
        // The oval is inset by half the stroke width because a stroke is centred on the oval's
        // edge; without the inset it would be clipped at the view's bounds.
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // An angle of -90° is 12 o'clock; progress 0.25 sweeps 90° clockwise, to 3 o'clock.
        canvas.drawArc(bounds, -90, 360 * progress, false, progressPaint);
    }
}
