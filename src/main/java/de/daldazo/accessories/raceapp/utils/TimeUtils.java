/*
 * Formats millisecond values as dates, clock times and durations, either as strings or split
 * across single-digit text views. The four date and clock formatters use the device's default time
 * zone, while the duration formatters pin UTC or a fixed one-hour offset. The view-based overload
 * works with a TimeKeeper: it compares each new digit with the kept values, writes only the
 * changed ones, then stores the new time for the next call.
 */
package de.daldazo.accessories.raceapp.utils;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    public static String msToDDMMYY(long millis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
        return dateFormat.format(new Date(millis));
    }

    public static String msToDDMMYYYY(long millis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return dateFormat.format(new Date(millis));
    }

    public static String msToHHMMSS(long millis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        return dateFormat.format(new Date(millis));
    }

    public static String msToHHMM(long millis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(new Date(millis));
    }

    public static String msToHHMM2WithoutTimeZone(long millis) {
        // UTC keeps the value a plain duration, so 5,400,000 ms gives "01h:30m". Because
        // HOUR_OF_DAY is used, hours wrap after one day.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        return String.format("%02dh:%02dm", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Treats millis as a duration in UTC, with hundredths, e.g. 65432 ms gives "01:05:43".
     */
    public static String msToMMSSCC(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        return String.format("%02d:%02d:%02d", millis / 60000L, calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND) / 10);
    }

    public static void msToMMSSCC(long millis, TimeKeeper timeKeeper,
                                  TextView prefixView, TextView minTens, TextView minUnits, TextView secTens, TextView secUnits, TextView hsecTens, TextView hsecUnits) {
        final String prefix;
        // Zero falls into this branch and is shown as negative. The value is made positive for all
        // later arithmetic.
        if (millis <= 0) {
            prefix = "-";
            millis *= -1;
        } else {
            prefix = "+";
        }

        // The hour arithmetic below counts from a one-hour offset, so the zone is pinned to it
        // instead of the device's zone.
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
        instance.setTimeInMillis(millis);

        // Full hours are folded into the minutes. For 3,723,450 ms, hours starts at 2, becomes (2
        // - 1) * 60 = 60, and min becomes 60 + 2 = 62. Below one hour, hours is 0.
        int hours = (int) (millis / 3600000L) + 1;
        if (hours > 1) {
            hours -= 1;
            hours *= 60;
        } else {
            hours = 0;
        }

        int min = hours + instance.get(Calendar.MINUTE),
                sec = instance.get(Calendar.SECOND),
                hsec = instance.get(Calendar.MILLISECOND) / 10;

        if (prefixView != null)
            if (prefix.equals("+"))
                prefixView.setText(" ");
            else
                prefixView.setText("-");

        // A digit is rewritten when its value is zero or differs from what the TimeKeeper holds
        // from the previous call.
        if (min == 0 || timeKeeper.isMinTensModified(min))
            minTens.setText(String.format("%02d", min).substring(0, 1));
        if (min == 0 || timeKeeper.isMinUnitsModified(min))
            minUnits.setText(String.format("%02d", min).substring(1, 2));
        if (sec == 0 || timeKeeper.isSecTensModified(sec))
            secTens.setText(String.format("%02d", sec).substring(0, 1));
        if (sec == 0 || timeKeeper.isSecUnitsModified(sec))
            secUnits.setText(String.format("%02d", sec).substring(1, 2));
        if (hsec == 0 || timeKeeper.isHSecTensModified(hsec))
            hsecTens.setText(String.format("%02d", hsec).substring(0, 1));
        if (hsec == 0 || timeKeeper.isHSecUnitsModified(hsec))
            hsecUnits.setText(String.format("%02d", hsec).substring(1, 2));
        // Stores the absolute value so the next call compares against this one.
        timeKeeper.setTime(millis);
    }
}
