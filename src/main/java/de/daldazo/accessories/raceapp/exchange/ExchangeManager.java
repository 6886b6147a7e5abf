package de.daldazo.accessories.raceapp.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.exchange.csv.LapCSVExporterTask;
import de.daldazo.accessories.raceapp.exchange.gpx.GPXExportTask;
import de.daldazo.accessories.raceapp.exchange.gson.SimExportTask;
import de.daldazo.accessories.raceapp.exchange.json.JSONExportTask;
import de.daldazo.accessories.raceapp.exchange.kml.KMLExportTask;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * <p>
 * The ExchangeManager takes care of performing export tasks.
 * Currently there are 5 export formats (Gpx, VWLap/Json, Kml, Csv, SimV3).
 * Supported formats can be combined for different export methods
 * The manager is a singleton.
 * *</p>
 */
public class ExchangeManager implements ExportTask.Listener {

    /**
     * Each format owns one bit, so several can be requested at once (GPX|KML = 5). Zero means
     * nothing is left to run.
     */
    public static final int FLAG_NO_EXPORT = 0; //0 implies that there are no more exports
    public static final int FLAG_EXPORT_TO_GPX = 1 << 0; //1
    public static final int FLAG_EXPORT_TO_VWLAP = 1 << 1; //2
    public static final int FLAG_EXPORT_TO_KML = 1 << 2; //4
    public static final int FLAG_EXPORT_TO_CSV = 1 << 3; //8
    public static final int FLAG_EXPORT_TO_SIMV3 = 1 << 4; //16

    /**
     * defines a result for a executed import operation
     */
    public enum IMPORT_RESULT {
        SUCCESSFUL,
        FAILED,
        ALREADY_IMPORTED
    }

    /**
     * defines a result for a executed export operation
     */
    public enum EXPORT_RESULT {
        SUCCESSFUL,
        FAILED
    }

    /**
     * Singleton instance
     */
    private static ExchangeManager instance;

    private final DatabaseManager databaseManager;
    private final List<File> m_exportFiles;
    private int m_requestedExports = 0; //bit flags of the outstanding exports
    private int m_currentOngoingExport = 0;
    private ExportTask m_currentExportTask = null;

    private LinkedHashMap<String, LinkedHashMap<Long, DataObject>> m_dataObjectList = null;
    private ExportListener m_exportListener;
    private Lap m_lapToExport;

    private String TAG = ExchangeManager.class.getName();

    /**
     * Listener needed to get notified when all exports are finished
     */
    public static interface ExportListener {
        /**
         * Fires only when at least one export flag is set.
         */
        public void OnExportStarted();

        public void OnExportFinished();

        /**
         * Receives exactly one FLAG_EXPORT_* value: the format that has just been started.
         */
        public void OnCurrentExportChanged(int currentExport);
    }

    /**
     * Factory method to return the ExchangeManager.
     */
    public static ExchangeManager getInstance() {
        // The instance is created on first use, and every later call returns that same instance.
        if (instance == null) {
            instance = new ExchangeManager();
        }
        return instance;
    }

    /**
     * Constructor of the class
     */
    private ExchangeManager() {
        databaseManager = DatabaseManager.getInstance();
        m_exportFiles = new ArrayList<File>();

    }

    /**
     * performExport is the core method of this class. Export methods like GPX, KML or VWLAP
     * can be choosen with the exportFlags. Not supported formats will be ignored.
     * The actual creation of the requested formats will get done with a different threads.
     * A listener can be set to get notified when all formats are finished.
     *
     * @param exportFlags           defines the formats for export
     * @param lap                   Lap data object which having meta data for Lap
     * @param dataObjectLinkedHashMap Collection of MappingIds and their related DataObject list
     * @throws IllegalArgumentException if the {@link Lap lap} parameters are null
     */
    public synchronized void performExportAsync(int exportFlags, Lap lap, LinkedHashMap<String, LinkedHashMap<Long, DataObject>> dataObjectLinkedHashMap) throws IllegalArgumentException {

        // The message names only lap, but a null data map is rejected too.
        if (lap == null || dataObjectLinkedHashMap == null)
            throw new IllegalArgumentException("performExportAsync: lap must not be null");

        m_dataObjectList = dataObjectLinkedHashMap;

        Context ctx = RApp.getInstance();

         // reset progress states
        m_currentOngoingExport = 0;

        // save export request, will be removed if export is finished
        m_requestedExports = exportFlags;

        m_exportFiles.clear();

        m_lapToExport = lap;

        // With FLAG_NO_EXPORT no task starts below, so neither OnExportStarted nor
        // OnExportFinished is ever sent.
        if ( m_exportListener != null && m_requestedExports != ExchangeManager.FLAG_NO_EXPORT )
            m_exportListener.OnExportStarted();

        // Only one task starts here. The remaining formats follow one at a time from
        // onExportFinished.
        startNextExportTask(ctx, exportFlags, lap);
    }

    /**
     * Starts the task for the first set bit in the order GPX, VWLAP, KML, CSV, SIMV3. Other bits
     * are skipped. When none of these bits is set, nothing happens.
     */
    private void startNextExportTask(Context ctx, int exportFlags, Lap lap) {

        if ((exportFlags & FLAG_EXPORT_TO_GPX) == FLAG_EXPORT_TO_GPX)
        {
            GPXExportTask gpxtask = new GPXExportTask(ctx, databaseManager, this);
            gpxtask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lap);
            m_currentExportTask = gpxtask;
            if ( m_exportListener != null ) {
                // m_currentOngoingExport is only updated when a listener is set. Without one,
                // getCurrentOngoingExport keeps returning 0.
                m_currentOngoingExport = FLAG_EXPORT_TO_GPX;
                m_exportListener.OnCurrentExportChanged(m_currentOngoingExport);
            }

       }
        else if ((exportFlags & FLAG_EXPORT_TO_VWLAP) == FLAG_EXPORT_TO_VWLAP)
        {
            JSONExportTask export = new JSONExportTask(ctx, databaseManager, m_dataObjectList, this);
            export.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lap);
            m_currentExportTask = export;
            if ( m_exportListener != null ) {
                m_currentOngoingExport = FLAG_EXPORT_TO_VWLAP;
                m_exportListener.OnCurrentExportChanged(m_currentOngoingExport);
            }
        }
        else if ((exportFlags & FLAG_EXPORT_TO_KML) == FLAG_EXPORT_TO_KML)
        {
            KMLExportTask exportTask = new KMLExportTask(ctx, databaseManager, this);
            exportTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lap);
            m_currentExportTask = exportTask;
            if ( m_exportListener != null ) {
                m_currentOngoingExport = FLAG_EXPORT_TO_KML;
                m_exportListener.OnCurrentExportChanged(m_currentOngoingExport);
            }
        }
        else if ((exportFlags & FLAG_EXPORT_TO_CSV) == FLAG_EXPORT_TO_CSV)
        {
            LapCSVExporterTask csvExporterTask = new LapCSVExporterTask(ctx, databaseManager, m_dataObjectList, this);
            csvExporterTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lap);
            m_currentExportTask = csvExporterTask;
            if ( m_exportListener != null ) {
                m_currentOngoingExport = FLAG_EXPORT_TO_CSV;
                m_exportListener.OnCurrentExportChanged(m_currentOngoingExport);
            }
        }
        else if ((exportFlags & FLAG_EXPORT_TO_SIMV3) == FLAG_EXPORT_TO_SIMV3)
        {
            SimExportTask simExportTask = new SimExportTask(ctx, databaseManager, this);
            simExportTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lap);
            m_currentExportTask = simExportTask;
            if ( m_exportListener != null ) {
                m_currentOngoingExport = FLAG_EXPORT_TO_SIMV3;
                m_exportListener.OnCurrentExportChanged(m_currentOngoingExport);
            }
        }
    }

    @Override
    public void onExportFinished(ExportTask task, EXPORT_RESULT exportResult) {
        // The task's flag is its format bit. For example, 5 becomes 4 after GPX finishes, so KML
        // runs next.
        m_requestedExports &= ~task.getFlag(); // remove finished export

        // A successful task that produced no file is reported as failed. It adds nothing to the
        // attachment list.
        if ( exportResult == EXPORT_RESULT.SUCCESSFUL && task.getExportFile() != null)
            m_exportFiles.add(task.getExportFile());
        else
            Toast.makeText(RApp.getInstance(),
                    RApp.getInstance().getResources().getString(R.string.toast_export_failed), Toast.LENGTH_SHORT).show();

        // Must run after the bit is cleared, otherwise the same format would start again.
        startNextExportTask(RApp.getInstance(), m_requestedExports, m_lapToExport);

        // Checked after the next start attempt. Once no bits remain, nothing was started, so the
        // chain ends here.
        if ( m_requestedExports == FLAG_NO_EXPORT && m_exportListener != null )
            m_exportListener.OnExportFinished();
    }

    /**
     * If all exports are successful finished, the method shows to the user a dialog to send the exported
     * files by mail
     */
    public void callSendingIntentAndAttachFiles(Activity ctx) {
        // Attaches only the files that were collected, so failed formats are simply absent.
        // Exactly one file selects the single-lap text; zero or several select the plural text.
        final Resources res = ctx.getResources();
        Intent ei = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ei.setType("plain/text");
        ei.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.export_email_subject));

        StringBuffer text = new StringBuffer();
        text.append(res.getString(R.string.export_email_text_start));
        if ( m_exportFiles.size() == 1 )
            text.append(res.getString(R.string.export_email_text_onelap));
        else
            text.append(res.getString(R.string.export_email_text_somelaps));
        text.append(res.getString(R.string.export_email_text_end));

        ArrayList<CharSequence> bodyTexts = new ArrayList<CharSequence>();
        bodyTexts.add(text.toString());
        // The body is passed as a one-element list to match the multiple-send action.
        ei.putExtra(Intent.EXTRA_TEXT, bodyTexts);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : m_exportFiles) {
            Uri u = Uri.fromFile(file);
            uris.add(u);
        }
        ei.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ctx.startActivity(Intent.createChooser(ei, res.getString(R.string.export_dialog_title)));
    }

    /**
     * Bits of the formats still to run. Returns 0 once all have finished or were cancelled.
     */
    public int getOutStandingExports() {
        return m_requestedExports;
    }

    public int getCurrentOngoingExport() {
        return m_currentOngoingExport;
    }

    public void setExportListener(ExportListener exportListener) {
        this.m_exportListener = exportListener;
    }

    /**
     * Cancels only the running task. Pending formats are dropped by clearing all bits.
     */
    public void cancelExports() {
        if ( m_currentExportTask != null ) {
            m_currentExportTask.cancel(true);
            m_currentExportTask = null;
        }
        m_requestedExports = FLAG_NO_EXPORT;
        m_currentOngoingExport = FLAG_NO_EXPORT;
    }
}
