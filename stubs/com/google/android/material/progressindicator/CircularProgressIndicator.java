// Stand-in for com.google.android.material.progressindicator.CircularProgressIndicator (Material,
// not served as a jar): a determinate platform ProgressBar (0..100 unless the layout says
// otherwise) that draws its progress as a ring, a full faint track under the filled arc.
package com.google.android.material.progressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

public class CircularProgressIndicator extends ProgressBar {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // Always determinate, even where the layout sets android:indeterminate; Material's
        // indicator also has an animated indeterminate mode.
        setIndeterminate(false);
        // The ring is drawn here, not by the horizontal bar's drawable.
        setProgressDrawable(null);
        setIndeterminateDrawable(null);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
        TypedValue accent = new TypedValue();
        // Falls back to colorAccent, then dark gray; Material's indicator defaults to
        // colorPrimary.
        int color = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && accent.type <= TypedValue.TYPE_LAST_COLOR_INT ? accent.data : Color.DKGRAY;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(color);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor((color & 0x00ffffff) | 0x40000000);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth() / 2f;
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        float left = getPaddingLeft() + (w - size) / 2f;
        float top = getPaddingTop() + (h - size) / 2f;
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(oval, trackPaint);
        int range = getMax() - getMin();
        float fraction = range <= 0 ? 0f : (float) (getProgress() - getMin()) / range;
        canvas.drawArc(oval, -90f, 360f * fraction, false, arcPaint);
    }
}
