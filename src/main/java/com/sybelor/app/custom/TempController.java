/*
 * Draws a rotary temperature dial: a centre image turned to the current angle, plus a short pin
 * just outside it. The dial is set by dragging after a touch that starts on the image. init reads
 * the XML attributes and turns the angle limits into radians, in the range [0, 4π). onDraw calls
 * recalculate to rebuild sizes and the pin angle in degrees from actualProgress, then draws.
 * onTouchEvent turns the touch angle into actualProgress. getActualTemp maps that progress onto
 * the degree range, and the registered listener receives it.
 */
package com.sybelor.app.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sybelor.app.R;
import com.sybelor.app.utils.MathUtils;

public class TempController extends View {
    //region static defaults
    private final static float default_temp_radius_prc = 0.33333334f;
    private final static float default_pin_length_prc = 0.05f;
    private final static float default_pin_stroke_prc = 0.1f;
    private final static float default_arc_radius_prc = 0.9f;

    private final static float default_progress_begin = 0f;
    private final static float default_progress_total = 200f;

    private final static float default_angle_begin = -110f;
    private final static float default_angle_end = 110f;
    private final static float default_degree_begin = 50;
    private final static float default_degree_end = 280;
    private final static float default_degree_radius_begin = 0;
    private final static float default_degree_radius_end = 0;
    private final static int center_img = R.drawable.sybelor_svg;
    //endregion

    //region variables
    public float temp_radius_prc;
    /**
     * The *_prc fields are fractions of the smaller of the view's width and height, applied in
     * recalculate.
     */
    public float pin_length_prc;
    public float pin_stroke_prc;
    public float arc_radius_prc;
    public float progress_begin;
    public float progress_total;
    public float angle_begin;
    public float angle_end;
    public float angleDelta;
    public float degree_begin;
    public float degree_end;
    public float degree_radius_begin;
    public float degree_radius_end;

    private float centerX = 0, centerY = 0;
    private float prevX = 0, prevY = 0;

    /**
     * Kept in radians and normalised by init so that beginAngle ≤ endAngle, for comparison with
     * touch angles.
     */
    private double beginAngle = default_angle_begin;
    private double endAngle = default_angle_end;
    /**
     * In degrees, set by recalculate and used for drawing. It is separate from the radian local of
     * the same name in onTouchEvent.
     */
    private double actAngle;

    public float actualProgress;

    public float temp_radius;
    public float degree_rad_beg;
    public float degree_rad_end;
    public float arc_radius;
    public float pin_length;
    public float pin_stroke;

    private Bitmap centerBit;
    //endregion

    private boolean canMove = false;

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a =
                getContext().obtainStyledAttributes(
                        attrs, R.styleable.TempController, defStyle, 0);

        temp_radius_prc   = a.getFloat(R.styleable.TempController_temp_radius_prc   , default_temp_radius_prc   );
        progress_begin    = a.getFloat(R.styleable.TempController_progress_begin     , default_progress_begin    );
        progress_total    = a.getFloat(R.styleable.TempController_progress_total     , default_progress_total    );
        angle_begin       = a.getFloat(R.styleable.TempController_angle_begin        , default_angle_begin       );
        angle_end         = a.getFloat(R.styleable.TempController_angle_end          , default_angle_end         );
        degree_begin      = a.getFloat(R.styleable.TempController_degree_begin       , default_degree_begin      );
        degree_end        = a.getFloat(R.styleable.TempController_degree_end         , default_degree_end        );
        degree_radius_begin = a.getFloat(R.styleable.TempController_degree_radius_begin , default_degree_radius_begin);
        degree_radius_end = a.getFloat(R.styleable.TempController_degree_radius_end   , default_degree_radius_end  );
        pin_length_prc    = a.getFloat(R.styleable.TempController_pin_length_prc     , default_pin_length_prc    );
        pin_stroke_prc    = a.getFloat(R.styleable.TempController_pin_stroke_prc     , default_pin_stroke_prc    );
        arc_radius_prc    = a.getFloat(R.styleable.TempController_arc_radius_prc     , default_arc_radius_prc    );

        // With the defaults, -110° is -1.920 rad, which becomes 4.363 rad (250°).
        beginAngle = Math.toRadians(angle_begin);
        beginAngle = (beginAngle < 0) ? beginAngle + 2 * Math.PI : beginAngle;

        endAngle = Math.toRadians(angle_end);
        endAngle = (endAngle < 0) ? endAngle + 2 * Math.PI : endAngle;
        // The default end of 110° (1.920 rad) is below 4.363, so it becomes 8.203 rad (470°). The
        // arc then runs clockwise from 250° to 470° in screen coordinates, 220° in all.
        if (endAngle < beginAngle) {
            endAngle += 2 * Math.PI;
        }

        actualProgress = progress_begin;
        // The bitmap is decoded once here and reused on every draw.
        centerBit = getCenterBit();
    }

    public TempController(Context context) {
        super(context);
        init(null, 0);
    }

    public TempController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TempController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are recomputed on every draw, so a change in view size or actualProgress takes
        // effect.
        recalculate();

        drawCenter(canvas);
        drawPin(canvas);
    }

    public void drawArc(Canvas canvas) {
    }

    public void drawPin(Canvas canvas) {
        double cos = Math.cos(Math.toRadians(actAngle));
        double sin = Math.sin(Math.toRadians(actAngle));

        // The pin starts at the image's edge, radius temp_radius/2, and goes pin_length further
        // out. For a 300 px view with the defaults, it runs from radius 50 to 65 with a 30 px
        // stroke.
        int x0 = (int) (centerX + cos * temp_radius/2);
        int y0 = (int) (centerY + sin * temp_radius/2);
        int x1 = (int) (centerX + cos * (temp_radius/2 + pin_length));
        int y1 = (int) (centerY + sin * (temp_radius/2 + pin_length));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(this.pin_stroke);
        paint.setColor(getResources().getColor(R.color.gray_spacer));
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    public void drawCenter(Canvas canvas) {
        RectF re = new RectF();
        re.set(centerX-temp_radius/2, centerY-temp_radius/2, centerX+temp_radius/2, centerY+temp_radius/2);
        Paint p = new Paint();
        p.setAntiAlias(true);
        // save and restore limit the rotation to the bitmap, so drawPin's coordinates are not
        // rotated.
        canvas.save();

        // 90 is the resource's offset
        canvas.rotate((float) (actAngle + 90), centerX, centerY);
        // A null source rectangle scales the whole bitmap into the temp_radius square around the
        // centre.
        canvas.drawBitmap(centerBit, null, re, p);
        canvas.restore();
    }

    public void drawIndications(Canvas canvas) {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(getResources().getColor(R.color.colorPrimaryDark));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tp.setTypeface(getResources().getFont(R.font.montserrat));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // 100 dp is the size unless the width is EXACTLY. At density 2.0, for example, toPixels
        // gives (int)(200 + 0.5) = 200 px.
        int chosenWidth = toPixels(100);
        int chosenHeight = toPixels(100);
        // Only the width mode decides whether both measured sizes are used
        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
            chosenHeight = heightSize;
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX() - centerX;
        float y = ev.getY() - centerY;

        // atan2 with y pointing down gives a clockwise angle. The two steps move it into
        // [beginAngle, beginAngle + 2π) so it can be compared with the arc limits.
        double actAngle = Math.atan2(y, x);
        actAngle = actAngle < 0 ? actAngle + 2*Math.PI : actAngle;
        actAngle = actAngle < beginAngle ? actAngle + 2*Math.PI : actAngle;

        // The listener hears start and stop before canMove changes.
        if (listener != null) {
            if (ev.getAction() == MotionEvent.ACTION_UP)
                listener.onStopTracking();
            else if (ev.getAction() == MotionEvent.ACTION_DOWN)
                listener.onStartTracking();
        }
        float radius = (float) Math.sqrt(x*x + y*y);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag counts only if it starts within the centre image's radius.
                if (radius <= temp_radius/2)
                    canMove = true;
                break;
            case MotionEvent.ACTION_UP:
                canMove = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a drag that began on the centre image moves the dial.
                if (!canMove)
                    break;
                // A touch on the right (angle 0) becomes 2π = 6.283. With the defaults, the
                // progress is (6.283 − 4.363) / (8.203 − 4.363) × 200 = 100.
                if (actAngle > beginAngle && actAngle < endAngle) {
                    actualProgress = (float)((actAngle - beginAngle) / (endAngle - beginAngle) * (progress_total - progress_begin) + progress_begin);
                    notifyTemp();
                    invalidate();
                    return true;
                }
                else if (Math.abs(beginAngle - (actAngle - 2*Math.PI)) < Math.abs(endAngle - (actAngle))) {
                    actualProgress = progress_begin;
                    notifyTemp();
                }
                else {
                    actualProgress = progress_total;
                    notifyTemp();
                }
        }
        // Snapped moves and down and up events fall through to here, so the view is redrawn and
        // the event is still consumed.
        invalidate();
        return true;
    }

    public void notifyTemp() {
        if (listener != null)
            listener.onDesiredTempChange(getActualTemp());
    }

    public int getActualTemp() {
        // Math.round gives the nearest whole degree, which is what the listener receives.
        return Math.round(MathUtils.map(actualProgress, progress_begin, progress_total, degree_begin, degree_end));
    }

    public void recalculate() {
        int size = Math.min(getWidth(), getHeight());
        // In degrees. With the defaults, a progress of 100 gives 100 / 200 × 220 − 110 = 0°, and a
        // progress of 200 gives 110°.
        actAngle = (actualProgress / (progress_total - progress_begin)) * (angle_end-angle_begin) + angle_begin;

        this.temp_radius = size * this.temp_radius_prc;
        this.arc_radius = size * this.arc_radius_prc;
        this.pin_length = size * this.pin_length_prc;
        this.pin_stroke = size * this.pin_stroke_prc;
        this.angleDelta = angle_end - angle_begin;
        // These are integer halves, so an odd width puts the centre half a pixel to the left.
        this.centerX = getWidth()/2;
        this.centerY = getHeight()/2;
    }

    public Bitmap getCenterBit() {
        return BitmapFactory.decodeResource(getResources(), center_img);
    }

    public int toPixels(float dps) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 100 dp at density 1.5 gives
        // 150.5, which becomes 150.
        return (int)(dps * getContext().getResources().getDisplayMetrics().density +.5f);
    }

    public TempControllerListener listener = null;

    public void registerListener(TempControllerListener tcl) {
        // Only one listener is kept, and a new registration replaces the old one.
        listener = tcl;
    }

    public interface TempControllerListener {
        void onDesiredTempChange(int newTemp);
        void onStartTracking();
        void onStopTracking();
    }

}
