/*
 * Stores and reads Track rows in one SQLite table through static methods that each get the
 * database from DatabaseManager's helper. createTable and dropTable manage the table and its three
 * indexes. The insert and update paths bind eleven columns by position, and that order must match
 * the column list; the read paths map cursor columns back onto Track setters. Every write except
 * insertTrack runs in a transaction that rolls back unless setTransactionSuccessful is reached.
 * queryTracksForLapType first purges rows with a NULL distance through deleteInvalidTracks, which
 * asks LapRecorderModule and skips the purge while recording; the last two methods derive numbers
 * from existing names and IDs.
 */
package de.daldazo.accessories.raceapp.store.dao;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.module.LapRecorderModule;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.util.LinkedList;
import java.util.List;

/**
 * Stateless: every member is static and all data lives in the database, so callers never need an
 * instance.
 */
public class TrackDao {
    /**
     * The SQL strings in this class spell TRACK out directly, so renaming the table means editing
     * them as well as this constant.
     */
    public static final String TABLENAME = "TRACK";
    private static final String TAG = TrackDao.class.getSimpleName();

    /**
     * Creates the necessary table for the Track entity.
     * 
     * @param db database access object
     * @param ifNotExists whether it should create it only if its not exists already
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into the table statement and every index statement, so with true an
        // existing schema is left alone, while with false any existing table or index makes
        // execSQL throw.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ID is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and a NULL bound to it on insert
        // gets a fresh rowid; each trailing number plus one is that column's bind position in the
        // insert and update statements.
        db.execSQL("CREATE TABLE " + constraint + "'TRACK' (" + //
                "'ID' INTEGER PRIMARY KEY," + // 0: id
                "'image' BLOB," + // 1: image
                "'lapType' INTEGER," + // 2: lapType
                "'distance' REAL," + // 3: distance
                "'startLatitude' REAL," + // 4: startLatitude
                "'startLongitude' REAL," + // 5: startLongitude
                "'startDirection' REAL," + // 6: startDirection
                "'finishLatitude' REAL," + // 7: finishLatitude
                "'finishLongitude' REAL," + // 8: finishLongitude
                "'finishDirection' REAL," + // 9: finishDirection
                "'name' TEXT NOT NULL );"); // 10: name

        // These index statements take the same IF NOT EXISTS constraint as the table.
        db.execSQL("create index " + constraint + "lt on TRACK (lapType)");
        db.execSQL("create index " + constraint + "n on TRACK (name)");
        db.execSQL("create index " + constraint + "tdist on TRACK (distance)");

    }

    /**
     * Drop the table, should be done only, when upgrading the db.
     * 
     * @param db database access object
     * @param ifExists whether it should drop it based on its existence
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops a table's indexes together with it, so createTable can recreate them
        // afterwards without a name clash.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRACK'";
        db.execSQL(sql);
    }

    /**
     * Inserts a new row and returns whether it succeeded; unlike insertOrUpdateTrack it uses no
     * explicit transaction, ignores trackData's id and does not hand back the rowid SQLite
     * assigns.
     */
    public static boolean insertTrack(Track trackData) {
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
        SQLiteStatement stmt = null;
        boolean inserted = true;
        try {
            stmt = db.compileStatement("insert into TRACK (ID, image, lapType, distance, startLatitude, startLongitude, startDirection, finishLatitude, finishLongitude, finishDirection, name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // ID is always bound NULL, so SQLite chooses the rowid, normally one above the current
            // largest ID.
            stmt.bindNull(1);
            // Each nullable field is bound by value or as NULL at a fixed position; positions 1 to
            // 11 must stay aligned with the column list above.
            if (trackData.getImage() != null) {
                stmt.bindBlob(2, trackData.getImage());
            } else {
                stmt.bindNull(2);
            }
            if (trackData.getLapType() != null) {
                stmt.bindLong(3, trackData.getLapType().intValue());
            } else {
                stmt.bindNull(3);
            }
            if (trackData.getDistance() != null) {
                stmt.bindDouble(4, trackData.getDistance().doubleValue());
            } else {
                stmt.bindNull(4);
            }
            if (trackData.getStartLatitude() != null) {
                stmt.bindDouble(5, trackData.getStartLatitude().doubleValue());
            } else {
                stmt.bindNull(5);
            }
            if (trackData.getStartLongitude() != null) {
                stmt.bindDouble(6, trackData.getStartLongitude().doubleValue());
            } else {
                stmt.bindNull(6);
            }
            if (trackData.getStartDirection() != null) {
                stmt.bindDouble(7, trackData.getStartDirection().doubleValue());
            } else {
                stmt.bindNull(7);
            }
            if (trackData.getFinishLatitude() != null) {
                stmt.bindDouble(8, trackData.getFinishLatitude().doubleValue());
            } else {
                stmt.bindNull(8);
            }
            if (trackData.getFinishLongitude() != null) {
                stmt.bindDouble(9, trackData.getFinishLongitude().doubleValue());
            } else {
                stmt.bindNull(9);
            }
            if (trackData.getFinishDirection() != null) {
                stmt.bindDouble(10, trackData.getFinishDirection().doubleValue());
            } else {
                stmt.bindNull(10);
            }
            // A null name binds NULL into the NOT NULL column, so execute throws and the catch
            // turns it into a false result with no row added.
            if (trackData.getName() != null) {
                stmt.bindString(11, trackData.getName());
            } else {
                stmt.bindNull(11);
            }
            stmt.execute();
            // The statement is compiled per call and closed in the finally block, so it is not
            // reused.
            stmt.clearBindings();
        } catch (Throwable e) {
            // A failure is logged and reported to the caller as false.
            inserted = false;
            AppLogger.e(TAG, e.getMessage(), e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        // True only when execute and clearBindings both completed without throwing.
        return inserted;
    }

    /**
     * Stores a track, if it already contains a valid ID it will update the database row specified
     * by this ID, otherwise it will create a new row.
     * 
     * @param trackData holds data
     * @return id of the updated track
     */
    public static Long insertOrUpdateTrack(Track trackData) {
        // The id chooses the path: null means insert, and the new rowid is returned; non-null
        // means update of that row, and the same id is returned even if no row matched.
        Long id = trackData.getId();
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            // The transaction is begun before compiling, so if anything below throws,
            // endTransaction in finally runs without setTransactionSuccessful and discards the
            // change.
            db.beginTransaction();
            if (id == null) {
                stmt = db.compileStatement("insert into TRACK (ID, image, lapType, distance, startLatitude, startLongitude, startDirection, finishLatitude, finishLongitude, finishDirection, name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            } else {
                // ID is rewritten with the same value the WHERE clause filters on, because
                // positions 1 and 12 both come from the id, so the key never changes.
                stmt = db.compileStatement("update TRACK set ID = ?, image = ?, lapType = ?, distance = ?, startLatitude = ?, startLongitude = ?, startDirection = ?, finishLatitude = ?, finishLongitude = ?, finishDirection = ?, name = ? where ID = ?");
            }
            // In the insert case NULL lets SQLite assign the rowid, as in insertTrack.
            if (id != null) {
                stmt.bindLong(1, id);
            } else {
                stmt.bindNull(1);
            }
            if (trackData.getImage() != null) {
                stmt.bindBlob(2, trackData.getImage());
            } else {
                stmt.bindNull(2);
            }
            if (trackData.getLapType() != null) {
                stmt.bindLong(3, trackData.getLapType().intValue());
            } else {
                stmt.bindNull(3);
            }
            if (trackData.getDistance() != null) {
                stmt.bindDouble(4, trackData.getDistance().doubleValue());
            } else {
                stmt.bindNull(4);
            }
            if (trackData.getStartLatitude() != null) {
                stmt.bindDouble(5, trackData.getStartLatitude().doubleValue());
            } else {
                stmt.bindNull(5);
            }
            if (trackData.getStartLongitude() != null) {
                stmt.bindDouble(6, trackData.getStartLongitude().doubleValue());
            } else {
                stmt.bindNull(6);
            }
            if (trackData.getStartDirection() != null) {
                stmt.bindDouble(7, trackData.getStartDirection().doubleValue());
            } else {
                stmt.bindNull(7);
            }
            if (trackData.getFinishLatitude() != null) {
                stmt.bindDouble(8, trackData.getFinishLatitude().doubleValue());
            } else {
                stmt.bindNull(8);
            }
            if (trackData.getFinishLongitude() != null) {
                stmt.bindDouble(9, trackData.getFinishLongitude().doubleValue());
            } else {
                stmt.bindNull(9);
            }
            if (trackData.getFinishDirection() != null) {
                stmt.bindDouble(10, trackData.getFinishDirection().doubleValue());
            } else {
                stmt.bindNull(10);
            }
            if (trackData.getName() != null) {
                stmt.bindString(11, trackData.getName());
            } else {
                stmt.bindNull(11);
            }
            // Only the update string has a twelfth placeholder, so binding position 12 must stay
            // inside this branch.
            if (id != null) {
                stmt.bindLong(12, trackData.getId().longValue());
                stmt.executeUpdateDelete();
            } else {
                // executeInsert returns the new row's rowid, which becomes the method's result.
                id = stmt.executeInsert();
            }
            stmt.clearBindings();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            AppLogger.e(TAG, e.getMessage(), e);
            // null signals failure; finally still closes the statement and ends the transaction,
            // which rolls the write back.
            return null;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            db.endTransaction();
        }
        return id;
    }

    /**
     * Loads the track specified by the given ID.
     * 
     * @param id ID of the track
     * @return the track with the given ID
     */
    public static Track loadTrackById(Long id) {
        Track track = null;
        if (id != null) {
            // Because id is a Long, the appended text is only a number, so no bind arguments are
            // needed.
            StringBuffer query = new StringBuffer("select * from TRACK where ID = ");
            query.append(id);
            SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
            Cursor cursor = db.rawQuery(query.toString(), null);
            // On an empty result, moveToFirst leaves the cursor past the end, so the check below
            // keeps track null.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                track = new Track();

                track.setId(cursor.getLong(cursor.getColumnIndex("ID")));
                track.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")));
                // The three finish fields are set only when their column is non-NULL and otherwise
                // stay unset on Track; distance, lapType and the start fields are read without
                // this check.
                if (cursor.getString(cursor.getColumnIndex("finishDirection")) != null) {
                    track.setFinishDirection(cursor.getDouble(cursor
                            .getColumnIndex("finishDirection")));
                }
                if (cursor.getString(cursor.getColumnIndex("finishLatitude")) != null) {
                    track.setFinishLatitude(cursor.getDouble(cursor
                            .getColumnIndex("finishLatitude")));
                }
                if (cursor.getString(cursor.getColumnIndex("finishLongitude")) != null) {
                    track.setFinishLongitude(cursor.getDouble(cursor
                            .getColumnIndex("finishLongitude")));
                }
                track.setLapType(cursor.getInt(cursor.getColumnIndex("lapType")));
                track.setName(cursor.getString(cursor.getColumnIndex("name")));
                track.setStartDirection(cursor.getDouble(cursor
                        .getColumnIndex("startDirection")));
                track.setStartLatitude(cursor.getDouble(cursor
                        .getColumnIndex("startLatitude")));
                track.setStartLongitude(cursor.getDouble(cursor
                        .getColumnIndex("startLongitude")));
                track.setImage(cursor.getBlob(cursor.getColumnIndex("image")));
            }
            cursor.close();
        }
        // null when id is null or no row has that ID.
        return track;
    }

    /**
     * Deletes the given track.
     * 
     * @param track track entity
     * @return operation success
     */
    public static boolean deleteTrack(Track track) {
        boolean retval = false;
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("delete from TRACK where ID = ?");
            // A track with a null id throws here; the catch logs it and the method returns false
            // without deleting anything.
            stmt.bindLong(1, track.getId().longValue());
            stmt.executeUpdateDelete();
            stmt.close();
            db.setTransactionSuccessful();
            // Becomes true once the statement has run, even when no row had that ID.
            retval = true;
        } catch (Exception ex) {
            AppLogger.e(TAG, ex.getMessage(), ex);
        } finally {
            db.endTransaction();
        }
        return retval;
    }

    /**
     * Cleanup database from invalid records
     * 
     * @return true if any records were deleted
     */
    public static boolean deleteInvalidTracks() {
        AppLogger.d(TAG, "deleteInvalidTracks");
        boolean retval = false;
        // While the recorder reports recording, no row is touched and false is returned.
        if (!LapRecorderModule.getInstance().isRecording()) {
            SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
            try {
                db.beginTransaction();
                SQLiteStatement stmt = db
                        .compileStatement("delete from TRACK where distance is null");
                // executeUpdateDelete returns the number of removed rows, so for example 2 removed
                // rows gives true and 0 gives false.
                if (stmt.executeUpdateDelete() > 0) {
                    retval = true;
                } else {
                    retval = false;
                }
                stmt.close();
                // If an exception occurs before this line, endTransaction rolls the delete back.
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                AppLogger.e(TAG, ex.getMessage(), ex);
            } finally {
                db.endTransaction();
            }
        }
        return retval;
    }

    /**
     * Queries all tracks for the given lapType.
     * 
     * @param lapType lapType of the requested tracks
     * @return the tracks ordered by descending ID
     */
    public static List<Track> queryTracksForLapType(int lapType) {
        // The purge runs before the query, so unless a lap is being recorded the list never
        // contains rows with a NULL distance.
        deleteInvalidTracks();
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer query = new StringBuffer("select * from TRACK where lapType = ");
        query.append(lapType).append(" order by ID desc");
        // lapType is an int, so the SQL text holds only its digits; ordering by ID descending puts
        // the highest ID first.
        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.moveToFirst();

        // The indexes are looked up once and reused for every row, which relies on select *
        // returning the columns that createTable defines.
        int idID = cursor.getColumnIndex("ID");
        int idIMAGE = cursor.getColumnIndex("image");
        int idDISTANCE = cursor.getColumnIndex("distance");
        int idFINISH_DIRECTION = cursor.getColumnIndex("finishDirection");
        int idFINISH_LONGITUDE = cursor.getColumnIndex("finishLongitude");
        int idFINISH_LATITUDE = cursor.getColumnIndex("finishLatitude");
        int idLAP_TYPE = cursor.getColumnIndex("lapType");
        int idNAME1 = cursor.getColumnIndex("name");
        int idSTART_DIRECTION = cursor.getColumnIndex("startDirection");
        int idSTART_LONGITUDE = cursor.getColumnIndex("startLongitude");
        int idSTART_LATITUDE = cursor.getColumnIndex("startLatitude");
        List<Track> retval = new LinkedList<Track>();
        // For an empty result the cursor is already past the end, so the loop is skipped and an
        // empty list is returned.
        while (!cursor.isAfterLast()) {
            Track track = new Track();
            track.setId(cursor.getLong(idID));
            track.setDistance(cursor.getDouble(idDISTANCE));
            if (cursor.getString(idFINISH_DIRECTION) != null) {
                track.setFinishDirection(cursor.getDouble(idFINISH_DIRECTION));
            }
            if (cursor.getString(idFINISH_LATITUDE) != null) {
                track.setFinishLatitude(cursor.getDouble(idFINISH_LATITUDE));
            }
            if (cursor.getString(idFINISH_LONGITUDE) != null) {
                track.setFinishLongitude(cursor.getDouble(idFINISH_LONGITUDE));
            }
            track.setLapType(cursor.getInt(idLAP_TYPE));
            track.setName(cursor.getString(idNAME1));
            track.setStartDirection(cursor.getDouble(idSTART_DIRECTION));
            track.setStartLatitude(cursor.getDouble(idSTART_LATITUDE));
            track.setStartLongitude(cursor.getDouble(idSTART_LONGITUDE));
            track.setImage(cursor.getBlob(idIMAGE));
            retval.add(track);
            cursor.moveToNext();
        }
        cursor.close();
        return retval;
    }

    /**
     * Get the highest numeric suffix of the track names that start with the track default prefix
     * name.
     * 
     * @return last track id
     */
    public static long getLastTrackId() {
        long retvar = 0;
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        // The prefix from the string resource is pasted into the SQL twice: once to strip it from
        // each name and once as the start of the LIKE pattern.
        String trackPrefix = RApp.getStringText(R.string.default_track_name);
        StringBuffer query = new StringBuffer("select distinct cast(replace(name,'");
        // Casting the stripped name to INTEGER makes the order numeric. For prefix P, the names P3
        // and P10 give 3 and 10, and desc with limit 1 picks 10, whereas text order would put 3
        // first.
        query.append(trackPrefix).append("','') as INTEGER) as subname ");
        query.append("from TRACK ");
        query.append("where name like '");
        query.append(trackPrefix).append("%' order by subname desc limit 1");
        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.moveToFirst();

        int subnameIndex = cursor.getColumnIndex("subname");
        // When no name matches, the cursor is empty and 0 is returned; a value that parseLong
        // rejects also leaves 0.
        if (!cursor.isAfterLast()) {
            try {
                retvar = Long.parseLong(cursor.getString(subnameIndex));
            } catch (NumberFormatException ex) {
                // ignore exception
            }
        }
        cursor.close();

        return retvar;
    }

    /**
     * Returns one more than the largest stored ID, for example 8 when the highest ID is 7, and
     * falls back to 1 when no row can be read.
     */
    public static long getNextAvailableIdForTrack() {
        long retvar = 1;
        try {
            SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
            // max() without GROUP BY yields a single row even on an empty table, where its value
            // is NULL.
            String query = "select max(id) as max from TRACK";
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();

            // If the cursor has no row, getLong throws CursorIndexOutOfBoundsException, the catch
            // swallows it, and retvar stays 1.
            retvar = cursor.getLong(cursor.getColumnIndex("max")) + 1;
            cursor.close();
        } catch (CursorIndexOutOfBoundsException cioobex) {
            // ignore exception
        }
        return retvar;
    }

}
