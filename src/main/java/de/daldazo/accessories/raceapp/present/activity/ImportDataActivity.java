/*
 * Asks the user to confirm importing the data at the intent's URI, runs a JacksonImportTask in the
 * background and reports its result. onCreate shows a non-cancelable confirmation dialog. Its
 * positive button clears CacheModule, calls importData and then locks the screen orientation.
 * importData swaps the confirmation for a progress dialog and starts the task, which calls back
 * onImportFinished. That callback dismisses the progress dialog, releases the orientation lock,
 * shows a toast and finishes. The shownDialog field always holds whichever dialog is current, so
 * saving state, restarting and finishing act on the right one.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.ImportTask;
import de.daldazo.accessories.raceapp.exchange.jackson.JacksonImportTask;
import de.daldazo.accessories.raceapp.module.CacheModule;
import de.daldazo.accessories.raceapp.present.fragment.TopNavigationFragment;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

/**
 * Activity to importing data
 *
 * @see ImportTask
 */
public class ImportDataActivity extends ConnectionActivity implements ImportTask.Listener {

    /**
     * Singleton database manager handed to the import task as the store it imports into.
     */
    private final DatabaseManager databaseManager = DatabaseManager.getInstance();

    /**
     * The dialog currently held: first the confirmation, then the progress dialog once importData
     * has run; onSaveInstanceState, onRestart and onImportFinished all act on it.
     */
    private AlertDialog shownDialog;

    /**
     * An open dialog is cancelled before the state is saved because dialogs are not part of the
     * saved instance state. onRestart shows it again when the user comes back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (shownDialog != null) {
            shownDialog.cancel();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a dialog that is held but not showing, such as one cancelled in
        // onSaveInstanceState, is shown again.
        if (shownDialog != null && !shownDialog.isShowing()) {
            shownDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.d(ImportDataActivity.class.getSimpleName(), "onCreate");
        setContentView(R.layout.main);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The navigation fragment is looked up with its simple class name as the tag, and its
        // title is set to the import title.
        TopNavigationFragment navigationFragment = (TopNavigationFragment) getFragmentManager().findFragmentByTag(TopNavigationFragment.class.getSimpleName());
        navigationFragment.setTitleText(getString(R.string.activity_title_dataimport));

        String fileName = uri.getPath();

        QustomDialogBuilder builder = new QustomDialogBuilder(this);
        // Both buttons get empty labels, and the dialog is made non-cancelable below, so the user
        // has to press one of the two buttons.
        builder.setTitle(getString(R.string.dialog_import_title))
                .setMessage(Html.fromHtml(getString(R.string.dialog_import_msg)))
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // clear internal cache/defaults before import
                        CacheModule.getInstance().clear();

                        // import data
                        importData();
                        // The orientation is locked once the task has been started, so it stays
                        // fixed while the import runs; onImportFinished releases the lock.
                        ViewUtils.lockOrientation(ImportDataActivity.this);
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Declining imports nothing and opens MainActivity; this activity is not
                        // finished here.
                        launchMainActivity();
                    }
                });
        shownDialog = builder.setCancelable(false).show();

    }

    /**
     * Initiate import
     */
    private void importData() {
        Intent intent = getIntent();
        final Uri uri = intent.getData();

        // The task gets the application context and reports back to this activity through
        // ImportTask.Listener.
        final ImportTask<Uri, Integer> importTask = new JacksonImportTask(getApplicationContext(),
                databaseManager, ImportDataActivity.this);

        // The confirmation dialog is replaced by a non-cancelable progress dialog without a
        // positive button, which stays up until onImportFinished.
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        QustomDialogBuilder builder = new QustomDialogBuilder(ImportDataActivity.this);
        builder.setMessage(getString(R.string.dialog_import_title));
        builder.hidePositiveButton();
        builder.setCancelable(false);
        builder.showProgressBar();
        shownDialog = builder.show();

        // The intent's URI is the task's only input; its result arrives in onImportFinished.
        importTask.execute(uri);
    }

    @Override
    public void onImportFinished(ImportTask importTask, ExchangeManager.IMPORT_RESULT result) {
        shownDialog.dismiss();
        ViewUtils.releaseOrientationLock(ImportDataActivity.this);
        // msg stays empty for any result other than the three handled ones, and the toast then
        // shows empty text. Only SUCCESSFUL also opens MainActivity.
        String msg = "";
        if (ExchangeManager.IMPORT_RESULT.SUCCESSFUL.equals(result)) {
            msg = getString(R.string.msg_import_success);
            launchMainActivity();
        } else if (ExchangeManager.IMPORT_RESULT.FAILED.equals(result)) {
            msg = getString(R.string.msg_import_failed);
        } else if (ExchangeManager.IMPORT_RESULT.ALREADY_IMPORTED.equals(result)) {
            msg = getString(R.string.msg_import_already_exists);
        }

        ViewUtils.displayToast(ImportDataActivity.this, msg);
        // The activity finishes for every result, so it never stays open after an import.
        finish();
    }

    private void launchMainActivity() {
        Intent intent = new Intent(ImportDataActivity.this.getApplicationContext(),
                MainActivity.class);
        startActivity(intent);
    }
}
