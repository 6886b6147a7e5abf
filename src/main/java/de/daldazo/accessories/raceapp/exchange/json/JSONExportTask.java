package de.daldazo.accessories.raceapp.exchange.json;

import android.content.Context;

import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.ExportTask;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.Gps;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Exports a Lap to a JSON file.
 * 
 */
public class JSONExportTask extends ExportTask<Lap, String> {
	/* member variables */
	private static final String TAG = JSONExportTask.class.getName();
	/**
	 * Keyed by String, each holding DataObjects keyed by Long. LinkedHashMap keeps insertion
	 * order, so the file lists groups and their objects in the order they were added.
	 */
	private LinkedHashMap<String, LinkedHashMap<Long, DataObject>> m_dataObjects;
	private static final String FILE_EXTENSION = ".vwlap";

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            - Context to access Android core functions.
	 * @param databaseManager
	 *            - Instance to access the database.
	 * @param dataObjects
	 *            - DataObjects which get exported additionally.
	 * @param listener
	 *            - Listener to signal the finished Export.
	 */
	public JSONExportTask(Context context,
			DatabaseManager databaseManager,
			LinkedHashMap<String, LinkedHashMap<Long, DataObject>> dataObjects,
			Listener listener) {
		super(ExchangeManager.FLAG_EXPORT_TO_VWLAP, context, databaseManager,
				listener);
		m_dataObjects = dataObjects;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected ExchangeManager.EXPORT_RESULT doInBackground(Lap... params) {
		// Only the first lap is exported and further arguments are ignored. Passing no arguments
		// throws here, before the try block.
		Lap lapToExport = params[0];
		if (lapToExport == null) {
			AppLogger.e(TAG, "no lap given, export failed.");
			return ExchangeManager.EXPORT_RESULT.FAILED;
		}

		// Any exception from loading or writing becomes FAILED, so the listener still gets a
		// result.
		Writer writer = null;
		try {
			// load lap completely
			Lap lapData = LapDao.loadLapById(lapToExport.getId());

			// also load rec top level from the database.
			lapData.setRec(RecDao.loadRecById(lapData.getRec().getId()));

			// also load track top level from the database.
			Track track = TrackDao.loadTrackById(lapData.getTrack().getId());
			// This freshly loaded track is also passed to exportTrackLocationsToJSON, so its gps
			// list is the one written.
			lapData.setTrack(track);

			// create a JSON file and get the writer.
			writer = createJSONFile(FILE_EXTENSION, true);
			// A null writer means no opening brace was written.
			if (writer == null) {
				AppLogger.e(TAG, "unable to create writer, export failed.");
				return ExchangeManager.EXPORT_RESULT.FAILED;
			}

			// write lap information.
			this.exportLapToJSON(lapData, writer);

			// write all gps coordinates of the Track
			this.exportTrackLocationsToJSON(track, writer);

			// write data objects to json file.
			this.exportDataObjectsToJSON(writer);

			// close json structure and close the file.
			this.closeJSONFileAndFlush(writer);

			// clear memory
			System.gc();
		} catch (Exception e) {
			AppLogger.e(TAG,
					"Exception during export occured. JSON Export failed. ", e);
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException closeException) {
					AppLogger.e(TAG, "unable to close writer. ", closeException);
				}
			}
			return ExchangeManager.EXPORT_RESULT.FAILED;
		}

		// Also returned after cancellation, because the loops only stop early and the file is
		// still closed.
		return ExchangeManager.EXPORT_RESULT.SUCCESSFUL;
	}

	/**
	 * Backup all DataObjects given in 'dataObject' list to a JSON file.
	 * 
	 * @param writer
	 *            - The writer to write content into.
	 * @throws IOException
	 *             if file can't be written.
	 */
	private void exportDataObjectsToJSON(Writer writer) throws IOException {
		// Starts with a comma because it follows the track location list. All groups are flattened
		// into one array.
		writer.write("\n,\"dataObjectList\":[\n");
		final Iterator<String> signalIterator = m_dataObjects.keySet().iterator();
		boolean firstDataObject = true;
		while (signalIterator.hasNext()) {
			// A null map throws here, which doInBackground reports as FAILED.
			final LinkedHashMap<Long, DataObject> dataObjectLinkedHashMap = m_dataObjects.get(signalIterator.next());
			Collection<DataObject> values = dataObjectLinkedHashMap.values();
			Iterator<DataObject> iterator = values.iterator();
			// Cancellation stops writing further objects. The closing bracket below is still
			// written.
			while (!isCancelled() && iterator.hasNext()) {
				DataObject dataObject = iterator.next();
				String json = JsonExporter.serializeDataObject(dataObject);
				// Separates each object from the previous one, also across groups.
				if (!firstDataObject) {
					writer.write("\n,");
				}
				writer.write(json);
				firstDataObject = false;
			}
		}

		writer.write("]\n");
		writer.flush();
	}

	/**
	 * Backup all TrackGPSLocations of the track in JSON format into the given
	 * file.
	 * 
	 * @param track
	 *            - track whose gps coordinates get backuped.
	 * @param writer
	 *            - The writer to write content into.
	 * @throws IOException
	 *             if file can't be written.
	 * @throws SQLException
	 *             if TrackLocations aren't readable from database.
	 */
	private void exportTrackLocationsToJSON(Track track, Writer writer)
			throws IOException, SQLException {

		writer.write("\n,\"trackLocationList\":[");
		final Iterator<Gps> trackLocations = track.getGpsList().iterator();
		// The finally block closes the array even when serializing a location throws, for example
		// on a null location. The exception still propagates and the export is reported as FAILED.
		try {
			boolean firstLocation = true;
			while (!isCancelled() && trackLocations.hasNext()) {
				Gps trackLocation = trackLocations.next();
				String json = JsonExporter.serializeTrackLocation(trackLocation);
				if (!firstLocation) {
					writer.write("\n,");
				}
				writer.write(json);
				firstLocation = false;
				// Flushes after each location, so written locations reach the writer even if the
				// loop is cut short.
				writer.flush();
			}
		} finally {
			writer.write("]\n");
			writer.flush();
		}
	}

	/**
	 * Create the file and initialize the writer.
	 * 
	 * @param fileExtension
	 *            - extension used for the file.
	 * @return a writer to write content into.
	 * @throws IOException
	 *             if file can't be created.
	 */
	private Writer createJSONFile(String fileExtension, boolean compressGZip)
			throws IOException {
		final Writer retvar = createWriter(fileExtension, compressGZip);

		// write JSON beginning
		if (retvar != null) {
			// Opening brace of the top-level object. closeJSONFileAndFlush writes the matching
			// brace.
			retvar.write("{\n");
			retvar.flush();
		}
		return retvar;
	}

	/**
	 * Backup the lap object into the json file in JSON format.
	 * 
	 * @param lapData
	 *            - the lap to be stored.
	 * @param writer
	 *            - the writer to write into the file.
	 * @throws IOException
	 *             if file can't be written.
	 */
	private void exportLapToJSON(Lap lapData, Writer writer)
			throws IOException {
		// Written first and with no leading comma. The track and data object sections each begin
		// with a comma, so they must come after this entry.
		writer.write("\"lap\":");
		String singleLap = JsonExporter.serializeLap(lapData);
		writer.write(singleLap);
		writer.flush();
	}

	/**
	 * Close the JSON structure and file and flush its content.
	 */
	private void closeJSONFileAndFlush(Writer writer) throws IOException {
		// close JSON.
		writer.write("}");
		closeWriter(writer);
	}

	/**
	 * Method that is called when export is finished.
	 */
	@Override
	protected void onPostExecute(ExchangeManager.EXPORT_RESULT result) {
		// The listener is optional.
		if (listener != null) {
			listener.onExportFinished(this, result);
		}

		AppLogger.e(TAG, "EXP!!!!!!!!!!! ONPOST: RESULT=" + result
				+ "!!!!!!!!!!!!!!!");
	}
}
