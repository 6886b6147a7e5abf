package de.daldazo.accessories.raceapp.store.sqlite;

import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.modell.StatisticElement;
import de.daldazo.accessories.raceapp.store.DaoMaster;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.volatiles.CCLRecording;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manager for database access.
 */
public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static DatabaseManager instance;
    private static DaoMaster.DevOpenHelper devOpenHelper;

    /**
     * * Singleton to get an instance of DatabaseManager
     * * if there is no instance a new one is created and the db is opened
     *
     * @return the instance of DatabaseManager
     */
    public static DatabaseManager getInstance() {
        // The database is opened only when the singleton is first created. After close(),
        // getInstance() returns the same instance without reopening, so open() must be called
        // again explicitly.
        if (instance == null) {
            instance = new DatabaseManager();
            open();
        }
        return instance;
    }

    ///
    ///	~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ TRACK ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    ///

    /**
     * query fastest laps and max speed for a given track
     *
     * @param track the track to query fastest laps and max speed from
     * @return list of fastest laps and max speed
     */
    public List<StatisticElement> queryStatisticElementForTrack(Track track) {
        AppLogger.d(TAG, "start");
        ArrayList<StatisticElement> resultSet = new ArrayList<StatisticElement>();
        StatisticElement statisticElement = null;
        // A null track or a track without an id (not yet stored) yields an empty list.
        if (track != null && track.getId() != null) {
            Lap fastestLap = LapDao.queryFastestLapForTrack(track);
            if (fastestLap != null) {
                statisticElement = new StatisticElement(
                        fastestLap,
                        StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_LAP_TIME.getType(),
                        null);
                resultSet.add(statisticElement);
            }
            
            // get lap times per record
            List<Rec> recList = track.getRecList();
            // Each rec adds at most one LAP_TIME_IN_REC element, after the single track-wide
            // LAP_TIME element.
            for (Rec rec : recList) {
                fastestLap = LapDao.queryFastestLapForRec(rec);
                if (fastestLap != null) {
                    statisticElement = new StatisticElement(
                            fastestLap,
                            StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_LAP_TIME_IN_REC.getType(),
                            null);
                    resultSet.add(statisticElement);
                }
            }
            
            /*
             * part 2: get and calculate max speed
             *      create a hash table which holds the speed of each lap
             */
            new CCLRecording();
            Double maxSpeed = 0.0;
            Lap trackLapWithMaxSpeed = null;
            HashMap<Lap, Double> tableLapAndSpeed = new HashMap<>();
            
            // get max speed per record
            for (Rec rec : recList) {
                Double recordMaxSpeed = 0.0;
                Lap recordLapWithMaxSpeed = null;
                for (Lap lap : rec.getLapList()) {
                    // fetch speed for one lap
                    Double lapMaxSpeed = DataObjDao.getMaxValueForSignal(lap.getMappingIdRef(),
                            new DataObjectUrl("DisplayedVehicleSpeed", null));
                    
                    // check if lap is record lap with max speed
                    if (recordMaxSpeed < lapMaxSpeed) {
                        recordMaxSpeed = lapMaxSpeed;
                        recordLapWithMaxSpeed = lap;
                    }
                    // fill hash table
                    tableLapAndSpeed.put(lap, lapMaxSpeed);
                }
                // create record's speed maximum
                if (recordLapWithMaxSpeed != null) {
                    statisticElement = new StatisticElement(
                                    recordLapWithMaxSpeed,
                                    StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_SPEED_IN_REC.getType(),
                                    String.valueOf(recordMaxSpeed));
                            resultSet.add(statisticElement);
                }
            }
            
            // iterate hash table and check for track's global speed maximum
            for (Lap mapLap : tableLapAndSpeed.keySet()) {
                Double mapLapSpeed = tableLapAndSpeed.get(mapLap);
                // The strict comparison against a start of 0.0 means only positive speeds can win.
                // On a tie, the winner depends on HashMap iteration order, which is not defined.
                if (mapLapSpeed > maxSpeed) {
                    maxSpeed = mapLapSpeed;
                    trackLapWithMaxSpeed = mapLap;
                }
            }
            
            // in case of a maxspeedinrec for the lap with the maxspeed, we remove the one for rec
            if (trackLapWithMaxSpeed != null) {
                StatisticElement maxSpeedInRecElementToRemove = null;
                for(StatisticElement element: resultSet){
                    // Only the first SPEED_IN_REC element of the lap that holds the track maximum
                    // is removed, so that lap is listed once, as the overall SPEED element added
                    // below. Laps are matched by id, and the type check keeps its lap-time
                    // elements.
                    if(element.getLap().getId().equals(trackLapWithMaxSpeed.getId()) && element.getType() == StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_SPEED_IN_REC.getType()) {
                        maxSpeedInRecElementToRemove = element;
                        break;
                    }
                }
                if(maxSpeedInRecElementToRemove != null) {
                    resultSet.remove(maxSpeedInRecElementToRemove);
                }
                // create track's speed maximum
                statisticElement = new StatisticElement(
                        trackLapWithMaxSpeed, StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_SPEED.getType(),
                        String.valueOf(maxSpeed));
                resultSet.add(statisticElement);
            }
        }
        AppLogger.d(TAG, "end");
        return resultSet;
    }

    ///
    ///	~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ LAP ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    ///


    /**
     * Query track for given lap.
     *
     * @param lap the lap to query corresponding track for
     * @return the corresponding Track
     */
    public Track queryTrackFromLap(Lap lap) {
        return lap.getTrack();
    }

    ///
    ///	~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ DB ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    ///

    /**
     * close the database
     */
    public static void close() {
        DatabaseManager.getDevOpenHelper().close();
    }

    /**
     * getter method
     *
     * @return the current DevOpenHelper
     */
    public static DaoMaster.DevOpenHelper getDevOpenHelper() {
        return DatabaseManager.devOpenHelper;
    }

    /**
     * open the database
     */
    public static void open() {
        DatabaseManager.devOpenHelper = new DaoMaster.DevOpenHelper(RApp.getInstance().getApplicationContext(),
                LocalStoreUtils.getDatabase().getAbsolutePath(), null);
        // SQLite enforces foreign keys per connection. This turns them on only for the writable
        // connection opened here.
        devOpenHelper.getWritableDatabase().execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * A marker is stored as a DataObj holding only the timestamp and identifier, tied to the given
     * mapping id.
     */
    public void createMarker(int mappinIdRef, String identifier, long Timestamp) {
        DataObj dataobj = new DataObj(mappinIdRef,
                new DataObject(Timestamp, null, null, identifier, null, null));
        DataObjDao.insertDataObj(dataobj, null);
    }
}
