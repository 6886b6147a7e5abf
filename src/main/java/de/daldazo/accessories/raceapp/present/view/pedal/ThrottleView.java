/*
 * Draws throttle input as a green gradient arc that sweeps clockwise from 12 o'clock towards 3
 * o'clock. setValue stores the converted value directly as the sweep angle and requests a redraw.
 * onDraw sizes an arc whose centre sits on the view's left edge, rotates a sweep gradient to match
 * the start angle and passes both to PedalView's shared arc drawing.
 */
package de.daldazo.accessories.raceapp.present.view.pedal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;

public class ThrottleView extends PedalView {

	/** Start angle of arc */
	final private static float START_ANGLE = -90;
	/** End angle of arc */
	final private static float END_ANGLE = 0;

	public ThrottleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init also runs from the PedalView constructor; running it again resets the same angles,
		// colours and paints.
		init();
	}

	public ThrottleView(Context context) {
		super(context);
		init();
	}

	/**
	 * Set value for visualization
	 * 
	 * @param value
	 *            Value for visualization
	 */
	@Override
	public void setValue(float value) {
		// There is no sign change here, so a positive value sweeps clockwise; a value of 90
		// reaches 3 o'clock.
		maxAngle = convertValue(value);
		invalidate();
	}

	@Override
	protected final void init() {

		startAngle = START_ANGLE;
		endAngle = END_ANGLE;
		
		minAngle = START_ANGLE;
		maxAngle = END_ANGLE;
		
		startColor = Color.parseColor("#a4c40a");
		midColor = Color.parseColor("#50ad31");
		endColor = Color.parseColor("#005d4d");

		arcPaint = new Paint();
		arcPaint.setColor(coverColor);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStrokeMiter(100);
		arcPaint.setAntiAlias(true);

		if (isInEditMode()) {
			gradientStrokeWidth = 50;
		} else {
			gradientStrokeWidth = 15;
		}
		gradientColors = new int[] { startColor, midColor, endColor, endColor };

		debugPaint = new Paint();
		debugPaint.setColor(Color.BLUE);
		debugPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		this.arcPaint.setStrokeWidth(10);
	}

	@Override
	protected float calculateOverdraw() {
		// Within 20 degrees the overdraw follows the sweep, and beyond it the overdraw is a fixed
		// 20. The shared drawing applies its own version of this rule afterwards.
		float overdraw = OVERDRAW;
		if (Math.abs(maxAngle) < OVERDRAW) {
			overdraw = maxAngle;
		} else if (Math.abs(maxAngle) > OVERDRAW) {
			overdraw = OVERDRAW;
		}
		return overdraw;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int saveStateCount = canvas.getSaveCount();
		canvas.save();

		RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
		
		Log.v("THROT", "widht= " + getWidth());

		// The rectangle is twice the view's width and about twice its height, with its centre at x
		// = 0, so only its right half lies within the view's width. The arc from 12 to 3 o'clock
		// is its upper right quarter. For a 200 by 100 view the rectangle is (-200, 15, 200, 200),
		// centred at (0, 107.5).
		final float arcLeft = -1 * getWidth();
		final float arcTop = 15;
		final float arcWidth = (getWidth());
		final float arcHeigth = getHeight() * 2;

		RectF arcR = new RectF(arcLeft, arcTop, arcWidth, arcHeigth);

		// A sweep gradient starts at 3 o'clock; turning it by START_ANGLE around the arc centre
		// puts stop 0 at 12 o'clock, so the stops 0, 0.125 and 0.25 fall on 12, half past 1 and 3
		// o'clock along the arc.
		Shader gradientShader = new SweepGradient(arcR.centerX(), arcR.centerY(),
				gradientColors, new float[] { 0f, 0.125f, 0.25f, 1f });
		Matrix gradientRotation = new Matrix();
		gradientRotation.setRotate(START_ANGLE, arcR.centerX(), arcR.centerY());
		gradientShader.setLocalMatrix(gradientRotation);
		drawGradient2(canvas, gradientShader, arcR, viewRect);

		debugPaint.setColor(Color.parseColor("#442d5dcd"));

		debugPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		debugPaint.setStrokeWidth(20);

		canvas.restoreToCount(saveStateCount);
	}

}
