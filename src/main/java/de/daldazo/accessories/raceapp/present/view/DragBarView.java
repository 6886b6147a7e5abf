/*
 * Draws a progress bar by copying a gradient image into a bitmap and erasing everything right of
 * the current value within the range set by selectArea. For distance units it also shows the value
 * as text. A finish or fail flag can replace the text. Callers call init(state, unit) and
 * selectArea, call start, and then feed values through setInstrumentValue. The bitmap is only
 * shown while started and not finished. Outside edit mode the context must be an Activity, because
 * UI work is pushed through runOnUiThread; other work is posted to a Handler. After
 * drawDisqualifiedFlag, drawing is suppressed until resetInstrumentValue clears the flag.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.state.AccelerationState;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.UnitConversions;

public class DragBarView extends BasicInstrumentView {
	private static final String TAG = DragBarView.class.getSimpleName();

	private Bitmap gradientBitmap; // image of gradient used as source for final drawing
	private Bitmap target; // final image drawn into gradient ImageView
	protected ImageView ivOutline, ivGradient;
	private Canvas mainCanvas;

	public boolean started;
	public boolean finished = false;

	private int minValue; // left most value of measurement bar
	private int maxValue; // right most value of measurement bar
	private TextView displayedValue, suffix;
	private Paint arcPaint, gradientPaint, textPaint;

	private ImageView finishedFlag, failedFlag;

	private double currentValue = 0;

	private Context context;
	private boolean isMetric = true;
	private AccelerationState state;
	/**
	 * Subtracted from every incoming value before it is drawn.
	 */
	private double valueOffset;
	/**
	 * Once set, drawGradient, drawCurrentValue and drawFinishedFlag return at once.
	 */
	private boolean showDisqualifiedFlag;
	/**
	 * Bound to the looper of the thread that constructs the view.
	 */
	private final Handler handler = new Handler();

	public DragBarView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public DragBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Only the true case acts; passing false just stores the flag.
				if (finished) {
					hideSpeedDisplay();
					drawFinishedFlag();
				}
			}
		});
	}

	public void setValueOffset(double valueOffset) {
		this.valueOffset = valueOffset;
	}

	/**
	 * Inflates the layout, loads the gradient image and prepares the paints.
	 */
	public void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_dragbar, this, true);

		ivOutline = (ImageView) v.findViewById(R.id.ivOutline);
		ivGradient = (ImageView) v.findViewById(R.id.ivGradient);
		displayedValue = (TextView) v.findViewById(R.id.value);
		suffix = (TextView) v.findViewById(R.id.suffix);

		// Looks up the img_verlauf theme attribute; if the theme does not define it, the verlauf
		// drawable is used.
		TypedArray attrs = context.obtainStyledAttributes(new int[] { R.attr.img_verlauf });

		gradientBitmap = BitmapFactory.decodeResource(getResources(),
				attrs.getResourceId(0, R.drawable.verlauf));
		attrs.recycle();

		finishedFlag = (ImageView) v.findViewById(R.id.finishFlag);
		failedFlag = (ImageView) v.findViewById(R.id.failFlag);

		initArcPaint();
		initGradientPaint();
		// Uses the metric default of true, since no unit has been given yet.
		reset(isMetric);
	}

	public void hideSpeedDisplay() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				displayedValue.setText("");
				suffix.setText("");
				displayedValue.setVisibility(INVISIBLE);
				suffix.setVisibility(INVISIBLE);
			}
		});
	}

	public void showSpeedDisplay() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				displayedValue.setVisibility(VISIBLE);
				suffix.setVisibility(VISIBLE);
			}
		});
	}

	public void setIsMetricMode(boolean isMetric) {
		this.isMetric = isMetric;
	}

	public void init(AccelerationState state, boolean isMetricMode) {
		reset(isMetricMode);
		this.state = state;
	}

	private void initArcPaint() {
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setColor(Color.WHITE);
		arcPaint.setStyle(Paint.Style.FILL);
		// DST_OUT removes whatever lies under the shape, so drawing with this paint makes that
		// area transparent. The white color only supplies full alpha.
		arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		arcPaint.setAntiAlias(true);
	}

	private void initGradientPaint() {
		try {
			gradientPaint = new Paint();

			gradientPaint.setARGB(255, 255, 255, 255);

			gradientPaint.setStyle(Paint.Style.FILL);
			gradientPaint.setAntiAlias(true);

			// target has the same size as the gradient so both can share one coordinate system in
			// drawGradient.
			target = Bitmap.createBitmap(gradientBitmap.getWidth(), gradientBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			AppLogger.e(TAG, e.getMessage(), e);
		}
	}

	public void selectArea(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		// unit 1: velocity
		if (state != null && AccelerationState.UNIT_KMH == state.getUnit()) {
			// The offset is added back because setInstrumentValue subtracts it. Example:
			// currentValue 40 and offset 10 pass "50", which yields 40 again, now drawn against
			// the new range.
			setInstrumentValue(String.valueOf(currentValue + valueOffset));
		}
	}

	@Override
	public void setInstrumentValue(final String stringValue) {

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				double value = Double.valueOf(stringValue);
				currentValue = value - valueOffset;
				if (state != null) {
					// The bitmap is updated even before start; the check below decides whether it
					// is shown.
					drawGradient(target, currentValue);
					// km/h values only move the bar, while distance values also update the text
					// readout.
					if (state.getUnit() != AccelerationState.UNIT_KMH) {
						drawCurrentValue(currentValue);
					}
				}
				if (ivGradient.getVisibility() == INVISIBLE) {
					ivGradient.setVisibility(VISIBLE);
				}
				if (!finished && started) {
					ivGradient.setImageBitmap(target);
				}
			}
		});
	}

	/**
	 * draws gradient into final bitmap
	 * 
	 * @param target
	 *            bitmap to draw into
	 * @param currentValue
	 *            speed in km/h or distance in the display unit
	 */
	private void drawGradient(Bitmap target, double currentValue) {
		if (showDisqualifiedFlag) {
			return;
		}
		try {
			// paint gradient image into target bitmap
			mainCanvas = new Canvas();
			mainCanvas.setBitmap(target);
			mainCanvas.drawBitmap(gradientBitmap, 0, 0, gradientPaint);

			// convert to imperial units if not in metric mode
			if (!isMetric) {
				if (state.getUnit() == AccelerationState.UNIT_KMH) {
					// Only the local copy is converted, so minValue and maxValue must already be
					// in the display unit.
					currentValue = UnitConversions.convertKmhToMph(currentValue);
				} // distances come from AccelerationFragment already in yards
			}

			// erase the part of the gradient image right of the current value
			float left = (((float) currentValue - minValue) / (maxValue - minValue) * gradientBitmap
					.getWidth());

			mainCanvas.drawRect(left, 0, gradientBitmap.getWidth(), gradientBitmap.getHeight(), arcPaint);

		} catch (Exception e) {
			AppLogger.e(TAG, e.getMessage(), e);
		}
	}

	public void drawCurrentValue(double value) {
		if (showDisqualifiedFlag) {
			return;
		}
		if (state != null) {
			// Negative values show as 0, and the int cast drops the fraction, so 12.9 shows "12".
			value = value < 0 ? 0 : value;
			final double finalvalue = value;
			float scale = getContext().getResources().getDisplayMetrics().density;

			final String str = String.valueOf((int) finalvalue);
			final String unit;
			float x = 20 * scale;
			float y = (float) 20 * scale;
			displayedValue.setText(str);
            if (state.getUnit() == AccelerationState.UNIT_KMH) {
                unit = getSpeedUnit();
            } else {
                unit = getDistanceUnit();
            }
			suffix.setText(unit);
		}
	}

	private void drawFinishedFlag() {
		// The fail flag takes priority over the finish flag.
		if (showDisqualifiedFlag) {
			return;
		}
		finishedFlag.setVisibility(VISIBLE);
		hideSpeedDisplay();
	}

	private String getSpeedUnit() {
		return isMetric ? getResources().getString(R.string.kmh) : getResources().getString(R.string.mph);
	}

	private String getDistanceUnit() {
		return isMetric ? getResources().getString(R.string.m) : getResources().getString(R.string.yd);
	}

	public void drawDisqualifiedFlag() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Runs on the handler's thread, so the flag is set only when the runnable
				// executes, not when this method is called.
				showDisqualifiedFlag = true;
				failedFlag.setVisibility(VISIBLE);
				hideSpeedDisplay();
			}
		});
	}

	public void resetInstrumentValue() {
		if (gradientBitmap == null) {
			initGradientPaint();
		}
		float scale = getContext().getResources().getDisplayMetrics().density;
		// A new bitmap is shown here; the field target keeps its own content until drawGradient
		// redraws it.
		final Bitmap target = Bitmap.createBitmap(gradientBitmap.getWidth(), gradientBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		float x = 20 * scale;
		float y = (float) 20 * scale;
		// draw gradient into target bitmap
		mainCanvas = new Canvas();
		mainCanvas.setBitmap(target);
		mainCanvas.drawBitmap(gradientBitmap, 0, 0, gradientPaint);
		// Erases from x = 1, leaving only the first pixel column of the gradient as an empty bar.
		mainCanvas.drawRect(1, 0, gradientBitmap.getWidth(), gradientBitmap.getHeight(), arcPaint);
		// Distance units show a "0" readout; km/h only sets the suffix.
		if (state != null && state.getUnit() != AccelerationState.UNIT_KMH) {
			suffix.setText(getDistanceUnit());
			displayedValue.setText("0");
		} else {
			suffix.setText(getSpeedUnit());
		}
		// Edit mode has no Activity, so the image is set directly.
		if (isInEditMode()) {
			ivGradient.setImageBitmap(target);
		} else {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ivGradient.setImageBitmap(target);
				}
			});
		}
		failedFlag.setVisibility(GONE);
		finishedFlag.setVisibility(GONE);
		// Clearing this lets drawing resume after a disqualification.
		showDisqualifiedFlag = false;
	}

	/**
	 * Resets the started and finished state, sets the unit mode and redraws the empty bar.
	 * 
	 */
	public void reset(boolean isMetricMode) {
		// The flags change at once on the calling thread, while the redraw is queued on the UI
		// thread.
		started = false;
		finished = false;
		isMetric = isMetricMode;
		if (isInEditMode()) {
			resetInstrumentValue();
		} else {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					resetInstrumentValue();
				}
			});
		}
	}

	public void start() {
		reset(isMetric);
		// Set after reset so that the flag is not cleared again; the queued redraw does not touch
		// started.
		started = true;
		finished = false;
	}

	@Override
	public void destroy() {
		if (gradientBitmap != null) {
			// Both bitmaps are recycled and set to null, so the view cannot draw again after this.
			gradientBitmap.recycle();
		}
		if (target != null) {
			target.recycle();
		}
		gradientBitmap = null;
		target = null;
		removeAllViews();
	}

	public boolean isFinished() {
		return finished;
	}
}
