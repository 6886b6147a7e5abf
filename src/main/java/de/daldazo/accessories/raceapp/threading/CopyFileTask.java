/*
 * Copies one file to another in the background while a progress dialog that cannot be cancelled
 * shows the percentage done, then calls an optional delegate after a successful copy. Control runs
 * from onPreExecute, which shows the dialog and closes the database, to doInBackground, which
 * streams the bytes and publishes whole-percent progress. onProgressUpdate rewrites the dialog
 * message for each published value, and onPostExecute reopens the database and dismisses the
 * dialog. The database stays closed for the whole copy, so other code should not use it until the
 * task has finished.
 */
package de.daldazo.accessories.raceapp.threading;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import de.daldazo.accessories.raceapp.delegates.FileCopiedDelegate;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class CopyFileTask extends AsyncTask<File, Long, Boolean> {
    private final QustomDialogBuilder customDialogBuilder;
    /**
     * Base text of the dialog; each progress update appends ": <n>%" to this text, not to the
     * previous message.
     */
    private final String message;
    private AlertDialog shownCustomDialog;
    /**
     * Stays null when the two-argument constructor is used, and onPostExecute then skips the
     * callback.
     */
    private FileCopiedDelegate fileCopiedCallback;

    public CopyFileTask(final Context mContext, final String progressDialogMessage) {
        super();

        this.message = progressDialogMessage;
        customDialogBuilder = new QustomDialogBuilder(mContext);
        customDialogBuilder.setHeaderVisibility(View.GONE);
        customDialogBuilder.setMessage(progressDialogMessage);
        customDialogBuilder.setCancelable(false);
        customDialogBuilder.showProgressBar();
    }

    public CopyFileTask(Context mContext, String progressDialogMessage, FileCopiedDelegate callback) {
        this(mContext, progressDialogMessage);
        this.fileCopiedCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        customDialogBuilder.hidePositiveButton();

        AlertDialog dialog = customDialogBuilder.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        shownCustomDialog = dialog;

        // The database stays closed until onPostExecute reopens it, and that happens on failure as
        // well as on success.
        DatabaseManager.close();
    }

    @Override
    protected Boolean doInBackground(final File... params) {
        Boolean result = false;

        // Expects the source as the first file and the destination as the second, and ignores any
        // further files. With fewer than two files the exception is thrown on the background
        // thread instead of returning false.
        if (params.length < 2) {
            throw new InvalidParameterException("Insufficient file parameter provieded!");
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            File src = params[0];
            File dst = params[1];

            if (!src.exists()) {
                throw new IOException("No valid file provided!");
            }

            if (src.isDirectory()) {
                throw new IOException("We want to copy files, not directories...");
            }

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            long current_bytes = 0, previousProgress = -1;
            long total_bytes = src.length();
            double progress;

            while ((len = in.read(buf)) != -1) {

                current_bytes = current_bytes + len;

                // Progress is rounded to whole percent and published only when it changes, so a 10
                // MiB file in 1 KiB chunks publishes 101 values (0 to 100) rather than one per
                // chunk. Example: 512 of 2048 bytes is 25.0 and is published as 25. An empty
                // source never enters the loop, so this division never runs.
                progress = ((double) current_bytes / (double) total_bytes) * 100.0;
                long currentProgress = Math.round(progress);

                if (previousProgress != currentProgress) {
                    previousProgress = currentProgress;

                    publishProgress(previousProgress);
                }

                out.write(buf, 0, len);
            }

            // check if file was copied
            result = dst.exists();

            in.close();
            out.flush();
            out.close();

        } catch (IOException fnf) {
            result = false;

            fnf.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(final Long... values) {
        super.onProgressUpdate(values);

        // values[0] is the rounded percentage published by doInBackground.
        customDialogBuilder.setMessage(this.message + ": " + values[0] + "%");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // The database is reopened and the dialog dismissed on both success and failure. The
        // callback is only called after a successful copy.
        DatabaseManager.open();

        shownCustomDialog.dismiss();

        if (fileCopiedCallback != null && success) {
            fileCopiedCallback.fileCopied();
        }
    }

    /**
     * Accepts null because either stream may be unopened when the finally block runs after an
     * early failure.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
