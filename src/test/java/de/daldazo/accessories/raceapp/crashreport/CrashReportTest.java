package de.daldazo.accessories.raceapp.crashreport;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void reportNamesTheExceptionAndStartsReportDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CrashReport.getInstance().catchException(activity, Thread.currentThread(), new IllegalStateException("boom"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportDialogActivity.class.getName(), intent.getComponent().getClassName());
        String report = intent.getStringExtra(ReportDialogActivity.EXTRA_CRASH_REPORT);
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report, report.contains("at " + CrashReportTest.class.getName() + ".reportNamesTheExceptionAndStartsReportDialog"));
    }
}
