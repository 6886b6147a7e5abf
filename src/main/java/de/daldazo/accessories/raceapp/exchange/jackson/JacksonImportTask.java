/*
 * Imports the given URIs one after another through JacksonStreamParser and reports the final
 * result to the listener once the work is done. The parser writes through the DatabaseManager
 * singleton.
 */
package de.daldazo.accessories.raceapp.exchange.jackson;

import android.content.Context;
import android.net.Uri;

import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.ImportTask;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;

/**
 * <p>
 * Description: <br> This is an Import Task using Jackson to read JSON.
 * </p>
 */
public class JacksonImportTask extends ImportTask<Uri, Integer> {

    private static final String TAG = JacksonImportTask.class.getSimpleName();

    public JacksonImportTask(Context context, DatabaseManager databaseManager, ImportTask.Listener listener) {
        super(context, databaseManager, listener);
    }

    @Override
    protected ExchangeManager.IMPORT_RESULT doInBackground(Uri... uris) {
        // Starts as FAILED, so an empty URI list, or a first URI that throws, reports failure.
        ExchangeManager.IMPORT_RESULT result = ExchangeManager.IMPORT_RESULT.FAILED;
        // The parser gets DatabaseManager.getInstance(), not the manager passed to the
        // constructor.
        JacksonStreamParser parser = new JacksonStreamParser(context,DatabaseManager.getInstance());
        for(Uri uri : uris) {
            try {
                // Each URI overwrites the result, so the outcome of the last URI that did not
                // throw is returned. A URI that throws leaves the earlier value in place.
                result = parser.fromUri(uri);
            } catch (Throwable ex) {
                AppLogger.e(TAG, ex.getMessage(), ex);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(ExchangeManager.IMPORT_RESULT importResult) {
        super.onPostExecute(importResult);
        if (listener != null) {
            listener.onImportFinished(this, importResult);
        }
    }
}
