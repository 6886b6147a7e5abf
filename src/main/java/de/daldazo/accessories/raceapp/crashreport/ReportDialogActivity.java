/*
 * Shows a dialog that cannot be cancelled and asks the user to mail a crash report, which arrives
 * in the EXTRA_CRASH_REPORT intent extra, together with an optional typed comment. onCreate builds
 * and shows the dialog. show() then passes the inflated comment view back through
 * onCustomViewCreated, which fills the comment field read later. Accepting opens an email chooser.
 * When the chooser returns, onActivityResult shows a confirmation toast on a helper thread, waits
 * two seconds and ends the process.
 */
package de.daldazo.accessories.raceapp.crashreport;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;

/**
 * This Activity appears as Dialog. The user is asked to send a crash report to
 * the development team to improve the system.
 */
public class ReportDialogActivity extends Activity implements DialogInterface.OnClickListener, QustomDialogBuilder.CustomViewCreatedDelegate {


    public static final String EXTRA_CRASH_REPORT = "crashreport";

    /**
     * Comma-separated recipients placed into one mailto URI, so the mail app receives all of them
     * at once.
     */
    public String mailTo = "crash.one@reports.example, crash.two@reports.example, crash.three@reports.example, crash.four@reports.example";

    private QustomDialogBuilder qustomDialogBuilder;

    private int regularReqCode = 184594741;

    private String crashReport;

    private EditText comment;

    private Thread toastThread;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Toast needs a thread with a Looper, so this thread prepares one and loops. The toast
        // can then appear while the main thread sleeps in onActivityResult.
        toastThread = new Thread() {

            @Override
            public void run() {
                Looper.prepare();

                Toast.makeText(ReportDialogActivity.this, R.string.crash_dialog_ok_toast, Toast.LENGTH_LONG).show();

                Looper.loop();
            }
        };

        // Passing this as the positive listener replaces the builder's default dismiss handler, so
        // accepting opens the mail chooser. The negative button only dismisses the dialog and
        // leaves the activity open.
        qustomDialogBuilder = new QustomDialogBuilder(this).setTitle(R.string.crash_dialog_title).setMessage(getText(R.string.crash_dialog_text)).setCustomView(R.layout.view_crash_comment, this).setOnCustomViewCreatedDelegate(this).setPositiveButton("",
                this).setNegativeButtonDismiss();
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so the
        // user must pick one of the two buttons.
        qustomDialogBuilder.show().setCancelable(false);

        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                // If the extra is missing, crashReport stays null, and StringBuilder appends the
                // text "null" as the report body.
                crashReport = getIntent().getExtras().getString(EXTRA_CRASH_REPORT);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        openChooserIntent();
    }

    private void openChooserIntent() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("--------- User Comment ---------\n");
        stringBuilder.append(comment.length() > 0 ? comment.getText().toString() : "No comment was provided");
        stringBuilder.append("\n");
        stringBuilder.append("-------------------------------------\n\n");
        stringBuilder.append(crashReport);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("mailto", mailTo, null));

        intent.putExtra(Intent.EXTRA_SUBJECT, "Race: Crash Report");
        intent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());

        startActivityForResult(Intent.createChooser(intent, "Send Email"), regularReqCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            toastThread.start();
            // The pause gives the toast time to show. The finally block then kills the process
            // whether or not the sleep was interrupted.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCustomViewCreated(View inflatedCustomView, Dialog dialog) {
        comment = (EditText) inflatedCustomView.findViewById(R.id.editText);
    }
}
