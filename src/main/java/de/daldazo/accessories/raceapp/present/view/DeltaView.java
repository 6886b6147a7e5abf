/*
 * Builds the delta display from an inflated layout: a header naming the unit, a signed number and
 * two indicator bars. Negative deltas are shown on the left bar and positive ones on the right.
 * The starting value comes from the "distance" attribute, and the unit comes from the "isMetric"
 * setting. updateContent receives meters, formats the text in the chosen unit and passes the raw
 * meters to both bars, which convert them themselves.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.utils.UnitConversions;

/**
 * Custom view for viewing the distance delta between two runs.
 * 
 */
public class DeltaView extends RelativeLayout {

	/**
	 * Always held in meters, whatever unit is displayed.
	 */
	private int currentDistance = 0;

	private TextView deltaIndicatorTextView, distanceView;

	private DeltaIndicatorView negativeDeltaIndicatorView, positiveDeltaIndicatorView;

    private boolean isMetricMode = true;

	public DeltaView(Context context) {
		super(context);
		init(context, null);
	}

	public DeltaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DeltaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_delta, this, true);

        // The indicators are only looked up outside edit mode, and updateContent skips them under
        // the same test, so these two checks must stay in step.
        if (!isInEditMode()) {
            negativeDeltaIndicatorView = (DeltaIndicatorView) findViewById(R.id.deltaindicator_left);
            positiveDeltaIndicatorView = (DeltaIndicatorView) findViewById(R.id.deltaindicator_right);
        }

		deltaIndicatorTextView = (TextView) findViewById(R.id.deltaViewHeaderText);

		distanceView = (TextView) findViewById(R.id.distanceView);

		try {
			// The DeltaView styleable's distance gives the initial delta. If reading it fails, the
			// delta stays 0 and the view still builds.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeltaView);

			currentDistance = a.getInteger(R.styleable.DeltaView_distance, 0);
			a.recycle();
		} catch (Exception e) {
			AppLogger.e("Rapp", "An Error occured while parsing an attribute!               :O          ", e);
		}

        // In edit mode the default of true is kept, so the preview shows meters.
        if (!isInEditMode()) {
            isMetricMode = RApp.getSettings().getBoolean("isMetric", true);
        }

        String headerText;
        if (isMetricMode) {
            headerText = getResources().getString(R.string.deltainmeter);
        } else {
            headerText = getResources().getString(R.string.deltainyards);
        }
		deltaIndicatorTextView.setText(headerText);

		updateContent(currentDistance);
	}

	/**
	 * 
	 * Updates the delta view. Sets the indicator markers and updates the values. A + is shown
	 * in front of values greater than 0.
	 * 
	 * @param distanceInM
	 *            the distance delta to show
	 */
	public void updateContent(int distanceInM) {
        if (isMetricMode) {
            // Examples: 5 gives "+5m", -3 gives "-3m", and 0 gives "0m" with no sign.
            distanceView.setText(String.format("%s%dm", distanceInM > 0 ? "+" : "", distanceInM));
        } else {
            // The sign is based on the rounded yard value, so a delta that rounds to 0 yd is shown
            // as "0yd" without a plus.
            int distanceInYd = (int) Math.round(UnitConversions.convertMetersToYards(distanceInM));
            distanceView.setText(String.format("%s%dyd", distanceInYd > 0 ? "+" : "", distanceInYd));
        }

		currentDistance = distanceInM;

        if (!isInEditMode()) {
            negativeDeltaIndicatorView.setDistance(currentDistance);
            positiveDeltaIndicatorView.setDistance(currentDistance);

            // Zero activates neither bar, so both stay fully covered.
            negativeDeltaIndicatorView.setActive(currentDistance < 0);
            positiveDeltaIndicatorView.setActive(currentDistance > 0);
		}
	}

}
