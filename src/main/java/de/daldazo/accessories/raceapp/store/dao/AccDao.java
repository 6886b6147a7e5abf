/*
 * Manages the ACC table of acceleration results: schema creation and removal, a single-row insert
 * or update, and a lookup by race mode and speed range. The unique index on mode, context, vfrom
 * and vto allows at most one row per combination. insertOrUpdateAcc runs inside its own
 * transaction, and the select reads with a fresh cursor for each call. All methods are static and
 * get the database from DatabaseManager.
 */
package de.daldazo.accessories.raceapp.store.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.daldazo.accessories.raceapp.present.fragment.DBBusinessPrimaryKey;
import de.daldazo.accessories.raceapp.store.model.Acc;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.util.LinkedList;
import java.util.List;

public class AccDao {

    private static final String TAG = AccDao.class.getSimpleName();
    public static final String TABLENAME = "ACC";

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'ACC'" +
                " ('ID' INTEGER PRIMARY KEY," +
                "'timestampStart' INTEGER," +
                "'time' INTEGER," +
                "'mode' INTEGER," +
                "'context' INTEGER," +
                "'vfrom' REAL," +
                "'vto' REAL);");
        // Inserting a second row with the same mode, context, vfrom and vto violates this index;
        // in insertOrUpdateAcc that exception is logged and the transaction is rolled back.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_ACC_mode_context_vfrom_vto " +
                "ON ACC (mode,context,vfrom,vto);");
        db.execSQL("create index " + constraint + "vfr on ACC (vfrom);");
        db.execSQL("create index " + constraint + "md on ACC (mode);");
        db.execSQL("create index " + constraint + "vt on ACC (vto);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACC'";
        db.execSQL(sql);
    }

    public static void insertOrUpdateAcc(Acc acc) {
        SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();
            // A null id selects the insert, binding ID as NULL so SQLite assigns the next rowid
            // for the INTEGER PRIMARY KEY; a set id selects the update of that row.
            if (acc.getId() == null) {
                stmt = db.compileStatement("insert into ACC (ID, timestampStart, time, mode, context, vfrom, vto) values (?, ?, ?, ?, ?, ?, ?)");
            } else {
                stmt = db.compileStatement("update ACC set ID = ?, timestampStart = ?, time = ?, mode = ?, context = ?, vfrom = ?, vto = ? where ID = ?");
            }
            // Placeholder 1 is ID in both statements, so an update writes the row's own id back
            // unchanged.
            if (acc.getId() != null) {
                stmt.bindLong(1, acc.getId());
            } else {
                stmt.bindNull(1);
            }
            if (acc.getTimestampStart() != null) {
                stmt.bindLong(2, acc.getTimestampStart());
            } else {
                stmt.bindNull(2);
            }
            if (acc.getTime() != null) {
                stmt.bindLong(3, acc.getTime());
            } else {
                stmt.bindNull(3);
            }
            if (acc.getMode() != null) {
                stmt.bindLong(4, acc.getMode());
            } else {
                stmt.bindNull(4);
            }
            if (acc.getContext() != null) {
                stmt.bindLong(5, acc.getContext());
            } else {
                stmt.bindNull(5);
            }
            if (acc.getVfrom() != null) {
                stmt.bindDouble(6, acc.getVfrom());
            } else {
                stmt.bindNull(6);
            }
            if (acc.getVto() != null) {
                stmt.bindDouble(7, acc.getVto());
            } else {
                stmt.bindNull(7);
            }
            // Only the update statement has an eighth placeholder, the id in its WHERE clause;
            // binding it for the insert would fail.
            if (acc.getId() != null) {
                stmt.bindLong(8, acc.getId());
            }
            // An update whose id matches no row changes nothing and raises no error, so no row is
            // created.
            stmt.execute();
            stmt.clearBindings();
            // Reached only if execute succeeded; endTransaction in the finally block then commits,
            // otherwise it rolls the work back.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            AppLogger.e(TAG, e.getMessage(), e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Filters on mode, vfrom and vto but not context, so rows for several contexts can come back.
     * For mode 1 with speeds 0.0 and 100.0 the query ends with "mode = 1 and vfrom = 0.0 and vto =
     * 100.0".
     */
    public static List<Acc> selectOldAccelerationRaceDBEntriesForDBBusinessKey(DBBusinessPrimaryKey bkey) {
        List<Acc> result = new LinkedList<Acc>();

        final SQLiteDatabase db = DatabaseManager.getDevOpenHelper().getReadableDatabase();
        StringBuffer whereClause = new StringBuffer("select * from ACC where mode = ");
        whereClause.append(bkey.getRaceMode()).append(" and vfrom = ").append(bkey.getValueFrom()).append(" and vto = ").append(bkey.getValueTo());
        Cursor cursor = db.rawQuery(whereClause.toString(), null);
        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        int idxId = cursor.getColumnIndex("ID");
        int idxTs = cursor.getColumnIndex("timestampStart");
        int idxT = cursor.getColumnIndex("time");
        int idxM = cursor.getColumnIndex("mode");
        int idxCtx = cursor.getColumnIndex("context");
        int idxVfr = cursor.getColumnIndex("vfrom");
        int idxVto = cursor.getColumnIndex("vto");
        // A row that fails to convert is logged and left out; the loop still moves on to the next
        // row.
        while (!cursor.isAfterLast()) {
            try {
                Acc acc = new Acc();
                acc.setId(cursor.getLong(idxId));
                acc.setTimestampStart(cursor.getLong(idxTs));
                acc.setTime(cursor.getLong(idxT));
                acc.setMode(cursor.getInt(idxM));
                acc.setContext(cursor.getInt(idxCtx));
                acc.setVfrom(cursor.getDouble(idxVfr));
                acc.setVto(cursor.getDouble(idxVto));
                result.add(acc);
            } catch (Exception e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }
}
