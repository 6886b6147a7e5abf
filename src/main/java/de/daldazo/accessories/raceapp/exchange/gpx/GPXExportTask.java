/*
 * Exports one lap as a GPX file. It looks up the lap's track and the lap's "GeoLocation" data
 * objects, adds start and finish waypoints chosen by the track type, and adds one route through
 * every position. GPXComposer turns these into a single GPX string, which is written to a file
 * named after the cached video, if there is one, and the lap's index. The result, SUCCESSFUL or
 * FAILED, goes to the listener in onPostExecute.
 */
package de.daldazo.accessories.raceapp.exchange.gpx;

import android.content.Context;

import com.google.android.m4b.maps.model.LatLng;

import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.ExportTask;
import de.daldazo.accessories.raceapp.module.CacheModule;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LatLngUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.util.List;

public class GPXExportTask extends ExportTask<Lap, String> {
    private final static String TAG = GPXExportTask.class.getName();

    private final static String FILE_EXTENSION = ".gpx";

    /**
     * Class to export a Lap to a GPX file.
     *
     * @param context Context
     * @param databaseManager DatabaseManager
     * @param listener GPXExportTask.Listener
     */
    public GPXExportTask(Context context, DatabaseManager databaseManager, Listener listener) {
        super(ExchangeManager.FLAG_EXPORT_TO_GPX, context, databaseManager, listener);
    }

    @Override
    protected ExchangeManager.EXPORT_RESULT doInBackground(Lap... params) {
        // Exit immediately if there is nothing to export.
        Lap lapToExport = params[0];
        // Only the first lap in params is exported; any further laps are ignored.
        if (lapToExport == null) {
            return ExchangeManager.EXPORT_RESULT.FAILED;
        }

        try {
            // Create helper classes.
            Track track = databaseManager.queryTrackFromLap(lapToExport);

            // The positions come back as a list in which the first element is used as the start
            // and the last as the finish. An empty list makes get(0) throw, which the catch below
            // turns into FAILED.
            List<DataObject> geoLocations = DataObjDao.getDataObjectsForSignal(
                    lapToExport.getMappingIdRef().intValue(), "GeoLocation", 1, true);

            LatLng startLatLng = LatLngUtils.getInstance().parseLatLng(geoLocations.get(0));

            StringBuilder gpx = new StringBuilder();
            GPXComposer gpxComposer = new GPXComposer();
            // The track type is compared against the ordinal of Track.TYPE. A circuit gets one
            // waypoint at the first position, and a distance track gets separate start and finish
            // waypoints. Any other type gets no waypoints, only the route.
            if (track.getLapType() == Track.TYPE.CIRCUIT.ordinal()) {
                // Set the start & endpoint for circuit track type.
                gpxComposer.add((new WaypointTypeBuilder())
                        .setLatitude(startLatLng.latitude)
                        .setLongitude(startLatLng.longitude)
                        .setName("Start / Ziel").createWaypointType());
            } else if (track.getLapType() == Track.TYPE.DISTANCE.ordinal()) {
                // Set the start/endpoint individually for distance track type.
                // First set the start point.
                gpxComposer.add((new WaypointTypeBuilder())
                        .setLatitude(startLatLng.latitude)
                        .setLongitude(startLatLng.longitude)
                        .setName("Start").createWaypointType());

                // Second set the endpoint.
                LatLng endLatLng = LatLngUtils.getInstance().parseLatLng(
                        geoLocations.get(geoLocations.size() - 1));
                // The finish is the last recorded position, so a list with a single position puts
                // both waypoints on the same point.
                gpxComposer.add((new WaypointTypeBuilder())
                        .setLatitude(endLatLng.latitude)
                        .setLongitude(endLatLng.longitude)
                        .setName("Ziel").createWaypointType());
            }

            // Add the route type.
            gpxComposer.add((new RouteTypeBuilder())
                    .addDataObjects(geoLocations).setName(track.getName()).createRouteType());

            // Write the output to the file.
            gpx.append(gpxComposer.toGPX());

            // Remove mp4 file extension and add ".lap..."
            boolean videoExists = CacheModule.isVideoExist(lapToExport.getRec().getId(),lapToExport.getTimestampStart());
            // If a video exists for this recording and lap start, its file name without ".mp4",
            // plus "_", prefixes the GPX name. For example, "race.mp4" with lap index 3 gives
            // "race_lap_3.gpx", and with no video the name is "lap_3.gpx".
            String videoFile = CacheModule.getInstance().getVideoFile();
            String videoName = "";
            if(videoExists) {
                videoName += videoFile.substring(0,videoFile.lastIndexOf(".mp4"));
                videoName += "_";
            }

            // Add the correct index for the particular lap at hand.
            long nr = LapDao.getIndexOfLapToExportInRec(lapToExport);
            videoName += "lap_"+nr+FILE_EXTENSION;

            // The written file is kept in the inherited m_exportFile field, so the listener can
            // reach it through this task.
            m_exportFile = writeStringToFile(gpx.toString(), videoName);

            System.gc();
        } catch (Exception e) {
            // Any exception here, including a missing track, an empty position list or a failed
            // write, ends the export as FAILED.
            AppLogger.e(TAG, "Exception during export occured. CSV Export failed. "+e.toString());
            return ExchangeManager.EXPORT_RESULT.FAILED;
        }

        return ExchangeManager.EXPORT_RESULT.SUCCESSFUL;
    }

    /**
     * The listener is optional; the result is dropped if none was given.
     */
    @Override
    protected void onPostExecute(ExchangeManager.EXPORT_RESULT export_result) {
        if (listener != null) {
            listener.onExportFinished(this, export_result);
        }
    }
}
