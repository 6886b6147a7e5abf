package de.daldazo.accessories.raceapp.exchange.csv;

import android.content.Context;

import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.ExportTask;
import de.daldazo.accessories.raceapp.module.CacheModule;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Exports one lap as CSV: a header line, then one row per data object, grouped by signal name.
 */
public class LapCSVExporterTask extends ExportTask<Lap, String> {
    private static final String TAG = LapCSVExporterTask.class.getName();

    private static final String FILE_EXTENSION = ".csv";
    /**
     * Column order here must match the argument order passed to LINEFORMAT in
     * exportDataObjectsToCSV.
     */
    private static final String FIRST_LINE = "LapStartTimestamp,ValueName,DoubleValue,StringValue,Timestamp";
    /**
     * %S upper-cases the signal name. %f always prints six decimals, so 1.5 becomes 1.500000. A
     * null string value prints as "null".
     */
    private static final String LINEFORMAT = "%d,%S,%f,%s,%d";

    /**
     * Formatted list of dataobjects in this lap.
     */
    private LinkedHashMap<String, LinkedHashMap<Long, DataObject>> m_dataObjects;

    /**
     * The map is stored by reference, not copied, so changes the caller makes before the task runs
     * appear in the export.
     */
    public LapCSVExporterTask(Context context, DatabaseManager databaseManager, LinkedHashMap<String, LinkedHashMap<Long, DataObject>> dataObject, Listener listener) {
        super(ExchangeManager.FLAG_EXPORT_TO_CSV, context, databaseManager, listener);

        m_dataObjects = dataObject;
    }

    @Override
    protected ExchangeManager.EXPORT_RESULT doInBackground(Lap... params) {
        // Exit immediately if there is nothing to export.
        Lap lapToExport = params[0];
        if(lapToExport == null) {
            return ExchangeManager.EXPORT_RESULT.FAILED;
        }

        try {
            // Open a writer to a csv file.
            Writer out = createCSVFile(lapToExport, FILE_EXTENSION, true);
            if(out == null) {
                AppLogger.e(TAG, "unable to create writer, export failed.");
                return ExchangeManager.EXPORT_RESULT.FAILED;
            }

            // Write each DataObject as row into the csv file.
            try {
                exportDataObjectsToCSV(out, lapToExport);
            } finally {
                // Closes the stream and does a clean up.
                closeWriter(out);
            }
            // Any exception from file creation, DAO lookup or writing ends up here and is reported
            // as FAILED instead of propagating.
            System.gc();

        } catch (Exception e) {
            AppLogger.e(TAG, "Exception during export occured. CSV Export failed. ", e);
            return ExchangeManager.EXPORT_RESULT.FAILED;
        }

        return ExchangeManager.EXPORT_RESULT.SUCCESSFUL;
    }

    @Override
    protected void onPostExecute(ExchangeManager.EXPORT_RESULT export_result) {
        // Without a listener the result is dropped.
        if(listener!=null) {
            listener.onExportFinished(this, export_result);
        }
    }

    /**
     * Creates a csv file and writes the header line into it.
     * Returns the writer for the file, or null if it could not be created.
     */
    private Writer createCSVFile(Lap lapToExport, String fileExtension, boolean compressGZip) throws IOException, SQLException {
        // Remove mp4 file extension and add ".lap..."
        boolean videoExists = CacheModule.isVideoExist(lapToExport.getRec().getId(),lapToExport.getTimestampStart());
        String videoFile = CacheModule.getInstance().getVideoFile();
        String videoName = "";
        if(videoExists) {
            // Requires the video file name to contain ".mp4"; otherwise substring throws and the
            // export reports FAILED.
            videoName += videoFile.substring(0,videoFile.lastIndexOf(".mp4"));
            videoName += "_";
        }

        // Add the correct index for the particular lap at hand.
        long nr = LapDao.getIndexOfLapToExportInRec(lapToExport);
        videoName += "lap_"+nr;

        // Only the compressGZip flag decides the extension: ".csv.gz" when true, ".csv" otherwise.
        Writer out = createWriter(videoName, compressGZip?FILE_EXTENSION+".gz":FILE_EXTENSION, compressGZip);

        if(out == null)
            return out;

        // Write the first line to the csv file.
        out.write(FIRST_LINE);
        out.flush();
        return out;
    }

    private void exportDataObjectsToCSV(Writer out, Lap lapToExport) throws IOException {
        // All data objects are in groups, where each group is sorted by its time stamp.
        // We interate over the groups first.
        for(String signal: m_dataObjects.keySet()) {
            // Inside each group we iterate over the individual data objects,
            // in their correct time stamp ordering, one by one.
            LinkedHashMap<Long, DataObject> dataObjectLinkedHashMap = m_dataObjects.get(signal);
            Collection<DataObject> values = dataObjectLinkedHashMap.values();
            Iterator<DataObject> iterator = values.iterator();

            // They are written to the csv file.
            DataObject dataObject;
            // Cancellation stops further rows, but the outer loop still runs and flushes each
            // group, so the file keeps the rows written so far.
            while (!isCancelled() && iterator.hasNext()) {
                dataObject = iterator.next();
                // Objects without a URL have no signal name and are skipped.
                if(dataObject.getUrl() != null) {
                    out.write("\n");
                    // Locale.ROOT keeps '.' as the decimal separator, so a locale comma cannot
                    // split a number into two CSV columns.
                    String formattedLine =  String.format(Locale.ROOT, LINEFORMAT,
                            lapToExport.getTimestampStart(),
                            dataObject.getUrl().getSignal(),
                            dataObject.getDoubleValue(),
                            dataObject.getStringValue(),
                            dataObject.getTimestamp());
                    out.write(formattedLine);
                }
            }
            out.flush();
        }
    }
}
