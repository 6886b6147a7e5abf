/*
 * Builds a plain-text crash report from an activity, the failing thread and the throwable. It then
 * starts ReportDialogActivity in a new task, with the report as an Intent extra, and kills its own
 * process. A single lazily created instance is shared. catchException is the entry point, and it
 * calls createReport before starting the dialog, so the text is complete when the Intent is sent.
 */
package de.daldazo.accessories.raceapp.crashreport;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Turns an uncaught exception into a report text and hands it to ReportDialogActivity, which asks
 * the user to send it.
 */
public class CrashReport {
    private static final String TAG = CrashReport.class.getSimpleName();
    private static CrashReport instance;

    private CrashReport() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CrashReport getInstance() {
        if (instance == null) {
            instance = new CrashReport();
        }
        return instance;
    }

    public void catchException(Activity activity, Thread thread, Throwable throwable) {
        Intent intent = new Intent(activity, ReportDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The report is built here, before startActivity, because the process is killed right
        // after and nothing can be added later.
        intent.putExtra(ReportDialogActivity.EXTRA_CRASH_REPORT, createReport(activity, thread, throwable));
        activity.startActivity(intent);
        // The crashed process ends here (its main thread may be dead); the host starts the report
        // dialog in a fresh process.
        Process.killProcess(Process.myPid());
    }

    private String createReport(Activity activity, Thread thread, Throwable throwable) {
        StringBuilder report = new StringBuilder();
        report.append("--------- Device ---------\n");
        report.append("Date: ").append(new Date()).append('\n');
        report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        report.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append("App: ").append(activity.getPackageName());
        try {
            // Flags 0 asks for no extra package details; only versionName and versionCode are
            // read, giving for example "App: <package> 1.0 (3)". If the lookup fails, the error is
            // logged and the line ends after the package name.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            report.append(' ').append(pInfo.versionName).append(" (").append(pInfo.versionCode).append(')');
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.e(TAG, e.getMessage(), e);
        }
        report.append('\n');
        report.append("Activity: ").append(activity.getClass().getName()).append('\n');
        report.append("Thread: ").append(thread.getName()).append("\n\n");
        report.append("--------- Stack trace ---------\n");
        StringWriter stackTrace = new StringWriter();
        // printStackTrace writes the whole trace, including any "Caused by" chains, into the
        // StringWriter.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        report.append(stackTrace);
        return report.toString();
    }
}
