package de.daldazo.accessories.raceapp.exchange.gson;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.Importer;
import de.daldazo.accessories.raceapp.exchange.model.ImportExchangeObject;
import de.daldazo.accessories.raceapp.exchange.model.ImportLap;
import de.daldazo.accessories.raceapp.exchange.model.ImportRec;
import de.daldazo.accessories.raceapp.exchange.model.ImportTrack;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * <p>
 * Description: <br>  Importer to {@code Gson} data into the internal database.
 * </p>
 *
 * @deprecated This is only here for compatibility reasons, but there is no way to choose this importer over another.
 */
@Deprecated
public class GsonImporter extends Importer {
    private static final String LOG_TAG = GsonImporter.class.getSimpleName();

    /**
     * instantiates a new importer
     *
     * @param context         the associated context
     * @param databaseManager the associated manager for the database
     */
    public GsonImporter(Context context, DatabaseManager databaseManager) {
        super(context,databaseManager);
    }

    /**
     * reads from the given Uri and imports its data
     *
     * @param uri the Uri to read from
     * @return the result of the import
     * @see ExchangeManager.IMPORT_RESULT
     */
    @Override
    public ExchangeManager.IMPORT_RESULT fromUri(Uri uri) throws FileNotFoundException, IOException {
        // Rejects null before the content resolver is asked to open anything.
        if(uri == null) throw new IllegalArgumentException("uri can not be null");
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        return fromStream(inputStream);
    }

    /**
     * reads from the given {@code InputStream} and imports its data, assuming GZipped data is given
     *
     * @param stream the stream to read from
     * @return the result of the import
     * @see ExchangeManager.IMPORT_RESULT
     */
    @Override
    public ExchangeManager.IMPORT_RESULT fromStream(InputStream stream) throws IOException {
        // Defaults to gzip, so a plain JSON stream given here fails with an IOException when the
        // gzip header is read.
        return fromStream(stream,true);
    }

    /**
     * reads from the given {@code InputStream} and imports its data
     *
     * @param stream             the stream to read from
     * @param assumeCompression  {@code true} if the original data is gzipped, else {@code false}
     * @return the result of the import
     * @see ExchangeManager.IMPORT_RESULT
     */
    @Override
    public ExchangeManager.IMPORT_RESULT fromStream(InputStream stream,boolean assumeCompression) throws IOException {
        if(stream == null) throw new IllegalArgumentException("stream can not be null");
        String deserializedJSON;
        try {
            if(assumeCompression) {
                // new String(byte[]) decodes with the platform default charset.
                deserializedJSON = new String(readByteArrayFromInputStream(new GZIPInputStream(stream)));
            } else {
                deserializedJSON = new String(readByteArrayFromInputStream(stream));
            }
        } finally {
            stream.close();
        }

        return fromString(deserializedJSON);
    }

    /**
     * converts a json String into java objects and imports them into the database
     *
     * @param deserializedJSON the json to parse
     * @return the result of the import
     * @see ExchangeManager.IMPORT_RESULT
     */
    @Override
    public ExchangeManager.IMPORT_RESULT fromString(String deserializedJSON) {
        ExchangeManager.IMPORT_RESULT result;
        Gson gson = new Gson();
        AppLogger.d(LOG_TAG,"robin:\n"+deserializedJSON);
        // The holder can be null, e.g. for empty input, so each step below checks the previous
        // link before following it.
        ImportExchangeObject holder;
        try {
            holder = gson.fromJson(deserializedJSON, ImportExchangeObject.class);
        } catch (JsonParseException e) {
            AppLogger.e(LOG_TAG, "import failed, json could not be parsed");
            return ExchangeManager.IMPORT_RESULT.FAILED;
        }

        List<DataObject> dataObjectList = null;
        ImportLap importLap = null;
        ImportRec importRec = null;
        ImportTrack importTrack = null;

        if(holder != null) {
            dataObjectList = holder.getDataObjectList();
        }
        // The chain is holder, then lap, then its recRef, then that rec's trackRef; a missing link
        // leaves every later one null.
        if (holder != null) {
            importLap = holder.getLap();
        }
        if(importLap != null) {
            importRec = importLap.getRecRef();
        }
        if(importRec != null) {
            importTrack = importRec.getTrackRef();
        }

        // convert into database objects
        if(importLap != null && importRec != null && importTrack != null && holder != null) {
            Track track = importTrack.convert();
            Rec rec = importRec.convert();
            Lap lap = importLap.convert();
            result = toDatabase(lap, rec, track, dataObjectList, null);
        } else {
            AppLogger.e(LOG_TAG, "import failed, some data was null");
            result = ExchangeManager.IMPORT_RESULT.FAILED;
        }
        return result;
    }

    /**
     * reads some data from {@code inputStream} and returns a byte array of its content
     *
     * @param inputStream the stream to read from
     * @return the data in byte array form
     * @throws IOException
     */
    private byte[] readByteArrayFromInputStream(InputStream inputStream) throws IOException {
        // Reads in 1024-byte chunks until end of stream and closes the given stream, so callers
        // must not reuse it afterwards.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int length;
        while ((length = inputStream.read(b)) != -1){
            bos.write(b, 0, length);
        }

        bos.flush();
        bos.close();
        inputStream.close();

        return bos.toByteArray();

    }
}
