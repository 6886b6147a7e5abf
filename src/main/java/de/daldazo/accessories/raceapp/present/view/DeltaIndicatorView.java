/*
 * Shows one side of a delta bar by painting a black rectangle over the view's image and leaving
 * only a strip proportional to the distance uncovered. The unit mode is read once from the
 * "isMetric" setting at construction. onMeasure stores the view size that m2Px uses, so strip
 * lengths are zero until the view has been measured. setDistance takes meters, converts to yards
 * when needed, picks the side from the sign and triggers onDraw. When inactive, the whole image is
 * covered.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.utils.UnitConversions;

/**
 * This class represents a part of the delta meter including the cut out rectangle to show the
 * "red" or "green" bar accordingly.
 *
 */
public class DeltaIndicatorView extends ImageView {

	private static final String TAG = DeltaIndicatorView.class.getSimpleName();
	/**
	 * Full-scale values: 300 m and 328 yd are the same length, so the bar has the same meaning in
	 * either unit.
	 */
	private final int MAX_METER = 300;
	private final int MAX_YARDS = 328;

	private Paint cutOut;

	private boolean positiveMode = false;
	private int distance = -1;

    private boolean isMetricMode;

	private float width, height;

	private float meterInPixels = -1;

	private boolean active = false;

	public DeltaIndicatorView(Context context) {
		super(context);
		init(context, null);
	}

	public DeltaIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DeltaIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		cutOut = new Paint(Paint.ANTI_ALIAS_FLAG);
		// With SRC_IN the black only lands where the image already has pixels, so the bar shape is
		// darkened rather than filled as a solid rectangle.
		cutOut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		cutOut.setColor(Color.BLACK);

        if (!isInEditMode()) {
            isMetricMode = RApp.getSettings().getBoolean("isMetric", true);
        }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (active) {
			// Positive deltas leave a strip uncovered from the left edge, negative ones from the
			// right. Example: width 300 in metric, distance 50 gives m2Px 50, so the rectangle
			// starts 50 px after the left padding and 50 px stay visible.
			if (positiveMode) {
				float startx = getPaddingLeft();
				canvas.drawRect(m2Px(distance) + startx, getPaddingTop(), width - getPaddingRight(),
						height - getPaddingBottom(), cutOut);
			} else {
				// distance is negative here, so it is negated to get a positive pixel length; the
				// rectangle stops that far short of the right padding.
				canvas.drawRect(getPaddingLeft(), getPaddingTop(),
						width - m2Px(-distance) - getPaddingRight(), height - getPaddingBottom(), cutOut);
			}
		} else {
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom(),
					cutOut);
		}
	}

	/**
	 * Scales a value in the current display unit to pixels. Example: width 600 in metric gives 2
	 * px per meter, so 50 becomes 100 px.
	 */
	float m2Px(int meter) {
        float rel;
        if (isMetricMode) {
            rel = width / MAX_METER;
        } else {
            rel = width / MAX_YARDS;
        }
		return meter * rel;
	}

	public void setDistance(int distance) {
        if (!isMetricMode) {
            // The stored distance is in yards in imperial mode, which matches the 328 full scale
            // used by m2Px.
            distance = (int) Math.round(UnitConversions.convertMetersToYards(distance));
        }
		this.distance = distance;

		// A distance of zero or less selects the negative branch in onDraw; at zero the strip has
		// no width.
		positiveMode = distance > 0;

		invalidate();
	}

	public int getDistance() {
		return distance;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float desiredWidth = 100;
		float desiredHeight = 100;

		float widthMode = MeasureSpec.getMode(widthMeasureSpec);
		float widthSize = MeasureSpec.getSize(widthMeasureSpec);

		float heightMode = MeasureSpec.getMode(heightMeasureSpec);
		float heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			width = Math.min(desiredWidth, widthSize);
		} else {
			// Be whatever you want
			width = desiredWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			// Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			height = Math.min(desiredHeight, heightSize);
		} else {
			// Be whatever you want
			height = desiredHeight;
		}

		// MUST CALL THIS
		setMeasuredDimension((int) width, (int) height);

        int maxLength = isMetricMode ? MAX_METER : MAX_YARDS;

		meterInPixels = width / maxLength;
	}

}
