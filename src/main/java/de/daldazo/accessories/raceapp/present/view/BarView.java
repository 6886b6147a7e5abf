/*
 * Boost-pressure gauge that turns bar readings into pointer positions on one of four dial tables.
 * The table is chosen by the stored metric flag and by a low or high range flag. Construction
 * reads the metric flag, then settles the range from the cached vehicle identification number
 * through receivedVin; when none is cached, it retries once after four seconds on the main thread.
 * setDisplayScale rebuilds the base class's area list and dial image from both flags.
 * setInstrumentValue widens the range on the first reading above 2.5 bar, converts to psi when not
 * metric and passes the value on, and destroy cancels the pending retry before the base cleanup.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.UnitConversions;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarView extends BasicInstrumentView {
    private static final String TAG = BarView.class.getSimpleName();
    /**
     * Shared singleton that init asks for the cached vehicle identification number; a null result
     * means none has arrived yet.
     */
    final CarConnectManager carConnectManager = CarConnectManager.getInstance();
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    private SharedPreferences settings = null;
    private ImageView ivInstrument;
    private boolean isMetric = true;
    /**
     * Selects the wider table of each unit. It stays false until a matching VIN restores it or a
     * reading above 2.5 bar switches it, and it is persisted under isHighRangeBoostPressure.
     */
    private boolean isHighRange = false;
    /**
     * Only created when no VIN was cached at init, so destroy checks it for null before cancelling
     * the pending retry.
     */
    private Handler vinHandler = null;

    public BarView(Context context) {
        super(context);
        init(context);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor this is skipped: settings stay null and the scale is built from the
        // metric, low-range defaults.
        if (!isInEditMode()) {
            settings = RApp.getSettings();
            isMetric = settings.getBoolean("isMetric", true);
            // settings must be assigned before this point, because receivedVin reads the stored
            // VIN and range flag from it.
            DataObject vin = carConnectManager.getCachedDataObject("VehicleIdentificationNumber", null);
            if (vin != null) {
                receivedVin(vin.getStringValue());
            } else {
                AppLogger.d(TAG, "VIN not received. Waiting.");
                // A single retry four seconds later; if the VIN is still missing then, nothing
                // more is scheduled and the low range stays.
                Runnable beginDashboard = new Runnable() {
                    @Override
                    public void run() {
                        DataObject vin = carConnectManager.getCachedDataObject("VehicleIdentificationNumber", null);
                        if (vin != null) {
                            AppLogger.d(TAG, "Found VIN");
                            receivedVin(vin.getStringValue());
                            // init already built the scale with the low range, so it is rebuilt
                            // here to apply the range receivedVin chose.
                            setDisplayScale();
                        } else {
                            AppLogger.d(TAG, "VIN not found");
                        }
                    }
                };
                vinHandler = new Handler(Looper.getMainLooper());
                vinHandler.postDelayed(beginDashboard, 4000);
            }
        }
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.view_bar, this, true);

        ivInstrument = (ImageView) view.findViewById(R.id.instrument);

        // In the cached-VIN path this runs after receivedVin, so the first scale already reflects
        // the restored range.
        setDisplayScale();
        setView(view);
    }


    public void receivedVin(String vin) {
        // If the stored vin equals the incoming one, the stored range flag is reused. Any other
        // value, including a null vin, resets to low range.
        String lastVin = settings.getString("vin", "unknown");

        if (lastVin.equals(vin))
            // if same car, retrieve stored value for high range boost pressure
        {
            isHighRange = settings.getBoolean("isHighRangeBoostPressure", false);
            AppLogger.d(TAG, String.format("VIN found, asking for high range = %b", isHighRange));
        } else
            // if car is changed, go back to low range and save for next time
        {
            AppLogger.d(TAG, String.format("Received VIN (%s) differs from last VIN (%s), setting high range to false", vin, lastVin));
            isHighRange = false;
            settings.edit().putBoolean("isHighRangeBoostPressure", isHighRange).apply();
        }
    }

    public void setDisplayScale() {
        // Rebuilt from scratch each time. Areas go in ascending value order because the base class
        // takes the first area whose range holds the value.
        angleList.clear();
        if (isMetric) {
            if (!isHighRange)
            {
                // Metric low range in bar spreads 0 to 2.5 over -30 to 210 degrees. For example,
                // 1.5 falls in the 1 to 2 area, whose angles run from 10 to 170.
                putAngleArea(0, 1, -30, 10);

                putAngleArea(1, 2, 10, 170);

                putAngleArea(2, 2.5f, 170, 210);

                // Equal start and end angles hold every value from 2.5 to 5.1 at 210 degrees; the
                // high tables do the same above their top value.
                putAngleArea(2.5f, 5.1f, 210, 210);

                // The last tiny area pairs 5.1 to 5.11 with -30, the start angle of the first
                // area.
                putAngleArea(5.1f, 5.11f, -30, -30);

                ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_2_5bar));
            } else
            {
                putAngleArea(0, 1, -30, 10);

                putAngleArea(1, 3, 10, 170);

                putAngleArea(3, 4f, 170, 210);

                putAngleArea(4f, 5.1f, 210, 210);

                putAngleArea(5.1f, 5.11f, -30, -30);

                ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_4bar));
            }
        } else {
            if (!isHighRange)
            {
                // Imperial tables are in psi because setInstrumentValue converts the bar reading
                // before passing it on.
                putAngleArea(0, 15, -30, 10);

                putAngleArea(15, 20, 10, 70);

                putAngleArea(20, 25, 70, 110);

                putAngleArea(25, 30, 110, 170);

                putAngleArea(30, 35, 170, 210);

                putAngleArea(35f, 74, 210, 210);

                putAngleArea(74f, 75, -30, -30);

                ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_35psi));
            } else
            {
                putAngleArea(0, 15, -30, 10);

                putAngleArea(15, 45, 10, 170);

                putAngleArea(45, 60, 170, 210);

                putAngleArea(60f, 74, 210, 210);

                putAngleArea(74f, 75, -30, -30);

                ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_60psi));
            }
        }

    }

    @Override
    public void destroy() {
        if (vinHandler != null) {
            vinHandler.removeCallbacksAndMessages(null);
        }
        super.destroy();
    }

    @Override
    public void setInstrumentValue(String strValue) {
        // A non-numeric strValue makes parseDouble below throw here, outside the try in the base
        // class.
        AppLogger.d(TAG, "New Value: " + strValue);

        // Change scale on fly, if pressure is higher than 2.5 bar
        if ((!isHighRange && Double.parseDouble(strValue) > 2.5)) {
            // The test is in bar, ahead of the psi conversion. For example, 2.6 with the low range
            // switches to the high range.
            AppLogger.d(TAG, "Changing to high range");
            // Persisted so the same vehicle starts in the high range next time; nothing in this
            // class switches it back except a VIN change.
            isHighRange = true;
            settings.edit().putBoolean("isHighRangeBoostPressure", isHighRange).apply();

            setDisplayScale();
        }
        // The unit follows the isMetric value read at construction, the same one the scale uses.
        if (!isMetric) {
            // The psi string replaces the bar value, matching the psi ranges of the imperial
            // tables.
            strValue = String.valueOf(UnitConversions.convertBarToPsi(Double.parseDouble(strValue)));
            AppLogger.d(TAG, "New Value converted: " + strValue);
        }

        super.setInstrumentValue(strValue);
    }

    @Override
    public float getMax() {
        // the last area only turns the pointer back to the start, so the one before it holds the end value
        float max = 0;

        if (angleList.size() > 0) {
            // Every table built by setDisplayScale has at least five areas, so the second to last
            // one exists once the scale is set.
            Angle angle = angleList.get(angleList.size() - 2);
            // Subtracting the pointer view's current rotation matches how rotateImage computes its
            // targets; pointer stays null until setView runs.
            max = angle.getRotation(angle.getMax()) + pointer.getRotation() * -1;
        }

        return max;
    }

}
