package de.daldazo.accessories.raceapp.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger class which wraps the android logging methods.
 * <p>
 * DEBUG has to be set to true for local file logging.
 */
public class AppLogger {

    private static final String TAG = AppLogger.class.getSimpleName();
    public static final String logName = "logfile";
    /**
     * DEBUG is read on every call. Clearing it after init stops file writes but leaves the writer
     * open.
     */
    public static boolean DEBUG = true;
    private static FileWriter logFileWriter;
    private static final DateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    /**
     * Initialize the AppLogger. In DEBUG mode it will log or append to a
     * timestamped log file located in the log directory.
     */
    public static void init(String buildVersionNumber) {
        // The file name has minute resolution, for example logfile_yyyy-MM-dd-HH-mm.log. A second
        // init in the same minute appends to the same file because the writer opens in append
        // mode.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        Date date = new Date();
        String dateString = dateFormat.format(date);

        // The log directory is created even when DEBUG is false. A failed mkdirs is not checked.
        LocalStoreUtils.getLogPath().mkdirs();

        if (DEBUG) {
            File file = new File(LocalStoreUtils.getLogPath(), logName + "_" + dateString + ".log");

            try {
                file.createNewFile();
                logFileWriter = new FileWriter(file, true);
            } catch (IOException ioex) {
                Log.e(TAG, ioex.getMessage(), ioex);
            }
        }

        // These banner lines go through i(), so they also reach the file when it was opened.
        i(TAG, "--------------------------------------------------------------------------");
        i(TAG, "AppLogger ready!");
        i(TAG, "App start at: " + dateString);
        i(TAG, "App Version: " + buildVersionNumber);
        i(TAG, "--------------------------------------------------------------------------");
    }

    /**
     * Send an info ({@link Log#i(String, String)}) log message.
     *
     * @param TAG
     * @param message
     */
    public static void i(String TAG, String message) {
        Log.i(TAG, message);
        appendLog("i", TAG, message);
    }

    /**
     * Send a debug ({@link Log#d(String, String)}) log message.
     *
     * @param TAG
     * @param message
     */
    public static void d(String TAG, String message) {
        Log.d(TAG, message);
        appendLog("d", TAG, message);
    }

    /**
     * Send a warn ({@link Log#w(String, String)}) log message.
     *
     * @param TAG
     * @param message
     */
    public static void w(String TAG, String message) {
        Log.w(TAG, message);
        appendLog("w", TAG, message);
    }

    /**
     * Send a warn ({@link Log#w(String, String, Throwable)}) log message.
     *
     * @param TAG
     * @param message
     * @param ex
     */
    public static void w(String TAG, String message, Exception ex) {
        Log.w(TAG, message, ex);
        appendLog("w", TAG, message);

        // print stack trace to file.
        if (DEBUG && logFileWriter != null) {
            // This writer must not be closed, because closing it would close the shared file
            // writer. The trace stays buffered until the next appendLog flush.
            PrintWriter writer = new PrintWriter(logFileWriter);
            ex.printStackTrace(writer);
        }
    }

    /**
     * Send an error ({@link Log#e(String, String)}) log message.
     *
     * @param TAG
     * @param message
     */
    public static void e(String TAG, String message) {
        Log.e(TAG, message);
        appendLog("e", TAG, message);
    }

    /**
     * Send an error ({@link Log#e(String, String, Throwable)}) log message.
     *
     * @param TAG
     * @param message
     * @param ex
     */
    public static void e(String TAG, String message, Exception ex) {
        Log.e(TAG, message, ex);
        appendLog("e", TAG, message);

        // print stack trace to file.
        if (DEBUG && logFileWriter != null) {
            PrintWriter writer = new PrintWriter(logFileWriter);
            ex.printStackTrace(writer);
        }
    }

    /**
     * Send an error ({@link Log#e(String, String, Throwable)}) log message.
     *
     * @param TAG
     * @param message
     * @param ex
     */
    public static void e(String TAG, String message, Throwable ex) {
        Log.e(TAG, message, ex);
        appendLog("e", TAG, message);

        // print stack trace to file.
        if (DEBUG && logFileWriter != null) {
            PrintWriter writer = new PrintWriter(logFileWriter);
            ex.printStackTrace(writer);
        }
    }

    /**
     * Log.wtf can end the process under some system settings, and then this line never reaches the
     * file.
     */
    public static void wtf(String TAG, String message) {
        Log.wtf(TAG, message);
        appendLog("wtf", TAG, message);
    }

    /**
     * Helper method to append the log via the {@link FileWriter}.
     *
     * @param level
     * @param TAG
     * @param message
     */
    private static void appendLog(String level, String TAG, String message) {
        // Null messages are passed to Log but never written to the file.
        if (logFileWriter != null && message != null && DEBUG) {
            try {
                // Line layout: MM-dd HH:mm:ss.SSS, five spaces, upper-case level, "/", tag, ": ",
                // message.
                logFileWriter.append(timeFormat.format(new Date(System.currentTimeMillis())))
                        .append("     ")
                        .append(level.toUpperCase()).append("/").append(TAG).append(": ")
                        .append(message)
                        .append("\n");
                // Each line is flushed right away, so a process that dies afterwards still leaves
                // it in the file.
                logFileWriter.flush();
            } catch (IOException ioex) {
                Log.e(TAG, ioex.getMessage(), ioex);
            }
        }
    }

    public static void v(String TAG, String message) {
        Log.v(TAG, message);
        appendLog("v", TAG, message);
    }

}
