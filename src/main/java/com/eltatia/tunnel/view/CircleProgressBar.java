/*
 * Custom view that draws a stroked arc whose sweep follows a progress value from 0 to 100. Each
 * setter redraws the view. setProgressWithAnimation animates the value through the progress
 * property over 1.5 seconds.
 */
package com.eltatia.tunnel.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills clockwise with the progress (0-100) in its colour. */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public float getProgress() { return progress; }

    /**
     * ObjectAnimator finds this setter from the property name "progress", so renaming it breaks
     * the animation.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getColor() { return paint.getColor(); }

    public void setProgressWithAnimation(float progress) {
        // Animates from the current getProgress value to the new one.
        ObjectAnimator.ofFloat(this, "progress", progress).setDuration(1500).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = paint.getStrokeWidth();
        // Insets the oval by the stroke width so the stroke isn't clipped; the arc starts at -90
        // degrees (12 o'clock), so a progress of 25 sweeps 90 degrees, to 3 o'clock.
        canvas.drawArc(new RectF(s, s, getWidth() - s, getHeight() - s), -90, 360 * progress / 100, false, paint);
    }
}
