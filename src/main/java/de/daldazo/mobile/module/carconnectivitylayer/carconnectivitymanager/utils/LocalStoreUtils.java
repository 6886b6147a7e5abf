package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.utils;

import android.os.Environment;

import java.io.File;

public class LocalStoreUtils {
    // Constants
    private static final String LOGS_DIRECTORY = "logs";
    private static final String CCL_LOGFILE_NAME = "ccl_logfile.log";
    private static final String APP_HOME_DIRECTORY = "VWRaceApp/";

    /**
     * Get the path to 'internal' storage. <p/>
     * Note: This method returns the external storage directory.
     *
     * @return file handle to the internal storage directory.
     */
    private static File getInternalStoragePath() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Compute application storage directory.
     *
     * @return file handle to the directory used by the application.
     */
    private static File computeStoragePath() {
        return new File(getInternalStoragePath(), APP_HOME_DIRECTORY + "/");
    }

    /**
     * Get the path that is used for logging files. Note, does not denote that a log has been created at this time.
     *
     * @return a file object (directory) that is used as the store for log files. This will always return a valid Path.
     */
    public static File getLogPath(){
        return new File(computeStoragePath(), LOGS_DIRECTORY + "/");
    }

    /** @return the fully qualified file path for the CCL log file. */
    public static File getCCLLogPath(){
        return new File(getLogPath(), CCL_LOGFILE_NAME);
    }
}
