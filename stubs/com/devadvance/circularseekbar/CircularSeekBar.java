/*
 * Stand-in for the circular seek bar library that no registry serves: a ring whose arc shows the
 * progress out of max (android:max in the layout, 100 by default). Dragging along the ring,
 * clockwise from the top, sets the progress and reports it to the listener.
 */
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;
    private boolean tracking;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            max = attrs.getAttributeIntValue(ANDROID_NS, "max", max);
        }
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setColor(Color.rgb(0xB7, 0x1C, 0x1C));
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
        listener = l;
    }

    private float stroke() {
        return Math.min(getWidth(), getHeight()) / 12f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = stroke();
        ring.setStrokeWidth(s);
        arc.setStrokeWidth(s);
        bounds.set(s, s, getWidth() - s, getHeight() - s);
        canvas.drawArc(bounds, 0, 360, false, ring);
        canvas.drawArc(bounds, -90, 360f * progress / max, false, arc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getWidth() / 2f;
        float y = event.getY() - getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring starts a drag; the centre is left to the views above.
                double distance = Math.hypot(x, y);
                tracking = distance <= radius && distance >= radius - 3 * stroke();
                if (!tracking) {
                    return false;
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    // Clockwise angle from the top, 0 to 360 degrees, as a share of max.
                    double angle = (Math.toDegrees(Math.atan2(x, -y)) + 360) % 360;
                    setProgress((int) Math.round(angle / 360 * max), true);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking && listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                tracking = false;
                return true;
            default:
                return tracking;
        }
    }
}
