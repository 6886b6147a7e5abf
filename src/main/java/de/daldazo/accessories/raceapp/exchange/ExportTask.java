/*
 * Base for background export jobs that run as an AsyncTask and end with an EXPORT_RESULT passed to
 * a Listener. Each task carries an integer id, returned by getFlag, which ExchangeManager clears
 * from its outstanding-export bit mask when onExportFinished arrives. It also carries the file
 * recorded by createWriter, which the manager collects for sending. Subclasses either open a
 * Writer with createWriter, write, and then call closeWriter, or hand a whole string to
 * writeStringToFile. Every file goes to the external storage root, UTF-8 encoded and optionally
 * GZIP-compressed.
 */
package de.daldazo.accessories.raceapp.exchange;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public abstract class ExportTask<Params, Progress> extends AsyncTask<Params, Progress, ExchangeManager.EXPORT_RESULT> {

    /**
     * ExchangeManager implements this callback and starts the next export in its flag order from
     * it.
     */
    public static interface Listener {
        public void onExportFinished(ExportTask task, ExchangeManager.EXPORT_RESULT result);
    }

    protected final Context context;
    protected final DatabaseManager databaseManager;
    protected final Listener listener;

    /**
     * Set by createWriter before the stream is opened, so it names the target even if opening
     * fails; it stays null when createWriter is never called.
     */
    protected File m_exportFile = null;

    /**
     * Bit flag of the export format, for example 1 for GPX or 4 for KML, matching the
     * ExchangeManager constants.
     */
    private final int m_id;

    protected ExportTask(int id, Context context, DatabaseManager databaseManager, Listener listener) {
        // Keeps the application context instead of the caller's, so a task that outlives an
        // Activity does not hold that Activity.
        this.context = context.getApplicationContext();
        this.m_id = id;
        this.databaseManager = databaseManager;
        this.listener = listener;
    }

    public int getFlag() { return m_id; }

    public File getExportFile() {
        return m_exportFile;
    }

    /**
     *
     * @param fileExtension the fileExtension of the to be created file
     * @param compressViaGZIP defines if a gzip compressed stream used
     * @return the writer instance
     */
    protected Writer createWriter(String fileExtension, boolean compressViaGZIP ){

        // Name from the current local time to the second, so two exports in the same second get
        // the same name and the later one overwrites the earlier.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return createWriter( date_format.format(new Date()), fileExtension, compressViaGZIP );
    }

    /**
     *
     * @param fileName the prefix of the filename that would be created
     * @param fileExtension the fileExtension of the to be created file
     * @param compressViaGZIP defines if a gzip compressed stream used
     * @return the writer instance
     */
    protected Writer createWriter(String fileName, String fileExtension, boolean compressViaGZIP ) {
        OutputStreamWriter out;

        try {
            // A null extension falls back to .vwlap; any other extension is appended as given, so
            // it must include its leading dot.
            m_exportFile = new File(Environment.getExternalStorageDirectory(), fileName + (fileExtension == null ? ".vwlap" : fileExtension));
            if (compressViaGZIP) {
                GZIPOutputStream zip = new GZIPOutputStream(new FileOutputStream(m_exportFile));
                out = new OutputStreamWriter(zip, "UTF-8");
            } else {
                out = new OutputStreamWriter(
                        new FileOutputStream(m_exportFile), "UTF-8");
            }
            // Buffered, so written text may stay in memory until closeWriter flushes and closes
            // the chain.
            return new BufferedWriter(out);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // An open or encoding failure yields null, so callers must check the result before
        // writing.
        return null;
    }

    protected boolean closeWriter(Writer writer) {
        try {
            // Closing the outer writer closes the whole chain, which for GZIP also writes the gzip
            // trailer.
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // Second close attempt to release the file handle; its error is ignored and false
                // is returned.
                writer.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    /**
     * Unlike createWriter, this lets IOExceptions reach the caller and leaves m_exportFile
     * unchanged.
     */
    protected synchronized File writeStringToFile(String contentString, String fileExtension, boolean compressViaGZIP ) throws IOException {

        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        final OutputStreamWriter out;
        File outputFile = new File(Environment.getExternalStorageDirectory(), date_format.format(new Date()) + (fileExtension == null ? ".vwlap" : fileExtension));
        if (compressViaGZIP) {
            GZIPOutputStream zip = new GZIPOutputStream(new FileOutputStream(outputFile));
            out = new OutputStreamWriter(zip, "UTF-8");
        } else {
            out = new OutputStreamWriter(
                    new FileOutputStream(outputFile), "UTF-8");
        }

        Writer writer = new BufferedWriter(out);
        try {
            writer.write(contentString);
            writer.flush();
        } finally {
            // Closing in finally releases the file even when writing throws, and it completes a
            // compressed stream.
            writer.close();
        }
        return outputFile;
    }

    /**
     * Uncompressed variant that takes a complete file name, including its extension, instead of a
     * timestamp prefix.
     */
    protected synchronized File writeStringToFile(String contentString, String filename) throws IOException {
        File outputFile = new File(Environment.getExternalStorageDirectory(), filename);
        final OutputStreamWriter out;
        out = new OutputStreamWriter(
                new FileOutputStream(outputFile), "UTF-8");


        Writer writer = new BufferedWriter(out);
        try {
            writer.write(contentString);
            writer.flush();
        } finally {
            writer.close();
        }
        return outputFile;
    }
}
