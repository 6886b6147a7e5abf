/*
 * A horizontal range selector with two markers over a scale image: the upper arrow and label hold
 * the maximum, the lower ones the minimum. Values snap to a fixed list that is chosen from metric
 * mode and the state's unit, either speed or distance. The constructor inflates the layout and
 * wires the touch handlers, then init(state, metric) picks the list and waits for layout to derive
 * the pixel-per-value factors. setSelectedMinMaxValues snaps and separates the bounds, places the
 * markers and notifies the listener; a drag moves one bound while keeping min below max. In
 * distance mode the lower marker is disabled.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.state.AccelerationState;
import de.daldazo.accessories.raceapp.utils.AppLogger;

public class RangeSeekBarView extends LinearLayout {

    private static final String TAG = RangeSeekBarView.class.getSimpleName();

    public interface RangeSeekBarListener {
        void onSeekBarChange(int selectedMin, int selectedMax);
    }

    private int selectedMin = -1;
    private int selectedMax = -1;

    private float selectedMinXPos = -1;
    private float selectedMaxXPos = -1;

    private ImageView arrowUp;
    private ImageView scala;
    private ImageView arrowDown;
    private TextView txtMax;
    private TextView txtMin;
    private boolean isTouchable;

    /**
     * Each list is ascending and starts at 0, and its last entry sets the right edge of the scale.
     * Markers are placed linearly by value, not by index, so uneven steps give uneven spacing.
     */
    private static final int[] speedValuesImperial = {0, 5, 10, 15, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150};
    private static final int[] speedValuesMetric = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 160, 180, 200, 250};
    private static final int[] distanceValuesI = {0, 100, 200, 300, 440, 500, 600, 700, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
    private static final int[] distanceValuesM = {0, 100, 200, 300, 402, 500, 600, 700, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};

    private AccelerationState state;
    private int[] currentValuesArray;
    private boolean isMetricMode = true;
    private int scalaWidth = -1;
    private float scalaOffset = -1f;
    private float scalingFactor = 1f;
    private float scalingFactorForXPos = 1f;

    private RangeSeekBarListener rangeSeekBarListener;

    private int currentMaxValue = -1;
    private int currentMinValue = -1;


    public RangeSeekBarView(Context context) {
        super(context);
        init(context);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /*
    This method returns whether the view was set up, so that the program knows whether
    the configuration of the controller is finished.
     */
    public boolean ready() {
        // reset sets it back to -1, so this reports false again until a new selection is made.
        return selectedMin != -1;
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.view_seekbar, this, true);

        arrowUp = (ImageView) root.findViewById(R.id.pfeil_oben);
        scala = (ImageView) root.findViewById(R.id.scala);
        arrowDown = (ImageView) root.findViewById(R.id.pfeil_unten);
        txtMax = (TextView) root.findViewById(R.id.txtMax);
        txtMin = (TextView) root.findViewById(R.id.txtMin);

        arrowUp.setOnTouchListener(onTouch);
        arrowDown.setOnTouchListener(onTouch);
        txtMax.setOnTouchListener(onTouch);
        txtMin.setOnTouchListener(onTouch);

    }


    /**
     * Must be called before setSelectedMinMaxValues or setIsTouchable, because those read
     * currentValuesArray and state.
     */
    public void init(final AccelerationState state, boolean isMetricMode) {
        scala.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener runs only once. It recomputes the factors when the scale has a real
                // width and then re-places the markers. If nothing is selected yet, -1 snaps to 0
                // for both bounds, which then become the first two list entries.
                scala.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                calculateGeometryDependentValues();
                setSelectedMinMaxValues(selectedMin, selectedMax);
            }
        });
        this.state = state;
        this.isMetricMode = isMetricMode;
        if (this.isMetricMode) {
            // UNIT_KMH picks a speed list; any other unit picks a distance list.
            currentValuesArray = (AccelerationState.UNIT_KMH == this.state.getUnit()) ? speedValuesMetric : distanceValuesM;
        } else {
            currentValuesArray = (AccelerationState.UNIT_KMH == this.state.getUnit()) ? speedValuesImperial : distanceValuesI;
        }
        // For example, the metric speed list gives a maximum of 250 and a minimum of 0.
        currentMaxValue = currentValuesArray[currentValuesArray.length - 1];
        currentMinValue = currentValuesArray[0];

        AppLogger.i(TAG, "max value: " + currentMaxValue);
        AppLogger.i(TAG, "min value " + currentMinValue);

        if (state.getUnit() == AccelerationState.UNIT_DISTANCE) {
            // disable down arrow
            arrowDown.setOnTouchListener(null);
            txtMin.setOnTouchListener(null);
            arrowDown.setImageResource(R.drawable.pfeil_unten_aus);
        }
    }

    /**
     * With a 500 px scale and a maximum of 250, scalingFactor is 0.5 values per pixel and
     * scalingFactorForXPos is 2 pixels per value. A zero width would make scalingFactor infinite,
     * so this runs only from the layout callback.
     */
    private void calculateGeometryDependentValues() {
        scalaWidth = scala.getWidth();
        scalaOffset = scala.getX();
        scalingFactor = (float) currentMaxValue / scalaWidth;
        scalingFactorForXPos = (float) scalaWidth / currentMaxValue;

        AppLogger.i(TAG, "scala width: " + scalaWidth);
        AppLogger.i(TAG, "scala offset " + scalaOffset);
        AppLogger.i(TAG, "scaling factor " + scalingFactor);
        AppLogger.i(TAG, "scaling factor for x " + scalingFactorForXPos);

    }

    public void setSelectedMinMaxValues(int selMin, int selMax) {

        selectedMin = calculateClosestValueFromAllowedRange(selMin);
        selectedMax = calculateClosestValueFromAllowedRange(selMax);

        // Snapping can merge both bounds into one entry; assertMinAndMaxNotEqual then moves one of
        // them to the neighbouring entry.
        if (selectedMin == selectedMax) {
            assertMinAndMaxNotEqual(selMin, selMax);
        }
        float xPositionForDownArrow = calculateXPositionForValueFromRange(selectedMin);
        float xPositionForUpArrow = calculateXPositionForValueFromRange(selectedMax);

        updateLowerLimitUI(xPositionForDownArrow);
        updateUpperLimitUI(xPositionForUpArrow);

        if (rangeSeekBarListener != null) {
            rangeSeekBarListener.onSeekBarChange(selectedMin, selectedMax);
        }
    }

    public double getSelectedMinValue() {
        return selectedMin;
    }

    public double getSelectedMaxValue() {
        return selectedMax;
    }

    /**
     * The listener must not be null, because it is called at once with the current bounds. These
     * may still be -1 if nothing has been selected.
     */
    public void setRangeSeekBarListener(RangeSeekBarListener rangeSeekBarListener) {
        this.rangeSeekBarListener = rangeSeekBarListener;
        rangeSeekBarListener.onSeekBarChange(selectedMin, selectedMax);
    }

    public void setIsTouchable(boolean isTouchable) {
        // The attribute order fixes the indexes used below: 0 is the active text colour, 1 the
        // upper arrow image and 2 the lower arrow image. The second argument to getResourceId is
        // the fallback when the theme does not define the attribute.
        TypedArray theme = getContext().obtainStyledAttributes(new int[]{R.attr.color_text_active, R.attr.img_seek_arrow_above, R.attr.img_seek_arrow_below});
        if (isTouchable) {
            arrowUp.setOnTouchListener(onTouch);
            arrowUp.setImageResource(theme.getResourceId(1, R.drawable.pfeil_oben));

            txtMax.setOnTouchListener(onTouch);
            txtMax.setTextColor(getResources().getColor(theme.getResourceId(0, R.color.textActive)));

            // Even when touchable, the lower bound stays locked in distance mode, matching init.
            if (state.getUnit() == AccelerationState.UNIT_KMH) {
                arrowDown.setOnTouchListener(onTouch);
                arrowDown.setImageResource(theme.getResourceId(2, R.drawable.pfeil_unten));

                txtMin.setOnTouchListener(onTouch);
                txtMin.setTextColor(getResources().getColor(theme.getResourceId(0, R.color.textActive)));
            } else {
                arrowDown.setOnTouchListener(null);
                arrowDown.setImageResource(R.drawable.pfeil_unten_aus);

                txtMin.setOnTouchListener(null);
                txtMin.setTextColor(getResources().getColor(R.color.text));
            }
        } else {
            arrowUp.setOnTouchListener(null);
            arrowDown.setOnTouchListener(null);
            txtMax.setOnTouchListener(null);
            txtMax.setTextColor(getResources().getColor(R.color.text));
            txtMin.setOnTouchListener(null);
            txtMin.setTextColor(getResources().getColor(R.color.text));

            arrowUp.setImageResource(R.drawable.pfeil_oben_aus);
            arrowDown.setImageResource(R.drawable.pfeil_unten_aus);
        }
        // The TypedArray has to be recycled after use so that it can be reused.
        theme.recycle();
    }

    /**
     * Only clears the stored bounds. The markers are not moved and the listener is not told.
     */
    public void reset() {
        selectedMin = -1;
        selectedMax = -1;

    }

    /**
     * Handles only ACTION_MOVE, but returns true for every event so the touched view keeps
     * receiving the gesture after ACTION_DOWN.
     */
    private View.OnTouchListener onTouch = new View.OnTouchListener() {

        public int currentTxtMin;

        private int currentTxtMax;

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int action = event.getActionMasked();
            switch (action) {

                case MotionEvent.ACTION_MOVE:

                    boolean isMaxMoving = (view.equals(arrowUp) || view.equals(txtMax));
                    boolean isMinMoving = (view.equals(arrowDown) || view.equals(txtMin));

                    // Drags outside the horizontal extent of the scale are ignored.
                    if (event.getRawX() < scala.getX() || event.getRawX() > scala.getWidth() + scala.getX())
                        break;
                    // Compares the finger's screen position with the other marker's stored
                    // position, so the markers cannot cross.
                    if (isMinMoving && event.getRawX() >= selectedMaxXPos) {
                        break;
                    }
                    if (isMaxMoving && event.getRawX() <= selectedMinXPos) {
                        break;
                    }


                    int currentValue = calculateValueFromXPosition(event.getRawX());
                    int lastValue;
                    if (isMaxMoving) {
                        lastValue = selectedMax;
                    } else {
                        lastValue = selectedMin;
                    }

                    int classifiedValue = calculateClosestValueFromAllowedRange(currentValue);

                    float newPositionOnScreen = calculateXPositionForValueFromRange(classifiedValue);
                    float lastPositionOnScreen = calculateXPositionForValueFromRange(lastValue);

                    float distanceBetweenAllowedValues = Math.abs(newPositionOnScreen - lastPositionOnScreen);

                    float viewXSelectedPosition = calculateXPositionForValueFromRange(currentValue);
                    float distanceBetweenNewPositionAndCurrentPos = Math.abs(newPositionOnScreen - viewXSelectedPosition);

                    // When the snapped value equals the current bound, the gap is 0 and the move
                    // is dropped. Otherwise the finger must be less than half that gap from the
                    // snapped value. With 2 px per value and a maximum of 100, a finger at 115
                    // snaps to 110 (a tie keeps the lower entry): 10 px from 110 against half of
                    // 20 px, so the move is dropped.
                    if (distanceBetweenNewPositionAndCurrentPos >= 0.5 * distanceBetweenAllowedValues) {
                        break;
                    }

                    if (isMaxMoving) {

                        // A second guard in value space, because two positions can snap to the
                        // same entry even when the pixel test above passes.
                        if (classifiedValue <= selectedMin) {
                            break;
                        } else {
                            selectedMax = classifiedValue;
                        }
                        updateUpperLimitUI(newPositionOnScreen);
                    } else if (isMinMoving) {
                        if (classifiedValue >= selectedMax) {
                            break;
                        } else {
                            selectedMin = classifiedValue;
                        }
                        updateLowerLimitUI(newPositionOnScreen);
                    }

                    if (rangeSeekBarListener != null) {
                        rangeSeekBarListener.onSeekBarChange(selectedMin, selectedMax);
                    }
                    break;
            }
            return true;
        }

    };


    /**
     * With scalaOffset 40, scalingFactor 0.5 and a raw x of 240, this gives (240 - 40) * 0.5 =
     * 100.
     */
    private int calculateValueFromXPosition(float xPosition) {
        float x = xPosition - scalaOffset;
        float realValue = x * scalingFactor;

        return Math.round(realValue);

    }

    /**
     * Scans the whole list and keeps the entry with the smallest absolute difference, using -1 as
     * "nothing chosen yet" since no list contains it. On a tie the earlier, lower entry wins
     * because of the strict less-than: 150 against the metric speed list gives 140, not 160.
     */
    private int calculateClosestValueFromAllowedRange(int value) {
        int closestNeighbourValue = -1;

        for (int allowedValue : currentValuesArray) {
            int difference = Math.abs(value - allowedValue);
            // if it is the first run just take the head of the array
            if (closestNeighbourValue == -1) {
                closestNeighbourValue = allowedValue;
            } else {
                // check the current best difference
                int currentBestDistance = Math.abs(closestNeighbourValue - value);
                // calculate the difference between value to classify and current value in array
                int distance = Math.abs(allowedValue - value);
                // if the distance at this index is lower than the current best distance
                // update the best value to the current value
                // else just do nothing as the best value is already saved
                if (distance < currentBestDistance) {
                    closestNeighbourValue = allowedValue;
                }
            }

        }

        AppLogger.i(TAG, "classified value to be taken on scale: " + closestNeighbourValue);

        return closestNeighbourValue;
    }

    /**
     * Inverse of calculateValueFromXPosition; before layout the factor is 1 and the offset -1, so
     * positions are only right after the layout callback.
     */
    private float calculateXPositionForValueFromRange(int valueFromRange) {
        return scalaOffset + scalingFactorForXPos * valueFromRange;
    }


    private void updateUpperLimitUI(float xPosition) {
        // Centres the arrow on xPosition; the half width uses integer division.
        arrowUp.setX(xPosition - (arrowUp.getWidth() / 2));

        txtMax.setText(replaceQuarterMile(String.valueOf(selectedMax)));
        txtMax.setX(xPosition - (txtMax.getWidth() / 2));
        // Stored for the touch handler's crossing check.
        selectedMaxXPos = xPosition;
    }


    private void updateLowerLimitUI(float xPosition) {
        arrowDown.setX(xPosition - (arrowDown.getWidth() / 2));

        txtMin.setText(String.valueOf(selectedMin));
        txtMin.setX(xPosition - (txtMin.getWidth() / 2));
        selectedMinXPos = xPosition;
    }

    private String replaceQuarterMile(String text) {
        // Only the upper label is rewritten: in distance mode 402 (metric) or 440 (imperial) is
        // shown as a quarter mile.
        if (state.getUnit() == AccelerationState.UNIT_DISTANCE && ((isMetricMode && "402".equals(text)) || (!isMetricMode && "440".equals(text)))) {
            return prepareQuarterMileString();
        }
        return text;
    }

    private int getIndexOfRangedValue(int rangedVaue) {
        for (int i = 0; i < currentValuesArray.length; i++) {
            if (currentValuesArray[i] == rangedVaue) {
                return i;
            }
        }
        // Returns -1 when the value is not in the current list.
        return -1;
    }

    private String prepareQuarterMileString() {
        // Quantity 1 selects the singular form of the "mile" plural resource.
        String milesString = getResources().getQuantityString(R.plurals.mile, 1);
        return "\u00bc " + milesString;
    }

    /**
     * Called only when both bounds snapped to the same entry. Whichever bound moved farther during
     * snapping is pushed to the neighbouring entry. Metric speed with 92 and 94: both snap to 90,
     * the minimum moved 2 and the maximum 4, so the result is 90 and 100. With 88 and 90 the
     * minimum moved farther, so the result is 80 and 90.
     */
    private void assertMinAndMaxNotEqual(int selMin, int selMax) {
        int distanceForMax = Math.abs(selectedMax - selMax);
        int distanceForMin = Math.abs(selectedMin - selMin);

        int valueIndex = getIndexOfRangedValue(selectedMin);
        int maxValueindex = 0;
        int minValueIndex = 0;

        if (distanceForMin > distanceForMax) {
            maxValueindex = valueIndex;
            minValueIndex = valueIndex - 1;
        } else {
            minValueIndex = valueIndex;
            maxValueindex = valueIndex + 1;
        }

        // At the list ends the pair shifts back inside: both at 0 with the minimum moved farther
        // gives indexes -1 and 0, which become 0 and 1.
        if (minValueIndex < 0) {
            // shift by one for too low index
            minValueIndex = minValueIndex + 1;
            maxValueindex = maxValueindex + 1;
        }

        // Both at the last entry, for example 250, gives indexes 18 and 19, which become 17 and
        // 18, i.e. 200 and 250.
        if (maxValueindex >= currentValuesArray.length) {
            // shift to lower by one for too high index
            maxValueindex = maxValueindex - 1;
            minValueIndex = minValueIndex - 1;
        }

        selectedMin = currentValuesArray[minValueIndex];
        selectedMax = currentValuesArray[maxValueindex];
    }
}
