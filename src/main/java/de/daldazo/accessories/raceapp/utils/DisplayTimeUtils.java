/*
 * Hands a recorded time in milliseconds and seven target TextViews to TimeUtils.msToMMSSCC,
 * finding the views by id inside a LinearLayout or taking them directly; both paths pass the same
 * per-instance TimeKeeper.
 */
package de.daldazo.accessories.raceapp.utils;

import android.widget.LinearLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;

public class DisplayTimeUtils {

    private final TimeKeeper timeKeeper = new TimeKeeper();

    public void displayTime(final LinearLayout time, final long currentRecTimeMs) {
        // Lookups run on every call, and an id missing from the layout yields a null view that is
        // passed on unchanged.
        TextView p1 = (TextView) time.findViewById(R.id.p1);
        TextView m1 = (TextView) time.findViewById(R.id.m1);
        TextView m2 = (TextView) time.findViewById(R.id.m2);
        TextView s1 = (TextView) time.findViewById(R.id.s1);
        TextView s2 = (TextView) time.findViewById(R.id.s2);
        TextView c1 = (TextView) time.findViewById(R.id.c1);
        TextView c2 = (TextView) time.findViewById(R.id.c2);
        TimeUtils.msToMMSSCC(currentRecTimeMs, timeKeeper, p1, m1, m2, s1, s2, c1, c2);
    }

    public void displayTime(final long currentRecTimeMs, final TextView p1, final TextView m1, final TextView m2, final TextView s1, final TextView s2, final TextView c1, final TextView c2) {
        TimeUtils.msToMMSSCC(currentRecTimeMs, timeKeeper, p1, m1, m2, s1, s2, c1, c2);
    }
}
