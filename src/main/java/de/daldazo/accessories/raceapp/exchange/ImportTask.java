/*
 * Base for background imports run as an AsyncTask that yield an IMPORT_RESULT (SUCCESSFUL, FAILED
 * or ALREADY_IMPORTED) for a Listener, holding the application context and listener as protected
 * fields for subclasses.
 */
package de.daldazo.accessories.raceapp.exchange;

import android.content.Context;
import android.os.AsyncTask;

import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;

public abstract class ImportTask<Params, Progress> extends AsyncTask<Params, Progress, ExchangeManager.IMPORT_RESULT> {
    protected ImportTask(Context context, DatabaseManager databaseManager, Listener listener) {

        this.context = context.getApplicationContext();
        this.databaseManager = databaseManager;
        this.listener = listener;
    }

    public static interface Listener {
        public void onImportFinished(ImportTask task, ExchangeManager.IMPORT_RESULT result);
    }

    protected final Context context;
    private final DatabaseManager databaseManager;
    protected final Listener listener;


}
