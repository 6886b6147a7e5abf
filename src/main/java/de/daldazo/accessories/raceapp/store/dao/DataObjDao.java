package de.daldazo.accessories.raceapp.store.dao;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.UnitConversions;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This class handles all DB operations for the DataObj table.
 */

public class DataObjDao {
    /**
     * Name of the table used by createTable and dropTable. The other SQL strings spell DATAOBJ
     * literally, so renaming the table means editing them as well.
     */
    public static final String TABLENAME = "DATAOBJ";
    /**
     * Marker types stored in stringValue, looked up via loadMarkerByTypeForMappingId.
     **/
    public static final String START_MARKER = "Start";
    public static final String END_MARKER = "Stop";

    private static final String TAG = DataObjDao.class.getSimpleName();
    /**
     * Shared by every createDataObject call. A change through setMetric affects only DataObjects
     * created afterwards; objects already held in additionalSignalMap keep the units they were
     * built with.
     */
    private static boolean metric = true;

    /** This LinkedHashMap is used as a buffer for all loaded DataObjects for a given signal.
     * Therefore the DataObjects don't have to be reloaded on every sensor update.*/
    private static LinkedHashMap<DataObjectUrl,LinkedHashMap<Long,DataObject>> additionalSignalMap = new LinkedHashMap<>();

    /**
     * Sets whether loaded DataObjects are converted to metric units
     * @param metric true for metric units
     */
    public static  void setMetric(boolean metric) {
        DataObjDao.metric = metric;
    }

    /**
     * Creates the nine-column table and six single-column indexes. With ifNotExists true, every
     * statement carries IF NOT EXISTS, so running it on an existing schema does nothing instead of
     * failing partway.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The table and its indexes all honour ifNotExists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";

        // ID is INTEGER PRIMARY KEY, so SQLite assigns it when an insert binds NULL, which
        // insertDataObj does for a DataObj without an id. Column order here matches both the
        // insert placeholders and the DataObj constructor arguments used by the loaders.
        db.execSQL("CREATE TABLE " + constraint + "'" + DataObjDao.TABLENAME + "' (" +
                "'ID' INTEGER PRIMARY KEY," + // 0: id
                "'mappingId' INTEGER," + // 1: mappingId
                "'timestamp' INTEGER," + // 2: timestamp
                "'doubleValue' REAL," + // 3: doubleValue
                "'stringValue' TEXT," + // 4: stringValue
                "'objectValue' TEXT," + // 5: objectValue
                "'url' TEXT," + // 6: url
                "'deviceUrl' TEXT," + // 7: deviceUrl
                "'marker' INTEGER);"); // 8: marker

        // The indexes cover the columns that the queries below filter or sort on: mappingId,
        // timestamp, url, stringValue for marker lookups, marker and deviceUrl.
        db.execSQL("create index " + constraint + "mId on DATAOBJ (mappingId);");
        db.execSQL("create index " + constraint + "ts on DATAOBJ (timestamp);");
        db.execSQL("create index " + constraint + "url on DATAOBJ (url);");
        db.execSQL("create index " + constraint + "sv on DATAOBJ (stringValue);");
        db.execSQL("create index " + constraint + "m on DATAOBJ (marker)");
        db.execSQL("create index " + constraint + "du on DATAOBJ (deviceUrl)");

    }

    /**
     * ifExists avoids an error when the table is absent. SQLite drops the table's indexes together
     * with the table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + DataObjDao.TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * Wrapper to insert many DataObjs at once
     * If an insert fails, no DataObj will be written to the DB
     * @param dataObjList The List of DataObjs to be written
     */
    public static void insertInTx(List<DataObj> dataObjList) {
        // All rows share this one handle and transaction. insertDataObj receives db, so it does
        // not open a transaction of its own.
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
        db.beginTransactionNonExclusive();
        boolean transactionStatusOK = true;
        try {
            for (DataObj obj: dataObjList) {
                // insertDataObj reports failure by returning false rather than throwing, so the
                // loop stops at the first bad row. For example, with three rows and the second
                // failing, the third is never attempted.
                if (insertDataObj(obj, db) == false) {
                    transactionStatusOK = false;
                    AppLogger.e(TAG, "Error Inserting DataObj: " + obj.toString());
                    break;
                }
            }
            // Only a loop that ran to the end marks the transaction successful. Otherwise
            // endTransaction rolls back every insert made in this call, including rows that
            // succeeded before the failure.
            if (transactionStatusOK)
                db.setTransactionSuccessful();
        } catch (Throwable t) {
            // A thrown error also skips setTransactionSuccessful, so the work rolls back. The
            // error is only logged and is not rethrown, so callers get no failure signal.
            AppLogger.e(TAG, t.getMessage(), t);
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, and it runs on
            // every path.
            db.endTransaction();
        }
    }

    /**
     * Removes every row of one mapping id in a single statement. On an exception the transaction
     * is left unmarked and rolled back, and the error is only logged.
     */
    public static void deleteDataObjectForMappingId(final int mappingId) {
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();

        try {
            db.beginTransaction();
            SQLiteStatement deleteStatement = db.compileStatement("delete from DATAOBJ where mappingId = ?");
            deleteStatement.bindLong(1, mappingId);
            deleteStatement.executeUpdateDelete();
            deleteStatement.clearBindings();
            deleteStatement.close();
            db.setTransactionSuccessful();
        } catch (Exception t) {
            AppLogger.e(TAG, t.getMessage(), t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a single DataObj into the DB
     * Starts a transaction if necessary
     * @param dataObj The DataObj to be written
     * @param db An open transaction, if any
     * @return Whether insert was successful or not
     */
    public static boolean insertDataObj(DataObj dataObj, SQLiteDatabase db) {
        // Records whether this call opened the transaction, so that it only ends a transaction it
        // owns.
        boolean startNewTransaction = false;
        boolean insertStatus = true;
        SQLiteStatement insertStatement = null;

        // With db null the method opens and ends its own transaction. With a caller's db, as from
        // insertInTx, it writes inside that transaction and leaves commit or rollback to the
        // caller.
        if (db == null) {
            db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
            db.beginTransaction();
            startNewTransaction = true;
        }
        try {
            // Compiled on every call and closed in finally. The nine placeholders follow the
            // column order of createTable.
            insertStatement = db.compileStatement("insert into DATAOBJ (ID, mappingId, timestamp, doubleValue, stringValue, objectValue, url, deviceUrl, marker) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // Each nullable field is bound either to its value or to SQL NULL, so absent fields
            // are stored as NULL. A null id lets SQLite pick the primary key.
            if (dataObj.getId() != null) {
                insertStatement.bindLong(1, dataObj.getId());
            } else insertStatement.bindNull(1);
            if (dataObj.getMappingId() != null) {
                insertStatement.bindLong(2, dataObj.getMappingId());
            } else insertStatement.bindNull(2);
            if (dataObj.getTimestamp() != null) {
                insertStatement.bindLong(3, dataObj.getTimestamp());
            } else insertStatement.bindNull(3);
            if (dataObj.getDoubleValue() != null) {
                insertStatement.bindDouble(4, dataObj.getDoubleValue());
            } else insertStatement.bindNull(4);
            if (dataObj.getStringValue() != null) {
                insertStatement.bindString(5, dataObj.getStringValue());
            } else insertStatement.bindNull(5);
            if (dataObj.getObjectValue() != null) {
                insertStatement.bindString(6, dataObj.getObjectValue());
            } else insertStatement.bindNull(6);
            if (dataObj.getUrl() != null) {
                insertStatement.bindString(7, dataObj.getUrl());
            } else insertStatement.bindNull(7);
            if (dataObj.getDeviceUrl() != null) {
                insertStatement.bindString(8, dataObj.getDeviceUrl());
            } else insertStatement.bindNull(8);
            if (dataObj.getMarker() != null) {
                insertStatement.bindLong(9, dataObj.getMarker());
            } else insertStatement.bindNull(9);

            // An explicit ID that already exists violates the primary key and throws here. The
            // catch turns that into a false return.
            insertStatement.execute();
            insertStatement.clearBindings();

        } catch (Throwable e) {
            // Failures are reported through the return value, not by throwing, and insertInTx
            // depends on that to stop its loop.
            insertStatus = false;
            AppLogger.e(TAG, e.getMessage(), e);
        } finally {
            if (insertStatement != null) {
                insertStatement.close();
            }
            // Ends only the transaction this call opened. A caller's transaction is never touched
            // here.
            if (startNewTransaction) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return insertStatus;
    }

    /**
     * Returns the largest mapping id over all rows, computed with an aggregate max() that is read
     * by its alias.
     */
    public static int getLastMappingId() {
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer stmt = new StringBuffer("select max(mappingId)");
        stmt.append(" as mapId");
        stmt.append(" from DATAOBJ");

        Cursor cursor = db.rawQuery(stmt.toString(), null);
        cursor.moveToFirst();
        // The default of 1 is kept only when the cursor has no row to read.
        int mapId = 1;
        if(!cursor.isAfterLast()) {
            int retColIdx = cursor.getColumnIndex("mapId");
            mapId = cursor.getInt(retColIdx);
        }
        cursor.close();
        return mapId;
    }

    /**
     * Loads the earliest DataObj that is connected to the mappingId reference
     * @param mappingIdRef The id the DataObjs belong to
     * @return A Collection holding at most one DataObj belonging to the mappingId
     */
    public static LinkedList<DataObj> loadDataObjectsForMappingId(Long mappingIdRef) {
        // mappingIdRef is appended as text. A null reference produces "mappingId = null", which
        // matches no row and yields an empty list.
        StringBuffer stmt = new StringBuffer("select * from DATAOBJ");
        stmt.append(" where mappingId = ").append(mappingIdRef);
        stmt.append(" order by timestamp asc");
        // Ascending timestamp with limit 1 keeps only the earliest row, so the list has zero or
        // one element.
        stmt.append(" limit 1");

        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(stmt.toString(), null);
        LinkedList<DataObj> dataObjList = new LinkedList<>();
        // Column indexes are resolved once, before the loop, rather than for every row.
        int idIdx = cursor.getColumnIndex("ID");
        int mappingIdRefIdx = cursor.getColumnIndex("mappingId");
        int timestampIdx = cursor.getColumnIndex("timestamp");
        int deviceUrlIdx = cursor.getColumnIndex("deviceUrl");
        int urlIdx = cursor.getColumnIndex("url");
        int stringValIdx = cursor.getColumnIndex("stringValue");
        int doubleValueIdx = cursor.getColumnIndex("doubleValue");
        int objectValIdx = cursor.getColumnIndex("objectValue");
        int markerIdx = cursor.getColumnIndex("marker");
        LinkedList<DataObj> tmpList = new LinkedList<DataObj>();

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            // Cursor columns map positionally onto the DataObj constructor: id, mappingId,
            // timestamp, doubleValue, stringValue, objectValue, url, deviceUrl, marker.
            DataObj dataObj = new DataObj(cursor.getLong(idIdx), cursor.getInt(mappingIdRefIdx),
                    cursor.getLong(timestampIdx),
                    cursor.getDouble(doubleValueIdx),
                    cursor.getString(stringValIdx),
                    cursor.getString(objectValIdx),
                    cursor.getString(urlIdx),
                    cursor.getString(deviceUrlIdx),
                    cursor.getInt(markerIdx));
           dataObjList.add(dataObj);
            cursor.moveToNext();
        }
        cursor.close();
        return dataObjList;
    }

    /**
     * Gets all DataObjects recorded for the chosen signal.
     * Only rows whose id is a multiple of interval are selected.
     * @param mappingId The mappingID of interest
     * @param signal The signal that should be selected
     * @param interval The interval between the loaded signal
     * @param ignoreMarker Also load signals that have no marker
     * @return A List of loaded signals
     */
    public static List<DataObject> getDataObjectsForSignal(int mappingId, String signal, int interval, boolean ignoreMarker) {
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        Cursor cursor;
        List<DataObject> tmpList;

        // Both branches keep only rows with a deviceUrl for the signal's url, thinned by id, with
        // the earliest first. The marker branch also requires a non-null marker, so ignoreMarker
        // true returns a superset of it. Thinning example: interval 3 over ids 1 to 10 keeps 3, 6
        // and 9, and interval 1 keeps every row.
        if (ignoreMarker) {
            StringBuffer stmt2 = new StringBuffer("select * from DATAOBJ");
            stmt2.append(" where mappingId = ").append(mappingId);
            stmt2.append(" and deviceUrl is not null and url = ?");
            stmt2.append(" and id % ").append(interval).append(" = 0");
            stmt2.append(" order by timestamp asc");

            cursor = db.rawQuery(stmt2.toString(), new String[]{"CCL://" + signal});
        } else {

            StringBuffer stmt2 = new StringBuffer("select * from DATAOBJ");
            stmt2.append(" where mappingId = ").append(mappingId);
            stmt2.append( " and url = ?");
            stmt2.append(" and id % ").append(interval).append(" = 0");
            stmt2.append(" and marker is not null and deviceUrl is not null");
            stmt2.append(" order by timestamp asc");

            cursor = db.rawQuery(stmt2.toString(), new String[]{"CCL://" + signal});
        }
        int idIdx = cursor.getColumnIndex("ID");
        int mappingIdRefIdx = cursor.getColumnIndex("mappingId");
        int timestampIdx = cursor.getColumnIndex("timestamp");
        int deviceUrlIdx = cursor.getColumnIndex("deviceUrl");
        int urlIdx = cursor.getColumnIndex("url");
        int stringValIdx = cursor.getColumnIndex("stringValue");
        int doubleValueIdx = cursor.getColumnIndex("doubleValue");
        int objectValIdx = cursor.getColumnIndex("objectValue");
        int markerIdx = cursor.getColumnIndex("marker");
        tmpList = new LinkedList<DataObject>();

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            DataObj dataObj = new DataObj(cursor.getLong(idIdx), cursor.getInt(mappingIdRefIdx),
                    cursor.getLong(timestampIdx),
                    cursor.getDouble(doubleValueIdx),
                    cursor.getString(stringValIdx),
                    cursor.getString(objectValIdx),
                    cursor.getString(urlIdx),
                    cursor.getString(deviceUrlIdx),
                    cursor.getInt(markerIdx));
            // Every row goes through createDataObject, so GeoLocation parsing and unit conversion
            // apply here, unlike in loadAllDeviceDataObjects.
            tmpList.add(createDataObject(dataObj));
            cursor.moveToNext();
        }
        cursor.close();
        AppLogger.d(TAG, "signal size:" +tmpList.size());
        return tmpList;
    }

    /**
     * Creates a new DataObject from a DataObj
     * @param dataobj The DataObj used for the DataObject creation
     * @return The created DataObject
     */
    public static DataObject createDataObject(DataObj dataobj){
        DataObject obj;
        // Both urls are rebuilt from the stored strings. The signal of the DataObjectUrl decides
        // whether the row is treated as a position sample.
        DeviceUrl deviceUrls = new DeviceUrl(dataobj.getDeviceUrl());
        DataObjectUrl dataObjectUrl = new DataObjectUrl(dataobj.getUrl());

        // A null signal skips the GeoLocation branch and falls through to the generic construction
        // below.
        if (dataObjectUrl.getSignal() != null) {
            if ((dataObjectUrl.getSignal().equals("GeoLocation"))) {
                String stringValue = dataobj.getStringValue();
                // By default the position sentence is taken from stringValue. The check below
                // redirects it to objectValue for the two listed forms.
                String positionValue = dataobj.getStringValue();
                if (stringValue != null) {
                    // for these stringValues the position sentence is kept in objectValue
                    if (stringValue.startsWith("<+") || stringValue.equals(" ")) {
                        positionValue = dataobj.getObjectValue();
                    }
                }

                // The stored stringValue still passes unchanged as the DataObject's string value.
                // Only the location argument uses positionValue, parsed by
                // GpsHandler.sentenceToLocation.
                obj = new DataObject(dataobj.getTimestamp(), deviceUrls, dataObjectUrl, dataobj.getStringValue(), dataobj.getDoubleValue(), GpsHandler.sentenceToLocation(positionValue));
                // Conversion reads the static metric flag as it stands at the moment of this call.
                UnitConversions.convertUnitsIfNeeded(obj, metric);
                return obj;
            }
        }
        // Rows that are not positions keep objectValue as a raw string instead of a parsed
        // location.
        obj = new DataObject(dataobj.getTimestamp(), deviceUrls, dataObjectUrl, dataobj.getStringValue(), dataobj.getDoubleValue(), dataobj.getObjectValue());
        UnitConversions.convertUnitsIfNeeded(obj, metric);
        return obj;
    }

    /**
     * Checks whether markers still have to be set for a mappingId.
     * @return Whether a marker must be set for the given mappingId or not.
     */
    public static boolean isSetMarkerForMappingIdRequired(long mappingId) {
        long setMarker = 0;
        // count() without grouping always yields exactly one row, so moveToNext lands on it and
        // gives 0 when nothing matches.
        StringBuffer stmt = new StringBuffer("select count(id) as count from DATAOBJ");
        stmt.append(" where mappingId = ").append(mappingId);
        // Only DisplayedVehicleSpeed rows with a deviceUrl are checked. The mapping counts as
        // marked once any of them carries a marker: 0 matching rows returns true, and 5 returns
        // false.
        stmt.append(" and url = 'CCL://DisplayedVehicleSpeed' and deviceUrl is not null and marker is not null");
        stmt.append(" order by timestamp asc");

        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(stmt.toString(), null);
        cursor.moveToNext();
        setMarker = cursor.getLong(cursor.getColumnIndex("count"));
        cursor.close();
        return setMarker == 0;
    }

    public static double getMaximumForSignal(long mappingId, String signal){
        double maximum = 0;

        // The aggregate yields a single row, which moveToNext selects. Only rows with a deviceUrl
        // for the prefixed signal url are considered.
        StringBuffer stmt = new StringBuffer("SELECT MAX(doubleValue) AS maximum FROM DATAOBJ");
        stmt.append(" WHERE mappingId = ").append(mappingId);
        stmt.append(" AND url = ?");
        stmt.append(" AND deviceUrl IS NOT null");

        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(stmt.toString(), new String[]{"CCL://" + signal});
        cursor.moveToNext();
        maximum = cursor.getDouble(cursor.getColumnIndex("maximum"));
        cursor.close();
        return maximum;
    }

    /**
     * Loads all DataObjects of a signal and keeps them in the signal buffer
     * @param mappingId The mappingId belonging to the race of interest
     * @param signal The signal that should be selected
     * @return All DataObjects belonging to a race and a certain signal, keyed by timestamp
     */
    public static LinkedHashMap<Long, DataObject> loadAllDataObjectsForSignal(Long mappingId, DataObjectUrl signal) {
        // Takes every row of the signal, with or without a deviceUrl, ordered by timestamp, so the
        // map's insertion order is ascending time.
        StringBuffer stmt = new StringBuffer("select * from DATAOBJ");
        stmt.append(" where mappingId = ").append(mappingId);
        stmt.append(" and url = ?");
        stmt.append(" order by timestamp asc");

        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(stmt.toString(), new String[]{"CCL://" + signal});
        int idIdx = cursor.getColumnIndex("ID");
        int mappingIdRefIdx = cursor.getColumnIndex("mappingId");
        int timestampIdx = cursor.getColumnIndex("timestamp");
        int deviceUrlIdx = cursor.getColumnIndex("deviceUrl");
        int urlIdx = cursor.getColumnIndex("url");
        int stringValIdx = cursor.getColumnIndex("stringValue");
        int doubleValueIdx = cursor.getColumnIndex("doubleValue");
        int objectValIdx = cursor.getColumnIndex("objectValue");
        int markerIdx = cursor.getColumnIndex("marker");
        LinkedHashMap<Long, DataObject> tmpList = new LinkedHashMap<>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            DataObj dataObj = new DataObj(cursor.getLong(idIdx), cursor.getInt(mappingIdRefIdx),
                    cursor.getLong(timestampIdx),
                    cursor.getDouble(doubleValueIdx),
                    cursor.getString(stringValIdx),
                    cursor.getString(objectValIdx),
                    cursor.getString(urlIdx),
                    cursor.getString(deviceUrlIdx),
                    cursor.getInt(markerIdx));
            // Keyed by timestamp, so rows that share a timestamp collapse into one entry, the one
            // put last.
            tmpList.put(dataObj.getTimestamp(), createDataObject(dataObj));
            cursor.moveToNext();
        }
        cursor.close();
        // Replaces any earlier buffer for this signal. dataObjectsToTime reads only this map, so
        // it returns nothing for a signal until this method has run.
        additionalSignalMap.put(signal, tmpList);
        return tmpList;
    }

    /**
     * Returns the buffered DataObjects of a signal whose timestamp lies within offset before the given time
     * @param signal The signal that should be selected
     * @param lapStartTime The time when the lap started
     * @param timeInMillis The time since the beginning of the lap
     * @param offset The time span before the given time
     * @return A List of loaded signals to time
     */
    public static LinkedList<DataObject> dataObjectsToTime(DataObjectUrl signal, long lapStartTime, long timeInMillis, int offset) {
        LinkedList<DataObject> list = new LinkedList<>();
        if (additionalSignalMap != null) {
            LinkedHashMap<Long, DataObject> signalList = additionalSignalMap.get(signal);
            if(signalList != null){
                // The absolute instant of interest. Kept entries lie strictly inside (time -
                // offset, time). Example: lapStartTime 10000, timeInMillis 2500 and offset 1000
                // give time 12500, so timestamps 11501 to 12499 are returned, but not 11500 or
                // 12500.
                long time = lapStartTime + timeInMillis;
                // Scans the whole buffer on each call. Keys come in ascending timestamp order, so
                // the result is ascending too. An offset of 0 or less can satisfy neither test
                // together with the other, so it returns an empty list.
                for (long timestamp: signalList.keySet()) {
                    if(timestamp < time) {
                        if (timestamp + offset > time) {
                            list.add(signalList.get(timestamp));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Loads all DataObjs of a signal that were sent by a device.
     * @param mappingId The mappingId belonging to the race of interest
     * @param signal The signal that should be selected
     * @return The List of DataObjs.
     */
    public static LinkedList<DataObj> loadAllDataObjForSignal(Long mappingId, DataObjectUrl signal) {
        LinkedList<DataObj> list = new LinkedList<>();
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();

        StringBuffer stmt = new StringBuffer("select * from DATAOBJ");
        stmt.append(" where mappingId = ").append(mappingId);
        stmt.append(" and url = ?");
        // Only rows with a deviceUrl are kept. Results are raw DataObj rows, without conversion or
        // location parsing.
        stmt.append(" and deviceUrl is not null");
        stmt.append(" order by timestamp asc");
        Cursor cursor = db.rawQuery(stmt.toString(), new String[]{String.valueOf(signal)});
        cursor.moveToFirst();
        int idIdx = cursor.getColumnIndex("ID");
        int mappingIdRefIdx = cursor.getColumnIndex("mappingId");
        int timestampIdx = cursor.getColumnIndex("timestamp");
        int deviceUrlIdx = cursor.getColumnIndex("deviceUrl");
        int urlIdx = cursor.getColumnIndex("url");
        int stringValIdx = cursor.getColumnIndex("stringValue");
        int doubleValueIdx = cursor.getColumnIndex("doubleValue");
        int objectValIdx = cursor.getColumnIndex("objectValue");
        int markerIdx = cursor.getColumnIndex("marker");

        // A row that fails to convert is logged and skipped, and the cursor still advances, so one
        // bad row does not abort the whole load.
        while (!cursor.isAfterLast()) {
            try {
                DataObj obj = new DataObj(cursor.getLong(idIdx), cursor.getInt(mappingIdRefIdx),
                        cursor.getLong(timestampIdx),
                        cursor.getDouble(doubleValueIdx),
                        cursor.getString(stringValIdx),
                        cursor.getString(objectValIdx),
                        cursor.getString(urlIdx),
                        cursor.getString(deviceUrlIdx),
                        cursor.getInt(markerIdx));
                list.add(obj);
            } catch (Exception ex) {
                AppLogger.e(TAG, ex.getMessage(), ex);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Loads the acceleration, torque, pedal force and pressure DataObjects sent by a device
     * @param mappingId The mappingId belonging to the race of interest
     * @return The loaded DataObjects
     */
    public static LinkedList<DataObject> loadAllDeviceDataObjects(Long mappingId) {
        LinkedList<DataObject> list = new LinkedList<>();
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer stmt = new StringBuffer("select * from DATAOBJ");
        stmt.append(" where mappingId = ").append(mappingId);
        // The six signal urls are literal in the SQL, so loading another signal this way means
        // extending the IN list.
        stmt.append(" and url in ('CCL://LateralAcceleration', 'CCL://EngineTorque', 'CCL://PedalForce',")
                .append(" 'CCL://LongitudinalAcceleration', 'CCL://BoostPressure', 'CCL://BrakingPressure')")
                .append(" and deviceUrl is not null")
                .append(" order by timestamp asc");

        Cursor cursor = db.rawQuery(stmt.toString(), null);

        cursor.moveToFirst();

        // Only the columns that DataObject needs are resolved; id, mappingId and marker are not
        // read.
        int timestampIdx = cursor.getColumnIndex("timestamp");
        int deviceUrlIdx = cursor.getColumnIndex("deviceUrl");
        int urlIdx = cursor.getColumnIndex("url");
        int stringValIdx = cursor.getColumnIndex("stringValue");
        int doubleValueIdx = cursor.getColumnIndex("doubleValue");
        int objectValIdx = cursor.getColumnIndex("objectValue");

        while(!cursor.isAfterLast()) {
            try {
                // Built directly instead of through createDataObject, so these values skip unit
                // conversion and keep objectValue as a raw string.
                DataObject dataObject = new DataObject(cursor.getLong(timestampIdx), new DeviceUrl(cursor.getString(deviceUrlIdx)),
                        new DataObjectUrl(cursor.getString(urlIdx)), cursor.getString(stringValIdx),
                        cursor.getDouble(doubleValueIdx),
                        cursor.getString(objectValIdx));
                list.add(dataObject);
            } catch (Exception ex) {
                AppLogger.e(TAG, ex.getMessage(), ex);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns every GeoLocation row of the mapping as a raw DataObj in timestamp order, with no
     * filter on deviceUrl or marker.
     */
    public static LinkedList<DataObj> loadAllGeolocationDataObj(Long mappingId) {
        LinkedList<DataObj> list = new LinkedList<>();
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer stmt = new StringBuffer("select * from DATAOBJ");
        stmt.append(" where mappingId = ").append(mappingId);
        stmt.append(" and url = 'CCL://");
        stmt.append("GeoLocation").append("'");
        stmt.append(" order by timestamp asc");

        Cursor cursor = db.rawQuery(stmt.toString(), null);

        cursor.moveToFirst();

        int idIdx = cursor.getColumnIndex("ID");
        int mappingIdRefIdx = cursor.getColumnIndex("mappingId");
        int timestampIdx = cursor.getColumnIndex("timestamp");
        int deviceUrlIdx = cursor.getColumnIndex("deviceUrl");
        int urlIdx = cursor.getColumnIndex("url");
        int stringValIdx = cursor.getColumnIndex("stringValue");
        int doubleValueIdx = cursor.getColumnIndex("doubleValue");
        int objectValIdx = cursor.getColumnIndex("objectValue");
        int markerIdx = cursor.getColumnIndex("marker");


        while(!cursor.isAfterLast()) {
            DataObj obj;
            try {
                obj = new DataObj(cursor.getLong(idIdx), cursor.getInt(mappingIdRefIdx),
                        cursor.getLong(timestampIdx),
                        cursor.getDouble(doubleValueIdx),
                        cursor.getString(stringValIdx),
                        cursor.getString(objectValIdx),
                        cursor.getString(urlIdx),
                        cursor.getString(deviceUrlIdx),
                        cursor.getInt(markerIdx));
                list.add(obj);
            } catch (Exception ex) {
                AppLogger.e(TAG, ex.getMessage(), ex);
            }
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    /**
     * Returns every DisplayedVehicleSpeed row of the mapping as a raw DataObj in timestamp order,
     * including rows without a deviceUrl or marker.
     */
    public static LinkedList<DataObj> loadAllDspVehicleSpeedDataObj(Long mappingId) {
        LinkedList<DataObj> list = new LinkedList<>();
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer stmt = new StringBuffer("select * from DATAOBJ");
        stmt.append(" where mappingId = ").append(mappingId);
        stmt.append(" and url = 'CCL://");
        stmt.append("DisplayedVehicleSpeed").append("'");
        stmt.append(" order by timestamp asc");

        Cursor cursor = db.rawQuery(stmt.toString(), null);

        cursor.moveToFirst();

        int idIdx = cursor.getColumnIndex("ID");
        int mappingIdRefIdx = cursor.getColumnIndex("mappingId");
        int timestampIdx = cursor.getColumnIndex("timestamp");
        int deviceUrlIdx = cursor.getColumnIndex("deviceUrl");
        int urlIdx = cursor.getColumnIndex("url");
        int stringValIdx = cursor.getColumnIndex("stringValue");
        int doubleValueIdx = cursor.getColumnIndex("doubleValue");
        int objectValIdx = cursor.getColumnIndex("objectValue");
        int markerIdx = cursor.getColumnIndex("marker");

        while(!cursor.isAfterLast()) {
            DataObj obj;
            try {
                obj = new DataObj(cursor.getLong(idIdx), cursor.getInt(mappingIdRefIdx),
                        cursor.getLong(timestampIdx),
                        cursor.getDouble(doubleValueIdx),
                        cursor.getString(stringValIdx),
                        cursor.getString(objectValIdx),
                        cursor.getString(urlIdx),
                        cursor.getString(deviceUrlIdx),
                        cursor.getInt(markerIdx));
                list.add(obj);
            } catch (Exception ex) {
                AppLogger.e(TAG, ex.getMessage(), ex);
            }
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    /**
     * Finds the earliest row of the mapping whose stringValue equals type, such as START_MARKER or
     * END_MARKER. The url is not checked, so a row of any signal carrying that text qualifies.
     * Returns null when there is no match.
     */
    public static DataObj loadMarkerByTypeForMappingId(String type, Long mappingId) {
        StringBuffer stmt = new StringBuffer("select * from DATAOBJ");
        stmt.append(" where mappingId = ").append(mappingId);
        stmt.append(" and stringValue = ?");
        stmt.append(" order by timestamp asc");
        stmt.append(" limit 1");

        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        // String.valueOf turns a null type into the text "null", which is then matched literally.
        Cursor cursor = db.rawQuery(stmt.toString(), new String[]{String.valueOf(type)});

        cursor.moveToFirst();
        DataObj startDataObj = null;
        if(!cursor.isAfterLast()) {
            // Column indexes are looked up field by field here, because at most one row is read.
            startDataObj = new DataObj(cursor.getLong(cursor.getColumnIndex("ID")), cursor.getInt(cursor.getColumnIndex("mappingId")),
                    cursor.getLong(cursor.getColumnIndex("timestamp")),
                    cursor.getDouble(cursor.getColumnIndex("doubleValue")),
                    cursor.getString(cursor.getColumnIndex("stringValue")),
                    cursor.getString(cursor.getColumnIndex("objectValue")),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("deviceUrl")),
                    cursor.getInt(cursor.getColumnIndex("marker")));
        }

        cursor.close();
        return startDataObj;
    }

    /**
     * Writes the marker of each given DataObj to the row with its id
     * @param updateList LinkedList of rows which need to be updated.
     */
    public static void updateMarker(LinkedList<DataObj> updateList) {
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();

        try {
            // One transaction and one compiled statement serve the whole list. If any update
            // throws, setTransactionSuccessful is skipped and every update already made in this
            // call rolls back. An empty list commits an empty transaction.
            db.beginTransaction();
            SQLiteStatement updateStatement = db.compileStatement("update DATAOBJ set marker = ? where ID = ?");
            for (DataObj obj: updateList) {
                // getMarker and getId are unboxed for bindLong, so a DataObj with a null marker or
                // id throws here and triggers that rollback.
                updateStatement.bindLong(1, obj.getMarker());
                updateStatement.bindLong(2, obj.getId());
                updateStatement.execute();
                // clearBindings resets the placeholders before the next element reuses the
                // statement.
                updateStatement.clearBindings();
            }
            db.setTransactionSuccessful();
            updateStatement.close();
        } catch (Throwable t) {
            AppLogger.e(TAG, t.getMessage(), t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets one marker on every row of the signal within the mapping. There is no deviceUrl filter,
     * so rows that getDataObjectsForSignal skips are updated too.
     */
    public static void updateAllMarkerForSignal(long mappingId, String signal, int marker) {
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();

        try {
            db.beginTransaction();
            SQLiteStatement updateStatement = db.compileStatement("update DATAOBJ set marker = ? where mappingId = ?  and url = ?");
            updateStatement.bindLong(1, marker);
            updateStatement.bindLong(2, mappingId);
            updateStatement.bindString(3, "CCL://"+signal);

            updateStatement.execute();
            updateStatement.clearBindings();
            updateStatement.close();
            db.setTransactionSuccessful();
        } catch (Exception t) {
            AppLogger.e(TAG, t.getMessage(), t);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes the largest doubleValue among rows with a deviceUrl for the signal. The prefix is
     * built from signal.getSignal() rather than from the object's string form. The result is 0
     * when the cursor has no row.
     */
    public static Double getMaxValueForSignal(Long mappingId, DataObjectUrl signal) {
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer stmt = new StringBuffer("select max(doubleValue) as maxVal from dataobj where mappingId = ");
        stmt.append(mappingId).append(" and deviceUrl is not null and url = ?");
        stmt.append(" order by timestamp asc");

        double maxVal = 0;
        Cursor cursor = db.rawQuery(stmt.toString(), new String[]{"CCL://" + signal.getSignal()});
        cursor.moveToFirst();

        int maxValIdx = cursor.getColumnIndex("maxVal");

        while (!cursor.isAfterLast()) {
            try{
                maxVal = cursor.getDouble(maxValIdx);
                cursor.moveToNext();
            }catch (Exception ex){
                AppLogger.e(TAG, ex.getMessage(), ex);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return maxVal;
    }

    /**
     * @return the highest registered ID for DATAOBJ + 1
     */
    public static long getNextAvailableIdForDATAOBJ() {
        // Starts at 1 so that adding the current maximum gives the next id; for example, max(id)
        // 41 yields 42.
        long nextId = 1;
        try {
            SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
            StringBuffer stmt = new StringBuffer("select max(id) as max from DATAOBJ");

            Cursor cursor = db.rawQuery(stmt.toString(), null);
            cursor.moveToFirst();

            int maxValIdx = cursor.getColumnIndex("max");
            // If reading the cursor throws CursorIndexOutOfBoundsException, the empty catch
            // swallows it and the method returns 1.
            nextId +=cursor.getLong(maxValIdx);
            cursor.close();
        } catch (CursorIndexOutOfBoundsException e) {
        } return nextId;
    }

}
