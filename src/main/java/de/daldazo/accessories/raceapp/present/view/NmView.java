/*
 * A torque instrument view that works like the power view: setScale picks one of three dial images
 * and installs contiguous value segments spanning angles -30 to 210, with the change applied on
 * the UI thread.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;

public class NmView extends BasicInstrumentView {

    private View view;

    public NmView(Context context) {
        super(context);
        init(context);
    }

    public NmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_nm, this, true);

        setView(view);
    }

    @Override
    public void setScale(final String scale) {
        clearAngleArea();

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up on every run; the early return below skips both the image and the
                // segments, which leaves them cleared.
                ImageView ivInstrument = (ImageView)view.findViewById(R.id.instrument);

                if(ivInstrument == null || getResources() == null) return;

                // Null or "low" picks the default scale; any other unknown string leaves the
                // segments empty and the image unchanged.
                if (scale == null || scale.equals("low")) {
                    putAngleArea(0, 20, -30, 10);
                    putAngleArea(20, 220, 10, 210);
                    ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_220nm));
                } else if (scale.equals("middle")) {
                    // Three segments: 0–40 over 40 degrees, 40–160 over 80 and 160–400 over 120.
                    putAngleArea(0, 40, -30, 10);
                    putAngleArea(40, 160, 10, 90);
                    putAngleArea(160, 400, 90, 210);
                    ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_400nm));
                } else if (scale.equals("high")) {
                    putAngleArea(0, 160, -30, 50);
                    putAngleArea(160, 560, 50, 210);
                    ivInstrument.setImageDrawable(getResources().getDrawable(R.drawable.instrument_bis_560nm));
                }
            }
        });
    }

    @Override
    public void destroy() {

        super.destroy();
    }
}
