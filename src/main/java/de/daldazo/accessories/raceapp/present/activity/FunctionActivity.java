/*
 * Base activity that applies the stored theme before super.onCreate, makes itself the process-wide
 * default uncaught-exception handler, and frees cached bitmaps on low memory. A crash on any
 * thread stops video recording, disconnects all connections and passes the exception to
 * CrashReport. The handler in place before any FunctionActivity took over is kept in a static
 * field and restored when the activity holding the handler is destroyed. backToHome clears the
 * fragment back stack and returns to MainActivity.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.crashreport.CrashReport;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.ThemeUtilities;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.BitmapUtils;
import de.daldazo.accessories.raceapp.utils.video.VideoController;

public class FunctionActivity extends Activity implements Thread.UncaughtExceptionHandler {
    private final static String TAG = FunctionActivity.class.getSimpleName();

    private final BitmapUtils bitmapUtils = BitmapUtils.getInstance();

    private static Thread.UncaughtExceptionHandler platformHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, so it applies to every view inflated
        // afterwards.
        ThemeUtilities.setTheme(this);
        super.onCreate(savedInstanceState);

        // Each instance replaces the process-wide default handler when created and again when
        // resumed, so the activity in front handles crashes on every thread.
        final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Only a handler that is not a FunctionActivity is remembered, so platformHandler keeps
        // the earlier handler while activities hand the role between themselves.
        if (!(current instanceof FunctionActivity)) {
            platformHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the handler back when this activity returns to the front, e.g. after the one
        // above it was destroyed.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    protected void onDestroy() {
        // Restored only while this instance still holds the role; a lower activity reclaims it in
        // its own onResume.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(platformHandler);
        }
        super.onDestroy();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        AppLogger.e(TAG, "catchException called by " + this);
        AppLogger.e(TAG, throwable.getMessage(), throwable);
        final VideoController videoController = VideoController.getInstance();
        // When getInstance returns null there is no recording to stop.
        if (videoController != null) {
            videoController.stopRecording();
        }
        AppLogger.d(TAG, "disconnectAll by catchException");
        ConnectionManager.getInstance().disconnectAll();

        // Handling ends with CrashReport; the saved platform handler is not called from here.
        CrashReport.getInstance().catchException(this, thread, throwable);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLogger.e(TAG, "onLowMemory");
        bitmapUtils.clear();
    }

    protected void backToHome() {
        AppLogger.d(TAG, "backToHome: " + toString());
        RApp.clearFragmentStack(getFragmentManager());
        final Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity in the task instead of
        // stacking a new copy on top.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

}
