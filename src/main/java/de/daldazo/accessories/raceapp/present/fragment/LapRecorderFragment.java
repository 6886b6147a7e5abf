/*
 * Runs the race screen in one of two modes: in "trackRecorder" mode a single button starts and
 * stops recording a new track, and in "lapRecorder" mode laps on an existing track are timed
 * against that track's fastest stored lap. When the lap manager reports the first lap start in
 * track mode, the fragment persists a circuit track and switches itself into lap mode so the race
 * continues without leaving the screen. Most recording work is delegated to a static
 * LapRecorderModule that outlives fragment instances, while a LapManager created for each view
 * reports lap starts and finishes back through the ILapManagerDelegate callbacks. updateGhost
 * compares the current GPS position with the reference lap's path, matching both by nearest point
 * and by elapsed time, and posts the resulting time and distance deltas to the views through the
 * handler. Lifecycle methods forward to the embedded MapView, and back navigation either confirms
 * aborting a running recording or tears down the module and the executor.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.StaticValues;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.exception.TrackException;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.module.ILapManagerDelegate;
import de.daldazo.accessories.raceapp.module.LapManager;
import de.daldazo.accessories.raceapp.module.LapRecorderModule;
import de.daldazo.accessories.raceapp.module.TimerTaskModule;
import de.daldazo.accessories.raceapp.present.activity.ProgressActivity;
import de.daldazo.accessories.raceapp.present.view.DeltaView;
import de.daldazo.accessories.raceapp.present.view.TimerView;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.GpsDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.LatLngUtils;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;
import de.daldazo.accessories.raceapp.utils.video.VideoController;
import de.daldazo.accessories.raceapp.utils.video.VideoRecorder;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Display the track recording
 */
public class LapRecorderFragment extends BasicFragment implements View.OnClickListener, VideoController.VideoControllerListener, VideoRecorder.VideoRecorderListener, ILapManagerDelegate {

	// Map
	private GoogleMap mapView;

	/**
	 * Start-lap prompt shown by switchToLapView; it is dismissed in onPause and as soon as
	 * hasStartedLapAt reports a lap start in lap mode.
	 */
	private AlertDialog alertDialog;
	
	/**
	 * Both images are resolved from theme attributes in onViewCreated; the recording button shows
	 * the start image while idle and the finish image while a recording runs.
	 */
	private Drawable btnStartPortrait;
	private Drawable btnFinishPortrait;

	/**
	 * Only the values "lapRecorder" and "trackRecorder" are compared anywhere; the value is saved
	 * under "lapRecorderType" in onSaveInstanceState, restored in onViewCreated, and forced to
	 * "lapRecorder" by switchToLapView.
	 */
	private String type = "trackRecorder"; // lapRecorder or trackRecorder
	/**
	 * Stays true until the start prompt has been dismissed once, so later calls to
	 * switchToLapView(false), such as the one on every onResume, don't show the prompt again for
	 * this instance.
	 */
	private boolean showDialog = true;

	/** for time display */
	private Long bestTimeMillis = 0L;
	/**
	 * Static, so it survives fragment recreation; it is taken from TimerTaskModule when a
	 * reference lap loads, or in onPostExecute if still null, and is reset to zero and restarted
	 * on each lap start.
	 */
	private static TimerTaskModule.LapTimerTask lapTimerTask;

	/**
	 * Built in the background task from the track's coordinates, with the bearing taken from the
	 * track's direction so the start and finish markers are drawn rotated.
	 */
	private Location startLocation;
	private Location finishLocation;
	/**
	 * Reference path samples, loaded either from the reference lap's recorded GeoLocation signal
	 * or from the track's GPS data; written on the background thread in loadGeoPositions and read
	 * by onPostExecute, getNearestLocation and getLocationAtTime.
	 */
	private List<DataObject> geoLocations;

	/**
	 * Runs the lap-start work from hasStartedLapAt off the callback thread; it is shut down with
	 * shutdownNow on back navigation, on abort and in onDestroy, and after that any task submitted
	 * to it is rejected.
	 */
	final ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * A Handler built with no arguments binds to the looper of the thread creating the fragment;
	 * updateGhost and previewIsInVisible post their view changes through it.
	 */
	final Handler handler = new Handler();

	/** The instance of the central module containing the central logic */
	private static LapRecorderModule lapRecorderModule;
	/**
	 * Created anew in each onViewCreated with this fragment as its delegate and handed to the
	 * static module, so lap events always reach the current fragment instance.
	 */
	private LapManager lapTrackerModule;

	/** The instance of the connection manager of CCL */
	private CarConnectManager carConnectManager = CarConnectManager.getInstance();

	/** The instance of the reference lap used */
	private Lap referenceLap;

	private static final String TAG = LapRecorderFragment.class.getSimpleName();
	private View view;
	/**
	 * Id for a track that doesn't exist yet: the last stored track id plus one, used only to build
	 * the default track name.
	 */
	private long trackNumber;

	/**
	 * Null in track mode until hasStartedLapAt persists a new track; in lap mode it falls back to
	 * the module's track when none was passed in.
	 */
	private Track track;

	RelativeLayout layout;

	/**
	 * Hosts the GoogleMap; its onCreate, onResume, onPause and onDestroy must be forwarded from
	 * the matching fragment callbacks, as the lifecycle methods below do.
	 */
	MapView m_mapView;
	/** layouts */
	RelativeLayout mapLayout;
	RelativeLayout lapRecordingControls;

	/** camera button and views */
	ImageButton cameraButton;
	SurfaceView surfaceView;
	ImageView videoStorage;
	ImageView recordingIcon;
	TextView videoStorageText;
	TextView referenceText;

	/** track button and views */
	ImageButton btnHandleRecording;
	/**
	 * Lap timers: best time from the reference lap, the latest stored lap time, the time delta
	 * computed by updateGhost, and the running time of the current lap.
	 */
	TimerView bestTime;
	TimerView lastTime;
	TimerView deltaTime;
	TimerView currentTime;

	/** for starting and end times */
	TimerView recordingTimeDisplay;

	/** view for delta to reference position */
	DeltaView deltaView;

	/**
	 * Factory for lap mode on a given track; the no-argument factory starts in track mode, which
	 * can switch to lap mode later.
	 */
	public static LapRecorderFragment getInstance(Track t) {
		LapRecorderFragment instance = new LapRecorderFragment();
		instance.setTrack(t);
		instance.setType("lapRecorder");
		return instance;
	}

	public static LapRecorderFragment getInstance() {
		LapRecorderFragment instance = new LapRecorderFragment();
		instance.setType("trackRecorder");
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Retaining the instance keeps fields such as track, type and showDialog across
		// configuration changes, while the views are inflated again and looked up again below.
		this.view = inflater.inflate(R.layout.fragment_lap_recorder2, container, false);
		setRetainInstance(true);

		/** intialize and assign all views */
		cameraButton = (ImageButton) view.findViewById(R.id.cameraButton);
		surfaceView = (SurfaceView) view.findViewById(R.id.surface_camera);
		videoStorage = (ImageView) view.findViewById(R.id.video_storage);
		recordingIcon = (ImageView) view.findViewById(R.id.recordingIcon);
		videoStorageText = (TextView) view.findViewById(R.id.video_storage_txt);
		referenceText = (TextView) view.findViewById(R.id.reference_txt);
		layout = (RelativeLayout) view.findViewById(R.id.layout_recorder);
		mapLayout = (RelativeLayout) view.findViewById(R.id.map_layout);
		lapRecordingControls = (RelativeLayout) view.findViewById(R.id.rl_controls);
		bestTime = (TimerView) view.findViewById(R.id.bestTime);
		lastTime = (TimerView) view.findViewById(R.id.lastTime);
		deltaTime = (TimerView) view.findViewById(R.id.delta_time);
		currentTime = (TimerView) view.findViewById(R.id.current_time);
		deltaView = (DeltaView) view.findViewById(R.id.deltaView);
		btnHandleRecording = (ImageButton) view.findViewById(R.id.btnStartRecording);
		recordingTimeDisplay = (TimerView) view.findViewById(R.id.recording_time);

		m_mapView = (MapView) view.findViewById(R.id.map_fragment);
		// Tapping the flipper toggles between its first two children, as set up in
		// switchToLapView.
		deltaIndicatorFlipper = (ViewFlipper) view.findViewById(R.id.deltaIndicatorFlipper);

		// The maps library is initialised before the MapView receives onCreate, and getMap is only
		// called later in onViewCreated.
		MapsInitializer.initialize(getActivity());

		m_mapView.onCreate(savedInstanceState);

		return view;
	}

	/**
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		// Stored as an Activity because it is used for dialogs, fonts, styled attributes and, in
		// onDestroy, for resetting the requested orientation.
		this.context = context;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppLogger.d(TAG, "onViewCreated: " + System.currentTimeMillis());

		if (savedInstanceState != null) {
			// After recreation the saved mode wins over the one set by the factory;
			// "trackRecorder" is the default when the key is missing.
			type = savedInstanceState.getString("lapRecorderType", "trackRecorder");
		}

		FontUtils.processViewGroup(layout, context);

		// The attribute order fixes the indices read below: 0 start drawable, 1 finish drawable, 2
		// path colour, each with a fallback resource when the theme lacks the attribute; the array
		// must be recycled after reading.
		TypedArray styledAttributes = context.obtainStyledAttributes(new int[] {
		R.attr.icon_fahne_start_selector, R.attr.icon_fahne_ziel_selector, R.attr.color_trackrecorder_position });

		btnStartPortrait = getResources().getDrawable(styledAttributes.getResourceId(0, R.drawable.icon_fahne_start_selector));
		btnFinishPortrait = getResources().getDrawable(styledAttributes.getResourceId(1, R.drawable.icon_fahne_ziel_selector));
		colorResourceId = styledAttributes.getResourceId(2, R.color.trackrecorder_position);
		styledAttributes.recycle();

		// When no map is available, only an error is logged and none of the module setup below
		// runs for this view.
		mapView = m_mapView.getMap();

		if (mapView == null) {
			AppLogger.e(TAG, "Google Play services out of date.");
		} else {

			mapView.getUiSettings().setRotateGesturesEnabled(true);
			mapView.getUiSettings().setScrollGesturesEnabled(true);
			mapView.getUiSettings().setZoomControlsEnabled(false);
			mapView.getUiSettings().setCompassEnabled(false);

			// The module is static and outlives fragments: an idle one is destroyed so init starts
			// fresh, while a recording one is kept and rebound to the new views through
			// initInRecordingMode so the running recording continues.
			if (lapRecorderModule != null && !lapRecorderModule.isRecording()) {
				// start from a clean state, if the recorder is not running
				lapRecorderModule.destroy();
			}

			lapRecorderModule = LapRecorderModule.getInstance();
			lapTrackerModule = new LapManager(this);

			lapRecorderModule.setLapTrackerModule(lapTrackerModule);

			if (lapRecorderModule.isRecording()) {
				lapRecorderModule.initInRecordingMode(context, recordingIcon, cameraButton, recordingTimeDisplay, surfaceView, videoStorage, videoStorageText, mapView);
			} else {
				lapRecorderModule.init(context, recordingIcon, cameraButton, recordingTimeDisplay, surfaceView, videoStorage, videoStorageText, mapView);
			}

			// The module receives the same executor that hasStartedLapAt uses for lap-start work.
			lapRecorderModule.setExecutor(executor);

			// display last geoPosition
			lapRecorderModule.handleDataSubscription(CarConnectManager.getInstance().getCachedDataObject(new DataObjectUrl("GeoLocation", null)));

			surfaceView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// consume touches on the camera preview
					return true;
				}
			});

			// assign necessary references
			lapRecorderModule.setLapRecorderFragment(this);
			lapRecorderModule.setVideoControllerListener(this);

			// deactivates all views of Navigation
			lapRecordingControls.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// do nothing
				}
			});

			// The module learns the mode before onResume decides which view layout to show.
			lapRecorderModule.setType(type);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		m_mapView.onResume();

		AppLogger.d(TAG, "onResume");

		if (lapRecorderModule != null) {
			AppLogger.d(TAG, "isRecording: " + lapRecorderModule.isRecording());

			// Rebinding is needed because the static module may still refer to an earlier instance
			// of the fragment.
			lapRecorderModule.setLapRecorderFragment(this);
			if (lapRecorderModule.isRecording()) {
				// recording running
				// set recording UI
				btnHandleRecording.setImageDrawable(btnFinishPortrait);
				recordingIcon.setVisibility(View.GONE);

				if (type.equals("trackRecorder")) {
					// start recording time
					recordingTimeDisplay.startIndependentTimer(System.currentTimeMillis() - lapRecorderModule.getStartRecordingTimestamp());

					switchToTrackView();
				} else {
					// start current time from last known starting lap time
					currentTime.startIndependentTimer(System.currentTimeMillis() - lapRecorderModule.getStartLapRecordingTimestamp());

					// While a lap recording runs, the module's track replaces the fragment's own
					// one so the view matches the running recording.
					track = lapRecorderModule.getTrack();

					switchToLapView(false);
				}

				// update lap status
				lapTrackerModule.setInLap(true);

				// reset GPS positions
				lapRecorderModule.resetPolylineOptions();
				// While recording is resumed the camera preview is hidden and the camera button
				// deactivated; when idle, the preview is restored instead.
				lapRecorderModule.hidePreview();
				cameraButton.setActivated(false);
			} else {
				// recording not running
				if (type.equals("trackRecorder")) {
					switchToTrackView();
				}

				if (type.equals("lapRecorder")) {
					// fall back to the module's track if none was set
					if (track == null) {
						track = lapRecorderModule.getTrack();
					}

					switchToLapView(false);
				}

				lapRecorderModule.restorePreview();
			}
		} else {
			AppLogger.e(TAG, "lapRecorderModule is null");
		}
	}

	private void switchToTrackView() {
		// display only recording time
		trackNumber = TrackDao.getLastTrackId() + 1;

		String trackTitle = getString(R.string.default_track_name) + " " + trackNumber;

		String landscapePortUp = getString(R.string.race) + " " + getString(R.string.default_track_name) + " " + trackNumber;
		String portUp = getString(R.string.race);
		String portDown = getString(R.string.default_track_name) + " " + trackNumber;
		setNavigationText(landscapePortUp, portUp, portDown);

		// switch view
		// displays only recordingTimeDisplay
		recordingTimeDisplay.setTextColor(Color.WHITE);
		recordingTimeDisplay.hideTitle();
		recordingTimeDisplay.hideP1();

		// button acts only as Start/Stop recording button
		btnHandleRecording.setOnClickListener(this);

		// get recording TimerView
		lapRecorderModule.setRecordingTimeDisplay(recordingTimeDisplay);

		// set the default name at the start of the recording
		lapRecorderModule.setRecordTitle(trackTitle);

		// set position to last known one
		mapView.moveCamera(CameraUpdateFactory.zoomTo((float) 15));
		DataObject lastGeoLocation = lapRecorderModule.getLastGeoLocation();

		if (lastGeoLocation != null)
			mapView.moveCamera(CameraUpdateFactory.newLatLng(LatLngUtils.getInstance().parseLatLng(lastGeoLocation)));
	}

	/**
	 * Display associated views
	 * Load locations
	 * 
	 * @param switchInLap
	 *            start the lap immediately after loading
	 */
	public void switchToLapView(boolean switchInLap) {
		// Forcing the mode here means a later save and restore brings the fragment back in lap
		// mode even if it was created for track recording.
		type = "lapRecorder";

		// Lap controls and the reference text appear, while the track-mode button and its timer
		// are hidden.
		lapRecordingControls.setVisibility(View.VISIBLE);
		btnHandleRecording.setVisibility(View.GONE);
		recordingTimeDisplay.setVisibility(View.GONE);
		referenceText.setVisibility(View.VISIBLE);

		// make passed time being displayed on a separate timer
		currentTime.setTime(recordingTimeDisplay.getTime());

		lapRecorderModule.setRecordingTimeDisplay(currentTime);
		// Without a track the literal text "null" is shown as the track name.
		String landscapePortUp = getResources().getString(R.string.race) + " " + (track != null ? track.getName() : "null");
		String portUp = getString(R.string.race);
		String portDown = track != null ? track.getName() : "null";
		setNavigationText(landscapePortUp, portUp, portDown);
		// The prompt appears only when the lap doesn't start at once and it hasn't been dismissed
		// before; its gravity places it at the right in landscape and at the bottom in portrait.
		if (!switchInLap && showDialog) {
			QustomDialogBuilder customDialog = new QustomDialogBuilder(context);
			if (isLandscape()) {
				customDialog.setGravity(Gravity.RIGHT);
			} else {
				customDialog.setGravity(Gravity.BOTTOM);
			}
			customDialog.setMessage(getString(R.string.dialog_start_track_recording)).setMessageGravity(Gravity.CENTER).setMessageTextSize(20);
			alertDialog = customDialog.show();
			customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					showDialog = false;

				}
			});
		}

		deltaIndicatorFlipper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Toggles between child 0 and child 1 on every tap.
				deltaIndicatorFlipper.setDisplayedChild(deltaIndicatorFlipper.getDisplayedChild() == 0 ? 1 : 0);
			}
		});

		lapRecorderModule.setType("lapRecorder", track);

		try {
			// If the lap manager rejects the track, the rest of the method is skipped, so no
			// reference path is loaded or drawn and no reference timer is started.
			lapTrackerModule.setTrack(track, true);
		} catch (TrackException e1) {
			AppLogger.e(TAG, "Track is corrupted and could not be set");
			return;
		}

		// Load GeoPositions for reference lap
		@SuppressWarnings("unchecked")
		AsyncTask<Void, Void, List<LatLng>> loadReferenceLapTask = new AsyncTask<Void, Void, List<LatLng>>() {

			@Override
			protected List<LatLng> doInBackground(Void... params) {
				AppLogger.d(TAG, "doInBackground");
				// The fastest stored lap of the track serves as the reference; with none, no best
				// time is set and the reference timer gets no duration.
				referenceLap = LapDao.queryFastestLapForTrack(track);
				AppLogger.d(TAG, "referenceLap: " + referenceLap);

				if (referenceLap != null) {
					// load best time
					setLapTimes();

					// set reference timer
					lapTimerTask = TimerTaskModule.getLapTimerTask();
					lapTimerTask.setCurrentMillis(0);
					// The reference timer runs for exactly the reference lap's time, starting at
					// zero.
					lapTimerTask.setTimeDuration(referenceLap.getLapTime());
				}
				startLocation = new Location("Start");
				startLocation.setLatitude(track.getStartLatitude());
				startLocation.setLongitude(track.getStartLongitude());
				float travellingDirection = track.getStartDirection().floatValue();
				AppLogger.i(TAG, "Start point travelling direction: " + travellingDirection);
				startLocation.setBearing(travellingDirection); // Marker's rotation

				if (track.getFinishLatitude() != null && track.getFinishLongitude() != null && track.getFinishDirection() != null) {
					finishLocation = new Location("Finish");
					finishLocation.setLatitude(track.getFinishLatitude());
					finishLocation.setLongitude(track.getFinishLongitude());
					float endPointDirection = track.getFinishDirection().floatValue();
					AppLogger.i(TAG, "End point travelling direction: " + endPointDirection);
					finishLocation.setBearing(endPointDirection); // Marker's rotation

				} else {
					// doesn't exist, so set start as finish position
					finishLocation = startLocation;
				}

				return loadGeoPositions();
			}

			@Override
			protected void onPostExecute(List<LatLng> result) {
				super.onPostExecute(result);

				AppLogger.d(TAG, "onPostExecute");
				// Drawing needs loaded path samples and a fragment that is still attached and
				// visible; otherwise only a log entry is written and neither the markers nor the
				// timer handling below run.
				if (geoLocations.size() != 0 && isAdded() && isVisible()) {
					// Instance start position marker
					LatLng trackStartLatLng = LatLngUtils.getInstance().parseLatLng(startLocation);
					Marker flagStartPosition = lapRecorderModule.createMarker(trackStartLatLng, R.drawable.icon_start, false, true, startLocation.getBearing());
					flagStartPosition.setFlat(true);

					// Instance finish position marker
					if (track.getLapType().intValue() != Track.TYPE.CIRCUIT.ordinal()) {
						LatLng trackEndLatLng = LatLngUtils.getInstance().parseLatLng(finishLocation);
						Marker flagFinishPosition = lapRecorderModule.createMarker(trackEndLatLng, R.drawable.icon_ziel, false, true, finishLocation.getBearing());
						flagFinishPosition.setFlat(true);
					}

					try {
						// The line colour comes from the theme attribute resolved in
						// onViewCreated.
						PolylineOptions lineOptions = new PolylineOptions().color(getResources().getColor(colorResourceId));
						Polyline polylineForMap = mapView.addPolyline(lineOptions);
						polylineForMap.setPoints(result);

						// The camera fits the whole path with 100 px padding; the reference marker
						// is updated only when the animation finishes, not when it is cancelled.
						mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngUtils.getInstance().generateBoundsFromList(result), 100), new GoogleMap.CancelableCallback() {
							@Override
							public void onFinish() {
								lapRecorderModule.updateReferenceMarker();
							}

							@Override
							public void onCancel() {
							}
						});
					} catch (java.lang.IllegalStateException ex) {
						// An IllegalStateException from drawing the line or moving the camera is
						// only logged; the markers already placed stay, and the timer handling
						// below still runs.
						AppLogger.w(TAG, ex.getMessage(), ex);
					}

					// Guarantees a timer task even when no reference lap exists; such a timer has
					// no duration set.
					if (lapTimerTask == null) {
						// create LapTimerTask
						lapTimerTask = TimerTaskModule.getLapTimerTask();
						lapTimerTask.setCurrentMillis(0);
					}
					// start recording when recorder was successfully switched to reference layer
					if (switchInLap) {

						lapTimerTask.start();
						lapRecorderModule.onStartLap(System.currentTimeMillis());
					}
				} else {
					AppLogger.wtf(TAG, "no GeoPositions found!");
				}

			}

		};
		loadReferenceLapTask.execute();
		AppLogger.d(TAG, "startAsycTask");
	}

	/**
	 * Builds the path with the track start first, then one point per recorded sample, then the
	 * track finish when present: 120 samples plus a finish give 122 points. It also replaces
	 * geoLocations and resets the reference marker to the track start; with no samples, only the
	 * start point is returned.
	 */
	private ArrayList<LatLng> loadGeoPositions() {
		AppLogger.d(TAG, "checkReferenceLap");
		ArrayList<LatLng> positions = new ArrayList<LatLng>();

		// add track's startPosition as the first Position for the ActivityPath
		if (track != null) {
			positions.add(0, new LatLng(track.getStartLatitude(), track.getStartLongitude()));
		}
		if (referenceLap != null && referenceLap.getMappingIdRef() != null) {
			AppLogger.d(TAG, "referenceLap: " + referenceLap);
			// The reference lap's recorded GeoLocation samples, found through its mapping id,
			// replace any earlier path.
			geoLocations = DataObjDao.getDataObjectsForSignal(referenceLap.getMappingIdRef().intValue(), "GeoLocation", 1, true);
		} else {
			AppLogger.d(TAG, "track: " + track);
			if (track != null) {
				AppLogger.d(TAG, "load gps: " + track);
				// Without a usable reference lap, the path comes from the track's stored GPS data.
				geoLocations = GpsDao.loadGeoPositions(track);
			}
		}

		if (geoLocations != null && geoLocations.size() != 0) {
			for (DataObject loc : geoLocations) {
				LatLng latLng = LatLngUtils.getInstance().parseLatLng(loc);
				positions.add(latLng);

			}

			// add track's finishPosition as the last Position for the ActivityPath
			if (track != null && track.getFinishLatitude() != null && track.getFinishLongitude() != null) {
				LatLng latLng = new LatLng(track.getFinishLatitude(), track.getFinishLongitude());
				positions.add(latLng);
			}

			AppLogger.d(TAG, String.format("End checkReferenceLap with %d LatLngs", positions.size()));
			// The reference marker returns to the track start; the last argument is true only for
			// DISTANCE tracks.
			lapRecorderModule.updateReferencePosition(LatLngUtils.getInstance().parseLocation(track.getStartLatitude(), track.getStartLongitude()), -1,
					track.getLapType().intValue() == Track.TYPE.DISTANCE.ordinal() ? true : false);
		} else {
			AppLogger.wtf(TAG, "no GeoLocations available, something goes wrong");
		}
		return positions;
	}

	/**
	 * Load the best and latest laptime
	 */
	private void setLapTimes() {
		// Needs referenceLap to be set; the best time comes from it, and the last time comes from
		// the newest stored lap, staying unchanged when there is none.
		bestTimeMillis = referenceLap.getLapTime();
		AppLogger.d(TAG, "bestTimeMillis: " + bestTimeMillis);
		bestTime.setTime(bestTimeMillis);

		Lap last = LapDao.queryLastLapForTrack(track);
		if (last != null) {
			lastTime.setTime(last.getLapTime());
		}
	}

	/**
	 * Starts a recording or finishes the running one.
	 */
	@Override
	public void onClick(View v) {
		
		// Only the recording button starts or stops anything; other clicks reach only the toast
		// checks at the end.
		if (v.getId()== R.id.btnStartRecording) {

			if (ConnectionManager.getInstance().isGpsConnected(true)) {
				// only start or finish recording is possible when GPS location exists
				if (lapRecorderModule.getLastGeoLocation() != null) {
					// only finish recording if distance is okay
					if ((lapRecorderModule.isRecording() && (lapRecorderModule.getLapDistance() < 150 || 
							lapTrackerModule.getCurrentDistance() == -1)) 
						|| lapRecorderModule.invalidDistanceToStartLocation(lapRecorderModule.getLastGeoLocation())) {
						// lap recorder is only allowed to be finished when distance is 0.15 km far away from start point

						QustomDialogBuilder customDialog = new QustomDialogBuilder(getActivity()); 
						customDialog.setTitle(RApp.getStringText(R.string.lap_recorder_dialog_title)).setMessage(
								RApp.getStringText(R.string.track_record_lap_invalid_distance_popup_msg)).setPositiveButtonDismiss();
						customDialog.show();
						return;
						
					} else {
						// True when idle, so the button switches to the finish image after a start
						// and back to the start image after a finish.
						final boolean startedRecording = (lapRecorderModule.isRecording() == false);

						// turn button layout
						btnHandleRecording.setImageDrawable(startedRecording ? btnFinishPortrait : btnStartPortrait);
						
						if (startedRecording) {
							// The lap offset is set before the recording starts, so the module has
							// it from the first sample on.
							lapRecorderModule.setStartLapOffset(System.currentTimeMillis());
							lapRecorderModule.onStartRecording();

						} else {
							// finish recording
							lapRecorderModule.onFinishTrackRecording();
						}
					}
				}
			} // if gpsConnected
		}// if OnClick

		// These toasts run after every click, including successful ones; with GPS disconnected and
		// no position yet, both are shown.
		if (!ConnectionManager.getInstance().isGpsConnected(true)) {
			ViewUtils.displayToast(context, RApp.getStringText(R.string.track_catalog_no_gps));
		}
		if (lapRecorderModule.getLastGeoLocation() == null) {
			ViewUtils.displayToast(context, RApp.getStringText(R.string.track_catalog_no_gps_location_found));
		}
	}

	/**
	 * homeSwitch decides where to go after an abort: the home screen when true, otherwise back one
	 * entry on the fragment back stack. While recording, the user is asked first, except in lap
	 * mode between laps, where the recording is aborted at once.
	 */
	public void onBackPressed(final boolean homeSwitch) {
		if (lapRecorderModule.isRecording()) {
			String title = context.getString(R.string.lap_recorder_fragment_end_recording_abort_warning_title);
			String message = context.getString(R.string.lap_recorder_fragment_track_aborting);

			if (type.equals("lapRecorder")) {
				if (!lapRecorderModule.isInLap) {
					// did not start a lap and is just cancelling recording
					AppLogger.d(TAG, "onBackPressed: Aborting between to rounds");
					abortRecording(null, homeSwitch);
					return;
				} else {
					AppLogger.d(TAG, "onBackPressed: Aborting within round");
					// Inside a lap, the dialog uses the valid-recording title and message instead
					// of the abort warning.
					title = context.getString(R.string.lap_recorder_fragment_end_recording_valid_title);
					message = context.getString(R.string.lap_recorder_fragment_end_recording_valid);
				}
			}

			AppLogger.d(TAG, "onBackPressed dialog msg: " + message);

			QustomDialogBuilder customDialog = new QustomDialogBuilder(getActivity());
			customDialog.setTitle(title).setMessage(message).setNegativeButtonDismiss()
					.setPositiveButton("", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is passed on so abortRecording can dismiss it after
							// handling the recording.
							abortRecording(dialog, homeSwitch);
						}
					});
			customDialog.show();

		} else {
			// not recording
			// all lapRecorderModule content will be disposed
			TimerTaskModule.clearLapTimeTask();
			// Teardown order: clear the timer task, destroy the module, stop the executor, leave
			// the screen, then convert any video files still waiting.
			lapRecorderModule.destroy();

			executor.shutdownNow();
			getFragmentManager().popBackStack();

			LocalStoreUtils.convertMissedVideoFiles();
		}
	}

	private void abortRecording(DialogInterface dialog, boolean homeSwitch) {
		AppLogger.d(TAG, "abort click!");
		// A valid recording is persisted and any other recording is discarded; the teardown after
		// that is the same as for an idle back press.
		if (lapRecorderModule.isValid()) {
			// persist the recording
			lapRecorderModule.onFinishRecording();
		} else {
			lapRecorderModule.abortRecording();
		}
		if (dialog != null) {
			dialog.dismiss();
		}

		// clear timer tasks
		TimerTaskModule.clearLapTimeTask();

		// destroy recording modules
		lapRecorderModule.destroy();

		executor.shutdownNow();
		if (!homeSwitch) {
			// The fragment manager is checked because it can be null once the fragment is
			// detached.
			if(getFragmentManager() != null) {
				getFragmentManager().popBackStack();
			}
		} else {
			ViewUtils.backToHome(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		m_mapView.onPause();
		// Both dialogs are dismissed so no dialog window stays on an activity that is pausing.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		AlertDialog recordTime = lapRecorderModule.getVideoLeftTimeDialog();
		if (recordTime != null && recordTime.isShowing()) {
			recordTime.dismiss();
		}
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		// Null is accepted and only logged; lap mode then falls back to the module's track in
		// onResume.
		if (track == null) {
			AppLogger.w(TAG, "track was set to null");
		}
		this.track = track;
	}

	private void startReferenceLapTimer() {
		// Needs lapTimerTask to be set; the timer always restarts from zero.
		lapTimerTask.setCurrentMillis(0);
		lapTimerTask.start();
	}

	private void checkReferenceLap() {
		checkReferenceLap(lapRecorderModule.getLap());
	}

	/**
	 * Replaces the reference when the new lap is faster or when no best time exists yet (0): with
	 * a best of 95000, a lap of 93500 becomes the reference and the path is reloaded, while 96000
	 * only updates the last time.
	 */
	private void checkReferenceLap(Lap lap) {

		Long newLapTime = lap.getLapTime();
		AppLogger.d(TAG, "checkReferenceLap " + newLapTime + " " + bestTimeMillis);

		// check if run's finish time is smaller than the best one before
		if (newLapTime < bestTimeMillis || bestTimeMillis == 0) {
			// new fastest time set
			referenceLap = lap; // last lap is the
														// reference lap
			AppLogger.d(TAG, "lapRecorderModule.getLap() " + lapRecorderModule.getLap());

			setLapTimes();
			loadGeoPositions();
		}

		if (lastTime != null) {
			lastTime.setTime(newLapTime);
		}
	}

	/**
	 * Searches forward from lastDistanceDataObjectIndex only, skipping samples that face the other
	 * way, and moves that index to each better match, so the search window shrinks as the lap goes
	 * on until a lap start resets it to 0. Returns null when no sample qualifies.
	 */
	private DataObject getNearestLocation(Location currentLocation) {
		DataObject result = null;
		if (geoLocations != null && geoLocations.size() != 0) {

			double shortestDistance = Double.MAX_VALUE;

			for (int i = lastDistanceDataObjectIndex; i < geoLocations.size(); i++) {
				DataObject geoObj = geoLocations.get(i);
				Location locTmp = (Location) geoObj.getObjectValue();
				if (locTmp != null) {

					if (testSameDirection(locTmp, currentLocation)) {
						double currentDistance = currentLocation.distanceTo(locTmp);
						if (currentDistance < shortestDistance) {
							shortestDistance = currentDistance;
							result = geoObj;
							lastDistanceDataObjectIndex = i;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the first sample whose offset from the reference lap's start exceeds the elapsed
	 * time: with samples at 0, 1000 and 2000 ms, a time of 1500 returns the 2000 ms sample, and
	 * its successor becomes nextGpsDataObject. Past the reference lap time the result is null and
	 * nextGpsDataObject is cleared.
	 */
	private DataObject getLocationAtTime(long currentMillis) {
		DataObject result = null;
		if (referenceLap != null && referenceLap.getLapTime() != null) {
			if (currentMillis <= referenceLap.getLapTime()) {
				if (geoLocations != null) {
					for (int i = lastTimeDataObjectIndex; i < geoLocations.size(); i++) {
						DataObject geoObj = geoLocations.get(i);
						long offsetTime = geoObj.getTimestamp() - referenceLap.getTimestampStart();
						if (offsetTime > currentMillis) {
							result = geoObj;
							nextGpsDataObjectIndex = i + 1;

							break;
						}
					}
				}
			}

			if (geoLocations != null && nextGpsDataObjectIndex < geoLocations.size()) {
				nextGpsDataObject = geoLocations.get(nextGpsDataObjectIndex);
			}
			if (result == null) {
				nextGpsDataObject = null;
			}
		}
		return result;
	}

	/**
	 * Ghost state: the sample after the time-matched one and its index, the duration of the last
	 * ghost update in ms, the last time-matched position, and the search start indices that lap
	 * starts reset to 0.
	 */
	private DataObject nextGpsDataObject = null;
	private int nextGpsDataObjectIndex = 0;
	long m_ghostUpdateDuration = 0;
	private Object lastPosition;

	int lastDistanceDataObjectIndex = 0;
	int lastTimeDataObjectIndex = 0;
	ViewFlipper deltaIndicatorFlipper;
	private int colorResourceId;

	@Override
	public void display(long currentMillis, boolean testInstrument) {
	}

	/**
	 * startLapOffset is only logged. The time delta is the current lap time minus the time at
	 * which the reference lap passed the nearest point: at 42000 ms on a spot the reference
	 * reached after 40000 ms, the delta is +2000, meaning 2 s slower. The distance delta is the
	 * nearest sample's value minus the time-matched sample's value.
	 */
	public void updateGhost(long startLapOffset) {
		final long startUpdateTS = System.currentTimeMillis();
		AppLogger.d(TAG, "update Ghost.. " + startUpdateTS + " " + startLapOffset);
		DataObject currentLocationDataObject = CarConnectManager.getInstance().getCachedDataObject(StaticValues.GeoLocationUrl);
		if (currentLocationDataObject != null && currentLocationDataObject.getObjectValue() != null) {
			Location currentLocation = (Location) currentLocationDataObject.getObjectValue();
			DataObject distanceDataObject = getNearestLocation(currentLocation);
			if (currentTime != null) {

				long currentMillis = currentTime.getTime();
				if (currentMillis < 0) {
					// A negative lap time is clamped to 0 before it is matched against the
					// reference lap.
					currentMillis = 0;
				}
				DataObject timeDataObject = getLocationAtTime(currentMillis);

				// When the lap start timestamp changed since the last call, this call only resets
				// the stored timestamp and skips the update, so the first update after a restart
				// doesn't mix values from two laps.
				if (lapRecorderModule.getStartLapRecordingTimestamp() != lapRecorderModule.getLastStartLapRecordingTimestamp()) {
					// reference lap was restarted meanwhile
					// thus reset last recording timestamp
					lapRecorderModule.resetLastStartLapRecordingTimestamp();
				} else {
					// valid lap
					if (distanceDataObject != null && timeDataObject != null && distanceDataObject.getDoubleValue() != null && timeDataObject.getDoubleValue() != null) {
						long finalDeltaTimeValue = currentMillis - (distanceDataObject.getTimestamp() - referenceLap.getTimestampStart());
						AppLogger.d(TAG, "nearestLocation: " + distanceDataObject.getDoubleValue() + " locationAtTime:" + timeDataObject.getDoubleValue() + " "
								+ (distanceDataObject.getDoubleValue() - timeDataObject.getDoubleValue()));
						double distanceToRef = distanceDataObject.getDoubleValue() - timeDataObject.getDoubleValue();

						if (lastPosition == null || !lastPosition.equals(timeDataObject.getObjectValue())) {
							lastPosition = timeDataObject.getObjectValue();
						}

						// The ghost marker goes to the next sample when one is known, otherwise to
						// the time-matched sample; the computed animation time is only logged.
						if (nextGpsDataObject != null) {
							long nextGpsTime = nextGpsDataObject.getTimestamp() - timeDataObject.getTimestamp();
							AppLogger.d(TAG, "animation time: " + nextGpsTime);

							lapRecorderModule.updateReferencePosition(nextGpsDataObject.getObjectValue(), -1, true);

						} else {
							lapRecorderModule.updateReferencePosition(timeDataObject.getObjectValue(), -1, true);
						}

						if (context != null) {
							final long finalDeltaTime = finalDeltaTimeValue;
							final float finalDistanceTo = (float) distanceToRef;
							// Views change on the handler's thread whatever thread calls
							// updateGhost; the distance is truncated to an int for the DeltaView.
							handler.post(new Runnable() {

								@Override
								public void run() {
									if (deltaTime != null) {
										deltaTime.setTime(finalDeltaTime);
										deltaView.updateContent((int) finalDistanceTo);
									}

								}
							});
						}
					} else {
						AppLogger.d(TAG, "ghost out of lap");
					}

					// The duration is measured only when the lap-start timestamp is unchanged.
					m_ghostUpdateDuration = System.currentTimeMillis() - startUpdateTS;
					AppLogger.d(TAG, "end update Ghost.. " + m_ghostUpdateDuration);
				}
			}
		}
	}

	/**
	 * Locations count as the same direction unless both bearings are valid and differ by 90 to 270 degrees.
	 */
	private boolean testSameDirection(Location loc1, Location loc2) {
		// A bearing difference of 340 (350 against 10) counts as the same direction, while 180 (0
		// against 180) does not; if either bearing is invalid, the result is true.
		boolean result = true;
		if (testValidDirection(loc1) && testValidDirection(loc2)) {
			double deltaDirection = Math.abs(loc1.getBearing() - loc2.getBearing());
			if (!(deltaDirection < 90 || deltaDirection > 270)) {
				result = false;
			}
		}

		return result;
	}

	private boolean testValidDirection(Location loc) {
		boolean result = false;
		// A null location or a negative bearing counts as having no direction.
		if (loc != null && loc.getBearing() >= 0) {
			result = true;
		}
		return result;
	}

	void setType(String type) {
		this.type = type;
	}

	public boolean hasStartedRecording() {
		return lapRecorderModule.isRecording() ? true : false;
	}

	@Override
	public void previewIsVisible() {
		// The map is hidden while the camera preview shows and is made visible again through the
		// handler once the preview is gone.
		if (mapLayout != null) {
			mapLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void previewIsInVisible() {
		if (mapLayout != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (mapLayout != null) {
						mapLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void videoRecorderInitialised(VideoRecorder videoRecorder) {
		if (videoRecorder != null) {
			// Registering here lets videoStartRecording forward the video start time to the
			// module.
			videoRecorder.setVideoRecorderListener(this);
		}
	}

	@Override
	public void videoStartRecording(long timestamp) {
		lapRecorderModule.setVideoStartRecording(timestamp);
	}

	@Override
	public void videoError(int videoError) {

	}

	@Override
	public void onDestroyView() {
		AppLogger.d(TAG, "onDestroyView");
		// A running recording loses its video when the view goes away; the MapView is destroyed
		// before the superclass call.
		if (lapRecorderModule.isRecording()) {
			lapRecorderModule.abortVideoRecording();
		}
		m_mapView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		try {
			// The map fragment is removed only while ProgressActivity runs;
			// commitAllowingStateLoss lets the removal go through after state was saved, and any
			// Throwable is only logged.
			Fragment fragment = getFragmentManager().findFragmentById(R.id.map_fragment);
			if (fragment != null && RApp.isActivityRunning(ProgressActivity.class)) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(fragment);
				ft.commitAllowingStateLoss();
			}
		} catch (Throwable t) {
			AppLogger.w(TAG, t.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.d(TAG, "onDestroy");

		// The module is destroyed even if a recording is still running, and the orientation lock
		// is released afterwards.
		if (lapRecorderModule != null) {
			lapRecorderModule.destroy();
		}

		executor.shutdownNow();

		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		if (view != null) {
			view = null;
		}
	}

	@Override
	public void hasStartedLapAt(final long timestamp, de.daldazo.accessories.raceapp.store.volatiles.Marker marker, DataObject interpolatedLocation) {
		AppLogger.d(TAG, "hasStartedLapAt");
		// The offset is set before either mode is handled, so both paths use the crossing
		// timestamp.
		lapRecorderModule.setStartLapOffset(timestamp);

		if (type.equals("lapRecorder")) {
			if (alertDialog != null) {
				alertDialog.dismiss();
			}

			if (!lapRecorderModule.isRecording()) {
				executor.execute(new Runnable() {

					@Override
					public void run() {
						// First crossing: recording starts, the module is marked in lap, the ghost
						// search indices reset, and the reference timer restarts from zero.
						lapRecorderModule.onStartRecording();
						lapRecorderModule.isInLap = true;
						lastDistanceDataObjectIndex = 0;
						lastTimeDataObjectIndex = 0;
						startReferenceLapTimer();
					}
				});
			} else {
				executor.execute(new Runnable() {

					@Override
					public void run() {
						lastDistanceDataObjectIndex = 0;
						lastTimeDataObjectIndex = 0;

						// The lap is fetched before onStartLap is called, and that object is the
						// one checkReferenceLap compares with the best time.
						Lap lap = lapRecorderModule.getLap();
						lapRecorderModule.onStartLap(timestamp);
						checkReferenceLap(lap);

						startReferenceLapTimer();
					}
				});
			}
		}

		if (type.equals("trackRecorder")) {
			// create track first time lap starts...
			AppLogger.d(TAG, "Track Recorder found Start...");

			try {
				// The track is persisted as a circuit together with its record, the first lap
				// closes at this timestamp, and switchToLapView(true) starts the next lap at once;
				// an IllegalArgumentException stops the timer and the car connection recording and
				// leaves track mode unchanged.
				track = lapRecorderModule.persistTrack(Track.TYPE.CIRCUIT.ordinal());
				lapRecorderModule.persistRecord();

				lapRecorderModule.onFinishLap(timestamp);

				AppLogger.d(TAG, "create Track... " + track + " " + track.getRecList());

				switchToLapView(true);
			} catch (IllegalArgumentException iEx) {
				AppLogger.e(TAG, iEx.getMessage(), iEx);

				// destroy current recording
				recordingTimeDisplay.stopIndependentTimer();
				carConnectManager.stopRecording();
			}
		}
	}

	@Override
	public void hasFinishedLapAt(final long timestamp, de.daldazo.accessories.raceapp.store.volatiles.Marker marker, DataObject interpolatedLocation) {
		AppLogger.d(TAG, "Finish found...");

		if (type.equals("lapRecorder")) {
			AppLogger.d(TAG, "Finish... lapRecorder");

			// Lap mode only: the lap is closed, the timer task cleared, the lap compared with the
			// reference, and the reference marker reset to the track start.
			lapRecorderModule.onFinishLap(timestamp);

			TimerTaskModule.clearLapTimeTask();

			checkReferenceLap();
			lapRecorderModule.updateReferencePosition(LatLngUtils.getInstance().parseLocation(this.track.getStartLatitude(), this.track.getStartLongitude()), -1,
					track.getLapType().intValue() == Track.TYPE.DISTANCE.ordinal() ? true : false);
		}

	}

	@Override
	public void hasStartedSectorAt(long timestamp, de.daldazo.accessories.raceapp.store.volatiles.Marker marker, DataObject interpolatedLocation) {
	}

	@Override
	public void hasFinishedSectorAt(long timestamp, de.daldazo.accessories.raceapp.store.volatiles.Marker marker, DataObject interpolatedLocation) {
	}

	/**
	 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key matches the one read in onViewCreated.
		outState.putString("lapRecorderType", type);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Set in onAttach; null before the fragment is attached.
	 */
	private Activity context;
}
