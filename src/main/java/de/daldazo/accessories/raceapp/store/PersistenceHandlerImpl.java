/*
 * Collects car data objects in a shared list and writes them to the database in batches, while
 * storing each GeoLocation value at once as a GPS row for the current track. handlePersistence
 * filters the incoming object and hands it to addToQueue, which flushes through writeToDb once the
 * list holds more than 50 entries. finish flushes whatever is left. A track must be set through
 * setTrack before positions are stored; until then GeoLocation objects are only queued.
 */
package de.daldazo.accessories.raceapp.store;

import android.location.Location;

import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.GpsDao;
import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.model.Gps;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.CCLPersistenceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PersistenceHandlerImpl implements CCLPersistenceHandler {
    private static final String TAG = PersistenceHandlerImpl.class.getSimpleName();

    private final ArrayList<DataObj> list = new ArrayList<DataObj>();
    private Track track = null;

    final List<String> toSave = Arrays.asList("LateralAcceleration", "EngineTorque", "PedalForce",
            "LongitudinalAcceleration", "BoostPressure", "BrakingPressure", "DisplayedVehicleSpeed","GeoLocation");

    @Override
    public void handlePersistence(int mappingId, DataObject object) {

        if(object!=null && object.getUrl()!=null && object.getUrl().getSignal()!=null
                && object.getUrl().getSignal().equals("GeoLocation") && track!=null) {
            // store the position for the current track
            if(object.getObjectValue()==null) return;
            // The value is cast without a type check, so a GeoLocation value that is not a
            // Location throws ClassCastException out of this method.
            Location location = (Location) object.getObjectValue();
            Gps gps = new Gps();
            gps.setLocation(location);
            gps.setTrack(track);
            // Passing an open writable database makes insertGps skip its own transaction handling
            // and write the row directly.
            GpsDao.insertGps(gps, DatabaseManager.getDevOpenHelper().getWritableDatabase());
       }

        // Objects without a signal name are queued too; named signals are queued only if listed in
        // toSave, so a GeoLocation object goes both into the GPS table and into the batch.
        if(object!=null && object.getUrl()!=null &&
                (object.getUrl().getSignal()==null ||
                        (object.getUrl().getSignal()!=null && toSave.contains(object.getUrl().getSignal())))) {
            DataObj dataObj = new DataObj(mappingId, object);
            addToQueue(dataObj);
        }
    }

    @Override
    public void finish() {
        AppLogger.d(TAG,"finish");
        if (list.size() > 0) {
            AppLogger.d(TAG,"list.size() "+list.size());
            List<DataObj> dataObjList = Collections.synchronizedList(list);
            writeToDb(dataObjList);
        }
    }


    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    private synchronized void addToQueue(DataObj dataObj) {
        list.add(dataObj);
        // The 51st queued object triggers a write of all 51, after which the list is cleared and
        // counting starts again.
        if (list.size() > 50) {
            synchronized (list) {
                List<DataObj> dataObjList = Collections.synchronizedList(list);
                writeToDb(dataObjList);
            }
        }

    }

    private synchronized void writeToDb(List<DataObj> dataObjList) {
        try {
            DataObjDao.insertInTx(dataObjList);
        } catch (Exception e) {
            AppLogger.e(TAG, e.getMessage(), e);
        }
        // The list is cleared even when the insert threw and was logged, so a failed batch is not
        // retried.
        list.clear();
    }
}
