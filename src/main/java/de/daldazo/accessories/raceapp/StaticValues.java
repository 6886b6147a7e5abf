package de.daldazo.accessories.raceapp;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

/**
 * Preference keys for RApp.getSettings, plus fixed app constants.
 */
public class StaticValues {
	/**
	 * Design ids run from 0 to DESIGN_COUNT - 1; DESIGN_VW, declared below the count, is the last
	 * one.
	 */
	public static final int DESIGN_VWR = 0;
	public static final int DESIGN_GTI = 1;
	public static final int DESIGN_COUNT = 3;
	public static final int DESIGN_VW = 2;

	/**
	 * preference values in RApp.Settings
	 */
	public static final String DESIGN = "design";
	/**
	 * Renaming any key string below makes previously stored values unreadable under the new name.
	 */
	public static final String IS_METRIC = "isMetric";
	public static final String IS_METRIC_MODE_FOR_ACC_SCREEN = "metricModeForAcc";
	public static final String LOG_BOX_ADDRESS = "logBoxAddress";
	public static final String GPS_SOURCE_ADDRESS_R = "gpsSourceAddress";
	public static final String LAST_COCKPIT_SCREEN_TAG = "LastCockpitScreen";
	public static final String LAP_RECORDER_TYPE = "lapRecorderType";
	public static final String IS_SOUND_ENABLED = "isSoundEnabled";
	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String BACKUP_NAME = "backup.rapp";
	/**
	 * Includes the leading dot, so it is appended directly to a base name.
	 */
	public static final String FILE_POSTFIX = ".vwlap";
	public static final String VIN = "vin";
	public static final String VIN_UNKNOWN = "unknown";

	// whether the dialog (video + gps merge) will appear
	public static final String DO_NOT_SHOW_AGAIN = "doNotShowAgain";
	// whether to use the microphone
	public static final String ENABLE_VIDEO_MICROPHONE = "enableVideoMicrophone";
	// enable video checkbox
	public static final String ENABLE_VIDEO = "enableVideo";
	// select video and data storage on primary or secondary device memory
	public static final String VIDEO_MEMORY = "videoMemory";

	public static final String VIDEO_RESOLUTION = "videoResolution";
	public static final String DEFAULT_VIDEO_FORMAT = ".mp4";
	//time slot for diagrams
	public static final String GRAPH_TIME_SLOT = "graphZoomRate";

	public static final String VIDEO_LOCATION = "videoLocation";
	// shows that a setting has been changed
	public static final String DESIGN_CHANGED = "designChanged";
	// place, where the instruments ship
	public static final String INSTRUMENT_POSITION_CENTER = "InstrumentPositionCenter";
	public static final String INSTRUMENT_POSITION_RIGHT = "InstrumentPositionRight";
	public static final String INSTRUMENT_POSITION_LEFT = "InstrumentPositionLeft";
	public static final String IS_HIGH_RANGE_BOOST_PRESSURE = "isHighRangeBoostPressure";

	/**
	 * pre defined CCL URLs
	 */
	public static final DataObjectUrl GeoLocationUrl = new DataObjectUrl("CCL://GeoLocation");
	public static final DataObjectUrl TripOdomaterUrl = new DataObjectUrl("CCL://TripOdometer");

	/**
	 * pre defined CCL constant values
	 */
	public static final String ENVIRONMENT_SECONDARY_STORAGE      = "SECONDARY_STORAGE";

	// locale environment
	public static final String LOCALE = "LOCALE";
	// life cycle
	public static final String LIFECYCLE_TAG = "LifeCycle";
	public static final String EXTRA_RESTART_ACTIVITY = "restart";
	/**
	 * Request code for the Bluetooth enable result; it must differ from other request codes
	 * handled by the same activity.
	 */
	public static final int REQUEST_ENABLE_BT = 2;
	public static final Double MIN_VEHICLE_SPEED = 1.9;
	public static final int WAIT_TIME_FOR_PREVIEW = 3000;
}
