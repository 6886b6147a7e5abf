/*
 * Checks on a Robolectric SQLite database that the schema helper creates the six tables listed in
 * TABLES, and that an upgrade call leaves all six present but empty. The test first inserts a
 * linked TRACK, REC and LAP row, upgrades by one version, and then repeats the same inserts. The
 * helpers read table names from sqlite_master and count rows with plain SQL.
 */
package de.daldazo.accessories.raceapp.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DaoMasterTest {
    private static final Set<String> TABLES = new HashSet<>(Arrays.asList("TRACK", "REC", "LAP", "GPS", "DATAOBJ", "ACC"));

    @Test
    public void createsEveryTableAndUpgradeRecreatesThemEmptyAndUsable() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "dao.db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(TABLES, tables(db));
        insertTrackWithRecAndLap(db);

        // The upgrade is called directly, from the current version to the next one. The test
        // relies only on the tables being there afterwards with no rows.
        helper.onUpgrade(db, DaoMaster.SCHEMA_VERSION, DaoMaster.SCHEMA_VERSION + 1);

        assertEquals(TABLES, tables(db));
        assertEquals(0, count(db, "TRACK"));
        // Reinserting the same ID 1 rows only succeeds if the earlier rows are gone. The LAP count
        // of 1 then shows that the recreated table accepts rows.
        insertTrackWithRecAndLap(db);
        assertEquals(1, count(db, "LAP"));
        helper.close();
    }

    private static void insertTrackWithRecAndLap(SQLiteDatabase db) {
        db.execSQL("INSERT INTO TRACK (ID, name) VALUES (?, ?)", new Object[]{1, "Ring"});
        db.execSQL("INSERT INTO REC (ID, trackRef_id) VALUES (?, ?)", new Object[]{1, 1});
        db.execSQL("INSERT INTO LAP (lapTime, trackRef_id, recRef_id) VALUES (?, ?, ?)", new Object[]{90000, 1, 1});
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        // sqlite_master can list tables outside this schema, so only the expected names are kept
        // for the comparison.
        names.retainAll(TABLES);
        return names;
    }

    private static long count(SQLiteDatabase db, String table) {
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty table
        // and column 0 holds the count.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
