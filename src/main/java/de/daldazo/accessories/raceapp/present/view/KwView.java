/*
 * A power instrument view that inflates its layout and, through setScale, picks one of three dial
 * images with matching value-to-angle segments. Every scale spans angles -30 to 210 in contiguous
 * segments; for "low", values 0 to 20 take 57 of those 240 degrees.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;

public class KwView extends BasicInstrumentView {

    private ImageView ivInstrument;

    public KwView(Context context) {
        super(context);
        init(context);
    }

    public KwView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_kw, this, true);

        ivInstrument = (ImageView) layout.findViewById(R.id.instrument);

        setView(layout);
    }

    @Override
    public void setScale(final String scale) {
        // Segments are cleared on the calling thread but added later on the UI thread, so until
        // the posted task runs there are none; context must be an Activity for the cast below.
        clearAngleArea();

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null or "low" picks the default scale; any other unknown string leaves the
                // segments empty and the image unchanged.
                if (scale == null || scale.equals("low")) {
                    // 0–20 maps to -30..27 (57 degrees) and 20–100 to 27..210 (183 degrees).
                    putAngleArea(0, 20, -30, 27);
                    putAngleArea(20, 100, 27, 210);
                    ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_100kw));
                } else if (scale.equals("middle")) {
                    putAngleArea(0, 240, -30, 210);
                    ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_240kw));
                } else if (scale.equals("high")) {
                    // 0–120 takes the first 120 degrees and 120–300 the remaining 120.
                    putAngleArea(0, 120, -30, 90);
                    putAngleArea(120, 300, 90, 210);
                    ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_300kw));
                }
            }
        });
    }

    @Override
    public void destroy() {

        super.destroy();
    }
}
