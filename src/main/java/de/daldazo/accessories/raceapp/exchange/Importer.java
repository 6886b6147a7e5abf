package de.daldazo.accessories.raceapp.exchange;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.GpsDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.model.Gps;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Subclasses parse one input format and store the result through toDatabase.
 */
public abstract class Importer {

    /**
     * @see #fromStream(InputStream)
     */
    public abstract ExchangeManager.IMPORT_RESULT fromString(String inputData);

    /**
     * Import a Lap from an {@link InputStream} and put on Database.
     *
     * @param data an InputStream with a lap represented according to the chosen Importer's data format.
     */
    public abstract ExchangeManager.IMPORT_RESULT fromStream(InputStream data) throws IOException;

    /**
     * Import a Lap from an {@link InputStream} and provide the possibility to use compression,
     * by setting the compressed flag manually and put on Database
     *
     * @param data       an InputStream with a lap represented according to the chosen Importer's data format.
     * @param compressed A boolean you can use, if you already know if the Stream contains compressed data.
     */
    public abstract ExchangeManager.IMPORT_RESULT fromStream(InputStream data, boolean compressed) throws IOException;


    protected final Context context;
    private final DatabaseManager databaseManager;

    protected Importer(Context context, DatabaseManager databaseManager) {
        this.context = context;
        this.databaseManager = databaseManager;
    }
    private static final String LOG_TAG = Importer.class.getSimpleName();

    public abstract ExchangeManager.IMPORT_RESULT fromUri(Uri uri) throws FileNotFoundException, IOException;


    /**
     * Returns FAILED if any argument is null. Duplicates are detected in order: by track name,
     * then by record start/end timestamps, then by lap start timestamp.
     */
    protected ExchangeManager.IMPORT_RESULT toDatabase(Lap lapData, Rec recData, Track trackData, List<DataObject> dataObjectList, List<Gps> trackLocations) {
        if (lapData == null || recData == null || trackData == null || dataObjectList == null || trackLocations==null) {
            AppLogger.e(LOG_TAG, "write to database failed, some data was null");
            return ExchangeManager.IMPORT_RESULT.FAILED;
        }

        // ERROR HANDLING
        // Those cases are possible:
        //  A) track is different for all following laps --> create record+lap
        //  B) first laps have same track, then conflict for fourth lap (not same timestamps), handle this lap as case A
        //  C) track & record & lap are equal --> let's hope it's the same

        long idTrackFromDatabase = -1;
        long idRecordFromDatabase = -1;
        long idLapFromDatabase = -1;
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();

        //check if theres a track with the name already in the db
        StringBuffer sql = new StringBuffer("select id from TRACK where name = ");
        sql.append("?").append(" limit 1");
        // String.valueOf turns a null name into the text "null", so it only matches a track stored
        // with that name.
        cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(trackData.getName())});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            idTrackFromDatabase = cursor.getLong(cursor.getColumnIndex("ID"));
        }
        cursor.close();

        if (idTrackFromDatabase != -1) {
            // Uses the stored track so that the record and lap point at its id instead of creating
            // a second track row.
            trackData = TrackDao.loadTrackById(idTrackFromDatabase); //get the track from db that already exists, record comparison will work then

            // check if record contains same timestamps (record start&end)
            sql = new StringBuffer("select id from REC where ");
            // The record match ignores the track. Any record with the same start and end counts.
            sql.append("timestampStart = " + recData.getTimestampStart() + " and " + "timestampEnd = " + recData.getTimestampEnd() + " limit 1");
            cursor = db.rawQuery(sql.toString(), null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                idRecordFromDatabase = cursor.getLong(cursor.getColumnIndex("ID"));
            }
            cursor.close();
        }
        // Only reached when the track already exists, because the record id stays -1 otherwise.
        if (idRecordFromDatabase != -1)  //a record with same timestamp exists, now check if the lap also would exist-
        {
            sql = new StringBuffer("select id from LAP where timestampStart = ");
            // The lap is matched by its own start time, on any track.
            sql.append(lapData.getTimestampStart() + " limit 1");
            cursor = db.rawQuery(sql.toString(), null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                idLapFromDatabase = cursor.getLong(cursor.getColumnIndex("ID"));
            }
            cursor.close();
        }

        if (idTrackFromDatabase != -1) {
            // this is the case where track already exists in DB
            if (idRecordFromDatabase != -1) {
                //same record exists in the db,
                recData.setId(idRecordFromDatabase);
                if (idLapFromDatabase == -1) {
                    // FURTHER LAP OF A KNOWN RECORD CASE (B): stored like case A under the existing track and record

                    lapData.setTrackRef_id(idTrackFromDatabase);
                    lapData.setRecRef_id(idRecordFromDatabase);
                    long id = LapDao.getNextAvailableIdForLap();
                    lapData.setId(id);

                    long mappingId = DataObjDao.getNextAvailableIdForDATAOBJ();
                    lapData.setMappingIdRef(mappingId);
                    LapDao.insertLap(lapData);

                    recData.setTrackRef_id(idTrackFromDatabase);

                    boolean trackLocationsStored = pushTrackLocationsToDB(trackLocations, trackData);

                    pushDataObjectsToDB(dataObjectList, mappingId, recData);

                    return trackLocationsStored ? ExchangeManager.IMPORT_RESULT.SUCCESSFUL : ExchangeManager.IMPORT_RESULT.FAILED;
                }
                // Track, record and lap all match, so nothing is written.
                return ExchangeManager.IMPORT_RESULT.ALREADY_IMPORTED;

            } else {
                // NORMAL CASE

                recData.setTrack(trackData);
                // The record is inserted first so its id is available for the lap.
                long recId = RecDao.insertOrUpdateRec(recData);
                recData.setId(recId);
                lapData.setTrack(trackData);
                lapData.setRec(recData);


                long id = LapDao.getNextAvailableIdForLap();
                lapData.setId(id);
                // A fresh mapping id links this lap to the data objects written below.
                long mappingId = DataObjDao.getNextAvailableIdForDATAOBJ();
                lapData.setMappingIdRef(mappingId);

                LapDao.insertLap(lapData);

                // Points are added under the existing track's id.
                boolean trackLocationsStored = pushTrackLocationsToDB(trackLocations,trackData);

                pushDataObjectsToDB(dataObjectList, mappingId, recData);

                return trackLocationsStored ? ExchangeManager.IMPORT_RESULT.SUCCESSFUL : ExchangeManager.IMPORT_RESULT.FAILED;
            }
        } else {
            // MISSING TRACK OBJ CASE
            long trackId = TrackDao.insertOrUpdateTrack(trackData);
            trackData.setId(trackId);
            recData.setTrack(trackData);
            long recId = RecDao.insertOrUpdateRec(recData);
            recData.setId(recId);
            lapData.setTrack(trackData);
            lapData.setRec(recData);

            long id = LapDao.getNextAvailableIdForLap();
            lapData.setId(id);
            long mappingId = DataObjDao.getNextAvailableIdForDATAOBJ();
            lapData.setMappingIdRef(mappingId);

            LapDao.insertLap(lapData);

            boolean trackLocationsStored = pushTrackLocationsToDB(trackLocations, trackData);

            pushDataObjectsToDB(dataObjectList, mappingId, recData);


            return trackLocationsStored ? ExchangeManager.IMPORT_RESULT.SUCCESSFUL : ExchangeManager.IMPORT_RESULT.FAILED;
        }
    }

    /**
     * Stores every object under mappingId. Afterwards it adds Start/Stop markers at the record's
     * bounds when the data had none.
     */
    private void pushDataObjectsToDB(List<DataObject> dataObjectList, long mappingId, Rec recData) {
        long firstDTObjectTS = 0;
        boolean recordingstartDataObjectFound = false;
        boolean recordingStopObjectFound = false;
        for (DataObject dataObject : dataObjectList) {
            if (firstDTObjectTS == 0) {
                firstDTObjectTS = dataObject.getTimestamp();
            }
            long relativeMillisToRecordingStart = dataObject.getTimestamp();

            //check if recording start IDataobject is found
            if (dataObject.getStringValue() != null && dataObject.getStringValue().toLowerCase().contains("start")) {
                recordingstartDataObjectFound = true;
            }

            if (dataObject.getStringValue() != null && dataObject.getStringValue().toLowerCase().contains("stop")) {
                recordingStopObjectFound = true;
            }
            DataObjDao.insertDataObj(convert(dataObject, mappingId), null);


        }

        // add the recording start/stop markers if the imported data has none
        if (!recordingstartDataObjectFound) {

            DataObj recordingStart = new DataObj();
            recordingStart.setTimestamp(recData.getTimestampStart());
            recordingStart.setStringValue("Start");
            // The mapping id is narrowed to int. Values above Integer.MAX_VALUE would wrap.
            recordingStart.setMappingId((int) mappingId);
            DataObjDao.insertDataObj(recordingStart, null);
        }

        if (!recordingStopObjectFound) {

            DataObj recordingStop = new DataObj();
            recordingStop.setTimestamp(recData.getTimestampEnd());
            recordingStop.setStringValue("Stop");
            recordingStop.setMappingId((int) mappingId);
            DataObjDao.insertDataObj(recordingStop, null);
        }
    }

    /**
     * @return false when the points could not be stored and were rolled back
     */
    private boolean pushTrackLocationsToDB(List<Gps> trackLocationsNotnull, Track track){
        boolean transactionStatusOK = true;
        SQLiteDatabase writableDatabase = DatabaseManager.getDevOpenHelper().getWritableDatabase();

        // A null list writes nothing. Otherwise all points go into one transaction.
        if (trackLocationsNotnull!=null) {
            try {
                writableDatabase.beginTransaction();
                for (Gps l : trackLocationsNotnull) {

                    // A null entry fails here, before the null check below. The catch logs it and
                    // the transaction is rolled back.
                    l.setTrack(track);

                    if (l!=null && !GpsDao.insertGps(l, writableDatabase)) {
                        transactionStatusOK = false;
                        AppLogger.e(LOG_TAG, "Error Inserting DataObj: " + l.toString());
                        // Stops at the first failed insert. Without setTransactionSuccessful,
                        // endTransaction rolls back every point.
                        break; // abort transaction
                    }
                }
                if (transactionStatusOK) {
                    writableDatabase.setTransactionSuccessful();
                }
            } catch (Throwable e) {
                // Errors are logged and make toDatabase report FAILED.
                transactionStatusOK = false;
                AppLogger.e(LOG_TAG, e.getMessage(), e);
            } finally {
                writableDatabase.endTransaction();
            }
        }
        return transactionStatusOK;
    }

    /**
     * Device URL, URL and object value are stored as text; null values stay null.
     */
    DataObj convert(DataObject o, long mappingId) {
        DataObj dataObj = new DataObj();

        dataObj.setDeviceUrl(o.getDeviceUrl() != null ? o.getDeviceUrl().toString() : null);
        dataObj.setDoubleValue(o.getDoubleValue());
        dataObj.setMappingId((int) mappingId);
        dataObj.setObjectValue(o.getObjectValue() != null ? o.getObjectValue().toString() : null);
        dataObj.setStringValue(o.getStringValue());
        dataObj.setTimestamp(o.getTimestamp());
        dataObj.setUrl(o.getUrl() != null ? o.getUrl().toString() : null);

        return dataObj;
    }


}
