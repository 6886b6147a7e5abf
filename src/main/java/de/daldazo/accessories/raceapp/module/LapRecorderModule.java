/*
 * Runs a map-based track and lap recorder as a single shared instance: it subscribes to vehicle
 * speed and GPS signals, moves start, finish, current and reference markers on the map, and
 * forwards positions to a LapManager. In track-recorder mode it also draws the driven path as a
 * polyline. onStartRecording, onStartLap, onFinishLap, onFinishTrackRecording and
 * onFinishRecording create the Track, Rec and Lap rows and the "Start" and "Stop" markers in the
 * database. abortRecording deletes them again. These methods share the timestamps, the record, lap
 * and track fields and lapDistance, so the map views, executor and LapManager have to be set
 * before recording starts, and init has to run before initInRecordingMode. Optional video
 * recording and its preview are driven through a VideoController, which also watches how much
 * recording time is left on storage.
 */
package de.daldazo.accessories.raceapp.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.StaticValues;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.exception.TrackException;
import de.daldazo.accessories.raceapp.present.fragment.BasicFragment;
import de.daldazo.accessories.raceapp.present.fragment.LapRecorderFragment;
import de.daldazo.accessories.raceapp.present.view.TimerView;
import de.daldazo.accessories.raceapp.store.PersistenceHandlerImpl;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LatLngUtils;
import de.daldazo.accessories.raceapp.utils.TimeUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;
import de.daldazo.accessories.raceapp.utils.video.VideoController;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Implements IDataSubscription so that the car connectivity manager delivers the subscribed
 * signals to handleDataSubscription.
 */
public class LapRecorderModule implements IDataSubscription {
    /**
     * Mode value for setType: records a new track, drawing the path and fitting the camera to it.
     */
    public static final String TRACK_RECORDER = "trackRecorder";
    /**
     * Mode value for setType: drives laps on a track that already exists, shows a reference marker
     * and updates the ghost in the fragment.
     */
    public static final String LAP_RECORDER = "lapRecorder";
    private static final int DEFAULT_ROTATION = 0xdeadbeef;
    private static final String TAG = LapRecorderModule.class.getSimpleName();

    /**
     * Signal names subscribed in init, one listener registration per name; handleDataSubscription
     * branches on exactly these two names.
     */
    private static final ArrayList<String> subscribeDataObjects = new ArrayList<String>() {
        {
            add("DisplayedVehicleSpeed");
            add("GeoLocation");
        }
    };
    /**
     * Path points of the current track recording; recreated by basicInit, cleared at each lap
     * start and at the end of recording, and used as the polyline's point list.
     */
    private static List<LatLng> latLngs;
    private static VideoController videoController;
    //Minimum value of Video left time which forces system automatically turns off the recording
    private static final int MINIMUM_VIDEO_RECORD_LEFT_TIME = 2;
    //Turns to red when the left time reaches the limit
    private static final int VIDEO_LEFT_TIME_RED_LIMIT = 30;
    //Shows the left time when under a certain time value
    private static final int VIDEO_LEFT_TIME_SHOWING_LIMIT = 30;
    /**
     * Number of non-zero headings averaged for the start marker's rotation before
     * monitorStartRotation stops collecting; also the size of startRotationSamples.
     */
    private static final int NUMBER_OF_SAMPLES_FOR_ROTATION_APPROX = 10;
    /**
     * Upper bound of GPS updates inspected for the start heading; after this many updates the mean
     * is taken from whatever samples were collected.
     */
    private static final int MAX_NUMBER_OF_SAMPLES = 50;
    /**
     * Delay in milliseconds (10 s) after a recording or lap start, after which the video preview
     * is hidden automatically.
     */
    public static final long HIDE_PREVIEW_DELAY = 10 * 1000;
    /**
     * Static, so it keeps its value across init calls until destroy resets it to 0;
     * handleDataSubscription draws the track only while it is above 0.
     */
    private static long startRecordingTimestamp = 0;
    private String type = TRACK_RECORDER;
    /**
     * Holds up to NUMBER_OF_SAMPLES_FOR_ROTATION_APPROX headings; deliveredRotationSamplesCounter
     * is the fill index, and the mean is taken as soon as it reaches the array length, so the
     * index never passes the end.
     */
    private final float[] startRotationSamples = new float[NUMBER_OF_SAMPLES_FOR_ROTATION_APPROX];
    /**
     * Counts down once per GPS update while the start heading is being estimated; at 0 the
     * estimate is finished with the samples collected so far.
     */
    private int startRotationMaxTestDataDownCounter = MAX_NUMBER_OF_SAMPLES;
    private LapRecorderFragment lapRecorderFragment;
    private final DatabaseManager databaseManager = DatabaseManager.getInstance();
    private Marker startPosition, currentPosition, referencePosition, finishPosition;
    private boolean recording;
    private PersistenceHandlerImpl persistenceHandler;
    private TimerView recordingTimeDisplay;
    private ImageView recordingIcon;
    private Track track;
    /**
     * Set once the start marker's rotation has been averaged; reset in onStartRecording so each
     * recording estimates it again.
     */
    private boolean startRotationCalculated = false;
    private int deliveredRotationSamplesCounter = 0;
    private final CarConnectManager carConnectManager = CarConnectManager.getInstance();
    private LapManager lapTrackerModule;
    /**
     * Start time of the current lap. It is set by onStartLap, or in onStartRecording from
     * startRecordingTimestamp, and used to work out the lap time and the end timestamp.
     */
    private long startLapRecordingTimestamp = 0;
    /**
     * After onFinishLap this holds the absolute end timestamp, not the lap duration; updateRec and
     * persistRecord store it as the record's end.
     */
    private long endRecordingTimestamp = 0;
    private Rec record;
    private Lap lap;
    private Activity context;
    private String recordTitle;
    private PolylineOptions polylineOptions = null;
    private GoogleMap mapView;
    private ExecutorService executor;
    private Polyline polyline;
    private ImageButton cameraButton;
    private long videoStartRecording = 0;
    private boolean firstVideoLeftTimeDialogShown = false;
    private boolean secondVideoLeftTimeDialogShown = false;
    private AlertDialog videoLeftTimeDialog;
    /**
     * Offset handed to the recording timer. onStartLap sets it to wall-clock time minus the lap
     * timestamp, and onStartRecording turns the value set before it into now minus that value.
     */
    private long startLapOffset = 0;
    private ImageView videoStorage;
    private TextView videoStorageText;
    /**
     * True between onStartLap and a lap finish, an abort or the end of recording.
     */
    public boolean isInLap = false;
    /**
     * Wall-clock time after which handleDataSubscription hides the preview. The value -1 means no
     * hide is pending, and a new deadline is only set when none is pending.
     */
    private long hidePreviewTimestamp = -1;
    /**
     * First lap start seen since the last reset; set only while it is still 0, and moved to the
     * current lap start by resetLastStartLapRecordingTimestamp.
     */
    private long lastStartLapRecordingTimestamp;
    /**
     * lapDistance is the GeoLocation object's double value minus lapDistanceStart, which is
     * captured at each lap or recording start; persistTrack stores it as the track distance.
     */
    private float lapDistanceStart;
    private float lapDistance;
    /**
     * Trip-odometer reading that must be passed before positions are forwarded to the lap manager
     * again; a negative value means no lock is active.
     */
    private float _tripOdometerLapStartLock = -1;
    /**
     * Added to the trip-odometer reading at recording start to form the lock. For example, a
     * reading of 1200 gives a lock of 1250, and positions are forwarded again once the reading
     * exceeds 1250.
     */
    public final float kTripOdometerLockDistance = 50;

    public long getStartRecordingTimestamp() {
        return startRecordingTimestamp;
    }

    /**
     * After this, the next track point creates a new PolylineOptions and a new polyline on the
     * map.
     */
    public void resetPolylineOptions() {
        polylineOptions = null;
    }


    /**
     * Highest displayed speed seen since the last persisted lap; persistLap stores it in the Lap
     * and resets it to 0.
     */
    private Double fastestSpeed = 0.0;
    /**
     * Timestamp of the last GeoLocation object, compared against later objects to detect a GPS gap
     * longer than 1.5 s.
     */
    private long lastGpsTimestamp = 0;
    private int colorResourceId = R.color.trackrecorder_position;
    private final Handler handler = new Handler();
    /**
     * Placeholder position for markers created before any fix; initInRecordingMode checks for it
     * to decide whether the finish marker is shown.
     */
    private final LatLng dummyPos = new LatLng(-1, -1);
    /**
     * While the vehicle is slower than the minimum speed, this task feeds the last GPS object back
     * through handleDataSubscription and then posts itself again every second. Removing it from
     * the handler stops the loop.
     */
    private Runnable updateReferenceTask = new Runnable() {
        public void run() {
            AppLogger.d(TAG, "Vehicle Speed < MIN_VEHICLE_SPEED");
            handleDataSubscription(getLastGeoLocation());
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Last GeoLocation object received. It supplies the start position and heading in
     * onStartRecording, the finish position in onFinishTrackRecording and the repeated update in
     * updateReferenceTask.
     */
    private DataObject lastConsumedDataObject;

    public Track getTrack() {
        return track;
    }

    /**
     * Returns the instance held by LazyHolder, so every caller shares the same module and its
     * state.
     */
    public static LapRecorderModule getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Rebuilds the module's views for the current screen while a recording is running. It
     * recreates the start, finish and current markers on the new map using the positions and
     * rotations of the markers from the previous init, so init must have run before.
     */
    public void initInRecordingMode(Activity context, ImageView recordingIcon, ImageButton cameraButton,
                                    TimerView recordingTime, SurfaceView surfaceView, ImageView videoStorage, TextView videoStorageText,
                                    GoogleMap map) {
        basicInit(context, recordingIcon, cameraButton, recordingTime, surfaceView, videoStorage, videoStorageText,
                map);

        // Recording sign is hidden until recording event listener is fired
        recordingIcon.clearAnimation();
        recordingIcon.setVisibility(View.INVISIBLE);

        // The start marker is centre-anchored and always visible, and it keeps the heading already
        // estimated for it.
        startPosition = createMarker(startPosition.getPosition(), R.drawable.icon_start, false, true, startPosition.getRotation());
        // The finish marker stays hidden while the finish marker from the previous init still sits
        // at the placeholder position; otherwise it is recreated visible.
        if (finishPosition.getPosition().equals(dummyPos)) {
            finishPosition = createMarker(finishPosition.getPosition(), R.drawable.icon_ziel, true, true, finishPosition.getRotation());
        } else {
            finishPosition = createMarker(finishPosition.getPosition(), R.drawable.icon_ziel, true, false, finishPosition.getRotation());
        }
        currentPosition = createMarker(currentPosition.getPosition(), R.drawable.icon_position, true, true, currentPosition.getRotation());
        try {
            AppLogger.d(TAG,"start setTrack: " + track);
            // A failing setTrack is only logged, so the view is still rebuilt without lap
            // detection for the track.
            lapTrackerModule.setTrack(track, true);
            AppLogger.d(TAG,"stop setTrack: " + track);
        } catch (TrackException e) {
            AppLogger.e(TAG, "Setting Track failed: " + e.getMessage());
        }
    }

    /**
     * Shared setup for both init variants. It stores the views, creates a fresh path list and a
     * new VideoController from the app settings, and shows the camera button only when video is
     * enabled.
     */
    private void basicInit(Activity context, ImageView recordingIcon, ImageButton cameraButton,
                           TimerView recordingTime, SurfaceView surfaceView, ImageView videoStorage, TextView videoStorageText,
                           GoogleMap map) {
        this.context = context;
        this.recordingIcon = recordingIcon;
        this.cameraButton = cameraButton;
        this.recordingTimeDisplay = recordingTime;
        this.videoStorage = videoStorage;
        this.videoStorageText = videoStorageText;
        this.mapView = map;

        ViewUtils.generateStateSelector(cameraButton, "image");
        ViewUtils.generateStateSelector(videoStorage, "image");

        // The path list is replaced rather than cleared, so a polyline from an earlier map does
        // not share the new list.
        latLngs = new ArrayList<>();

        SharedPreferences settings = RApp.getSettings();

        // A new controller is created on every init; destroy and abortVideoRecording release the
        // camera and recorder of the current one.
        videoController = new VideoController(settings);
        if (videoController.isVideoEnabled()) {
            cameraButton.setVisibility(View.VISIBLE);
            // Recording sign is hidden until recording event listener is fired
            recordingIcon.setVisibility(View.INVISIBLE);

            // The preview is started only when more than MINIMUM_VIDEO_RECORD_LEFT_TIME * 60
            // seconds of recording time remain, so with exactly 120 s left the button starts
            // deactivated.
            double leftRecordTime = videoController.calculateRestRecordTime();
            AppLogger.d(TAG, "leftRecordTime = " + leftRecordTime);
            // This compares the controller's raw value, in seconds, against the minimum in seconds.
            if (leftRecordTime > MINIMUM_VIDEO_RECORD_LEFT_TIME * 60) {
                calculateRestRecordTime();
                int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
                videoController.setSurfaceView(surfaceView);
                videoController.setRotation(rotation);
                cameraButton.setActivated(true);
                showPreview();

            } else {
                cameraButton.setActivated(false);
                hidePreview();
            }

            // The camera button toggles the preview, and its activated state always mirrors
            // whether the preview is being shown.
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (videoController.isShowPreview()) {
                        hidePreview();
                        cameraButton.setActivated(false);
                    } else {
                        showPreview();
                        cameraButton.setActivated(true);
                    }
                }
            });
        } else {
            cameraButton.setVisibility(View.GONE);
        }
    }

    /**
     * Setup for a new session: creates hidden markers at the placeholder position and subscribes
     * this module to each signal in subscribeDataObjects.
     */
    public void init(Activity context, ImageView recordingIcon, ImageButton cameraButton,
                     TimerView recordingTime, SurfaceView surfaceView, ImageView videoStorage, TextView videoStorageText,
                     GoogleMap map) {
        basicInit(context, recordingIcon, cameraButton, recordingTime, surfaceView, videoStorage, videoStorageText, map);

        // The current-position icon comes from the theme attribute icon_position, falling back to
        // the default drawable; the TypedArray is recycled right after it is read.
        TypedArray typedArray = context.obtainStyledAttributes(new int[] { R.attr.icon_position });

        // Start, finish and current markers all start hidden at dummyPos with rotation -1 until
        // real positions arrive.
        startPosition = createMarker(dummyPos, R.drawable.icon_start, false, false, -1.0f);
        finishPosition = createMarker(dummyPos, R.drawable.icon_ziel, true, false, -1.0f);
        currentPosition = createMarker(dummyPos, typedArray.getResourceId(0, R.drawable.icon_position), true, false, -1.0f);
        typedArray.recycle();

        AppLogger.d(TAG, "subscribeDataListener: " + subscribeDataObjects.size() );
        // One subscription per signal name, so each speed and GPS message reaches
        // handleDataSubscription.
        for(String signal: subscribeDataObjects) {
            carConnectManager.subscribeDataListener(this, signal);
        }

        // reset tripodometer lap start lock value
        CarConnectManager.getInstance().getCachedDataObject(StaticValues.TripOdomaterUrl);
        // Clears any trip-odometer lock left from a previous session, so positions are forwarded
        // to the lap manager at once.
        _tripOdometerLapStartLock = -1;
    }

    public void setLapTrackerModule(LapManager lapTrackerModule) {
        this.lapTrackerModule = lapTrackerModule;
    }

    public void setRecordingTimeDisplay(TimerView recordingTimeDisplay) {
        this.recordingTimeDisplay = recordingTimeDisplay;
    }

    /**
     * Finishes the lap using the timer's stop value added to the lap start timestamp as the end
     * timestamp.
     */
    public void onFinishLap() {
        onFinishLap(recordingTimeDisplay.stopIndependentTimer() + startLapRecordingTimestamp);
    }

    /**
     * Closes a lap at the given timestamp: it stamps and persists the cached signals, stops the
     * timer and the data recording, shows the lap time and writes a "Stop" marker. It creates the
     * Rec on the first lap and a Lap row once per lap.
     */
    public void onFinishLap(long timestamp) {
        AppLogger.d(TAG, "onFinishLap");
        int mappingId = carConnectManager.getMappingId();
        // Cached signal values are stamped 1 ms before the end, so they fall inside the lap,
        // before the "Stop" marker at the timestamp itself.
        persistCachedDataObjects(timestamp-1);
        isInLap = false;
        recordingTimeDisplay.stopIndependentTimer();
        carConnectManager.stopRecording();

        // Shown value is the lap duration. For example, a lap start of 10000 and a timestamp of
        // 95000 display 85000; the next step overwrites the field with the absolute 95000.
        endRecordingTimestamp = timestamp - startLapRecordingTimestamp;
        recordingTimeDisplay.displayTime(endRecordingTimestamp);
        AppLogger.d(TAG, "displayTime: " + endRecordingTimestamp);

        endRecordingTimestamp = timestamp;


        // The Rec is created only once per recording, because onStartRecording resets record to
        // null; later laps attach to the same Rec.
        if (record == null) {
            persistRecord();
        }

        // onStartLap and onStartRecording set lap to null, so exactly one Lap row is written for
        // each lap started.
        if (lap == null) {
            persistLap();
        }

        AppLogger.d(TAG, "endRecordingTimestamp: " +  mappingId + " " + endRecordingTimestamp);
        databaseManager.createMarker(mappingId, "Stop", endRecordingTimestamp);

    }

    /**
     * Takes the latest cached value of six vehicle signals, sets each value that exists to the
     * given timestamp and passes all six to the persistence handler under the current mapping id,
     * so every lap boundary has a value for each signal.
     */
    private void persistCachedDataObjects(long timestamp) {
        int mappingId = carConnectManager.getMappingId();
        DataObject engineTorque = carConnectManager.getCachedDataObject("EngineTorque", null);
        DataObject boostPressure = carConnectManager.getCachedDataObject("BoostPressure", null);
        DataObject brakingPressure = carConnectManager.getCachedDataObject("BrakingPressure", null);
        DataObject lateralAcceleration = carConnectManager.getCachedDataObject("LateralAcceleration", null);
        DataObject longitudinalAcceleration = carConnectManager.getCachedDataObject("LongitudinalAcceleration", null);
        DataObject displayedVehicleSpeed = carConnectManager.getCachedDataObject("DisplayedVehicleSpeed", null);

        AppLogger.d(TAG, "get "+engineTorque);
        AppLogger.d(TAG, "get "+boostPressure);
        AppLogger.d(TAG, "get "+brakingPressure);
        AppLogger.d(TAG, "get "+lateralAcceleration);
        AppLogger.d(TAG, "get "+longitudinalAcceleration);
        AppLogger.d(TAG, "get "+displayedVehicleSpeed);

        if(engineTorque != null) engineTorque.setTimestamp(timestamp);
        if(boostPressure != null) boostPressure.setTimestamp(timestamp);
        if(brakingPressure != null) brakingPressure.setTimestamp(timestamp);
        if(lateralAcceleration != null) lateralAcceleration.setTimestamp(timestamp);
        if(longitudinalAcceleration != null) longitudinalAcceleration.setTimestamp(timestamp);
        if(displayedVehicleSpeed != null) displayedVehicleSpeed.setTimestamp(timestamp);

        // All six objects are handed over even when the cache had none; a null object is passed
        // through to handlePersistence unchanged.
        persistenceHandler.handlePersistence(mappingId, engineTorque);
        persistenceHandler.handlePersistence(mappingId, boostPressure);
        persistenceHandler.handlePersistence(mappingId, brakingPressure);
        persistenceHandler.handlePersistence(mappingId, lateralAcceleration);
        persistenceHandler.handlePersistence(mappingId, longitudinalAcceleration);
        persistenceHandler.handlePersistence(mappingId, displayedVehicleSpeed);

    }

    /**
     * Starts a new lap at the given timestamp: data recording restarts under the last mapping id,
     * the lap distance and path are reset, the timer is restarted and a "Start" marker is written.
     */
    public void onStartLap(long timestamp) {
        AppLogger.d(TAG, "onStartLap");
        carConnectManager.setPersitanceHandler(persistenceHandler);
        // Recording resumes under DataObjDao's last mapping id, and the persistence handler is
        // registered before it so that the recorded data reaches it.
        carConnectManager.startRecording(DataObjDao.getLastMappingId());
        isInLap = true;
        lapDistance = 0;
        // The lap distance baseline is taken from the cached GeoLocation object's double value,
        // the same value that handleDataSubscription subtracts it from.
        lapDistanceStart = CarConnectManager.getInstance().getCachedDataObject(StaticValues.GeoLocationUrl).getDoubleValue().floatValue();
        latLngs.clear();
        // Clearing lap lets onFinishLap persist a new Lap row for this lap.
        lap = null;

        // The offset is now minus the lap timestamp. For example, a lap timestamp 300 ms in the
        // past gives an offset of 300, which the timer starts from.
        startLapOffset = System.currentTimeMillis() - timestamp;
        AppLogger.d(TAG,"startLapOffset: " + startLapOffset);
        recordingTimeDisplay.startIndependentTimer(startLapOffset);

        startLapRecordingTimestamp = timestamp;
        // Remembers only the first lap start until resetLastStartLapRecordingTimestamp moves it.
        if(lastStartLapRecordingTimestamp == 0){
            lastStartLapRecordingTimestamp = startLapRecordingTimestamp;
        }
        AppLogger.d(TAG,"startLapRecordingTimestamp: " +  carConnectManager.getMappingId() + " " + startLapRecordingTimestamp);
        databaseManager.createMarker(carConnectManager.getMappingId(), "Start", startLapRecordingTimestamp);
        // Schedules the automatic preview hide 10 s from now, unless a hide is already pending.
        if (hidePreviewTimestamp == -1) {
            hidePreviewTimestamp = System.currentTimeMillis() + HIDE_PREVIEW_DELAY;
        }
        // The cached signal values are stamped with the lap start, so the new lap begins with a
        // value for each signal.
        persistCachedDataObjects(startLapRecordingTimestamp);
    }

    /**
     * Ends a track recording. It stores the last GPS object, moves the finish marker there with
     * its heading, persists the track as a distance track with its record and lap, and then
     * switches the fragment to the lap view on the handler's thread.
     */
    public void onFinishTrackRecording() {
        DataObject lastGeoPosition = null;
        if(lastConsumedDataObject != null) {
            AppLogger.d(TAG, "lastConsumedDataObject: " + lastConsumedDataObject);
            lastGeoPosition = lastConsumedDataObject;
            // The last GPS fix is written as a data object under the current mapping id, so the
            // stored data ends at the finish position.
            DataObjDao.insertDataObj(new DataObj(carConnectManager.getMappingId(), lastConsumedDataObject), null);
        }

        if (lastGeoPosition != null) {
            LatLng latLng = LatLngUtils.getInstance().parseLatLng(lastGeoPosition);
            float rotation = LatLngUtils.getInstance().parseRotation(lastGeoPosition);
            // The finish marker takes the last position and heading and is made flat and
            // centre-anchored, like the start marker.
            updateMarker(finishPosition, latLng, true, false, true, rotation);
            finishPosition.setAnchor(0.5f, 0.5f);
            finishPosition.setFlat(true);
        }

        // If persistTrack throws because track or startPosition is null, persistRecord and
        // onFinishLap are skipped and the error is only logged. Because persistRecord sets record
        // first, onFinishLap does not create a second Rec.
        try {
            persistTrack(Track.TYPE.DISTANCE.ordinal());
            persistRecord();
            onFinishLap();
        } catch (IllegalArgumentException e) {
            AppLogger.e(TAG, e.getMessage(), e);
            AppLogger.e(TAG, "onFinishTrackRecording() can not be finished");
        }

        // hand the persisted track over to the fragment and switch to the lap view
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (lapRecorderFragment != null) {
                    lapRecorderFragment.setTrack(track);
                    lapRecorderFragment.switchToLapView(false);
                }
            }
        });
    }

    /**
     * Ends the whole recording: it stops data and video recording, writes the end time into the
     * existing Rec, releases the orientation lock and drops the persistence handler. It does not
     * create the Rec or Lap rows itself; onFinishLap does that.
     */
    public void onFinishRecording() {
        AppLogger.d(TAG, "onFinishRecording");
        recording = false;
        isInLap = false;
        carConnectManager.stopRecording();
        latLngs.clear();

        // Stores endRecordingTimestamp, the end time set by the last onFinishLap, as the Rec's end
        // time.
        updateRec();


        if (videoController != null) {
            videoController.stopRecording();
            recordingIcon.clearAnimation();
            recordingIcon.setVisibility(View.INVISIBLE);
        }
        // Undoes the lockOrientation call made in onStartRecording.
        ViewUtils.releaseOrientationLock(context);
        if (persistenceHandler != null) {
            persistenceHandler.setTrack(null);
        }
        persistenceHandler = null;
        hidePreviewTimestamp = -1;
    }

    /**
     * Does nothing when no Rec was persisted, as happens when no lap was finished.
     */
    private void updateRec(){
        if(record != null){
            record.setTimestampEnd(endRecordingTimestamp);
            RecDao.insertOrUpdateRec(record);
        }
    }

    /**
     * Starts a recording. It resets the record, lap and heading-estimation state, locks the screen
     * orientation, starts the timer and creates a new persistence handler. In track-recorder mode
     * it also places the start marker and creates the Track. Then it starts data and optional
     * video recording and writes the first "Start" marker.
     */
    public void onStartRecording() {
        AppLogger.d(TAG, "onStartRecording");
        recording = true;
        lap = null;
        record = null;
        startRotationCalculated = false;
        deliveredRotationSamplesCounter = 0;
        startRotationMaxTestDataDownCounter = MAX_NUMBER_OF_SAMPLES;

        ViewUtils.lockOrientation(context);

        // Turns the offset set beforehand (through setStartLapOffset or by an earlier lap) into
        // now minus that value before it is handed to the timer.
        startLapOffset = System.currentTimeMillis() - startLapOffset;
        AppLogger.d(TAG,"startLapOffset: " + startLapOffset);

        // The value returned by the timer becomes startRecordingTimestamp, which also names the
        // video file and is copied into startLapRecordingTimestamp.
        startRecordingTimestamp = recordingTimeDisplay.startIndependentTimer(startLapOffset);
        persistenceHandler = new PersistenceHandlerImpl();
        AppLogger.d(TAG, "lapTrackerModule: " + lapTrackerModule);
        AppLogger.d(TAG, "type: " + type);
        // Only the track recorder with a lap manager creates a new Track here; the lap recorder
        // uses the track set through setType.
        if (lapTrackerModule != null && type.equals(TRACK_RECORDER)) {
            // The start position and heading come from the last GPS object received through
            // handleDataSubscription.
            float rotation = LatLngUtils.getInstance().parseRotation(lastConsumedDataObject);
            AppLogger.d(TAG, "Initial rotation: " + rotation);
            lapDistance = 0;
            lapDistanceStart = CarConnectManager.getInstance().getCachedDataObject(StaticValues.GeoLocationUrl).getDoubleValue().floatValue();
            updateMarker(startPosition, LatLngUtils.getInstance().parseLatLng(lastConsumedDataObject), true, true, true, rotation);
            startPosition.setFlat(true);
            AppLogger.d(TAG, "updateMarker: " + startPosition);

            Location startLocation = new Location("Start");
            startLocation.setLatitude(startPosition.getPosition().latitude);
            startLocation.setLongitude(startPosition.getPosition().longitude);
            // The start marker's rotation becomes the bearing of the start Location, which
            // createTrack stores as the track's start direction.
            startLocation.setBearing(startPosition.getRotation());
            AppLogger.d(TAG, "createTrack: " + startLocation);
            createTrack(startLocation);
            // Sets the trip-odometer lock, so the lap manager receives no positions until the car
            // has moved kTripOdometerLockDistance beyond the start reading. Without a cached
            // reading no lock is set.
            DataObject tripOdometer = CarConnectManager.getInstance().getCachedDataObject(StaticValues.TripOdomaterUrl);
            if (tripOdometer != null) {
                _tripOdometerLapStartLock = tripOdometer.getDoubleValue().floatValue() + kTripOdometerLockDistance;
            } else {
                AppLogger.d(TAG, "ERROR: no TripOdometer from LogBox");
            }

            // The persistence handler is linked to the new track, which persistTrack and
            // onFinishRecording unlink again.
            persistenceHandler.setTrack(track);

            try {
                AppLogger.d(TAG, "start setTrack: " + track);
                lapTrackerModule.setTrack(track, true);
                AppLogger.d(TAG, "stop setTrack: " + track);
            } catch (TrackException e) {
                AppLogger.e(TAG, "Setting Track failed: " + e.getMessage());
            }
        }

        // The handler is registered before recording starts, so the recorded data goes to the new
        // handler.
        carConnectManager.setPersitanceHandler(persistenceHandler);
        AppLogger.d(TAG, "start startRecording");
        carConnectManager.startRecording(DataObjDao.getLastMappingId());
        AppLogger.d(TAG, "finish startRecording");
        // The starting fix is put at the front of the path, so the polyline begins at the start
        // position.
        latLngs.add(0, LatLngUtils.getInstance().parseLatLng(lastConsumedDataObject));
        DataObjDao.insertDataObj(new DataObj(carConnectManager.getMappingId(), lastConsumedDataObject), null);
        AppLogger.d(TAG, "start Recording: " + new Date());

        // start video recording if it is enabled
        if (videoController != null && videoController.isVideoEnabled()) {
            // Video recording starts on the executor rather than the calling thread; setExecutor
            // must have been called when video is enabled. The file name carries the recording
            // start timestamp.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    videoController.startRecording("VWRA-" + startRecordingTimestamp);
                    AppLogger.d(TAG, "start VideoRecording");
                }
            });
        }

        // The first lap starts at the recording start, so the first lap's time is measured from
        // here.
        startLapRecordingTimestamp = startRecordingTimestamp;
        databaseManager.createMarker(carConnectManager.getMappingId(), "Start", startRecordingTimestamp);
        AppLogger.d(TAG, "onStartRecording ready");

        if (hidePreviewTimestamp == -1) {
            hidePreviewTimestamp = System.currentTimeMillis() + HIDE_PREVIEW_DELAY;
        }
        persistCachedDataObjects(startLapRecordingTimestamp);
        // Posted to the handler so the storage display and recording icon are updated after the
        // video start has been requested; they are shown only if the controller already reports
        // that it is recording.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoController != null && videoController.isVideoEnabled()) {
                    calculateRestRecordTime();
                    if (videoController.isRecordingVideo()) {
                        videoStorage.setVisibility(View.VISIBLE);
                        videoStorageText.setVisibility(View.VISIBLE);
                        recordingIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Starts the preview on the handler's thread if it is not already shown; any exception is
     * logged instead of being passed on.
     */
    public void showPreview() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!videoController.isShowPreview()) {
                        videoController.startPreview();
                    }
                } catch (Exception e) {
                    AppLogger.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Stops the preview on the handler's thread, only when a controller exists and the preview is
     * shown.
     */
    public void hidePreview() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoController != null && videoController.isShowPreview()) {
                    videoController.stopPreview();
                }
            }
        });
    }

    /**
     * Starts the preview again only when the controller still reports it as shown, for example
     * after the surface was recreated.
     */
    public void restorePreview() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoController.isShowPreview()) {
                        videoController.startPreview();
                    }
                } catch (Exception e) {
                    AppLogger.e(TAG, e.getMessage(), e);
                }
            }
        });
    }


    /**
     * Called for each subscribed signal. Speed messages track the top speed and start or stop the
     * one-second repeat task. GPS messages update the lap distance, the trip-odometer lock, the
     * lap manager, the markers, the path and the start heading estimate. Any message can trigger a
     * ghost update after a GPS gap or the timed preview hide.
     */
    @Override
    public void handleDataSubscription(final DataObject dataObject) {
        if(dataObject != null) {
            if(dataObject.getUrl().getSignal().equals("DisplayedVehicleSpeed")) {
                double speed = dataObject.getDoubleValue();
                // fastestSpeed keeps the highest speed since the last persisted lap.
                if(speed > fastestSpeed) {
                    fastestSpeed = speed;
                }
                // Below the minimum speed the repeat task is posted, so the last GPS fix keeps
                // being processed while the car stands; at or above it the task is removed.
                if (speed < StaticValues.MIN_VEHICLE_SPEED) {
                    handler.postDelayed(updateReferenceTask, 1000);
                }

                if (speed >= StaticValues.MIN_VEHICLE_SPEED) {
                    handler.removeCallbacks(updateReferenceTask);
                }
            }

            if(dataObject.getUrl().getSignal().equals("GeoLocation")){

                final LatLng currentGeoPos = LatLngUtils.getInstance().parseLatLng(dataObject);
                lastConsumedDataObject = dataObject;
                // Lap distance is this GPS object's double value minus the baseline taken at the
                // lap or recording start.
                lapDistance = dataObject.getDoubleValue().floatValue() - lapDistanceStart;
                lastGpsTimestamp = dataObject.getTimestamp();
                // The lock is cleared once the trip odometer exceeds it, and forwarding to the lap
                // manager resumes on the same message.
                if(_tripOdometerLapStartLock >= 0){
                    DataObject tripOdometer = CarConnectManager.getInstance().getCachedDataObject(StaticValues.TripOdomaterUrl);
                    if(tripOdometer != null)
                        if(tripOdometer.getDoubleValue() != null)
                            if(tripOdometer.getDoubleValue().floatValue() > _tripOdometerLapStartLock){
                                _tripOdometerLapStartLock = -1;
                            }
                }

                // While the lock is active, positions are not forwarded to the lap manager, so a
                // lap cannot be detected right after leaving the start.
                if (_tripOdometerLapStartLock < 0) {
                    if (lapTrackerModule != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lapTrackerModule.setCurrentLocation(lastConsumedDataObject);
                        }
                    });
                    }
                }

                // The path colour is read from the theme attribute on every GPS message, falling
                // back to the default colour.
                TypedArray typedArray = context.obtainStyledAttributes(new int[] { R.attr.color_trackrecorder_position });
                colorResourceId = typedArray.getResourceId(0, R.color.trackrecorder_position);
                typedArray.recycle();

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While recording, the current marker moves without moving the camera;
                        // outside recording, the track recorder also centres the camera on it.
                        if(recording){
                            updateMarker(currentPosition,currentGeoPos,true, false, false, DEFAULT_ROTATION);
                            AppLogger.d(TAG, "startRecordingTimestamp "+startRecordingTimestamp);
                            if(startRecordingTimestamp>0) {
                                if(type.equals(TRACK_RECORDER)) {
                                    latLngs.add(currentGeoPos);
                                    // The polyline is created once per track from the first point
                                    // after the recording start; later points replace its whole
                                    // point list.
                                    if (polylineOptions == null && startRecordingTimestamp > 0 && type.equals(TRACK_RECORDER)) {
                                        polylineOptions = new PolylineOptions().color(context.getResources().getColor(colorResourceId));
                                        if (mapView != null) {
                                            polyline = mapView.addPolyline(polylineOptions);
                                        }
                                    }
                                    if (polyline != null) {
                                        polyline.setPoints(latLngs);
                                    }

                                    // The camera is fitted to the bounds of all path points with
                                    // 100 px of padding; an IllegalStateException from the map is
                                    // logged as a warning so the update still completes.
                                    LatLngBounds latLngBounds = LatLngUtils.getInstance().generateBoundsFromList(latLngs);

                                    if(mapView != null) {
                                        try {
                                            mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
                                        } catch (IllegalStateException e) {
                                            AppLogger.w(TAG, e.getMessage(), e);
                                        }
                                    }

                                }else if (carConnectManager.isRecording() && lapRecorderFragment != null) {
                                    // In lap-recorder mode, while data recording is running, the
                                    // fragment's ghost is updated with the current lap offset.
                                    lapRecorderFragment.updateGhost(startLapOffset);
                                }
                            }
                            calculateRestRecordTime();
                        } else {
                            if(type.equals(TRACK_RECORDER))
                                updateMarker(currentPosition, currentGeoPos, true, true, false, DEFAULT_ROTATION);
                            else
                                updateMarker(currentPosition,currentGeoPos,true, false, false, DEFAULT_ROTATION);
                        }
                        // Each GPS message also feeds the start heading estimate, which only acts
                        // while recording and before the estimate is finished.
                        monitorStartRotation(dataObject);
                    }
                });
            }
            // For a GPS message, lastGpsTimestamp has just been set to its own timestamp, so the
            // gap is 0; only other signals arriving more than 1.5 s after the last fix trigger
            // this ghost update.
            if (lastGpsTimestamp != 0 && dataObject.getTimestamp() - lastGpsTimestamp > 1500) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(recording) {
                            if (startRecordingTimestamp > 0 && !type.equals(TRACK_RECORDER)) {
                                if (carConnectManager.isRecording() && lapRecorderFragment != null) {
                                    lapRecorderFragment.updateGhost(startLapOffset);
                                }
                            }
                        }
                    }
                });
            }

            // The pending hide fires once, on the first message stamped later than the deadline
            // while the preview is shown; setting -1 first prevents a second hide.
            if (hidePreviewTimestamp > 0 && dataObject.getTimestamp() > hidePreviewTimestamp && videoController.isShowPreview()) {
                hidePreviewTimestamp = -1;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePreview();
                        cameraButton.setActivated(false);
                    }
                });
            }
        }
    }

    /**
     * Estimates the start marker's heading from the first GPS headings of a recording and rotates
     * the start marker to their circular mean.
     */
    private void monitorStartRotation(DataObject dataObject) {
        if (recording && !startRotationCalculated) {
            float rotation = LatLngUtils.getInstance().parseRotation(dataObject);
            // Every update counts down, including those with a zero heading, which are not stored
            // as samples.
            startRotationMaxTestDataDownCounter --;
            AppLogger.d(TAG, "monitor rotation: " + rotation);

            // A heading of exactly 0.0 is treated as missing and is not sampled.
            if (0.0f != rotation ) {
                startRotationSamples[deliveredRotationSamplesCounter++] = rotation;
            }
            // The estimate is finished after 10 samples, after 50 updates, or after a lap distance
            // of 20 or more once more than 3 samples exist.
            if (deliveredRotationSamplesCounter == NUMBER_OF_SAMPLES_FOR_ROTATION_APPROX ||
                    startRotationMaxTestDataDownCounter == 0                             ||
                    (lapDistance >= 20 && deliveredRotationSamplesCounter > 3                               )  ) {

                double meanRotation = 0;

                if(deliveredRotationSamplesCounter > 0) {
                    // Running mean: each new sample moves the mean by 1/(i+1) of the difference,
                    // so after the loop every sample has equal weight.
                    meanRotation = startRotationSamples[0];
                    for(int i = 1; i < deliveredRotationSamplesCounter; i++) {
                        double course1 = meanRotation;
                        double course2 = startRotationSamples[i];
                        double ratio   = 1.0 / (i + 1);

                        // The difference is taken the short way round 360. For example, a mean of
                        // 350 and a sample of 10 give 350 + 20 * 0.5 = 360, which becomes 0. A
                        // mean of 10 and a sample of 350 use 370 + (350 - 370) * 0.5 = 360, which
                        // also becomes 0.
                        if (course1 -course2 > 180) {
                            meanRotation = course1 + (360 + course2 - course1) * ratio;
                        } else if (course2 - course1 > 180) {
                            course1 += 360;
                            meanRotation = course1 + (course2 - course1) * ratio;
                        } else {
                            meanRotation = course1 + (course2 - course1) * ratio;
                        }
                        // Adding 360 before the modulo brings the mean into the range 0 to below
                        // 360.
                        meanRotation = (meanRotation + 360) % 360;
                    }

                    updateMarker(startPosition, startPosition.getPosition(), true, false, true,
                            (float) meanRotation);
                    AppLogger.i(TAG, "updated start rotation with the mean value: " + meanRotation);
                } else {
                    AppLogger.i(TAG, "Rotation will remain 0.0, the direction is either perfect North" +
                            " or delivered from GPSdata are not containing rotation details");

                }
                // Resets the counters so a later recording starts a fresh estimate;
                // startRotationCalculated stops further sampling until onStartRecording clears it.
                startRotationCalculated = true;
                deliveredRotationSamplesCounter = 0;
                startRotationMaxTestDataDownCounter = MAX_NUMBER_OF_SAMPLES;
            }
        }
    }

    /**
     * Moves a marker, sets its visibility and, when requested, its rotation and the camera. A
     * position of exactly (0, 0) is ignored, and the marker keeps its state.
     */
    private void updateMarker(Marker marker, LatLng geopos, boolean visible, boolean updateCam, boolean setRotation, float rotation) {
        AppLogger.d(TAG, "updateMarker: " + geopos);
        // (0, 0) is treated as "no fix", so markers do not jump to that point.
        if (geopos.latitude == 0 && geopos.longitude == 0){
            AppLogger.d(TAG, "skip geopos: " + geopos);
        } else {
            marker.setPosition(geopos);
            marker.setVisible(visible);
            if (setRotation) {
                marker.setRotation(rotation);
            }


            // The camera follows the current marker with an animation while the start marker is
            // visible; every other camera move happens at once.
            if (updateCam && mapView != null) {
                if (marker == currentPosition && startPosition.isVisible()) {
                    // animate while the start marker is shown, otherwise jump directly
                    mapView.animateCamera(CameraUpdateFactory.newLatLng(geopos));
                } else {
                    mapView.moveCamera(CameraUpdateFactory.newLatLng(geopos));
                }
            }
        }
    }

    /**
     * Adds a marker to the map. In pin mode the icon's bottom centre sits on the position;
     * otherwise the icon is centred on it.
     */
    public Marker createMarker(LatLng position, int imageId, boolean pinMode, boolean visible, float rotation) {
        return mapView.addMarker(new MarkerOptions().
                icon(BitmapDescriptorFactory.fromResource(imageId)).
                position(position).
                anchor(0.5f, pinMode ? 1f : 0.5f).
                visible(visible).
                rotation(rotation));
    }
    /**
     * Updates the remaining-video-time display and warnings on the handler's thread: it colours
     * the display red, shows one warning dialog, and stops and deletes the recording when almost
     * no time remains.
     */
    private void calculateRestRecordTime() {
        if (videoController != null && videoController.isVideoEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if( videoController != null ){
                        // The controller's value, in seconds, is converted to milliseconds and
                        // rounded to whole minutes. For example, 1500 s gives 25 minutes, and 90 s
                        // gives 1.5, which rounds to 2.
                        double time = videoController.calculateRestRecordTime() * 1000;
                        long minutes = Math.round( time/(60 * 1000) );

                        // Below 30 minutes the display turns red and a dialog is prepared, with
                        // the dialog's position chosen by screen orientation.
                        if (minutes < VIDEO_LEFT_TIME_RED_LIMIT) {
                            // Video left time display turns into red
                            int color = context.getResources().getColor(R.color.trackrecorder_video_card_storage_red);
                            videoStorageText.setTextColor(color);
                            videoStorage.setActivated(true);

                            // Init dialog
                            QustomDialogBuilder qustomDialog = new QustomDialogBuilder(context);
                            if(BasicFragment.isLandscape(context)) {
                                qustomDialog.setGravity(Gravity.RIGHT);
                            } else {
                                qustomDialog.setGravity(Gravity.BOTTOM);
                            }
                            // Set dialog title
                            qustomDialog.setTitle(RApp.getStringText(R.string.lap_recorder_dialog_title));

                            // With 0 or 1 minute left, a running recording is stopped and deleted,
                            // and the abort dialog is shown at most once; with exactly 2 minutes
                            // the warning branch runs instead.
                            if (minutes < MINIMUM_VIDEO_RECORD_LEFT_TIME && minutes >= 0) {
                                // Delete video record and set dialog
                                if( videoController.stopRecordingWithoutCamera() ) {
                                    videoController.deleteRecording();
                                }

                                qustomDialog.setMessage(RApp.getStringText(R.string.lap_recorder_left_space_abort_dialog, minutes))

                                        .setMessageGravity(Gravity.CENTER)
                                        .setMessageTextSize(20);

                                // Show dialog
                                if (!secondVideoLeftTimeDialogShown) {
                                    // The flags keep each dialog from being shown more than once
                                    // while the module lives; videoLeftTimeDialog keeps the last
                                    // one shown.
                                    videoLeftTimeDialog = qustomDialog.show();
                                    secondVideoLeftTimeDialogShown = true;
                                }

                                qustomDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                    }
                                });

                            } else {
                                // Set dialog
                                qustomDialog.setMessage(RApp.getStringText(R.string.lap_recorder_left_space_dialog, minutes))
                                        .setMessageGravity(Gravity.CENTER)
                                        .setMessageTextSize(20);

                                // Show dialog
                                if (!firstVideoLeftTimeDialogShown) {
                                    // The warning dialog is shown only once, for the first check
                                    // that finds less than 30 minutes left.
                                    videoLeftTimeDialog = qustomDialog.show();
                                    firstVideoLeftTimeDialogShown = true;
                                }
                            }
                        }

                        // The remaining time is always written to the text, even while the storage
                        // views are hidden.
                        videoStorageText.setText(TimeUtils.msToHHMM2WithoutTimeZone((long) time));

                        // The storage views are shown only between 3 and 29 minutes left and
                        // hidden otherwise. For example, they are shown at 25 minutes and hidden
                        // at 45 or at 2.
                        if (minutes < VIDEO_LEFT_TIME_SHOWING_LIMIT && minutes > MINIMUM_VIDEO_RECORD_LEFT_TIME) {
                            if (videoStorage.getVisibility() != View.VISIBLE) {
                                AppLogger.i(TAG, "Showing time left, because left time is less than 30 minutes");
                                videoStorage.setVisibility(View.VISIBLE);
                                videoStorageText.setVisibility(View.VISIBLE);

                                if (videoController.isRecordingVideo()) {
                                    recordingIcon.setVisibility(View.VISIBLE);
                                }

                            }
                        } else if (videoStorage.getVisibility() != View.GONE) {
                            videoStorage.setVisibility(View.GONE);
                            videoStorageText.setVisibility(View.GONE);
                        }
                    }

                }
            });
        }

    }

    /**
     * Builds a Track from the recording's title and start location, inserts it and reloads it from
     * the database to get its id; it returns the same object it stores in track.
     */
    private Track createTrack(Location startLocation) {
        track = new Track();
        track.setName(recordTitle);
        track.setStartDirection((double) startLocation.getBearing());
        track.setStartLatitude(startLocation.getLatitude());
        track.setStartLongitude(startLocation.getLongitude());
        AppLogger.d(TAG, "creating and inserting Track: " + track.toString());
        // The row is reloaded by the last inserted id (the highest, as SQLite gives the new row
        // max(ID) + 1) to get its database id. track is null if the insert or that load fails.
        long id = TrackDao.insertTrack(track) ? TrackDao.getNextAvailableIdForTrack() - 1 : -1;
        AppLogger.d(TAG, "inserted Track with id: " + id);
        track = TrackDao.loadTrackById(id);
        if (track == null) {
            AppLogger.e(TAG, "Created Track with id " + id + " but couldn't load track from DAO");
        } else {
            AppLogger.d(TAG, "loaded Track: " + track.getId());
        }

        return track;
    }

    /**
     * Writes the current start and finish markers, the lap distance and the lap type into the
     * track, saves it and reloads it. It throws IllegalArgumentException when the track or start
     * marker is missing.
     */
    public Track persistTrack(int lapType) throws IllegalArgumentException {
        if (track == null) {
            throw new IllegalArgumentException("persist Track failed, track is null");
        }
        if (startPosition == null) {
            throw new IllegalArgumentException("persist Track failed, startPosition is null");
        }

        track.setStartDirection((double) startPosition.getRotation());
        track.setStartLatitude(startPosition.getPosition().latitude);
        track.setStartLongitude(startPosition.getPosition().longitude);

        // For a circuit, start and finish are the same marker, so the finish fields repeat the
        // start's position and heading.
        if (lapType == Track.TYPE.CIRCUIT.ordinal()) {
            finishPosition = startPosition;
        }

        track.setFinishDirection((double) finishPosition.getRotation());
        track.setFinishLatitude(finishPosition.getPosition().latitude);
        track.setFinishLongitude(finishPosition.getPosition().longitude);

        // The distance stored is the lap distance from the last GPS update.
        track.setDistance((double) lapDistance);
        track.setLapType(lapType);

        AppLogger.d(TAG, "track: " + track.toString());
        // The saved row is reloaded by its returned id, and the field then holds the database's
        // copy.
        Long id = TrackDao.insertOrUpdateTrack(track);
        this.track = TrackDao.loadTrackById(id);
        AppLogger.d(TAG, "persistTrack: " + track.toString());

        // Finishing the persistence handler and unlinking the track ends data persistence for this
        // track.
        if (persistenceHandler != null) {
            persistenceHandler.finish();
            persistenceHandler.setTrack(null);
        }
        return track;
    }

    /**
     * Saves a new Rec spanning the recording start to endRecordingTimestamp for the current track,
     * with the video start time, and keeps the reloaded copy in record.
     */
    public Rec persistRecord() {
        Rec record = new Rec(startRecordingTimestamp, endRecordingTimestamp, track);
        record.setVideoTimestamp(videoStartRecording);
        AppLogger.d(TAG, "record: " + record);
        Long id = RecDao.insertOrUpdateRec(record);
        this.record = RecDao.loadRecById(id);
        AppLogger.d(TAG, "persist Record: " + this.record);
        return this.record;
    }

    /**
     * Saves a Lap for the current record and track, with its start, duration, mapping id and top
     * speed. When the record or track is missing it returns null and stores nothing.
     */
    private Lap persistLap() {
        Lap lap;
        if (record != null && track != null) {
            AppLogger.d(TAG, "persist Lap to Record: " + record.getId() + " and Track " + track.getId()  + " "+ endRecordingTimestamp + " " + startLapRecordingTimestamp);
            // Lap time is end minus lap start. For example, 95000 - 10000 gives 85000.
            Long lapTime = endRecordingTimestamp - startLapRecordingTimestamp;
            AppLogger.d(TAG, "lapTime: " + lapTime);
            lap = new Lap(startLapRecordingTimestamp, lapTime, (long) carConnectManager.getMappingId(), fastestSpeed.longValue(), track.getId(), record.getId());
            Long id = LapDao.insertLap(lap);
            lap = LapDao.loadLapById(id);
            // The top speed is reset only after a lap has been saved, so the next lap measures its
            // own maximum.
            fastestSpeed = 0.0;
            AppLogger.d(TAG, "persist Lap: " + lap.getId());
            this.lap = lap;
        } else {
            AppLogger.wtf(TAG, "record is null, something goes wrong");
            lap = null;
        }
        return lap;
    }

    /**
     * Cancels the recording and removes what it stored: the data objects under the current mapping
     * id, the video, the Rec if one exists, and any tracks TrackDao treats as invalid.
     */
    public void abortRecording() {
        AppLogger.d(TAG, "abortRecording");
        recording = false;
        isInLap = false;
        recordingIcon.clearAnimation();
        carConnectManager.stopRecording();
        // Data objects are deleted under the current mapping id after recording has stopped.
        DataObjDao.deleteDataObjectForMappingId(carConnectManager.getMappingId());
        // End time is the timer's stop value added to the lap start, and the display shows the
        // time since the recording start.
        endRecordingTimestamp = recordingTimeDisplay.stopIndependentTimer() + startLapRecordingTimestamp;
        recordingTimeDisplay.displayTime(endRecordingTimestamp - startRecordingTimestamp);
        abortVideoRecording();
        if (record != null) {
            RecDao.deleteRecord(record);
        }
        // The Track created in onStartRecording is not deleted directly; cleanup is left to
        // TrackDao's deleteInvalidTracks.
        TrackDao.deleteInvalidTracks();

        persistenceHandler = null;
        hidePreviewTimestamp = -1;
    }

    /**
     * Sets the mode and the track. For the lap recorder it also creates a hidden reference marker
     * at the track start, once, until destroy clears it.
     */
    public void setType(String type, Track track){
        this.type = type;
        this.track = track;

        if (track == null) {
            AppLogger.e(TAG, "Track was set to null");
        } else {
            // The reference marker is created only when none exists yet, so repeated calls do not
            // add markers.
            if (type != null && type.equals(LAP_RECORDER) && referencePosition == null) {
                LatLng latLng = new LatLng(track.getStartLatitude(), track.getStartLongitude());
                referencePosition = createMarker(latLng, R.drawable.icon_referenz, true, false, -1.0f);
            }
        }
    }

    public void setType(String type){
        this.type = type;
    }

    /**
     * Moves the reference marker back to the track start; both track and referencePosition must
     * already be set.
     */
    public void updateReferenceMarker() {
        LatLng latLng = new LatLng(track.getStartLatitude(), track.getStartLongitude());
        updateMarker(referencePosition, latLng, true, false, false, DEFAULT_ROTATION);
    }

    /**
     * Moves the reference marker to a position given either as a Location or as a GPS sentence
     * string, either animated over timeDiff or at once, on the handler's thread; nothing happens
     * without a reference marker.
     */
    public void updateReferencePosition(Object objectValue, final long timeDiff, final boolean showAnimation) {
        if (referencePosition != null) {
            Location location;
            if (objectValue instanceof Location) {
                location = (Location)objectValue;
            } else {
                // Any value that is not a Location is cast to String and parsed by GpsHandler.
                location = GpsHandler.sentenceToLocation((String)objectValue);
            }

            final Location finalLocation = location;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (showAnimation) {
                        MapModule.animateMarker(referencePosition, new LatLng(finalLocation.getLatitude(), finalLocation.getLongitude()), mapView, false, timeDiff);
                    } else {
                        updateMarker(referencePosition, new LatLng(finalLocation.getLatitude(), finalLocation.getLongitude()), true, false, false, -1.0f);
                    }
                }
            });



        }
    }

    public Lap getLap() {
        return lap;
    }

    public float getLapDistance(){
        return lapDistance;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Reloads the record from the database and reports it as valid only if it has at least one
     * lap; without a persisted record the result is false.
     */
    public boolean isValid(){
        boolean valid = false;
        if(record != null) {
            record = RecDao.loadRecById(record.getId());
            if(record != null && record.getLapList() != null && record.getLapList().size() > 0){
                valid = true;
            }
        }
        return valid;
    }

    public void setLapRecorderFragment(LapRecorderFragment lapRecorderFragment) {
        this.lapRecorderFragment = lapRecorderFragment;
    }

    public void setRecordTitle(String recordTitle) {
        this.recordTitle = recordTitle;
    }

    public void setVideoControllerListener(VideoController.VideoControllerListener listener) {
        if (videoController != null) {
            videoController.setVideoControllerListener(listener);
        }
    }

    /**
     * The stored time is saved into the next Rec as its video timestamp; the recording icon is
     * shown on the handler's thread.
     */
    public void setVideoStartRecording(long videoStartRecording) {
        this.videoStartRecording = videoStartRecording;
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordingIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Tears the session down: it unsubscribes from signals, resets and finishes the lap manager,
     * releases video resources, and clears the track, the recording start, the reference marker
     * and the polyline state.
     */
    public void destroy() {
        AppLogger.d(TAG, "destroy");

        AppLogger.d(TAG, "unsubscribeDataListener");
        carConnectManager.unsubscribeDataListener(this);

        if (lapTrackerModule != null) {
            lapTrackerModule.reset();
            lapTrackerModule.finish();
        }
        lapRecorderFragment = null;
        if (videoController != null) {
            videoController.releaseVideoRecorder();
            // A shown preview is stopped; otherwise the camera is released directly.
            if (videoController.isShowPreview()) {
                videoController.stopPreview();
            } else {
                videoController.releaseCamera();
            }
            videoController.setVideoControllerListener(null);
        }

        track = null;
        // The static recording start is cleared, so no track is drawn until the next recording
        // start.
        startRecordingTimestamp = 0;
        recording = false;
        referencePosition = null;
        resetPolylineOptions();
    }

    public AlertDialog getVideoLeftTimeDialog(){
        return videoLeftTimeDialog;
    }

    /**
     * Returns the last GPS object this module received, but only while the connectivity manager
     * also holds a cached GeoLocation; otherwise it returns null, which handleDataSubscription
     * ignores.
     */
    public DataObject getLastGeoLocation() {
        DataObject lastDataObjects = CarConnectManager.getInstance().getCachedDataObject(StaticValues.GeoLocationUrl);
        if (lastDataObjects != null && lastConsumedDataObject != null) {
            return lastConsumedDataObject;
        }
        return  null;
    }

    public void setStartLapOffset (long startLapOffset) {
        this.startLapOffset = startLapOffset;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public long getStartLapRecordingTimestamp() {
        return startLapRecordingTimestamp;
    }

    public long getLastStartLapRecordingTimestamp(){
        return lastStartLapRecordingTimestamp;
    }

    /**
     * Moves the remembered first lap start to the current lap start.
     */
    public void resetLastStartLapRecordingTimestamp(){
        AppLogger.d(TAG, "resetLastStartLapRecordingTimestamp");
        lastStartLapRecordingTimestamp = startLapRecordingTimestamp;
    }

    /**
     * Stops, releases and deletes the current video recording, if a controller exists.
     */
    public void abortVideoRecording() {
        if (videoController != null) {
            videoController.stopRecording();
            videoController.releaseVideoRecorder();
            videoController.releaseCamera();
            videoController.deleteRecording();
        }
    }

    // true when the current position is closer than 150 m to the track start
    public boolean invalidDistanceToStartLocation(DataObject lastGeoLocation){
        boolean valid = false;
        float distanceToStart = 0.0f;
        // Without a track, a start location, or a Location in the given object, the result is
        // false. For example, a distance of 120 m returns true and 200 m returns false.
        if (track != null && track.getStartLocation() != null) {
            Location startLocation = track.getStartLocation();
            Location currentGeoLocation = (Location)lastGeoLocation.getObjectValue();
            if (currentGeoLocation != null) {
                distanceToStart = currentGeoLocation.distanceTo(startLocation);
                AppLogger.d(TAG, "invalidDistanceToStartLocation: " + distanceToStart);
               if (distanceToStart < 150.0){
                   valid = true;
               }
            }
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Holder class: the instance is created when getInstance first touches this class, and Java
     * class initialization makes that happen only once.
     */
    private static class LazyHolder {
        private static final LapRecorderModule INSTANCE = new LapRecorderModule();
    }
}
