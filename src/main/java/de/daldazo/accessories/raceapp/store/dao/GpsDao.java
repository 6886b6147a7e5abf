/*
 * Stores GPS fixes in the GPS table, each as a location text sentence tied to a TRACK row. Reading
 * parses each sentence back into a Location through GpsHandler and returns either Gps models or
 * DataObjects. insertGps writes one row, opening and ending its own transaction only when the
 * caller passes no database. Every method gets its database from DatabaseManager unless one is
 * given.
 */
package de.daldazo.accessories.raceapp.store.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.daldazo.accessories.raceapp.store.model.Gps;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.util.ArrayList;
import java.util.List;

public class GpsDao {

    private static final String TAG = GpsDao.class.getSimpleName();
    public static final String TABLENAME = "GPS";

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ON DELETE CASCADE removes a track's positions with the track only when foreign key
        // enforcement is enabled on the connection.
        db.execSQL("CREATE TABLE " + constraint + "'GPS'" +
                " ('ID' INTEGER PRIMARY KEY," +
                "'location' TEXT," +
                "'trackRef_id' INTEGER NOT NULL, " +
                "FOREIGN KEY(trackRef_id) REFERENCES TRACK(ID) ON DELETE CASCADE);");
        // This index backs the per-track selects on trackRef_id below.
        db.execSQL("create index " + constraint + "trId on GPS (trackRef_id)");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GPS'";
        db.execSQL(sql);
    }

    /**
     * The track must be non-null with an id; each result carries the given track object and its id
     * rather than data read from TRACK.
     */
    public static List<Gps> getGpsListForTrack(Track track) {
        ArrayList<Gps> gpsArrayList = new ArrayList<Gps>();

        final SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer whereClause = new StringBuffer("select * from GPS where trackRef_id = ");
        whereClause.append(track.getId());

        Cursor cursor = db.rawQuery(whereClause.toString(), null);
        cursor.moveToFirst();

        int idxId = cursor.getColumnIndex("ID");
        int idxLoc = cursor.getColumnIndex("location");
        while (!cursor.isAfterLast()) {
            Gps gps = new Gps();
            try {
                gps.setId(cursor.getLong(idxId));
                gps.setTrack(track);
                gps.setTrackRef_id(track.getId());
                // The stored sentence is kept twice: parsed into a Location and as the raw text,
                // so a later insert can write it back unchanged.
                gps.setLocation(GpsHandler.sentenceToLocation(cursor.getString(idxLoc)));
                gps.setLocationSentence(cursor.getString(idxLoc));
                gpsArrayList.add(gps);
            } catch (Exception e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return gpsArrayList;
    }

    /**
     * Returns true after a successful insert and false after a logged failure; a caller-supplied
     * database is used as is, with any transaction left to the caller.
     */
    public static boolean insertGps(Gps gps, SQLiteDatabase db) {
        // without a given database the transaction is handled here
        boolean handleTx = (db==null);
        if (handleTx) {
            db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
            db.beginTransaction();
        }
        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement("insert into GPS (ID, location, trackRef_id) values (?, ?, ?)");
            if (gps.getId() != null) {
                stmt.bindLong(1, gps.getId());
            } else {
                stmt.bindNull(1);
            }
            // The location column is filled from the location sentence, not from the Location
            // object; a null sentence stores NULL.
            if (gps.getLocationSentence() != null) {
                stmt.bindString(2, gps.getLocationSentence());
            } else {
                stmt.bindNull(2);
            }
            // The track reference is always bound, since the column is NOT NULL.
            stmt.bindLong(3, gps.getTrackRef_id());

            stmt.execute();
            stmt.clearBindings();
            stmt.close();
            return true;
        } catch (Throwable e) {
            AppLogger.e(TAG, e.getMessage(), e);
            if (stmt != null) {
                stmt.close();
            }
        } finally {
            // When the transaction is owned here, it is marked successful and ended on both the
            // success and the error path.
            if (handleTx) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        // Reached only after an exception was caught and logged.
        return false;
    }

    /**
     * Runs the same per-track query as getGpsListForTrack but wraps each parsed Location in a
     * DataObject built from the location's time and 0.0, with the other fields null.
     */
    public static List<DataObject> loadGeoPositions(Track track) {
        List<DataObject> dataObjectList = new ArrayList<DataObject>();

        final SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer whereClause = new StringBuffer("select * from GPS where trackRef_id = ");
        whereClause.append(track.getId());
        Cursor cursor = db.rawQuery(whereClause.toString(), null);
        cursor.moveToFirst();
        int idxId = cursor.getColumnIndex("ID");
        int idxLoc = cursor.getColumnIndex("location");
        while (!cursor.isAfterLast()) {
            Gps gps = new Gps();
            try {
                gps.setId(cursor.getLong(idxId));
                gps.setTrack(track);
                gps.setTrackRef_id(track.getId());
                gps.setLocation(GpsHandler.sentenceToLocation(cursor.getString(idxLoc)));
                gps.setLocationSentence(cursor.getString(idxLoc));
                // If parsing yields no Location, getTime throws, the exception is logged and that
                // row is skipped.
                DataObject dataObject = new DataObject(gps.getLocation().getTime(), null, null, null, 0.0, gps.getLocation());
                dataObjectList.add(dataObject);
            } catch (Exception e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return dataObjectList;
    }
}
