/*
 * Draws brake input as a solid red arc that grows counterclockwise from 12 o'clock. setValue makes
 * the converted value negative, stores it as the sweep angle and requests a redraw. onDraw then
 * builds the arc rectangle and a sweep shader and hands them to PedalView's shared arc drawing,
 * which reads the angles, colours and stroke width that init set.
 */
package de.daldazo.accessories.raceapp.present.view.pedal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;

public class BrakeView extends PedalView {

	private final static float START_ANGLE = -90f;
	private final static float END_ANGLE = -180f;

	private Paint arcPaint;
	private boolean useCenter = false;
	private Paint gradientPaint;
	private Paint debugPaint;

    public BrakeView(Context context) {
        super(context);
        init();
    }

    public BrakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Set value for visualization
     *
     * @param value Value for visualization
     */
    @Override
    public void setValue(float value) {
        // A converted value of 45 becomes a sweep of -45, that is 45 degrees counterclockwise from
        // the start angle.
        value = convertValue(value);
        maxAngle = -1 * value;
        invalidate();
    }

    @Override
    protected final void init() {
        // The end angle serves as the sweep only in the layout editor preview, giving a half
        // circle from 12 o'clock through 9 to 6.
        startAngle = START_ANGLE;
        endAngle = END_ANGLE;

        startColor = Color.parseColor("#d73c30");
        endColor = startColor;
        midColor = startColor;

        arcPaint = new Paint();
        arcPaint.setColor(coverColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeMiter(100);
        arcPaint.setAntiAlias(true);

        if (isInEditMode()) {
            // A thicker stroke in the layout editor preview, 15 on a device.
            gradientStrokeWidth = 50;
        } else {
            gradientStrokeWidth = 15;
        }
        gradientColors = new int[]{startColor, midColor, endColor, endColor};

        debugPaint = new Paint();
        debugPaint.setColor(Color.BLUE);
        debugPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected float calculateOverdraw() {
        // minAngle stays at -90 here, so a sweep beyond 20 degrees in size yields -110. The shared
        // drawing replaces this result unless the sweep is exactly plus or minus 20, so a sweep of
        // -50 draws a -20 pre-draw segment.
        float overdraw = OVERDRAW;
        if (Math.abs(maxAngle) < OVERDRAW) {
            overdraw = maxAngle;
        } else if (Math.abs(maxAngle) > OVERDRAW) {
            overdraw = minAngle - OVERDRAW;
        }
        return overdraw;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int saveStateCount = canvas.getSaveCount();
        canvas.save();

        RectF viewRect = new RectF(
                getLeft(),
                getTop(),
                getRight(),
                getBottom());


        final float arcLeft = 15;
        final float arcTop = 15;
        // Used as the right and bottom edge, not as a size. A width of 200 gives
        // the rect (15, 15, 370, 370).
        final float arcWidth = (getWidth() - arcLeft) * 2;
        final float arcHeigth = arcWidth;

        RectF arcR = new RectF(arcLeft, arcTop, arcWidth, arcHeigth);

        // All gradient colours are the same red, so the shader paints one colour wherever its
        // centre lies.
        Shader gradientShader = new SweepGradient(arcLeft,
                arcTop,
                gradientColors, new float[]{0f, 0.125f, 0.25f, 1f});
        drawGradient2(canvas,
                gradientShader,
                arcR,
                viewRect);

        Log.v("DRAW", "mi=" + minAngle + " ma=" + maxAngle);
        canvas.restoreToCount(saveStateCount);
    }


}
