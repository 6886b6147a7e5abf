package de.daldazo.accessories.raceapp.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.daldazo.accessories.raceapp.store.dao.AccDao;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.GpsDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.utils.AppLogger;

/**
 * Holds the schema of the app's database: the tables that the DAOs define.
 */
public class DaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /**
     * Creates all tables on first open. An upgrade drops every table and creates them again, so
     * stored data is lost.
     */
    public static class DevOpenHelper extends SQLiteOpenHelper {
        private static final String TAG = DevOpenHelper.class.getSimpleName();

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Parent tables first, so the foreign keys of REC, LAP and GPS point at existing tables.
            TrackDao.createTable(db, false);
            RecDao.createTable(db, false);
            LapDao.createTable(db, false);
            GpsDao.createTable(db, false);
            DataObjDao.createTable(db, false);
            AccDao.createTable(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLogger.i(TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Child tables first, then their parents.
            AccDao.dropTable(db, true);
            DataObjDao.dropTable(db, true);
            GpsDao.dropTable(db, true);
            LapDao.dropTable(db, true);
            RecDao.dropTable(db, true);
            TrackDao.dropTable(db, true);
            onCreate(db);
        }
    }
}
