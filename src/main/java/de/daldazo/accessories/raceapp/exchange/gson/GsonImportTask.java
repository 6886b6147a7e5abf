package de.daldazo.accessories.raceapp.exchange.gson;

import android.content.Context;
import android.net.Uri;

import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.ImportTask;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;

import java.io.IOException;

@Deprecated
/* package */ class GsonImportTask extends ImportTask<Uri,Integer> {

    public GsonImportTask(Context context, DatabaseManager databaseManager, Listener listener) {
        super(context, databaseManager, listener);
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p/>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param uris The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    protected ExchangeManager.IMPORT_RESULT doInBackground(Uri... uris) {
        // Starts as FAILED so that an empty uri list, or an IOException on every uri, reports
        // failure.
        ExchangeManager.IMPORT_RESULT result = ExchangeManager.IMPORT_RESULT.FAILED;
        GsonImporter gsonImporter = new GsonImporter(context,DatabaseManager.getInstance());
        // Only the result of the last successful uri is returned; earlier results are overwritten,
        // and a uri that throws leaves the previous result in place.
        for(Uri uri : uris) {
            try {
                result = gsonImporter.fromUri(uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     * <p>
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param importResult The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute()
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @Override
    protected void onPostExecute(ExchangeManager.IMPORT_RESULT importResult) {
        super.onPostExecute(importResult);
        // The listener is optional; with none set, the result is simply dropped.
        if(listener != null) {
            listener.onImportFinished(this,importResult);
        }
    }
}
