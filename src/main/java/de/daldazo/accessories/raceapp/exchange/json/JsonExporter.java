package de.daldazo.accessories.raceapp.exchange.json;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.Gps;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.util.Iterator;

/**
 * Provides methods to serialize various model objects into their JSON string
 * representation.
 *
 */
class JsonExporter {

	/**
	 * Serializes @param lap into its JSON string representation, including the
	 * underlying Rec and Track entries with the bounds of the Track's Gps entries.
	 * 
	 * @param lap
	 *            instance to serialize
	 * @return string containing the JSON representation.
	 */
	public static String serializeLap(Lap lap) {

		// Numbers are written unquoted. If a getter returns a null wrapper, StringBuffer appends
		// the text null, which reads as JSON null.
		StringBuffer buf = new StringBuffer();
		buf.append("{\n");
		buf.append("    \"id\":").append(lap.getId()).append(",\n");
		buf.append("    \"timestampStart\":").append(lap.getTimestampStart()).append(",\n");
		buf.append("    \"lapTime\":").append(lap.getLapTime()).append(",\n");
        buf.append("    \"mappingIdRef\":").append(lap.getMappingIdRef()).append(",\n");
        // No trailing comma. Optional members below add their own leading comma only when present.
        buf.append("    \"maxSpeed\":").append(lap.getMaxSpeed());

		if (lap.getRec() != null) {
			buf.append(",\n");
			// Nesting is lap, then recRef, then track. The track comes from the rec, not from the
			// lap.
			buf.append("\"recRef\":").append(serializeRec(lap.getRec()));
		}

		buf.append("}\n");

		return buf.toString();
	}

    /**
	 * Serialize a Rec object including its Track.
	 * 
	 * @param rec
	 *            - instance to serialize.
	 * @return string with JSON representation of the rec object.
	 */
	private static String serializeRec(Rec rec) {
		if (rec == null) {
			throw new IllegalArgumentException("can't process null object");
		}

		StringBuffer buf = new StringBuffer();
		buf.append("{\n");
		buf.append("    \"id\":").append(rec.getId()).append(",\n");
		buf.append("    \"timestampStart\":").append(rec.getTimestampStart()).append(",\n");
		buf.append("    \"timestampEnd\":").append(rec.getTimestampEnd());

		if (rec.getTrack() != null) {
			buf.append(",\n");
			buf.append("    \"track\":").append(serializeTrack(rec.getTrack()));
		}

		buf.append("}\n");
		return buf.toString();
	}

	/**
	 * Serialize a Track object including the bounds of its gps coordinates.
	 * 
	 * @param track
	 *            - instance to serialize.
	 * @return string with JSON representation of the track object.
	 */
	private static String serializeTrack(Track track) {
		if (track == null) {
			throw new IllegalArgumentException("can't process null object");
		}

		// Reloaded only for its gps list. Every field written below comes from the passed track.
		final Track dbTrack = TrackDao.loadTrackById(track.getId());
		LatLngBounds.Builder llbBuilder;
		LatLngBounds llb;
		LatLng neLoc = null;
		LatLng swLoc = null;

		// build the bounds (NE and SW) coordinate
		Iterator<Gps> iterator = dbTrack.getGpsList().iterator();
		final boolean hasPoint = iterator.hasNext();
		llbBuilder = new LatLngBounds.Builder();
        while (iterator.hasNext()) {
            final Gps coord = iterator.next();
            llbBuilder.include(new LatLng(coord.getLocation().getLatitude(), coord.getLocation().getLongitude()));
        }
		// The builder throws when no point was included, so the bounds are left out for a track
		// without gps entries.
		if (hasPoint) {
			llb = llbBuilder.build();
			neLoc = llb.northeast;
			swLoc = llb.southwest;
		}

		StringBuffer buf = new StringBuffer();
		buf.append("{\n");
        buf.append("    \"id\":").append(track.getId()).append(",\n");
        // Written divided by 1000, e.g. a stored 5230 becomes 5.23.
        buf.append("    \"distance\":").append(track.getDistance().doubleValue() / 1000.0).append(",\n");
        // Missing start values are written as 0, so they cannot be told apart from a real 0.
        buf.append("    \"startDirection\":").append(track.getStartDirection() != null ? String.valueOf(track.getStartDirection()) : "0").append(',').append("\n");
		buf.append("    \"startLongitude\":").append(track.getStartLongitude() != null ? String.valueOf(track.getStartLongitude()) : "0").append(',').append("\n");
        buf.append("    \"startLatitude\":").append(track.getStartLatitude() != null ? String.valueOf(track.getStartLatitude()) : "0").append(',').append("\n");

		// Compares the stored number with the enum ordinal, so reordering Track.TYPE changes which
		// tracks get finish fields. A null lap type throws here.
		if (track.getLapType().intValue() == Track.TYPE.DISTANCE.ordinal()) {
            buf.append("    \"finishDirection\":").append(track.getFinishDirection() != null ? String.valueOf(track.getFinishDirection()) : "0").append(',').append("\n");
			buf.append("    \"finishLongitude\":").append(track.getFinishLongitude() != null ? String.valueOf(track.getFinishLongitude()) : "0").append(',').append("\n");
            buf.append("    \"finishLatitude\":").append(track.getFinishLatitude() != null ? String.valueOf(track.getFinishLatitude()) : "0").append(',').append("\n");
		}

        // The name is escaped and placed between quotes. Null becomes an empty string.
        buf.append("    \"name\":").append(track.getName() != null ? "\""+escapeJson(track.getName())+"\"" : "\"\"").append(',').append("\n");
        buf.append("    \"lapType\":").append(track.getLapType());
		// The bounds come last, and each block adds its own leading comma.
		if (neLoc != null) {
			buf.append(",\n");
			buf.append("    \"neLat\":").append(neLoc.latitude).append(",\n");
            buf.append("    \"neLon\":").append(neLoc.longitude);
		}

		if (swLoc != null) {
			buf.append(",\n");
			buf.append("    \"swLat\":").append(swLoc.latitude).append(",\n");
            buf.append("    \"swLon\":").append(swLoc.longitude);
		}

		buf.append("}\n");
		return buf.toString();
	}

	/**
	 * Serialize a DataObject object. Url and DeviceUrl are included when
	 * present.
	 * 
	 * @param dataObject
	 *            - instance to serialize.
	 * @return string with JSON representation of the dataObject object.
	 */
	public static String serializeDataObject(DataObject dataObject) {
		if (dataObject == null) {
			throw new IllegalArgumentException("can't process null object");
		}

		StringBuffer buf = new StringBuffer();
		buf.append("{");
        buf.append("\"timestamp\":").append(dataObject.getTimestamp()).append(',').append("\n");
        // A null double is written as 0.0, and null strings or objects as "". objectValue is
        // written using its string form.
        buf.append("\"doubleValue\":").append(dataObject.getDoubleValue() != null ? dataObject.getDoubleValue().doubleValue() : 0.0).append(',').append("\n");
        buf.append("\"stringValue\":").append(dataObject.getStringValue() != null ? "\""+escapeJson(dataObject.getStringValue())+"\"" : "\"\"").append(',').append("\n");
        buf.append("\"objectValue\":").append(dataObject.getObjectValue() != null ? "\""+escapeJson(dataObject.getObjectValue().toString())+"\"" : "\"\"");

		// Optional members follow the same leading-comma rule as in serializeLap.
		if (dataObject.getUrl() != null) {
			buf.append(",\n");
			buf.append("\"url\":")
					.append(serializeDataObjectUrl(dataObject.getUrl()));
		}

        if (dataObject.getDeviceUrl() != null) {
            buf.append(",\n");
            buf.append("\"deviceUrl\":").append(serializeDeviceUrl(dataObject.getDeviceUrl()));
        }
		
		buf.append("\n}\n");
		return buf.toString();
	}

	/**
	 * Serialize a DataObjectUrl
	 * 
	 * @param dataObjectUrl
	 *            - instance to serialize.
	 * @return string with JSON representation of the DataObjectUrl object.
	 */
	private static String serializeDataObjectUrl(DataObjectUrl dataObjectUrl) {
		if (dataObjectUrl == null) {
			throw new IllegalArgumentException("can't process null object");
		}

		StringBuffer buf = new StringBuffer();
		buf.append("{")
            .append("\"signal\":").append(dataObjectUrl.getSignal() != null ? "\""+dataObjectUrl.getSignal()+"\"" : "\"\"")
            .append(",")
            .append("\"urlString\":").append("\"").append(dataObjectUrl.toString()).append("\"")
			.append("}");

		return buf.toString();
	}

	/**
	 * Serialize a DeviceUrl
	 * 
	 * @param deviceUrl
	 *            - instance to serialize.
	 * @return string with JSON representation of the DeviceUrl object.
	 */
	private static String serializeDeviceUrl(DeviceUrl deviceUrl) {
		if (deviceUrl == null) {
			throw new IllegalArgumentException("can't process null object");
		}

		StringBuffer buf = new StringBuffer();
		buf.append("{");
        buf.append("\"handler\":").append(deviceUrl.getHandler() != null ? "\"" + deviceUrl.getHandler() + "\"" : "\"\"").append(",");
        buf.append("\"port\":").append(deviceUrl.getPort()).append(",");
        // Written as the enum ordinal. Null is written as 0, the same as the first constant.
        buf.append("\"connectionType\":").append(deviceUrl.getConnectionType() != null ? String.valueOf(deviceUrl.getConnectionType().ordinal()) : 0).append(",");
        buf.append("\"urlString\":").append("\"").append(deviceUrl.toString()).append("\"").append("");
		buf.append("}\n");

		return buf.toString();
	}

	/**
	 * Serialize a Gps object into a JSON string representation.
	 * 
	 * @param gps
	 *            - instance to serialize.
	 * @return string with JSON representation of the gps object.
	 */
	public static String serializeTrackLocation(Gps gps) {
		// Null input throws. In an export this ends the location list early and the task reports
		// FAILED.
		if (gps == null || gps.getLocation() == null) {
			throw new IllegalArgumentException(
				"can't process null object or gps with null location");
		}

		StringBuffer buf = new StringBuffer();
		buf.append("{\n");
		// The whole location is written as one quoted string. Its format is whatever
		// GpsHandler.locationToSentence produces.
		buf.append("\"location\":").append("\"").append(GpsHandler.locationToSentence(gps.getLocation())).append("\"")
		.append("    }\n");

		return buf.toString();
	}

	private static String escapeJson(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append("\\u00").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xF, 16));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
