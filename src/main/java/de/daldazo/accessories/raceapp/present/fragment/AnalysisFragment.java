/*
 * Replays one recorded lap: it loads the lap's recording through the cache module, follows its
 * loading and buffering callbacks, and drives the indicator bars, map, chart and video from the
 * playback time. The fragment registers as the video surface's callback only when the map and the
 * lap's track are available; surfaceCreated then runs loadRecord, which subscribes the recorded
 * signals and wires the modules together. Playback ticks arrive through display, which refreshes
 * the instrument widgets and map on a throttled schedule. The modules, the lap, the
 * signal-to-widget map, the progress dialog and the saved bundle are static, so a fragment
 * recreated on rotation picks up where the old one left off. destroyOnFinished undoes the
 * subscriptions and clears that static state.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.MapsInitializer;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.module.CacheModule;
import de.daldazo.accessories.raceapp.module.ChartModule;
import de.daldazo.accessories.raceapp.module.MapModule;
import de.daldazo.accessories.raceapp.module.TimerTaskModule;
import de.daldazo.accessories.raceapp.module.TimerTaskModule.LapTimerTask;
import de.daldazo.accessories.raceapp.module.VideoModule;
import de.daldazo.accessories.raceapp.present.view.BasicInstrumentView;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.volatiles.CCLRecording;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.DataObjectMap;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.TimeUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Plays three callback roles: SurfaceHolder tells it when the video surface exists, the recording
 * delegate reports load, buffer and duration progress, and the map delegate reports overlay
 * rendering.
 */
public class AnalysisFragment extends BasicFragment implements SurfaceHolder.Callback, CCLRecording.CCLDBRecordingDelegate, MapModule.MapModuleDelegate {

    private static final String TAG = AnalysisFragment.class.getSimpleName();
    /**
     * Static, so the map and chart modules outlive a single fragment instance; onDestroyView
     * resets the map module but keeps the object.
     */
    private static final MapModule mapModule = new MapModule();
    private static final ChartModule chartModule = new ChartModule();
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView and loadRecord.
     */
    private static final String BUNDLE_SELECTED_MODULE = "selectedModule";
    private static final String BUNDLE_PLAY_MODE = "playMode";
    private static final String BUNDLE_PROGRESS_DIALOG = "progressDialog";
    /**
     * Replaced with a fresh module on every initVideo call; the restore path in loadRecord seeks
     * it to the timer's current position.
     */
    private static VideoModule videoModule;
    // buffered time after which the loading dialog is dismissed
    private static final int CACHED_TIME = 5000;
    /**
     * Maps each recorded signal name to its initial value and instrument widget; built once in
     * loadRecord, its widgets swapped on recreation, and nulled in destroyOnFinished.
     */
    private static DataObjectMap<String, Integer, BasicInstrumentView> dataObjectUrls;
    /**
     * Static so that a fragment the system recreates through the default constructor still sees
     * the lap passed to createInstance.
     */
    private static Lap lap;
    /**
     * Static and also handed to the cache module, so the load that the cache module runs and the
     * buffering callback here work on the same dialog.
     */
    private static ProgressDialog progressDialog;
    /**
     * Copy of the last saved bundle; a non-null value sends loadRecord down its restore path and
     * stops it from initialising video twice.
     */
    private static Bundle savedInstanceState;
    /**
     * Name of the module shown in the bottom bar ("Map", "Video" or "Chart"), kept across pause
     * and save so the restore path can switch back to it.
     */
    private static String selectedModule;
    private LinearLayout screenLoadingView;
    private BottomIndicatorBarFragment bottomIndicatorFragment;
    private SurfaceView video;
    private RelativeLayout chartView;
    private View view;
    private ImageView iconEsp;
    /**
     * Bottom map padding for each orientation, computed once per instance by guessMapPadding and
     * applied in onViewCreated.
     */
    private android.graphics.Rect portPadding = null;
    private android.graphics.Rect landPadding = null;

    private MapView m_mapView;
    private TextView mapNotAvailable;
    private final ViewUtils viewUtils = new ViewUtils();
    private final Handler handler = new Handler();
    /**
     * Counts display ticks so widgets are refreshed only every tenth tick, or at once after a
     * seek.
     */
    private int requestDisplayCounter = 0;
    private TopIndicatorBarFragment topIndicatorBarFragment;
    private final SharedPreferences settings = RApp.getSettings();


    private boolean isMetricMode = true;

    /**
     * While true, display ignores incoming ticks; set at the very start of onPause and cleared
     * after the map view has resumed.
     */
    private boolean m_fragmentIsPaused = false;

    // ##################################################################
    // ###                         Instance                           ###
    // ##################################################################
    public static AnalysisFragment createInstance(Lap lap) {
        // The lap goes into the static field, so every instance shares it until another
        // createInstance call replaces it.
        AnalysisFragment retvar = new AnalysisFragment();
        retvar.setLap(lap);

        return retvar;
    }

    // ##################################################################
    // ###                      View Lifecycle                        ###
    // ##################################################################
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A non-null bundle means the fragment is being recreated; it is kept statically because
        // loadRecord runs later from surfaceCreated and has no bundle of its own.
        if (savedInstanceState != null) {
            AppLogger.d(TAG, "onCreateView: " + savedInstanceState);
            AnalysisFragment.savedInstanceState = savedInstanceState;
        }
        view = inflater.inflate(R.layout.fragment_analysis, container, false);
        video = (SurfaceView) view.findViewById(R.id.surface_camera);
        screenLoadingView = (LinearLayout) view.findViewById(R.id.screen_loading);
        chartView = (RelativeLayout) view.findViewById(R.id.chart);
        iconEsp = (ImageView) view.findViewById(R.id.icon_esp);
        m_mapView = (MapView) view.findViewById(R.id.map);
        mapNotAvailable = (TextView) view.findViewById(R.id.map_not_available);
        FontUtils.processViewGroup(view, getActivity());

        // The maps library is initialised before the MapView receives its first lifecycle call.
        MapsInitializer.initialize(getActivity());

        m_mapView.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        // Both bars are looked up by id in the activity's fragment manager and dereferenced below
        // without a null check, so the layout must already hold them.
        topIndicatorBarFragment = (TopIndicatorBarFragment) fragmentManager.findFragmentById(R.id.top_indicator_bar);
        bottomIndicatorFragment = (BottomIndicatorBarFragment) fragmentManager.findFragmentById(R.id.bottom_indicator_bar);

        // On recreation the cached recording still points at the old instance as delegate;
        // re-registering routes its remaining callbacks here, and the dialog is shown again if it
        // was showing at save time.
        if (AnalysisFragment.savedInstanceState != null) {
            CCLRecording cclRecording = CacheModule.getInstance().getCclRecording();
            if (cclRecording != null) {
                cclRecording.setCCLDBRecordingDelegate(this);
            }
            if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_PROGRESS_DIALOG))
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_loading_record), true, false);
        }


        guessMapPadding();
        // pass an LAP object to the next fragment

        topIndicatorBarFragment.initBottomIndicatorBarFragment();
        // Wires the two bars to each other and gives the bottom bar this fragment and the lap it
        // controls.
        bottomIndicatorFragment.initTopIndicatorBarFragment();
        bottomIndicatorFragment.setMainFragment(this);
        bottomIndicatorFragment.setLap(lap);

        return view;
    }

    /**
     * Bottom map padding grows with how elongated the screen is: the ratio is always long side
     * over short side, so it is at least 1. Example: 1920x1080 at density 3 gives a ratio of about
     * 1.78, 68 dp becomes 204 px, and portrait padding becomes 362 px.
     */
    private void guessMapPadding() {
        // Runs only once per instance; later calls keep the first values.
        if (portPadding == null && landPadding == null) {
            float displayH = getResources().getDisplayMetrics().heightPixels;
            float displayW = getResources().getDisplayMetrics().widthPixels;

            float ratio = displayH / displayW;
            if (ratio < 1) {
                ratio = displayW / displayH;
            }

            portPadding = new Rect(0, 0, 0, (int) (getDpValue(68) * ratio));
            landPadding = new Rect(0, 0, 0, (int) (getDpValue(40) * ratio));
        }
    }

    /**
     * Converts a density-independent value to whole pixels for the current display, truncating;
     * for example 40 at density 2.0 gives 80.
     */
    private int getDpValue(float px) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
    }

    // ##################################################################
    // ##                           LifeCycle method                  ###
    // ##################################################################
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // The module is stored both statically and in the bundle, so onPause and the restore path
        // in loadRecord can both read it.
        selectedModule = bottomIndicatorFragment.getCurrentModule();
        bundle.putString(BUNDLE_SELECTED_MODULE, bottomIndicatorFragment.getCurrentModule());
        bundle.putBoolean(BUNDLE_PLAY_MODE, bottomIndicatorFragment.isPlayMode());
        // Records whether the loading dialog was visible; the dialog belongs to the current
        // activity, so it is dismissed here and onCreateView shows a new one when this flag is
        // true.
        bundle.putBoolean(BUNDLE_PROGRESS_DIALOG, progressDialog != null && progressDialog.isShowing());
        savedInstanceState = bundle;
        if (progressDialog != null)
            progressDialog.dismiss();
        // Playback is paused before the view is torn down; the restore path resumes it when the
        // play-mode flag was true.
        bottomIndicatorFragment.pause();
        if (selectedModule != null && selectedModule.equals("Chart"))
            chartModule.bringToBackground();
        AppLogger.d(TAG, "onSaveInstanceState: " + bundle);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Applies the orientation's map padding and builds the header texts; the surface callback, and
     * with it the whole record loading, is registered only when the map and the lap's track are
     * both present.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Rect padding;
        if (isLandscape()) {
            padding = landPadding;
        } else {
            padding = portPadding;
        }

        // Without a map, only a toast is shown and no surface callback is added, so surfaceCreated
        // never calls loadRecord for this view.
        if (m_mapView != null && m_mapView.getMap() != null) {
            m_mapView.getMap().setPadding(padding.left, padding.top, padding.right, padding.bottom);

            Track track = null;
            if (lap != null && lap.getTrack() != null) {
                // The track is reloaded by id from storage rather than taken from the lap object
                // itself.
                track = TrackDao.loadTrackById(lap.getTrack().getId());
            }
            if (track != null) {
                String name = track.getName();
                String title = getString(R.string.analysis);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
                        RApp.getInstance().getResources().getConfiguration().locale);
                // Three header variants go to setNavigationText: a full landscape line, the bare
                // title, and a portrait line without the title, each with the lap's start date and
                // HH:mm time in the device locale.
                String landscape = title + ": " + name + ", " + TimeUtils.msToDDMMYY(lap.getTimestampStart()) + ", " + sdf.format(lap.getTimestampStart());
                String portDown = name + ", " + TimeUtils.msToDDMMYY(lap.getTimestampStart()) + ", " + sdf.format(lap.getTimestampStart());
                setNavigationText(landscape, title, portDown);

                SurfaceHolder holder = video.getHolder();
                // Adding this callback is what starts loading: surfaceCreated calls loadRecord.
                holder.addCallback(this);
            }
        } else {
            Toast.makeText(RApp.getInstance().getApplicationContext(), R.string.common_google_play_services_unknown_issue, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // Set first so that a tick arriving during pause handling is ignored by display.
        m_fragmentIsPaused = true;
        // The dialog is dropped as well as dismissed, so later checks treat it as absent until
        // loadRecord or onCreateView shows a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (bottomIndicatorFragment != null)
            selectedModule = bottomIndicatorFragment.getCurrentModule();

        super.onPause();
        m_mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_mapView.onResume();
        // Ticks are accepted again only after the map view has resumed.
        m_fragmentIsPaused = false;
    }

    @Override
    public void onDestroyView() {
        AppLogger.d(TAG, "onDestroyView");
        // The static map module is reset so the next view does not keep this view's map state.
        mapModule.reset();
        m_mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * ************************************************************************************************
     * Video
     * ***********************************************************************************************
     */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs each time the video surface is created; loadRecord decides between a fresh load and
        // reusing the cached recording.
        loadRecord();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Delegate tick without a seek, so the regular throttle applies.
     */
    @Override
    public void display(final long currentMillis, boolean finish) {
        display(currentMillis, finish, false);
    }

    /**
     * Throttles widget updates. The counter starts at 0 and is incremented on every tick, so the
     * first refresh happens on the eleventh tick and then on every tenth. A seek forces the
     * counter to 10 for an immediate refresh, and a finish refreshes once, then pauses playback.
     */
    public void display(final long currentMillis, boolean finish, boolean currentTimeChanged) {
        if (!m_fragmentIsPaused) {
            bottomIndicatorFragment.setCurrentTime(currentMillis);
            bottomIndicatorFragment.displayTime();
            //finished
            if (finish) {
                displayCurrentMillis(currentMillis, currentTimeChanged);
                bottomIndicatorFragment.pause();
            }

            if (currentTimeChanged) {
                requestDisplayCounter = 10;
            }
            if (requestDisplayCounter == 10) {
                displayCurrentMillis(currentMillis, currentTimeChanged);
                requestDisplayCounter = 0;
            }
            requestDisplayCounter++;
        }
    }

    /**
     * Fetches the recorded objects up to the given time from the cached recording, pushes each
     * onto its widget and the map, and then checks for ESP activity; a seek uses the form of
     * dataObjectsToTime that does not take this fragment as an argument.
     */
    private void displayCurrentMillis(long currentMillis, boolean currentTimeChanged) {
        final CacheModule cacheModule = CacheModule.getInstance();
        if (cacheModule != null) {
            final CCLRecording cclRecording = cacheModule.getCclRecording();
            if (cclRecording != null) {
                LinkedList<DataObject> cachedDataObjects;
                if (currentTimeChanged) {
                    cachedDataObjects = cclRecording.dataObjectsToTime(currentMillis);
                } else {
                    cachedDataObjects = cclRecording.dataObjectsToTime(currentMillis, this);
                }

                try {
                    // Each object is matched by signal name to its widget; signals without an
                    // entry in dataObjectUrls update no widget.
                    for (final DataObject cachedDataObject : cachedDataObjects) {
                        if (cachedDataObject != null) {
                            final DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties viewProperties = dataObjectUrls.getViewProperties(cachedDataObject.getUrl().getSignal());
                            if (viewProperties != null && getActivity() != null) {
                                // Widget updates are posted to the UI thread, and they are skipped
                                // while the lap timer stands at 0.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LapTimerTask lapTimerTask = TimerTaskModule.getLapTimerTask();
                                        if (lapTimerTask.getCurrentMillis() != 0) {
                                            viewUtils.display(viewProperties, cachedDataObject);
                                        }
                                    }
                                });
                            }

                            // For a position fix, the next fix in the recording is looked up too,
                            // so the map gets both the current and the following position.
                            if (cachedDataObject.getUrl().getSignal().equals("GeoLocation")) {
                                DataObject nextDataObject = cclRecording.nextObjectWithSignal("GeoLocation", cachedDataObject.getTimestamp());
                                if (mapModule != null) {
                                    mapModule.showPosition(cachedDataObject, nextDataObject);
                                }
                            }


                        }
                    }

                    // Stored ESP objects from the lap start up to the current time are read from
                    // the database; any whose value is "operating" flashes the ESP icon.
                    LinkedList<DataObject> additionalSignals = DataObjDao.dataObjectsToTime(new DataObjectUrl("ElectronicStabilityProgram"),
                            cclRecording.getLapStartTime(), currentMillis, 2000);
                    for (DataObject dataObject : additionalSignals) {
                        if (dataObject.getStringValue() != null && dataObject.getStringValue().equals("operating")) {
                            AppLogger.d(TAG, "ElectronicStabilityProgram" + "... operating");
                            showEspIcon();
                        }
                    }
                } catch (Throwable e) {
                    AppLogger.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Shows the ESP icon on the handler's thread and hides it 2000 ms later; each call schedules
     * its own hide.
     */
    private void showEspIcon() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (iconEsp != null) {
                    iconEsp.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (iconEsp != null)
                                iconEsp.setVisibility(View.INVISIBLE);
                        }
                    }, 2000);
                }
            }
        });

    }

    /**
     * ************************************************************************************************
     * Record Loading by caching (buffering) CARs and Videos
     * ***********************************************************************************************
     */

    void loadRecord() {
        // Play stays disabled until initVideo, or the bottom bar, enables it again.
        bottomIndicatorFragment.disablePlayButton();
        CacheModule cacheModule = CacheModule.getInstance();
        // No cached recording means a fresh load. Orientation is locked and a blocking dialog
        // shown; a new recording reports back to this fragment and is stored in the cache module
        // together with the dialog; the map module is destroyed; and export stays disabled until
        // finishedLoadingRecording.
        if (cacheModule.getCclRecording() == null) {
            ViewUtils.lockOrientation(getActivity());
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_loading_record), true, false);
            CCLRecording cclRecording = new CCLRecording();
            cclRecording.setCCLDBRecordingDelegate(this);
            cacheModule.setCCLRecording(cclRecording);
            cacheModule.setProgressDialog(progressDialog);
            cacheModule.loadRecord(lap);
            mapModule.destroy();

            if (bottomIndicatorFragment != null)
                bottomIndicatorFragment.btnExport.setEnabled(false);
        } else {
            // The recording already exists; outside a restore, video is set up at once and the
            // seek bar's secondary progress shows how far it has buffered.
            if (savedInstanceState == null) {
                initVideo();
                long bufferingTime = cacheModule.getCclRecording().getBufferingTime();
                bottomIndicatorFragment.getSeekBar().setSecondaryProgress((int) bufferingTime);
            }
        }



        // Needs the cached recording to exist, which both branches above ensure.
        adjustUnitsOnScreen();

        // Built once with the current top bar's widgets; after recreation the same entries are
        // kept and only their widgets are swapped for the new bar's views.
        if (dataObjectUrls == null) {
            //noinspection serial
            dataObjectUrls = new DataObjectMap<String, Integer, BasicInstrumentView>() {
                {
                    //table format.. (signal name, initial value, widget to display, value type)
                    put("EngineTorque", -1, topIndicatorBarFragment.getEngineTorqueView(), Integer.class);
                    put("BoostPressure", -1, topIndicatorBarFragment.getBoostPressure(), Float.class, 1);
                    put("BrakingPressure", -1, topIndicatorBarFragment.getBrakingPressureView(), Integer.class);
                    put("LateralAcceleration", -1, topIndicatorBarFragment.getLateralAccelerationView(), Float.class, 1);
                    put("LongitudinalAcceleration", -1, topIndicatorBarFragment.getLongitudinalAccelerationView(), Float.class, 1);
                    put("DisplayedVehicleSpeed", -1, topIndicatorBarFragment.getVehicleSpeedView(), Integer.class);
                }
            };
        } else {
            dataObjectUrls.replace("EngineTorque", topIndicatorBarFragment.getEngineTorqueView());
            dataObjectUrls.replace("BoostPressure", topIndicatorBarFragment.getBoostPressure());
            dataObjectUrls.replace("BrakingPressure", topIndicatorBarFragment.getBrakingPressureView());
            dataObjectUrls.replace("LateralAcceleration", topIndicatorBarFragment.getLateralAccelerationView());
            dataObjectUrls.replace("LongitudinalAcceleration", topIndicatorBarFragment.getLongitudinalAccelerationView());
            dataObjectUrls.replace("DisplayedVehicleSpeed", topIndicatorBarFragment.getVehicleSpeedView());
        }

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

        for (String url : dataObjectUrls.keySet()) {
            subscriptionManager.subscribeRecording(this, new DataObjectUrl("CCL://" + url));
        }

        subscriptionManager.subscribeRecording(this, new DataObjectUrl("CCL://" + "GeoLocation"));
        subscriptionManager.subscribeRecording(this, new DataObjectUrl("CCL://" + "ElectronicStabilityProgram"));

        // The map and chart modules get the same signal-to-widget map, and the map module reports
        // back through this fragment as its delegate.
        mapModule.initMapModule(getActivity(), getFragmentManager(), m_mapView, mapNotAvailable);
        mapModule.setDataObjectUrls(dataObjectUrls);
        mapModule.setMapModuleDelegate(this);

        // Needs a lap with a track; getTrack() is dereferenced here without a check.
        Track track = TrackDao.loadTrackById(lap.getTrack().getId());

        mapModule.setTrack(track);

        chartModule.initChartModule(getActivity(), getFragmentManager(), chartView);
        chartModule.setDataObjectUrls(dataObjectUrls);

        // The highest boost pressure stored for the lap's mapping id is passed to the top bar's
        // setMaxBoost.
        double maximumBoostPressure = DataObjDao.getMaximumForSignal(lap.getMappingIdRef().intValue(), "BoostPressure");


        topIndicatorBarFragment.setMaxBoost(maximumBoostPressure);
        bottomIndicatorFragment.setChartModule(chartModule);
        topIndicatorBarFragment.setMapModule(mapModule);
        topIndicatorBarFragment.setChartModule(chartModule);
        bottomIndicatorFragment.setMapModule(mapModule);

        AppLogger.d(TAG, "onLoadRecord: savedInstanceState " + savedInstanceState);

        // Restore path: video is rebuilt, sought to the timer's position, and the previously shown
        // module is brought back.
        if (savedInstanceState != null) {
            initVideo();
            selectedModule = savedInstanceState.getString(BUNDLE_SELECTED_MODULE);
            AppLogger.d(TAG, "onLoadRecord: selectedModule " + selectedModule);
            if (videoModule != null)
                videoModule.seekTo((int) TimerTaskModule.getLapTimerTask().getCurrentMillis());
            // A missing name counts as "Map": the bar switches to the map if it has no module yet,
            // otherwise the map module is just brought to the front.
            if (selectedModule == null || selectedModule.equals("Map")) {
                if (bottomIndicatorFragment.getCurrentModule() == null)
                    bottomIndicatorFragment.switchToMapModule();
                else
                    mapModule.bringToFront();
            }
            if (selectedModule != null) {
                if (selectedModule.equals("Video")) {
                    bottomIndicatorFragment.switchToVideoModule();
                }
                if (selectedModule.equals("Chart")) {
                    bottomIndicatorFragment.switchToChartModule();
                }
            }
            // If it was playing when saved, playback resumes after a 1000 ms delay; otherwise it
            // stays paused.
            final Boolean playMode = savedInstanceState.getBoolean(BUNDLE_PLAY_MODE);
            if (playMode) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bottomIndicatorFragment != null) {
                            bottomIndicatorFragment.play();
                        }
                    }
                }, 1000);
            } else {
                bottomIndicatorFragment.pause();
            }
        }
    }

    /**
     * View updates are posted to the handler because this callback may run off the UI thread; the
     * orientation lock taken in loadRecord is released here.
     */
    @Override
    public void finishedLoadingRecording(CCLRecording cclRecording, boolean withSuccess) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (topIndicatorBarFragment != null)
                    topIndicatorBarFragment.enableIcons(true);
                if (bottomIndicatorFragment != null)
                    bottomIndicatorFragment.btnExport.setEnabled(true);
            }
        });
        ViewUtils.releaseOrientationLock(getActivity());
    }

    /**
     * The seek bar's secondary progress shows how far the recording has buffered. The dialog is
     * dismissed once more than CACHED_TIME is buffered while the timer is paused, or at once if
     * the whole lap is shorter than CACHED_TIME. Example: buffering to 6000 with the timer paused
     * dismisses it, and a 3000 ms lap dismisses it on its first successful buffer. A failed buffer
     * always dismisses it.
     */
    @Override
    public void finishedBufferingRecording(CCLRecording cclRecording, boolean withSuccess, DataObject dataObject, long timestamp) {
        if (withSuccess) {
            SeekBar seekBar = bottomIndicatorFragment.getSeekBar();
            if (seekBar != null) {
                seekBar.setSecondaryProgress((int) timestamp);
                //dismiss progresDialog
                LapTimerTask lapTimerTask = TimerTaskModule.getLapTimerTask();
                if ((timestamp > CACHED_TIME && (lapTimerTask != null && lapTimerTask.isPause()) || lap.getLapTime() < CACHED_TIME)
                        && progressDialog != null)
                    progressDialog.dismiss();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The track is rendered only when the recording returned at least one position.
     */
    @Override
    public void finishedGeoPositionRecording(CCLRecording cclRecording, boolean withSuccess, LinkedHashMap<Long, DataObject> dataObject) {
        if (dataObject.size() != 0) {
            AppLogger.d(TAG, "renderTrack 2 " + dataObject.size());
            mapModule.renderTrack(cclRecording, dataObject);
        }
    }

    /**
     * On success, after a 1000 ms delay, the top bar's default overlay is activated and all ESP
     * objects for the lap's mapping id are loaded.
     */
    @Override
    public void finishedLoadingSignalRecording(CCLRecording cclRecording, boolean withSuccess) {
        if (withSuccess) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (topIndicatorBarFragment != null) {
                        topIndicatorBarFragment.activeDefaultOverlay();
                        DataObjDao.loadAllDataObjectsForSignal(lap.getMappingIdRef(), new DataObjectUrl("ElectronicStabilityProgram"));
                    }
                }
            }, 1000);

        } else {
            AppLogger.w(TAG, "finishedLoadingSignalRecording without success!");
        }
    }

    /**
     * The recording's duration becomes the seek bar's maximum and the lap timer's duration, with
     * the timer reset to 0; icons are enabled at once if loading already completed, and video is
     * set up after 1000 ms.
     */
    @Override
    public void finishedStartTimeAndDurationRecording(CCLRecording cclRecording, boolean withSuccess) {

        long duration = cclRecording.getDuration();
        AppLogger.d(TAG, "duration: " + duration);
        bottomIndicatorFragment.getSeekBar().setMax((int) duration);

        LapTimerTask lapTimerTask = TimerTaskModule.getLapTimerTask();
        lapTimerTask.setCurrentMillis(0);
        lapTimerTask.setTimeDuration(duration);

        if (cclRecording.isLoadingComplete()) {
            topIndicatorBarFragment.enableIcons(true);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initVideo();
            }
        }, 1000);
    }

    /**
     * With a video present, a new video module is built on the surface view; without one, the
     * video button is disabled and play enabled so the lap can still be replayed from signals
     * alone.
     */
    private void initVideo() {
        if (CacheModule.getInstance().isVideoExist()) {
            if (getActivity() != null) {
                videoModule = new VideoModule();
                videoModule.setScreenLoading(screenLoadingView);
                videoModule.setLap(lap);
                videoModule.initVideoModule(getActivity(), getFragmentManager(), video);
                videoModule.setBottomIndicatorFragment(bottomIndicatorFragment);
            }
        } else {
            if (bottomIndicatorFragment != null) {
                bottomIndicatorFragment.disableVideoButton();
                bottomIndicatorFragment.enablePlayButton();
            }
        }
    }

    // ##################################################################
    // ###                         Destroyer                          ###
    // ##################################################################
    public void destroyOnFinished() {
        // Stops and clears the lap timer first, so no further ticks reach display while the
        // recording is torn down.
        AppLogger.d("LifeCycle", this + " destroyOnFinished!");

        TimerTaskModule.getLapTimerTask().pause();
        TimerTaskModule.getLapTimerTask().setCurrentMillis(0);
        TimerTaskModule.clearLapTimeTask();
        CCLRecording cclRecording;

        // The delegate is detached before the recording is cleared, so it no longer calls back
        // into this fragment, and the cache is emptied so the next loadRecord starts a fresh load.
        if ((cclRecording = CacheModule.getInstance().getCclRecording()) != null) {
            cclRecording.setCCLDBRecordingDelegate(null);
            cclRecording.clear();
            CacheModule.getInstance().setCCLRecording(null);
        }
        if (bottomIndicatorFragment != null) {
            bottomIndicatorFragment.destroy();
        }

        // Unsubscribes the signal, GeoLocation, ESP and widget bindings, then nulls the map so the next
        // lap rebuilds it.
        if (dataObjectUrls != null) {
            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
            for (String url : dataObjectUrls.keySet()) {
                subscriptionManager.unsubscribeRecording(this, new DataObjectUrl("CCL://" + url));
            }

            subscriptionManager.unsubscribeRecording(this, new DataObjectUrl("CCL://" + "GeoLocation"));
            subscriptionManager.unsubscribeRecording(this, new DataObjectUrl("CCL://" + "ElectronicStabilityProgram"));

            // Each widget binding is cleared before the container map itself.
            HashMap<String, DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties> viewProperties = dataObjectUrls.getViewProperties();

            Collection<DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties> values = viewProperties.values();
            for (DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties value : values) {
                value.clear();
            }
            viewProperties.clear();
        }
        dataObjectUrls = null;

        FragmentManager fragmentManager = getFragmentManager();
        // Both indicator bars are removed in a single transaction when a fragment manager is still
        // attached.
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            topIndicatorBarFragment = (TopIndicatorBarFragment) fragmentManager.findFragmentById(R.id.top_indicator_bar);
            if (topIndicatorBarFragment != null) {
                fragmentTransaction.remove(topIndicatorBarFragment);
            }
            bottomIndicatorFragment = (BottomIndicatorBarFragment) fragmentManager.findFragmentById(R.id.bottom_indicator_bar);
            if (bottomIndicatorFragment != null) {
                fragmentTransaction.remove(bottomIndicatorFragment);
            }

            fragmentTransaction.commit();
        }
        // Clearing the static bundle keeps the next lap's loadRecord off the restore path.
        savedInstanceState = null;
        chartView = null;
        topIndicatorBarFragment = null;
        bottomIndicatorFragment = null;
        view = null;
    }


    /**
     * Only logs the signal whose overlay the map module finished rendering.
     */
    @Override
    public void finishedRenderingOverly(String signal) {
        AppLogger.d(TAG, "overlay complete " + signal);
    }

    /**
     * Writes the static field, so the lap applies to every instance.
     */
    void setLap(Lap lap) {
        AnalysisFragment.lap = lap;
    }


    /**
     * Reads the "isMetric" setting, defaulting to metric when it is unset.
     */
    private boolean isInMetricMode() {
        return settings.getBoolean("isMetric", true);
    }

    /**
     * Metric mode labels speed in km/h and both pressures in bar; otherwise mph and psi. The
     * labels are set on the UI thread, and the same mode is passed to the cached recording, which
     * loadRecord has already created or found before calling here.
     */
    private void adjustUnitsOnScreen() {
        isMetricMode = isInMetricMode();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isMetricMode) {
                        topIndicatorBarFragment.getVehicleSpeedUnitView().setText(getResources().getText(R.string.kmh));
                        CharSequence barText = getResources().getText(R.string.bar);
                        topIndicatorBarFragment.getBoostPressureUnitView().setText(barText);
                        topIndicatorBarFragment.getBrakingPressureUnitView().setText(barText);
                    } else {
                        topIndicatorBarFragment.getVehicleSpeedUnitView().setText(getResources().getText(R.string.mph));
                        CharSequence psiText = getResources().getText(R.string.psi);
                        topIndicatorBarFragment.getBoostPressureUnitView().setText(psiText);
                        topIndicatorBarFragment.getBrakingPressureUnitView().setText(psiText);
                    }
                }
            });

            CCLRecording cclRecording = CacheModule.getInstance().getCclRecording();

            cclRecording.setMetric(isMetricMode);
        }
    }
}
