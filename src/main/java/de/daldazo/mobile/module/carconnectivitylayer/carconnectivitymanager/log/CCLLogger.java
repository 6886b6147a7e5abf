/*
 * Static logging front that forwards each call to the LogHandler held by the SubscriptionManager
 * singleton. init() copies that handler into a static field and gives it the "CCL|" prefix, and
 * SubscriptionManager.setLogHandler calls init() for that reason. Until init() finds a non-null
 * handler, every logging call here is silently dropped.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;

public class CCLLogger {

    private static SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

    private static LogHandler logHandler;

    /**
     * The handler is read only here, so a handler set on SubscriptionManager without this call is
     * never used. The prefix is set on the handler object itself.
     */
    public static void init() {
        logHandler = subscriptionManager.getLogHandler();
        if(logHandler != null) logHandler.setPrefix("CCL|");
    }

    public static void i(String TAG, String message) {
        if(logHandler != null) logHandler.i(TAG, message);
    }

    public static void d(String TAG, String message) {
        if(logHandler != null) logHandler.d(TAG, message);
    }

    public static void w(String TAG, String message) {
        if(logHandler != null) logHandler.w(TAG, message);
    }

    public static void w(String TAG, String message, Exception e) {
        if(logHandler != null) logHandler.w(TAG, message, e);
    }

    public static void e(String TAG, String message) {
        if(logHandler != null) logHandler.e(TAG, message);
    }

    public static void e(String TAG, String message, Exception e) {
        if(logHandler != null) logHandler.e(TAG, message, e);
    }

    public static void e(String TAG, String message, Throwable throwable) {
        if(logHandler != null) logHandler.e(TAG, message, throwable);
    }

    public static void wtf(String TAG, String message) {
        if(logHandler != null) logHandler.wtf(TAG, message);
    }

    public static void v(String TAG, String message) {
        if(logHandler != null) logHandler.v(TAG, message);
    }
}
