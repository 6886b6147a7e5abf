/*
 * Gear display that joins a selection letter and the current gear into one text view.
 * setGearSelection and setCurrentGear each post their work to a handler. There they update the
 * shared gearSelection and currentGear fields and redraw through updateTextView, which hides the
 * gear while R, N or P is selected. Both arrow images are hidden right after inflation.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;

/**
 * Shows the selected and current gear to the user.
 *
 */
public class CurrentGearView extends BasicInstrumentView{

    private static final String TAG = CurrentGearView.class.getSimpleName();
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private TextView gearSelectionView;
    /**
     * Bound to the Looper of the thread that builds the view, so both setters' updates run on that
     * thread in posting order.
     */
    private Handler handler = new Handler();
    /**
     * Selection letter and current gear are kept apart and combined by updateTextView; for
     * example, D and 3 show as D3.
     */
    String gearSelection = "";
    String currentGear = "";

    public CurrentGearView(Context context) {
        super(context);
        init(context);
    }

    public CurrentGearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates layout and register views
     *
     * @param context
     */
    private void init(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.view_current_gear, this, true);
        gearSelectionView = (TextView) view.findViewById(R.id.gear_selection);
        arrowLeft = (ImageView) view.findViewById(R.id.pfeil_links);
        arrowRight = (ImageView) view.findViewById(R.id.pfeil_rechts);
        resetGearRecommendation();
    }

    private void testUi(int value) {
    }

    /**
     * Set reset recommendation of the gear.
     */
    public void resetGearRecommendation() {
        arrowLeft.setVisibility(INVISIBLE);
        arrowRight.setVisibility(INVISIBLE);
    }

    /**
     * Set gear selection of gear.
     *
     * @param value
     */
    public void setGearSelection(final String value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // idle shows N and clears the gear. Semiautomatic, or any value starting with Max,
                // blanks the letter but keeps the gear. Reverse, Neutral and Park give R, N or P
                // and clear the gear. Anything else shows its first letter, so Drive gives D. An
                // empty or null value throws inside the posted runnable.
                if (value.equals("idle")) {
                    gearSelection = "N";
                    currentGear = "";
                } else if (value.equals("Semiautomatic") || value.startsWith("Max")) {
                    gearSelection = "";
                } else if (value.equals("Reverse") || value.equals("Neutral") || value.equals("Park")) {
                    currentGear = "";
                    gearSelection = value.substring(0, 1);
                } else {
                    gearSelection = value.substring(0, 1);
                }
                updateTextView(gearSelection, currentGear);
            }
        });
    }

    /**
     * Set current gear
     *
     * @param value
     */
    public void setCurrentGear(final String value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any other value is shown as it arrives, for example 3; idle and Neutral blank
                // it.
                if (value.equals("idle") || value.equals("Neutral")) {
                    currentGear = "";
                } else {
                    currentGear = value;
                }
                updateTextView(gearSelection, currentGear);
            }
        });
    }

    private void updateTextView(String gearSelection, String currentGear) {
        // The parameter shadows the field, so the gear is only hidden, not cleared. With R and a
        // stored 2 the text is R; a later setGearSelection with Drive shows D2.
        if (gearSelection.equals("R") || gearSelection.equals("N") || gearSelection.equals("P")) {
            currentGear = "";
        }
        gearSelectionView.setText(gearSelection + currentGear);
    }
}
