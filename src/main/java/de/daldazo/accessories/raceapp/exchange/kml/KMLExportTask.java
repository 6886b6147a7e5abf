/*
 * Exports one lap as a KML file. It loads the lap's track and geolocation samples and builds a
 * Document holding one Folder. The Folder contains a start Placemark, an end Placemark for
 * non-circuit tracks and a Placemark wrapping a LineString of all samples. The tree is then
 * serialized and written to a file named after the lap's index in its recording, and onPostExecute
 * hands an export result to the listener.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Task for exporting the laps to lineStrings in the KML format
 */
public class KMLExportTask extends ExportTask<Lap, String> {
    private static final String FILE_EXTENSION = ".kml";
    private static final String TAG = KMLExportTask.class.getName();

    public KMLExportTask(Context context, DatabaseManager databaseManager, ExportTask.Listener listener) {
        super(ExchangeManager.FLAG_EXPORT_TO_KML, context, databaseManager, listener);
    }

    @Override
    protected ExchangeManager.EXPORT_RESULT doInBackground(Lap... params) {
        // Only the first lap is exported; any further arguments are ignored.
        Lap lapToExport = params[0];
        ExchangeManager.EXPORT_RESULT result  = ExchangeManager.EXPORT_RESULT.FAILED;

        if (null == lapToExport)
            return result;

        try {
            Track track = databaseManager.queryTrackFromLap(lapToExport);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            KMLComposer kmlComposer = new KMLComposer();
            Document rootDocument = new Document();
            // The document name is the current local time in the pattern above followed by .kml.
            rootDocument.setName(sdf.format(Calendar.getInstance().getTime()) + FILE_EXTENSION);
            // Open 1 equals the Feature default, so no open element is written for it.
            rootDocument.setOpen(1);

            // Folder is a Node for the Track
            Folder folder = new Folder();
            folder.setName(track.getName());
            folder.setOpen(1);
            rootDocument.addFeature(folder);

            //Point for static Start
            Placemark start = new Placemark();
            // Circuit tracks share one start and finish point, so the start placemark gets the
            // combined label and no separate end placemark is added below.
            if (track.getLapType() == Track.TYPE.CIRCUIT.ordinal()) {
                start.setName("Start / Ziel");
            } else {
                start.setName("Start");
            }
            Point point = new Point();
            List<DataObject> geoLocations = DataObjDao.getDataObjectsForSignal(lapToExport.getMappingIdRef().intValue(), "GeoLocation", 1, true);
            // An empty sample list makes get(0) throw; the catch below turns that into FAILED.
            LatLng startLatLng = LatLngUtils.getInstance().parseLatLng(geoLocations.get(0));
            //Z coordinate is added
            point.setCoordinates(new double[]{startLatLng.longitude, startLatLng.latitude, 0.0});
            start.setPoint(point);
            folder.addFeature(start);

            //Container (placemark)for the LineString of current Track
            Placemark payload = new Placemark();
            payload.setName(lapToExport.getTrack().getName());

            //LineString for current Track
            LineString lineString = new LineString();
            // Three slots per sample, so two samples give {lon0, lat0, 0, lon1, lat1, 0}.
            double coords[] = new double[geoLocations.size() * 3];

            int i = 0;
            for (DataObject geoLocationDataObject : geoLocations) {
                LatLng geoLocation = LatLngUtils.getInstance().parseLatLng(geoLocationDataObject);
                coords[i] = geoLocation.longitude;
                coords[i + 1] = geoLocation.latitude;
                coords[i + 2] = 0;
                i += 3;
            }

            // for route the point is added, but not for circuit
            if (track.getLapType() != Track.TYPE.CIRCUIT.ordinal()) {
                Placemark end = new Placemark();
                Point endPos = new Point();
                LatLng endLatLng = LatLngUtils.getInstance().parseLatLng(geoLocations.get(geoLocations.size() - 1));
                // Only two values are given here, so Point writes "lon,lat" without an altitude.
                endPos.setCoordinates(new double[]{endLatLng.longitude, endLatLng.latitude});
                end.setPoint(endPos);
                end.setName("Ziel");
                folder.addFeature(end);
            }

            lineString.setCoordinates(coords);

            payload.setLineString(lineString);

            folder.addFeature(payload);

            kmlComposer.setRootFeature(rootDocument);

            // the file name is based on the video file name, if a video exists
            boolean videoExists = CacheModule.isVideoExist(lapToExport.getRec().getId(), lapToExport.getTimestampStart());
            String videoFile = CacheModule.getInstance().getVideoFile();
            String fileName = "";
            if (videoExists) {
                // If the video name lacks ".mp4", lastIndexOf returns -1 and substring throws,
                // which ends the export as FAILED.
                fileName += videoFile.substring(0, videoFile.lastIndexOf(".mp4"));
                fileName += "_";
            }
            long nr = LapDao.getIndexOfLapToExportInRec(lapToExport);
            fileName += "lap_" + nr + FILE_EXTENSION;

            // m_exportFile receives whatever writeStringToFile returns; SUCCESSFUL is set only
            // after that call returns without throwing.
            m_exportFile = writeStringToFile(kmlComposer.toKML(), fileName);
            System.gc();
            result = ExchangeManager.EXPORT_RESULT.SUCCESSFUL;

        } catch (Exception e) {
            AppLogger.e(TAG, "Exception during export occured. CSV Export failed. ", e);
            result = ExchangeManager.EXPORT_RESULT.FAILED;
        }

        return result;
    }

    @Override
    protected void onPostExecute(ExchangeManager.EXPORT_RESULT export_result) {
        // Without a listener the result is not reported anywhere.
        if (listener != null) {
            listener.onExportFinished(this, export_result);
        }
    }
}
