/*
 * Logging sink that CCLLogger forwards to. An implementation gets its prefix through setPrefix
 * when CCLLogger.init() picks it up, then receives leveled messages with a tag and sometimes an
 * exception or throwable.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log;

public interface LogHandler {
    void setPrefix(String prefix);

    void i(String TAG, String message);

    void d(String TAG, String message);

    void w(String TAG, String message);

    void w(String TAG, String message, Exception e);

    void e(String TAG, String message);

    void e(String TAG, String message, Exception e);

    void e(String TAG, String message, Throwable throwable);

    void wtf(String TAG, String message);

    void v(String TAG, String message);
}
