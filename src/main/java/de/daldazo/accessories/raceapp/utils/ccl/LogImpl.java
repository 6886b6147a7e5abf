/*
 * Adapts the connectivity layer's LogHandler interface to the app's AppLogger. Every level method
 * forwards its message unchanged, but puts the configured prefix in front of the tag. Because the
 * prefix starts empty, calls made before setPrefix log with the bare tag.
 */
package de.daldazo.accessories.raceapp.utils.ccl;

import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.LogHandler;

public class LogImpl implements LogHandler {

    /**
     * Prepended to every tag. With prefix "CCL-" and tag "Manager", the entry is logged under
     * "CCL-Manager".
     */
    private String prefix = "";

    @Override
    public void setPrefix(String prefix) {
        // Affects only calls made after this point; a null argument makes the tag start with the
        // text "null" through string concatenation.
        this.prefix = prefix;
    }

    @Override
    public void i(String TAG, String message) {
        AppLogger.i(prefix+TAG, message);
    }

    @Override
    public void d(String TAG, String message) {
        AppLogger.d(prefix+TAG, message);
    }

    @Override
    public void w(String TAG, String message) {
        AppLogger.w(prefix+TAG, message);
    }

    @Override
    public void w(String TAG, String message, Exception e) {
        AppLogger.w(prefix+TAG, message, e);
    }

    @Override
    public void e(String TAG, String message) {
        AppLogger.e(prefix+TAG, message);
    }

    @Override
    public void e(String TAG, String message, Exception e) {
        AppLogger.e(prefix+TAG, message, e);
    }

    @Override
    public void e(String TAG, String message, Throwable throwable) {
        AppLogger.e(prefix+TAG, message, throwable);
    }

    @Override
    public void wtf(String TAG, String message) {
        AppLogger.wtf(prefix+TAG, message);
    }

    @Override
    public void v(String TAG, String message) {
        AppLogger.v(prefix+TAG, message);
    }
}
