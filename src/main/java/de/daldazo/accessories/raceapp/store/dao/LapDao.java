/*
 * Reads and writes rows of the SQLite LAP table, where each lap points to a track and to a
 * recording through two required foreign keys. Every method gets its own database from
 * DatabaseManager's helper, so callers pass only model objects or ids. Writes run inside their own
 * transaction and report failure by logging, not by throwing. Queries build SQL by appending
 * numeric ids, map each cursor row onto a Lap through the same seven columns, and close the cursor
 * before returning. createTable has to run before any other call, and its ifNotExists flag also
 * guards the four indexes.
 */
package de.daldazo.accessories.raceapp.store.dao;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class LapDao {

	/**
	 * Used both in this class's SQL and by RecDao when it deletes a recording's laps.
	 */
	public static final String TABLENAME = "LAP";
	private static final String TAG = LapDao.class.getSimpleName();

	
	/**
	 * Builds the table and its indexes. With ifNotExists false, a second call throws because the
	 * table already exists; with true, every statement becomes a no-op for objects that are
	 * already there.
	 */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'LAP' (" +
                "'ID' INTEGER PRIMARY KEY ,"+
                "'timestampStart' INTEGER," +
				"'lapTime' INTEGER," +
				"'mappingIdRef' INTEGER," +
				"'maxSpeed' INTEGER," +
				"'trackRef_id' INTEGER NOT NULL ," +
				"'recRef_id' INTEGER NOT NULL, "+
		"FOREIGN KEY(trackRef_id) REFERENCES TRACK(ID) ON DELETE CASCADE, "+
				"FOREIGN KEY(recRef_id) REFERENCES REC(ID) ON DELETE CASCADE"+
				");");
				// These indexes serve the filters on trackRef_id and recRef_id and the orderings
				// on timestampStart and lapTime used by the queries below.
				db.execSQL("create index " + constraint + "tri on " + TABLENAME+ " (trackRef_id)");
				db.execSQL("create index " + constraint + "ri on " + TABLENAME+ " (recRef_id)");
				db.execSQL("create index " + constraint + "tsi on " + TABLENAME+ " (timestampStart)");
				db.execSQL("create index " + constraint + "ltimei on " + TABLENAME+ " (lapTime)");
	}


	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw. Dropping the table also
        // removes its indexes.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'"+TABLENAME+"'";
        db.execSQL(sql);
    }
	
	
	/**
	 * @param rec vor welchem REC entry sollen die Laps ermittelt werden
	 * @return List of LAPs.  If rec == null, the resulting list is empty
	 */
	public static List<Lap> getLapListForRec(Rec rec){
		ArrayList<Lap> lapArrayList = new ArrayList<>();
		// An unsaved or missing recording returns the empty list without opening the database.
		if(rec==null || rec.getId()==null){
			return lapArrayList;
		}
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		StringBuffer stmt = new StringBuffer("select * from ");
		// Ascending start time, so the list runs from the earliest lap to the latest.
		stmt.append(TABLENAME).append(" where recRef_id = ").append(rec.getId()).append(" order by timestampStart asc") ;
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		// On an empty result, moveToFirst leaves the cursor after the last row and the loop is
		// skipped. The column indices are looked up once and reused for every row.
		cursor.moveToFirst();
		int idxId = cursor.getColumnIndex("ID");
		int idxMapId = cursor.getColumnIndex("mappingIdRef");
		int idxLt = cursor.getColumnIndex("lapTime");
		int idxMs = cursor.getColumnIndex("maxSpeed");
		int idxRecRef = cursor.getColumnIndex("recRef_id");
		int idxTrackRef = cursor.getColumnIndex("trackRef_id");
		int idxTss = cursor.getColumnIndex("timestampStart");
		while(!cursor.isAfterLast()){
			Lap lap = new Lap();
			// A row that fails to map is logged and left out, while the remaining rows are still
			// added.
			try{
				lap.setId(cursor.getLong(idxId));
				lap.setLapTime(cursor.getLong(idxLt));
				lap.setMappingIdRef(cursor.getLong(idxMapId));
				lap.setMaxSpeed(cursor.getLong(idxMs));
				lap.setRecRef_id(cursor.getLong(idxRecRef));
				lap.setTimestampStart(cursor.getLong(idxTss));
				lap.setTrackRef_id(cursor.getLong(idxTrackRef));
				lapArrayList.add(lap);
			}
			catch(Exception e){
				// Fehler bei diesem Entry
				AppLogger.e(TAG,e.getMessage(), e);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return lapArrayList;
	}
	
	
	
	public static void deleteLap(Lap lap) {
		// If anything throws before setTransactionSuccessful, endTransaction rolls the delete back
		// and the error is only logged.
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("delete from "+TABLENAME+" where ID = ?");
			stmt.bindLong(1, lap.getId());
			stmt.execute();
			stmt.clearBindings();
			stmt.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			AppLogger.e(TAG,e.getMessage(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Persistiert ein Objekt in der Tabelle LAP
	 * @param lapData - der Inhalt des Objektes
	 * @return Id der neu angelegten Zeile oder null, im Fehlerfall
	 */
	public static Long insertLap(final Lap lapData) {
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
		Long idValue = null;
		SQLiteStatement stmt = null;
		try {
			db.beginTransaction();
			stmt = db.compileStatement("insert into " + TABLENAME
					+ " (ID, timestampStart, lapTime, mappingIdRef, maxSpeed, trackRef_id, recRef_id) values (?, ?, ?, ?, ?, ?, ?)");
			// Binding NULL to ID lets SQLite pick the next rowid, because ID is declared INTEGER
			// PRIMARY KEY.
			if (lapData.getId() != null) {
				stmt.bindLong(1, lapData.getId());
			} else {
				stmt.bindNull(1);
			}
			if (lapData.getTimestampStart() != null) {
				stmt.bindLong(2, lapData.getTimestampStart());
			} else {
				stmt.bindNull(2);
			}
			if (lapData.getLapTime() != null) {
				stmt.bindLong(3, lapData.getLapTime());
			} else {
				stmt.bindNull(3);
			}
			if (lapData.getMappingIdRef() != null) {
				stmt.bindLong(4, lapData.getMappingIdRef());
			} else {
				stmt.bindNull(4);
			}
			if (lapData.getMaxSpeed() != null) {
				stmt.bindLong(5, lapData.getMaxSpeed());
			} else {
				stmt.bindNull(5);
			}
			// The two references are bound without a null check because both columns are declared
			// NOT NULL.
			stmt.bindLong(6, lapData.getTrackRef_id());
			stmt.bindLong(7, lapData.getRecRef_id());
			// executeInsert returns the rowid of the new row, which equals ID here. It becomes the
			// method's result.
			idValue = stmt.executeInsert();
			stmt.clearBindings();
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			// Any failure yields null, and because the transaction is never marked successful,
			// endTransaction rolls the insert back.
			idValue = null;
			AppLogger.e(TAG, e.getMessage(), e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			db.endTransaction();
		}
		return idValue;
	}


	/**
	 * Returns the lap with the latest start on the track, or null when the track is unsaved or has
	 * no laps.
	 */
	public static Lap queryLastLapForTrack(Track track) {
		Lap retVar = null;
		if(track==null || track.getId()==null){
			return null;
		}
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		StringBuffer stmt = new StringBuffer("select * from ");
		stmt.append(TABLENAME).append(" where trackRef_id = ").append(track.getId()).append(" order by timestampStart desc limit 1");
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		cursor.moveToFirst();
		// The break makes this loop act as a single if: at most the one row allowed by limit 1 is
		// read.
		while(!cursor.isAfterLast()){
			retVar = new Lap();
			try{
				retVar.setId(cursor.getLong(cursor.getColumnIndex("ID")));
				retVar.setLapTime(cursor.getLong(cursor.getColumnIndex("lapTime")));
				retVar.setMappingIdRef(cursor.getLong(cursor.getColumnIndex("mappingIdRef")));
				retVar.setMaxSpeed(cursor.getLong(cursor.getColumnIndex("maxSpeed")));
				retVar.setRecRef_id(cursor.getLong(cursor.getColumnIndex("recRef_id")));
				retVar.setTimestampStart(cursor.getLong(cursor.getColumnIndex("timestampStart")));
				retVar.setTrackRef_id(cursor.getLong(cursor.getColumnIndex("trackRef_id")));
			}
			catch(Exception e){
				// Fehler bei diesem Entry
				AppLogger.e(TAG,e.getMessage(), e);
			}
			break;
		}
		cursor.close();
		return retVar;
	}
	
	
	/**
	 * Laps stored without a lapTime are left out, as SQLite would sort NULL before any time.
	 */
	public static Lap queryFastestLapForTrack(Track track) {
		Lap retVar = null;
		AppLogger.d(TAG, "queryFastestLapForTrack: track "+track);
		if(track==null || track.getId()==null){
			AppLogger.d(TAG, "queryFastestLapForTrack: fastestLap "+retVar);
			return null;
		}
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		StringBuffer stmt = new StringBuffer("select * from ");
		stmt.append(TABLENAME).append(" where trackRef_id = ").append(track.getId()).append(" and lapTime is not null order by lapTime asc limit 1");
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		cursor.moveToFirst();
		// With no qualifying lap, the cursor is already after the last row and null is returned.
		while(!cursor.isAfterLast()){
			try{
				retVar = new Lap();
				retVar.setId(cursor.getLong(cursor.getColumnIndex("ID")));
				retVar.setLapTime(cursor.getLong(cursor.getColumnIndex("lapTime")));
				retVar.setMappingIdRef(cursor.getLong(cursor.getColumnIndex("mappingIdRef")));
				retVar.setMaxSpeed(cursor.getLong(cursor.getColumnIndex("maxSpeed")));
				retVar.setRecRef_id(cursor.getLong(cursor.getColumnIndex("recRef_id")));
				retVar.setTimestampStart(cursor.getLong(cursor.getColumnIndex("timestampStart")));
				retVar.setTrackRef_id(cursor.getLong(cursor.getColumnIndex("trackRef_id")));
			}
			catch(Exception e){
				// Fehler bei diesem Entry
				AppLogger.e(TAG,e.getMessage(), e);
			}
			break;
		}
		cursor.close();
		AppLogger.d(TAG, "queryFastestLapForTrack: fastestLap "+retVar);
		return retVar;
	}

	/**
	 * Same as the track query but limited to one recording. For lap times of 61000, 59500 and
	 * NULL, the 59500 lap is returned.
	 */
	public static Lap queryFastestLapForRec(Rec rec) {
		Lap retVar = null;
		if(rec==null || rec.getId()==null){
			return retVar;
		}
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		StringBuffer stmt = new StringBuffer("select * from ");
		stmt.append(TABLENAME).append(" where recRef_id = ").append(rec.getId()).append(" and lapTime is not null order by lapTime asc limit 1");
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			try{
				retVar = new Lap();
				retVar.setId(cursor.getLong(cursor.getColumnIndex("ID")));
				retVar.setLapTime(cursor.getLong(cursor.getColumnIndex("lapTime")));
				retVar.setMappingIdRef(cursor.getLong(cursor.getColumnIndex("mappingIdRef")));
				retVar.setMaxSpeed(cursor.getLong(cursor.getColumnIndex("maxSpeed")));
				retVar.setRecRef_id(cursor.getLong(cursor.getColumnIndex("recRef_id")));
				retVar.setTimestampStart(cursor.getLong(cursor.getColumnIndex("timestampStart")));
				retVar.setTrackRef_id(cursor.getLong(cursor.getColumnIndex("trackRef_id")));
			}
			catch(Exception e){
				// Fehler bei diesem Entry
				AppLogger.e(TAG,e.getMessage(), e);
			}
			break;
		}
		cursor.close();
		return retVar;
	}


	/**
	 * @param lapId
	 * @return kann null sein
	 */
	public static Lap loadLapById(Long lapId) {
		Lap retVar = null;
		if(lapId==null){
			return retVar;
		}
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		StringBuffer stmt = new StringBuffer("select * from ");
		stmt.append(TABLENAME).append(" where ID = ");
		stmt.append(lapId);
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		cursor.moveToFirst();
		// Because ID is the primary key, at most one row can match. A missing id leaves retVar
		// null.
		while(!cursor.isAfterLast()){
			try{
				retVar = new Lap();
				retVar.setId(cursor.getLong(cursor.getColumnIndex("ID")));
				retVar.setLapTime(cursor.getLong(cursor.getColumnIndex("lapTime")));
				retVar.setMappingIdRef(cursor.getLong(cursor.getColumnIndex("mappingIdRef")));
				retVar.setMaxSpeed(cursor.getLong(cursor.getColumnIndex("maxSpeed")));
				retVar.setRecRef_id(cursor.getLong(cursor.getColumnIndex("recRef_id")));
				retVar.setTimestampStart(cursor.getLong(cursor.getColumnIndex("timestampStart")));
				retVar.setTrackRef_id(cursor.getLong(cursor.getColumnIndex("trackRef_id")));
			}
			catch(Exception e){
				// Fehler bei diesem Entry
				AppLogger.e(TAG,e.getMessage(), e);
			}
			break;// es darf nur ein einziger Datensatz werden!
		}
		cursor.close();
		return retVar;
	}

	/**
	 * ermittelte den nächsten freien Primärschlüssel für LAP
	 */
	public static long getNextAvailableIdForLap() {
		// Starts at 1 so that it is still returned if reading the cursor throws
		// CursorIndexOutOfBoundsException. For a highest id of 41, the result is 42.
		long retvar = 1;
		try {
			SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
			Cursor cursor = db.rawQuery("select max(id) as max from " + TABLENAME, null);
			cursor.moveToFirst();
			retvar = cursor.getLong(0) + 1;
			cursor.close();
		} catch (CursorIndexOutOfBoundsException e) {
			// k tun, retvar auf 1 belassen
		}
		return retvar;
	}


	/**
	 * Gives the 1-based position of the lap among its recording's laps, in the order the query
	 * returns rows (the query has no order by), or -1 if the lap is not found. For returned IDs 7,
	 * 9, 12 and a lap with ID 9, the result is 2.
	 */
	public static long getIndexOfLapToExportInRec(Lap lapToExport) {
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		StringBuffer stmt = new StringBuffer("select ID from ");
		stmt.append(TABLENAME).append(" where recRef_id = ").append(lapToExport.getRecRef_id()) ;
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		cursor.moveToFirst();
		int nr=0;
		boolean notFound = true;
		long currentId = -1;
		while(!cursor.isAfterLast()){
			nr++;
			try{
				currentId = cursor.getLong(cursor.getColumnIndex("ID"));
				if(currentId == lapToExport.getId()){
					notFound = false;
					break;
				}
			}
			catch(Exception e){
				// Fehler bei diesem Entry
				AppLogger.w(TAG,e.getMessage(), e);
			}
			cursor.moveToNext();
		}
		cursor.close();
		// notFound is still true only when no row matched.
		if (notFound) {
			nr = -1;
		}
		return nr;
	}

}
