/*
 * Stores recordings in the SQLite REC table, each tied to one track. It offers lookups by id and
 * by track, plus id allocation. Every method gets its own database from DatabaseManager's helper,
 * and writes run in a transaction that is rolled back and logged on failure. deleteRecord links
 * the two tables: it removes the recording's laps using the ids in its loaded lap list, then the
 * recording itself, and deletes the recording's video through LocalStoreUtils only after that
 * commit.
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
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecDao {
	
	public static final String TABLENAME = "REC";
	private static final String TAG = RecDao.class.getSimpleName();

	/**
	 * Creates the table and three indexes, for start time, end time and track. As with laps,
	 * ifNotExists decides whether a repeated call throws or does nothing.
	 */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'REC' (" +
                "'ID' INTEGER PRIMARY KEY,"+
                "'timestampStart' INTEGER," +
				"'timestampEnd' INTEGER," +
				"'videoTimestamp' INTEGER," +
				"'trackRef_id' INTEGER NOT NULL," +
				"FOREIGN KEY(trackRef_id) REFERENCES TRACK(ID) ON DELETE CASCADE  " +
				");");
		db.execSQL("create index " + constraint + "tss on "+ TABLENAME+" (timestampStart)");
		db.execSQL("create index " + constraint + "tse on "+ TABLENAME+" (timestampEnd)");
		db.execSQL("create index " + constraint + "trfid on "+ TABLENAME+" (trackRef_id)");
	}

	
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'"+TABLENAME+"'";
        db.execSQL(sql);
    }
	
	/**
	 * A null id selects an insert and returns the rowid that SQLite assigns. A non-null id selects
	 * an update of that row and returns the given id whether or not a row matched. Any failure
	 * returns null.
	 */
	public static Long insertOrUpdateRec(Rec recData){
		Long id = recData.getId();
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
		SQLiteStatement stmt = null;
		try {
			db.beginTransaction();
			if (id == null) {
				stmt = db.compileStatement("insert into "+TABLENAME+ " (ID, timestampStart, timestampEnd, videoTimestamp, trackRef_id) values (?, ?, ?, ?, ?)");
			} else {
				// ID is rewritten with the same value because parameter 1 and the where parameter
				// 6 are both bound from recData.getId().
				stmt = db.compileStatement("update "+TABLENAME+ " set ID = ?, timestampStart = ?, timestampEnd = ?, videoTimestamp = ?, trackRef_id = ? where ID = ?");
			}
			if(recData.getId() != null){
				stmt.bindLong(1, recData.getId());
			}
			else{
				stmt.bindNull(1);
			}
			if(recData.getTimestampStart()!= null){
				stmt.bindLong(2, recData.getTimestampStart());
			}
			else{
				stmt.bindNull(2);
			}
			// timestampEnd is bound without a null check, unlike the other timestamps.
			stmt.bindLong(3, recData.getTimestampEnd());
			if(recData.getVideoTimestamp() != null){
				stmt.bindLong(4, recData.getVideoTimestamp());
			}
			else{
				stmt.bindNull(4);
			}
			stmt.bindLong(5, recData.getTrackRef_id());
			if (id != null) {
				stmt.bindLong(6, recData.getId());
				stmt.executeUpdateDelete();
			} else {
				id = stmt.executeInsert();
			}
			stmt.clearBindings();
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			AppLogger.e(TAG,e.getMessage(),e);
			id = null;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			db.endTransaction();
		}
		return id;
	}

	
	/**
	 * Has no try block, so a mapping error propagates to the caller. The loop reads at most one
	 * row, which is all a primary-key match can give.
	 */
	public static Rec loadRecById(Long id){
		if(id==null){
			return null;
		}
		StringBuffer stmt = new StringBuffer("select * from ");
		stmt.append(TABLENAME).append(" where ID = ");
		stmt.append(id);
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		cursor.moveToFirst();
		Rec rec = null; 
		while(!cursor.isAfterLast()){
			rec = new Rec();
			rec.setId(cursor.getLong(cursor.getColumnIndex("ID")));
			rec.setTrackRef_id(cursor.getLong(cursor.getColumnIndex("trackRef_id")));
			rec.setTimestampEnd(cursor.getLong(cursor.getColumnIndex("timestampEnd")));
			rec.setTimestampStart(cursor.getLong(cursor.getColumnIndex("timestampStart")));
			rec.setVideoTimestamp(cursor.getLong(cursor.getColumnIndex("videoTimestamp")));
			break;
		}
		cursor.close();
		return rec;
	}


	/**
	 * @return Es kann eine leere List<Rec> zurück geliefert werden
	 */
	public static List<Rec> getRecListForTrack(Track trackData){
		ArrayList<Rec> recArrayList = new ArrayList<>();
		if(trackData==null || trackData.getId()==null){
			return recArrayList;
		}
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		StringBuffer stmt = new StringBuffer("select * from ");
		// Descending start time, so the newest recording comes first, unlike the ascending lap
		// list.
		stmt.append(TABLENAME).append(" where trackRef_id = ").append(trackData.getId()).append(" order by timestampStart desc") ;
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		cursor.moveToFirst();
		int idxId = cursor.getColumnIndex("ID");
		int idxTss = cursor.getColumnIndex("timestampStart");
		int idxTse = cursor.getColumnIndex("timestampEnd");
		int idxVts = cursor.getColumnIndex("videoTimestamp");
		int idxTrackRef = cursor.getColumnIndex("trackRef_id");
		while(!cursor.isAfterLast()){
			Rec rec = new Rec();
			try {
				rec.setId(cursor.getLong(idxId));
				rec.setTimestampStart(cursor.getLong(idxTss));
				rec.setTrackRef_id(cursor.getLong(idxTrackRef));
				rec.setTimestampEnd(cursor.getLong(idxTse));
				rec.setVideoTimestamp(cursor.getLong(idxVts));
				recArrayList.add(rec);
			} catch (Exception e) {
				// Fehler bei diesem Entry
				AppLogger.e(TAG, e.getMessage(), e);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return recArrayList;
	}

	
	/**
	 * Only laps in the recording's loaded lap list are deleted here, so the caller must fill that
	 * list first. The lap and recording deletes commit or roll back together.
	 */
	public static void deleteRecord(Rec rec) {
		AppLogger.d(TAG, "deleteRecord: "+rec);
		boolean committed = false;
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement("delete from "+LapDao.TABLENAME+" where ID = ?");
			List<Lap> lapList = rec.getLapList();
			for (Lap lap : lapList) {
				stmt.bindLong(1, lap.getId());
				stmt.execute();
				stmt.clearBindings();
			}
			stmt.close();
			// nun den REC-Record löschen
			SQLiteStatement recStmt = db.compileStatement("delete from "+TABLENAME+" where ID = ?");
			recStmt.bindLong(1, rec.getId());
			recStmt.execute();
			recStmt.clearBindings();
			recStmt.close();

			db.setTransactionSuccessful();
			committed = true;
		} catch (Exception e) {
			AppLogger.e(TAG,e.getMessage(), e);
		} finally {
			db.endTransaction();
		}
		// This runs after endTransaction, only when the database deletes were committed.
		if (committed) {
			LocalStoreUtils.deleteVideo(rec);
		}
	}


	/**
	 * • selektiere alle RECIDs und startTstamps aus der DB
	 */
	public static HashMap loadAllRecIdsUndTimestampStart() {
		// Fills a raw HashMap from Long id to Long timestampStart. IDs are unique, so each row
		// adds its own entry.
		StringBuffer stmt = new StringBuffer("select ID, timestampStart from "+TABLENAME);
		SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
		Cursor cursor = db.rawQuery(stmt.toString(), null);
		cursor.moveToFirst();
		HashMap result = new HashMap();
		while(!cursor.isAfterLast()){
			Long recId = cursor.getLong(cursor.getColumnIndex("ID"));  
			Long timestampStart = cursor.getLong(cursor.getColumnIndex("timestampStart")); 
			
			result.put(recId, timestampStart);
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}


	/**
	 * ermittelte den nächsten freien Primärschlüssel für TABLENAME
	 */
	public static long getNextAvailableIdForRec() {
		// Reads the max column by its alias. The inner finally closes the cursor even when reading
		// it throws. For a highest id of 7, the result is 8.
		long retvar = 1;
		try{
			SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
			Cursor cursor = db.rawQuery("select max(id) as max from "+TABLENAME, null);
			try {
				cursor.moveToFirst();
				retvar = cursor.getLong(cursor.getColumnIndex("max")) + 1;
			} finally {
				cursor.close();
			}
		}
		catch(CursorIndexOutOfBoundsException e){
			// k tun, retvar auf 1 belassen
		}
		return retvar;
		
	}

}
