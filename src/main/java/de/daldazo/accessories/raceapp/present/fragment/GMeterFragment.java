/*
 * Shows lateral and longitudinal acceleration on a GMeterView and tracks the extremes of each
 * axis. Values arrive either as subscribed car signals through handleDataSubscription or as device
 * sensor events through onSensorChanged. Both paths store the current pair, widen the min/max
 * fields and push everything to the view with the longitudinal value negated. The extremes are
 * static, and onSaveInstanceState and onViewCreated carry the two maxima through a Bundle. The
 * reset button zeroes all six values, and the right button hands navigation to the attached
 * activity's event sink.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.view.GMeterView;
import de.daldazo.accessories.raceapp.present.view.TimerView;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.UnitConversions;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.util.ArrayList;

/**
 * Fragment for showing the g-meter, fed by the car's acceleration signals or the device sensor.
 */
public class GMeterFragment extends CarConnectivityFragment
        implements FragmentNavigationEventSource, SensorEventListener {

    private static final String TAG = GMeterFragment.class.getSimpleName();

    TimerView gmeterTimer;

    TimerView deltaCounter;

    ImageButton gmeterControlImg;

    TextView gmeterControlValue;

    ImageButton gmeterReset;

    GMeterView gmeterView;

    ImageButton goToCockpitButton;

    /**
     * Static, so the extremes outlive a single fragment instance and are shared by all of them.
     * They change only through the two update methods, the reset and the Bundle restore. Because
     * they start at zero, a maximum is never below 0 and a minimum never above 0.
     */
    private static float maxAccY = 0.0f;
    private static float maxAccX = 0.0f;
    private static float minAccY = 0.0f;
    private static float minAccX = 0.0f;

    private float currentLat = 0.0f;
    private float currentLon = 0.0f;

    /**
     * Holds the navigation target; onAttach sets it to the activity, or to null when the activity
     * does not implement FragmentNavigationEventSink.
     */
    private final NavigationEventSinkHolder navigator = new NavigationEventSinkHolder();

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (activity instanceof FragmentNavigationEventSink) {

            setEventSink((FragmentNavigationEventSink) activity);

        } else {

            setEventSink(null);
        }

    }

    @Override
    public void setEventSink(final FragmentNavigationEventSink eventSink) {
        navigator.setEventSink(eventSink);
    }

    @Override
    protected ArrayList<String> getSubscribedDataObjects() {
        ArrayList<String> subscribeDataObjects = new ArrayList<String>();
        subscribeDataObjects.add("LateralAcceleration");
        subscribeDataObjects.add("LongitudinalAcceleration");
        return subscribeDataObjects;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_gmeter, container, false);
        gmeterTimer = (TimerView) view.findViewById(R.id.gmeter_timer);
        deltaCounter = (TimerView) view.findViewById(R.id.gmeter_delta_counter);
        gmeterControlImg = (ImageButton) view.findViewById(R.id.imgGmeterControlIcon);
        gmeterControlValue = (TextView) view.findViewById(R.id.gmeterControlValue);
        gmeterReset = (ImageButton) view.findViewById(R.id.imgGmeterResetButton);
        gmeterView = (GMeterView) view.findViewById(R.id.gmeterView);
        goToCockpitButton = (ImageButton) view.findViewById(R.id.imgGmeterRightButton);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground, so the ranges are cleared before the
        // three are added again. The second values are a third, two thirds and all of 100, paired
        // with 0.25, 0.5 and 1.0.
        gmeterView.clearRange();
        gmeterView.addRange(0.25f, 33.333333f);
        gmeterView.addRange(0.5f, 66.666666f);
        gmeterView.addRange(1.0f, 100.0f);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set max x and y
        if (savedInstanceState != null) {
            // Only the two maxima are restored; the minima keep whatever the static fields already
            // hold.
            maxAccX = savedInstanceState.getFloat("maxX", 0);
            maxAccY = savedInstanceState.getFloat("maxY", 0);
        }

        deltaCounter.setTextColor(Color.WHITE);

        // Reset G-Meter button
        gmeterReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                resetGMeterValues();
            }
        });

        // Go to Cockpit button
        goToCockpitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final long time1 = System.currentTimeMillis();
                navigator.navigateForward();
                final long time2 = System.currentTimeMillis();
                // Logs at verbose level how long the navigation call took, in milliseconds.
                Log.v("GMETER", "onClick took >>" + (time2 - time1) + "<< ms");
            }
        });

        // timer views are hidden
        boolean timersVisible = false;
        // timersVisible is a fixed false, so the four views below always end up INVISIBLE while
        // still taking their layout space.
        int visibilityVal;
        if (timersVisible) {
            visibilityVal = View.VISIBLE;
        } else {
            visibilityVal = View.INVISIBLE;
        }
        gmeterTimer.setVisibility(visibilityVal);
        deltaCounter.setVisibility(visibilityVal);
        gmeterControlImg.setVisibility(visibilityVal);
        gmeterControlValue.setVisibility(visibilityVal);

        // A single update is posted 500 ms after view setup, so the view shows the current values
        // and extremes even before any signal arrives. The Handler is bound to the thread that
        // creates it, here the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLatMinMax(currentLat);
                updateLonMinMax(currentLon);

                // the view may already be destroyed
                if (gmeterView != null) {
                    // The longitudinal value is negated here as in the data and sensor paths, so
                    // all three draw with the same orientation.
                    gmeterView
                            .setAcceleration(currentLat, currentLon * -1.0f, minAccY, maxAccY,
                                    minAccX, maxAccX);
                }

            }
        }, 500);

    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        if (gmeterView != null) {
            if (hidden) {
                gmeterView.setVisibility(View.INVISIBLE);
            } else {
                gmeterView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets g-meter values back to default
     */
    private void resetGMeterValues() {
        currentLat = 0.0f;
        currentLon = 0.0f;
        maxAccX = 0.0f;
        maxAccY = 0.0f;
        minAccX = 0.0f;
        minAccY = 0.0f;
        // The view is drawn at zero with zero extremes and its particles are cleared; the next
        // sample widens the extremes again starting from zero.
        gmeterView.setAcceleration(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        gmeterView.clearParticles();
    }

    @Override
    public void handleDataSubscription(final DataObject dataObject) {
        super.handleDataSubscription(dataObject);
        AppLogger.d(TAG, "handleDataSubscription called");
        // isDataObjectValid is inherited and read after the parent has handled the object; when it
        // is false the sample is ignored and the view keeps its last state.
        if (isDataObjectValid) {
            if (dataObject.getUrl().getSignal().equals("LateralAcceleration")) {
                // Each sample updates only its own axis while the other keeps its last value. For
                // example, a lateral sample converted to 0.3 raises maxAccX from 0.2 to 0.3 and
                // leaves the longitudinal pair untouched.
                currentLat = UnitConversions.convertMs2toG(dataObject.getDoubleValue().floatValue());
                updateLatMinMax(currentLat);
            }
            if (dataObject.getUrl().getSignal().equals("LongitudinalAcceleration")) {
                currentLon = UnitConversions.convertMs2toG(dataObject.getDoubleValue().floatValue());
                updateLonMinMax(currentLon);
            }

            if (gmeterView != null) {
                gmeterView.setAcceleration(currentLat, currentLon * -1.0f, minAccY, maxAccY, minAccX,
                        maxAccX);
            }

        }

    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Index 1 is taken as lateral and index 2 as longitudinal, and both are used as the sensor
        // delivers them.
        currentLat = event.values[1];
        updateLatMinMax(currentLat);
        currentLon = event.values[2];
        updateLonMinMax(currentLon);

        gmeterView.setAcceleration(currentLat, currentLon * -1.0f, minAccY, maxAccY, minAccX,
                maxAccX);
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * Method for setting min- and max-Values
     *
     * @param lat
     */
    private void updateLatMinMax(final float lat) {
        // The lateral value feeds the X extremes. For example, with maxAccX 0.4 and minAccX -0.2,
        // a value of -0.5 leaves the maximum alone and lowers the minimum to -0.5.
        if (lat > maxAccX) {
            maxAccX = lat;
        }
        if (lat < minAccX) {
            minAccX = lat;
        }
    }

    /**
     * Method for setting min- and max-Values
     *
     * @param lon
     */
    private void updateLonMinMax(final float lon) {
        // The longitudinal value feeds the Y extremes as received, before the negation that is
        // applied only when drawing.
        if (lon > maxAccY) {
            maxAccY = lon;
        }
        if (lon < minAccY) {
            minAccY = lon;
        }
    }

    @Override
    public void onDestroyView() {
        if (gmeterView != null) {
            // Once this reference is null, the delayed runnable and the data callback skip drawing
            // after the view is gone.
            gmeterView = null;
        }
        super.onDestroyView();
    }

    public void cleanUp() {
        // nothing to do here
    }

    @SuppressWarnings("unused")
    public static BasicFragment createNewInstance() {
        return new GMeterFragment();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These keys match the getFloat calls in onViewCreated.
        outState.putFloat("maxX", maxAccX);
        outState.putFloat("maxY", maxAccY);
        super.onSaveInstanceState(outState);
    }

}
