/*
 * Collects timing lines in shared static state. start resets the clock, the counter and the list.
 * Each split appends the time since the previous split, the time since start and a running count,
 * then logs every line so far.
 */
package de.daldazo.mobile.graphengine.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PerfHelper {

    public static final List<String> times = new ArrayList<>();
    public static long tsStart = 0;
    public static long tsLast = 0;
    public static int cnt = 0;

    public static void start() {
        times.clear();
        tsLast = tsStart = System.currentTimeMillis();
        cnt=0;
    }

    public static void split(String s) {
        long ts = System.currentTimeMillis();
        // E.g. a split 150 ms after start and 40 ms after the previous split records "name 40
        // (150) cnt:n".
        times.add(String.format("%s %d (%d) cnt:%d", s, ts-tsLast, ts-tsStart, ++cnt));
        tsLast = ts;
        printTimes();
    }

    static public void printTimes() {
        Log.e("PerfHelper ", "------------------------------");
        for (String s : times) {
            Log.e("PerfHelper ", s);
        }
    }
}
