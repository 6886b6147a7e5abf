/*
 * Builds an oil gauge by inflating its layout into itself, then choosing the dial image and the
 * values passed to putAngleArea from the stored "isMetric" setting. The inflated view is then
 * handed to the base class through setView.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;

public class OilView extends BasicInstrumentView {
    public OilView(Context context) {
        super(context);
        init(context);
    }

    public OilView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        // Starts as false so that the layout editor preview, where RApp settings are not read,
        // shows the Fahrenheit dial.
        boolean isMetric = false;
        if(!isInEditMode()) {
            // A missing "isMetric" key counts as metric.
            isMetric = RApp.getSettings().getBoolean("isMetric", true);
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root passed in, so view is this gauge
        // itself.
        View view =inflater.inflate(R.layout.view_oil, this, true);

        ImageView ivInstrument = (ImageView)view.findViewById(R.id.instrument);

        if(isMetric) {
            putAngleArea(50f,150f,-30f,210f);
            ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_oil_grad));
        } else {
            // Only the first two values differ from the metric branch; the last two are the same.
            putAngleArea(120f,300,-30f,210f);
            ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_oil_fahrenheit));
        }

        setView(view);

    }

    @Override
    public void destroy() {
        super.destroy();
    }

}
