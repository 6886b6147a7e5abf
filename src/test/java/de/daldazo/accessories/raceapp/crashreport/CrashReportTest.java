/*
 * Checks the crash path end to end. An exception thrown on the main looper goes to the default
 * uncaught-exception handler. The tests expect that handler to drop the GPS connection, kill the
 * process and start ReportDialogActivity with the report text, and accepting the dialog to open a
 * mail chooser. A second test checks which activity the report names after a round trip through
 * HelpActivity.
 */
package de.daldazo.accessories.raceapp.crashreport;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.activity.HelpActivity;
import de.daldazo.accessories.raceapp.present.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** Throws on the main thread; the host hands the exception that ended it to the default handler. */
    static void crashOnMainThread(final String message) {
        // The Runnable runs only once the paused main looper is idled. Robolectric rethrows its
        // exception out of idleMainLooper, and the catch passes it to the default handler the way
        // the host does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        });
        try {
            ShadowLooper.idleMainLooper();
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught, which matches what the posted Runnable throws;
            // the handler is whatever the app installed as default.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    /** An exception on the main thread ends in the report dialog; an empty comment is noted in the mail. */
    @Test
    public void mainThreadExceptionEndsInTheReportMail() {
        // Bluetooth is switched on before the activity starts, and the assertion after setup
        // expects the GPS connection to be up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ConnectionManager.getInstance().isGpsConnected(false));
        crashOnMainThread("boom");
        assertFalse(ConnectionManager.getInstance().isGpsConnected(false));
        // ShadowProcess records the kill instead of ending the test JVM, so the test can go on and
        // inspect the intents.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The report screen's start is recorded on the main activity, so its intent is read there
        // and the screen is then built by hand from it.
        Intent reportIntent = shadowOf(main).getNextStartedActivity();
        Activity report = Robolectric.buildActivity(ReportDialogActivity.class, reportIntent).setup().get();
        // Accepting without typing leaves the comment empty, which the mail body reports as "No
        // comment was provided".
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the mail body is that
        // intent's EXTRA_TEXT.
        String mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(mail, mail.startsWith("--------- User Comment ---------\nNo comment was provided\n"));
        assertTrue(mail, mail.contains("java.lang.IllegalStateException: boom"));
        assertTrue(mail, mail.contains("Activity: " + MainActivity.class.getName()));
    }

    /** Once help (opened by the logo long-press) is closed, a main-thread crash is reported for MainActivity. */
    @Test
    public void crashAfterHelpIsClosedNamesMainActivity() {
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainCtl.get();
        main.findViewById(R.id.logo).performLongClick();
        // Main is paused before help starts. On the way back, help pauses, main resumes and only
        // then is help stopped and destroyed, the order the host uses on back.
        mainCtl.pause();
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // back from help, as the host does it
        help.pause();
        mainCtl.resume();
        // Help is destroyed before the crash, so MainActivity is the one resumed activity the
        // report can name.
        help.stop().destroy();
        crashOnMainThread("after help");
        String report = shadowOf(main).getNextStartedActivity().getStringExtra(ReportDialogActivity.EXTRA_CRASH_REPORT);
        assertTrue(report, report.contains("java.lang.IllegalStateException: after help"));
        // The trailing newline requires the class name to end the line, so a longer name with the
        // same prefix would not pass.
        assertTrue(report, report.contains("Activity: " + MainActivity.class.getName() + "\n"));
    }
}
