/*
 * Runs a timed acceleration race in one of two modes, speed (from a start speed to an end speed)
 * or distance (from zero to an end distance), using vehicle signals delivered by
 * CarConnectManager. Signal updates arrive in handleDataSubscription, which dispatches by signal
 * name to one handler per signal. Those handlers, a one-shot ready-check TimerTask and a
 * Handler-driven traffic light countdown move the private VWRAccelerationState machine through
 * Stopped, ReadyToStart, CountDown, Running, Finished and Failed, and setAccelerationState runs
 * the side effects of each state. Range seek bar changes set the start and end values, which are
 * kept in km/h or meters for the race checks and also written to shared preferences, and they load
 * the best and last times for that range from the database. A finished run is written back as a
 * BEST and a LAST entry.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.state.AccelerationDistanceState;
import de.daldazo.accessories.raceapp.present.state.AccelerationSpeedState;
import de.daldazo.accessories.raceapp.present.state.AccelerationState;
import de.daldazo.accessories.raceapp.present.view.DragBarView;
import de.daldazo.accessories.raceapp.present.view.RangeSeekBarView;
import de.daldazo.accessories.raceapp.present.view.TimerView;
import de.daldazo.accessories.raceapp.store.dao.AccDao;
import de.daldazo.accessories.raceapp.store.model.Acc;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.DataObjectMap;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.UnitConversions;
import de.daldazo.accessories.raceapp.utils.ViewUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AccelerationFragment<br>
 * This Fragment displays the Acceleration Race
 *
 */
public class AccelerationFragment extends CarConnectivityFragment implements IDataSubscription, RangeSeekBarView
.RangeSeekBarListener {

    //############################################################################################################
    // Variables
    //############################################################################################################
    private final static String TAG = AccelerationFragment.class.getSimpleName();

    //------------------------------------------------------------------------------------------------------------
    // Constant
    //------------------------------------------------------------------------------------------------------------


    private final static String CCM_SIGNAL_TRIPODOMETER = "TripOdometer";

    /**
     * Signal names listed in subscribeDataObjects and compared with
     * dataObject.getUrl().getSignal() in handleDataSubscription. PedalForce can start a flying
     * run. BrakeActuation is only read from the cache, in the pedal force handler.
     */
    private final static String CCM_SIGNAL_PEDAL_FORCE = "PedalForce";
    private final static String CCM_SIGNAL_BRAKE_ACTUATION = "BrakeActuation";
    /**
     * Displayed speed in km/h. It drives most state transitions, and getCurrentVehicleSpeedTask
     * also polls it once per second while the car is slow before a standing start.
     */
    private final static String CCM_SIGNAL_DISPLAYED_VEHICLE_SPEED = "DisplayedVehicleSpeed";

    /**
     * Threshold in km/h. A reading above it during CountDown fails the run, and a reading below it
     * late in a run fails the run. ReadyToStart enables the start button only at or below it, and
     * a flying start needs more than it.
     */
    private final static double MIN_SPEED_KMH = 1;

    /**
     * Number of lamps in the countdown. trafficLightLogic lights one more lamp per one-second
     * step, so five beeps sound before the sixth step completes the countdown.
     */
    private final int TRAFFIC_LIGHT_LIGHTS_TOTAL = 5;

    /**
     * Milliseconds after startRaceDataObjectTimestamp during which a speed below MIN_SPEED_KMH is
     * tolerated. The elapsed time is the phone clock minus that signal timestamp.
     */
    private final static int LOW_SPEED_MIN_INTERVAL = 3000;

    /**
     * Start placeholders formatted into R.string.acceleration_header: speed mode shows "x" and
     * distance mode shows "0". initNavigationTextAndSubHeaderText always passes "y" as the end
     * placeholder.
     */
    private final static String STR_NAVTEXT_SUBHEADER_0 = "0";
    private final static String STR_NAVTEXT_SUBHEADER_X = "x";
    private final static String STR_NAVTEXT_SUBHEADER_Y = "y";

    /**
     * Brake value that counts as released. The cached BrakeActuation value must equal it exactly
     * for a flying start, and a missing signal also reads as 0.
     */
    private final static double BRAKE_ACTUATION_ZERO_VALUE = 0.0;
    /**
     * Separator used to join title, header and unit into the landscape navigation text.
     */
    public static final String STR_SPACE = " ";
    /**
     * The only message code the trafficLightHandler uses. Each queued message runs one animation
     * step, and hasMessages on it tells whether a countdown is in progress.
     */
    private final static int TRAFFIC_LIGHT_MSG = 1;
    /**
     * Each fade frame halves the image alpha. After this many frames the traffic light view is
     * hidden and the animation ends.
     */
    private static final int TRAFFIC_LIGHT_FADE_FRAMES = 2;

    /**
     * Defaults used when shared preferences hold no saved range. Speeds are in km/h and distances
     * in meters. The default distance maximum is chosen in initRangedSeekBar according to the
     * unit.
     */
    private final int SPEED_MIN_KMH = 0;
    private final int SPEED_MAX_KMH = 250;
    private final int DISTANCE_MIN_M = 0;

    //############################################################################################################
    // UI Members
    //############################################################################################################

    DragBarView dragBar;

    /**
     * Picks the start and end values. It must report ready() before any signal is handled, and its
     * selected minimum decides whether a pedal press may start a flying run.
     */
    RangeSeekBarView seekBarView;

    /**
     * Toggles between speed and distance mode. startTimer makes it unclickable while a run is
     * being timed, and stopTimer makes it clickable again.
     */
    ImageButton slider;

    /**
     * Starts the countdown. It is enabled only in ReadyToStart for a standing start and is
     * disabled again by reset, Stopped, CountDown and Running.
     */
    ImageButton ibTrafficLight;

    ImageButton ibReset;

    /**
     * Its independent timer measures the run. getTime on this view supplies both runtimeInMillis
     * and the time written to the database.
     */
    TimerView timerViewCurrentTime;

    TimerView timerViewLastTime;

    TimerView timerViewBestTime;

    TextView headerText;
    TextView headerTextSuffix;

    ImageView ivTrafficLight;

    //############################################################################################################
    // Private Members
    //############################################################################################################

    //------------------------------------------------------------------------------------------------------------
    // State Machine
    //------------------------------------------------------------------------------------------------------------

    private boolean isMetricModeForAccSettings = true;

    //------------------------------------------------------------------------------------------------------------
    // VIPER Module
    //------------------------------------------------------------------------------------------------------------

    private AccelerationState state;

    //------------------------------------------------------------------------------------------------------------
    // DB members
    //------------------------------------------------------------------------------------------------------------

    private final DatabaseManager databaseManager = DatabaseManager.getInstance();

    private final Acc accelerationLap = new Acc();

    /**
     * One key object is cached per mode.
     * getDBBusinessPrimaryKeyForCurrentStateAndSelectedStartEndValues overwrites its from and to
     * values on every call, so a returned key always reflects the latest selection.
     */
    private DBBusinessPrimaryKey dbBusinessPKStateMeter;

    private DBBusinessPrimaryKey dbBusinessPKStateSpeed;

    //------------------------------------------------------------------------------------------------------------
    // Fragment Members
    //------------------------------------------------------------------------------------------------------------

    //speichert die Werte der SeekBar-Positionen

    private int lastSeekBarMinSpeed = -1;
    /**
     * Remembered seek bar selection in display units (km/h or mph for speed). The value is -1
     * until initRangedSeekBar loads it from preferences, and it feeds initDragBar and the restored
     * selection.
     */
    private int lastSeekBarMaxSpeed = -1;

    /**
     * Remembered distance selection in display units. onSeekBarChange forces the minimum to 0
     * because distance runs start from zero.
     */
    private int lastSeekBarMinDistance = -1;
    private int lastSeekBarMaxDistance = -1;

    /**
     * The hosting activity, captured in onCreateView. Its runOnUiThread is used wherever views
     * change from code that may run off the UI thread.
     */
    private Activity context;
	/**
	 * Phone time at which the ready-check task was scheduled. The task moves to ReadyToStart only
	 * if more than 3000 ms have passed since this time.
	 */
	private long lastResetCheckTimestamp = 0;
	// Start timestamp of the current race
	private long startRaceDataObjectTimestamp = 0;

    /**
     * Guard so that at most one ready-check task is pending. The task clears it when it runs, and
     * stopAccelerationStateReadyToStartActivatorTimerTask clears it when it cancels.
     */
    private boolean isAccelerationStateReadyToStartActivatorTimerTaskStarted = false;

    /**
     * Shared preferences holding unit flag, mode, saved ranges and the sound switch.
     */
    private final SharedPreferences settings = RApp.getSettings();

    //------------------------------------------------------------------------------------------------------------
    // BL members
    //------------------------------------------------------------------------------------------------------------

    private long bestRuntimeInMillis = 0;
	/**
	 * lastRuntimeInMillis and bestRuntimeInMillis show in the timer views. runtimeInMillis is read
	 * from the current timer in stopTimer and then promoted to last, and possibly best, in
	 * updateBestTimeAndLastTimeView.
	 */
	private long lastRuntimeInMillis = 0;
	private long runtimeInMillis;

    /**
     * Latest displayed speed in km/h, from a live update, the speed poll or the cache.
     */
    private double currentSpeedInKmh = 0;

    /**
     * Selected start and end of the run, rounded to int, in km/h for speed mode and meters for
     * distance mode. The race checks compare raw signal values with these.
     */
    private int selectedStartValueMetric = 0;
    private int selectedEndValueMetric = 0;

    /**
     * True while a speed poll is queued on getCurrentVehicleSpeedHandler, so
     * enableGetCurrentVehicleSpeed does not start a second chain.
     */
    private boolean isGetCurrentVehicleSpeedRunning;


    //------------------------------------------------------------------------------------------------------------
    // CCM Members
    //------------------------------------------------------------------------------------------------------------

    private CarConnectManager carConnectManager;

    //------------------------------------------------------------------------------------------------------------
    // View Members
    //------------------------------------------------------------------------------------------------------------
    private ViewUtils viewUtils;

    /**
     * Off-screen bitmap sized like ivTrafficLight, onto which every animation frame is drawn.
     * startTrafficLightCountdown sets it to null, so the first frame allocates a bitmap that
     * matches the current view size.
     */
    private Bitmap target;
	private Bitmap trafficLightOff;
	private Bitmap trafficLightOn;
	private Paint trafficLightPaint;
	private Canvas canvasTrafficLight;
	private Drawable trafficLightBackground;

    /**
     * Countdown step. Steps 0 to 4 light one to five lamps, step 5 completes the countdown, and
     * step 6 and later fade the view out.
     */
    private int trafficLightLightsActive;

    private TopNavigationFragment topNavigationFragment;

    //------------------------------------------------------------------------------------------------------------
    // Async Members
    //------------------------------------------------------------------------------------------------------------
    private AccelerationStateReadyToStartActivatorTimerTask accelerationStateReadyToStartActivatorTask;

    /**
     * Timer and task for the one-shot ready check. Both are replaced on each schedule and set to
     * null on stop.
     */
    private Timer timerAccelerationStateReadyToStartActivatorTask;

    /**
     * Trip odometer reading at the start of a distance run. A value of 0 means none has been
     * captured yet, so the first Running odometer update captures it.
     */
    private double 				 startValueOffsetInMeters;

	/**
	 * Callback installed by startTrafficLightCountdown; its reached() calls startTimer.
	 */
	private SeekBarMinValueReachedDelegate delegate;

    /**
     * Latest accepted signal of any kind. handleAccelerationStateRunning takes its timestamp as
     * the start time of the race.
     */
    private DataObject currentValueDataObject;

    /**
     * Previous accepted signal of any kind, written after the handlers run. A start from speed
     * requires it to be non-null.
     */
    private DataObject lastValueDataObject;

    //Diese Variable wird verwendet, um den letzten Wert des Geschwindigkeit-Events zu behalten. Darum den auch private
    private DataObject lastValueDataObjectSpeed;

    /**
     * Previous odometer signal. isChangedTripOdomoterValue compares against it before
     * handleDataSubscription replaces it.
     */
    private DataObject lastValueDataObjectTripOdometer;

    //Diese Variable brauchen wir, um rauszufinden zu wann wir sicher 3 Sekunden lang nicht zur Minimalgeschwindigkeit runtergekommen sind
    private boolean isMinSpeedWasReachedOnce;

    /**
     * Mapping from signal name to the view properties of the active state, built by
     * state.subscribe. While it is null no signal is handled.
     */
    private DataObjectMap dataObjectUrls;

    private View view;

    private LinearLayout llMain;

    private MediaPlayer mp;

    //------------------------------------------------------------------------------------------------------------
    // SoundPool Stuff
    //------------------------------------------------------------------------------------------------------------
	private SoundPool soundPool;
	/**
	 * Maps a raw resource id to the sample id returned by SoundPool.load, so playSound can look up
	 * samples by resource id.
	 */
	private HashMap<Integer, Integer> soundPoolMap;

    //############################################################################################################
    // Initialization
    //############################################################################################################

    /**
     * Create a new AccelerationFragment
     *
     * @return AccelerationFragment the Fragment
     */
    public static Fragment createNewInstance() {
        return new AccelerationFragment();
    }

    /**
     * Creates a new state Object to handle the current state. Also loads the last used Acceleration.
     */
    public AccelerationFragment() {
        // Speed mode is the default state; onViewCreated replaces it with the mode saved in
        // preferences.
        accelerationLap.setMode(Acc.MODE.SPEED.ordinal());
        accelerationLap.setVfrom(0.0);
        accelerationLap.setVto(250.0);
        state = new AccelerationSpeedState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Stored for later use from handler and Timer callbacks that post to the UI thread.
        context = getActivity();

        view = inflater.inflate(R.layout.fragment_drag2, container, false);

        timerViewCurrentTime = (TimerView) view.findViewById(R.id.timerViewCurrentTime);
        timerViewLastTime = (TimerView) view.findViewById(R.id.timerViewLastTime);
        timerViewBestTime = (TimerView) view.findViewById(R.id.timerViewBestTime);
        dragBar = (DragBarView) view.findViewById(R.id.dragbar);
        slider = (ImageButton) view.findViewById(R.id.imgSlider);
        seekBarView = (RangeSeekBarView) view.findViewById(R.id.seekBar);
        ibTrafficLight = (ImageButton) view.findViewById(R.id.ibTrafficLight);
        ibReset = (ImageButton) view.findViewById(R.id.ibReset);
        ivTrafficLight = (ImageView) view.findViewById(R.id.ivTrafficLight);
        headerText = (TextView) view.findViewById(R.id.headerText);
        headerTextSuffix = (TextView) view.findViewById(R.id.headerText_suffix);

        FontUtils.processViewGroup(view, context);

        return view;
    }

    //############################################################################################################
    // Fragment Lifecycle nav_acceleration
    //############################################################################################################

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // retain this fragment
        setRetainInstance(true);

        // Sets a plain title first. initNavigationHeaderTextForCurrentState later replaces it with
        // the colored landscape variant.
        setNavigationText(getString(R.string.accelerationTitle),getString(R.string.accelerationTitle));

        // Found by its class-name tag. It must exist before initHeaderClickListeners, which
        // attaches the unit toggle to its title.
        topNavigationFragment = (TopNavigationFragment) getFragmentManager().findFragmentByTag(TopNavigationFragment
                .class.getSimpleName());

        carConnectManager = CarConnectManager.getInstance();

        viewUtils = new ViewUtils();

        //load mode
        int mode = settings.getInt("AccelerationMode", AccelerationState.UNIT_KMH);

        // Mode value written by saveMinMaxValuesAndModeToSharedPrefs as state.getUnit(). Any other
        // value keeps the state set in the constructor.
        if (mode == AccelerationState.UNIT_KMH) {
            state = new AccelerationSpeedState();
        } else if (mode == AccelerationState.UNIT_DISTANCE) {
            state = new AccelerationDistanceState();
        }

        // Metric initialization for AccelerationFragment
        isMetricModeForAccSettings = isInMetricMode();
        // Reads the unit flag before any view is set up, because the header, seek bar and drag bar
        // all format their values with it.
        initNavigationHeaderTextForCurrentState();

        initSoundPool();
        initTimeViews();
        // Registers this fragment for the four signals and builds dataObjectUrls. Until both are
        // done, isDataObjectAndUIReady returns false and signals are ignored.
        initSubscription();
        initListener();
        // initRangedSeekBar fills the lastSeekBar fields that initDragBar reads next, so these two
        // calls must keep this order.
        initRangedSeekBar();
        initDragBar();
        initTimeViews();

        //Wenn die Units geändert werden sollten
        initHeaderClickListeners();

        // Get resource id for traffic light graphic on
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.img_ampel_an});

        trafficLightPaint = new Paint();
        trafficLightOff = BitmapFactory.decodeResource(getResources(), R.drawable.ampel_aus);
        // The on-lamp image comes from the theme attribute and falls back to the default drawable
        // when the theme does not set it.
        trafficLightOn = BitmapFactory.decodeResource(getResources(), a.getResourceId(0, R.drawable.ampel_an));
        canvasTrafficLight = new Canvas();
        trafficLightBackground =  getResources().getDrawable(R.drawable.background);
        target = null;
        // As Soon as there is nothing more todo with resourceId Values, recycle the typed array
        a.recycle();

        ViewUtils.generateStateSelector(ibTrafficLight, "image");

        //zum richtigen Unit state schon in OnCreate vorsorgen
        initLastValueDataObjectSpeedAndCurrentSpeedFromCCLCache();

        // Entering Stopped schedules the ready-check task, which moves to ReadyToStart once the
        // car is slow enough.
        setAccelerationState(VWRAccelerationState.VWRAccelerationState_Stopped);
    }

    /**
     * Falls back to the cached speed signal when no speed update has been kept yet. This way the
     * ready check and the start button rules see a speed before the first live update arrives.
     */
    private void initLastValueDataObjectSpeedAndCurrentSpeedFromCCLCache() {
        if (lastValueDataObjectSpeed == null) {
            lastValueDataObjectSpeed = carConnectManager.getCachedDataObject(CCM_SIGNAL_DISPLAYED_VEHICLE_SPEED, null);
        }
        if (lastValueDataObjectSpeed != null) {
            currentSpeedInKmh = lastValueDataObjectSpeed.getDoubleValue();
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the stored signals so that a retained instance starts new change comparisons once
        // its view is rebuilt.
        currentValueDataObject = null;

        lastValueDataObjectTripOdometer = null;

        lastValueDataObjectSpeed = null;

        lastValueDataObject = null;

        currentValueDataObject = null;

        // Call super class to ensure, that listener gets deregistered
        super.onDestroyView();

        // Release memory of used bitmaps
        if(target!=null) {
                // Frees the animation bitmaps. A later countdown allocates a new target because
                // startTrafficLightCountdown sets it to null.
                target.recycle();
                target = null;
            }

            if(trafficLightOff!=null) {
                trafficLightOff.recycle();
                trafficLightOff = null;
            }

        if(trafficLightOn!=null) {
            trafficLightOn.recycle();
            trafficLightOn = null;
        }

        // Stops the speed poll, whose task would otherwise keep reposting itself every second.
        disableGetCurrentVehicleSpeed();
        // hint that the memory collector should free the released objects
        System.gc();
    }


    //############################################################################################################
    // Initialization - Listener and Helper Methods
    //############################################################################################################

    @Override
    protected ArrayList<String> getSubscribedDataObjects() {
        // Subscriptions are made directly in initSubscription from subscribeDataObjects rather
        // than through this list.
        return null;
    }

    /**
     * Subscribes for all DataObject needed to work in this Fragment
     */
    private void initSubscription() {
        // init CCM Manager and subscribe
        final CarConnectManager carConnectManager = CarConnectManager.getInstance();
        // The local manager is the same singleton as the field, which is assigned just before this
        // call in onViewCreated.
        for (String signal : this.subscribeDataObjects) {
            carConnectManager.subscribeDataListener(this, signal);
        }

        // The state decides which views display which signals. Each mode switch calls this again
        // for the new state.
        this.dataObjectUrls = state.subscribe(dragBar);
    }

    /**
     * Initialize the dragBar
     */
    private void initDragBar() {
        dragBar.init(state, isMetricModeForAccSettings);

        if (state instanceof AccelerationSpeedState) {
            // Speed mode highlights the selected speed range. Distance mode highlights its range
            // and clears the instrument reading, because distance starts from zero.
            dragBar.selectArea(lastSeekBarMinSpeed, lastSeekBarMaxSpeed);
        } else {
            dragBar.selectArea(lastSeekBarMinDistance, lastSeekBarMaxDistance);
            dragBar.resetInstrumentValue();
        }

    }

    /**
     * Set the Listeners for the Headerclicks
     */
    private void initHeaderClickListeners() {
        // Toggles between metric and imperial units, then rebuilds the header, the seek bar (which
        // converts the stored km/h values into the new unit) and the drag bar. Finally it persists
        // the flag that isInMetricMode reads.
        @SuppressWarnings("Duplicates") View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMetricModeForAccSettings = !isMetricModeForAccSettings;
                initNavigationHeaderTextForCurrentState();
                initRangedSeekBar();
                initDragBar();
                settings.edit().putBoolean("metricModeForAcc", isMetricModeForAccSettings).commit();
            }
        };

        // All three header elements share one listener.
        // changeClickableStatusforHeaderChangeUnitUIElementsTo turns them on and off together.
        topNavigationFragment.navigationTitle.setOnClickListener(clickListener);
        headerText.setOnClickListener(clickListener);
        headerTextSuffix.setOnClickListener(clickListener);
    }


    /**
     * Initialisiert den InstrumentNavigationHeader mit dem Text "x km/h" oder "0 m"
     */
    private void initNavigationHeaderTextForCurrentState() {
        if (state instanceof AccelerationSpeedState) {
            initNavigationTextAndSubHeaderText(STR_NAVTEXT_SUBHEADER_X, getSuffixForSpeed());
        } else {
            initNavigationTextAndSubHeaderText(STR_NAVTEXT_SUBHEADER_0, getSuffixForDistance());
        }
    }


    /**
     * Initialisiert die Seekbar
     */
    private void initRangedSeekBar() {
        // Speed limits are stored in km/h and converted to the display unit. For example, a stored
        // 100 km/h becomes about 62 mph after rounding in imperial mode. Distance limits are used
        // as stored.
        int seekBarMinSpeed = settings.getInt("AccelerationSpeedMin", SPEED_MIN_KMH);
        seekBarMinSpeed = (int) Math.round(getSpeedInProperUnit(seekBarMinSpeed));

        int seekBarMaxSpeed = settings.getInt("AccelerationSpeedMax", SPEED_MAX_KMH);
        seekBarMaxSpeed = (int) Math.round(getSpeedInProperUnit(seekBarMaxSpeed));

        int seekbarMinDistance = settings.getInt("AccelerationDistanceMin", DISTANCE_MIN_M);
        // The default end is a quarter mile: 402 meters or 440 yards, depending on the unit.
        int seekBarMaxDistanceQuarterMile = isMetricModeForAccSettings ? 402 : 440;
        int seekBarMaxDistance = settings.getInt("AccelerationDistanceMax", seekBarMaxDistanceQuarterMile);

        lastSeekBarMinSpeed = seekBarMinSpeed;
        lastSeekBarMaxSpeed = seekBarMaxSpeed;

        lastSeekBarMinDistance = seekbarMinDistance;
        lastSeekBarMaxDistance = seekBarMaxDistance;

        // The seek bar is re-initialised for the current state and unit before the saved selection
        // for that mode is applied.
        if (state instanceof AccelerationSpeedState) {
            seekBarView.init(state, isMetricModeForAccSettings);
            seekBarView.setSelectedMinMaxValues(lastSeekBarMinSpeed, lastSeekBarMaxSpeed);
        } else {
            seekBarView.init(state, isMetricModeForAccSettings);
            seekBarView.setSelectedMinMaxValues(lastSeekBarMinDistance, lastSeekBarMaxDistance);
        }

        //bei Init nicht disablen. auf disabling reagieren
        seekBarView.setIsTouchable(true);
        seekBarView.setRangeSeekBarListener(this);
    }

    /**
     * onSaveInstanceState
     *
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the seek bar's current selection into the fields used to restore it, for the
        // active mode only.
        super.onSaveInstanceState(outState);


        if (state instanceof AccelerationSpeedState) {
            lastSeekBarMinSpeed = (int) seekBarView.getSelectedMinValue();
            lastSeekBarMaxSpeed = (int) seekBarView.getSelectedMaxValue();
        } else {
            lastSeekBarMinDistance = (int) seekBarView.getSelectedMinValue();
            lastSeekBarMaxDistance = (int) seekBarView.getSelectedMaxValue();
        }

    }

    /**
     * Initialisiert die 3 Timers auf 0
     */
    private void initTimeViews() {
        // Clears all three displays. Stored best and last times are loaded later by
        // loadRaceValuesForCurrentStartEndValuesFromDBAndInitTimerViews.
        timerViewCurrentTime.setTime(0);
        timerViewBestTime.setTime(0);
        timerViewLastTime.setTime(0);

        timerViewCurrentTime.setTitle("");
        timerViewBestTime.setTitle(getResources().getString(R.string.bestTime));
        timerViewLastTime.setTitle(getResources().getString(R.string.lastTime));

        timerViewCurrentTime.hideP1();

        timerViewCurrentTime.hideTitle();
    }

    private void updateTimeViews() {
        // The current view is also set to the last runtime, so it keeps showing the finished time
        // after a run.
        timerViewCurrentTime.setTime(lastRuntimeInMillis);
        timerViewBestTime.setTime(bestRuntimeInMillis);
        timerViewLastTime.setTime(lastRuntimeInMillis);
    }


    /**
     * Die currentTimeView wird resetted
     */
    private void resetCurrentTimeViews() {
        // Posted to the UI thread so it can be called from any thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerViewCurrentTime.resetTimer();
            }
        });
    }


    /**
     * Called on a mode change; currently does nothing.
     */
    private void initIbTrafficLight() {
    }

    /**
     * Sets the TrafficLightButton to unclickable.
     */
    private void disableIbTrafficLight() {
        // Clears both clickable and enabled, and posts to the UI thread because state changes can
        // come from the ready-check Timer thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != ibTrafficLight) {
                    ibTrafficLight.setClickable(false);
                    ibTrafficLight.setEnabled(false);
                }
            }
        });
    }

    /**
     * Sets the TrafficLightButton clickable.
     */
    private void enableIbTrafficLight() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ibTrafficLight != null) {
                    ibTrafficLight.setClickable(true);
                    ibTrafficLight.setEnabled(true);
                }
            }
        });
    }

    /**
     * Macht das Ändern der Einheit unmöglich
     */
    private void disableUnitsChanging() {
        // Posted to the UI thread for the same reason as the other enable and disable helpers.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeClickableStatusforHeaderChangeUnitUIElementsTo(false);
            }
        });
    }

    /**
     * Macht das Ändern der Einheit möglich
     */
    private void enableUnitsChanging() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeClickableStatusforHeaderChangeUnitUIElementsTo(true);
            }
        });
    }

    /**
     * Setzt die InstrumentHeaderText, das InstrumentHeaderTextSuffix sowie den InstrumentNavigationTitle auf clickable oder unclickable
     *
     * @param isClickable boolean
     */

    private void changeClickableStatusforHeaderChangeUnitUIElementsTo(boolean isClickable) {
        // Does nothing while the fragment is detached, because getResources needs an attached
        // activity.
        if(isAdded()) {
            if (null != headerTextSuffix) {
                headerTextSuffix.setClickable(isClickable);

                // When clickable, the suffix uses the theme's active text color to show that the
                // unit can be toggled; otherwise it uses the plain text color.
                if (isClickable) {
                    TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.color_text_active});

                    headerTextSuffix.setTextColor(getResources().getColor(a.getResourceId(0, R.color.textActive)));
                    a.recycle();
                } else {
                    headerTextSuffix.setTextColor(getResources().getColor(R.color.text));
                }
            }

            if (null != topNavigationFragment) {
                topNavigationFragment.navigationTitle.setClickable(isClickable);
            }
            if (null != headerText) {
                headerText.setClickable(isClickable);
            }
        }
    }


    /**
     * Listener for the ModeChangeSlider, the ReStartButton and the StartButton
     */
    private void initListener() {

        // Switching mode replaces the state object and rebuilds everything that depends on it,
        // including the signal-to-view mapping. reset then stops any timer and re-enables the
        // controls.
        slider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state instanceof AccelerationSpeedState) {
                    state = new AccelerationDistanceState();

                    // Distance mode shows 0 right away, because its reading is the distance
                    // covered rather than the live speed.
                    drawCurrentValueToUI(0, null, null);
                } else {
                    state = new AccelerationSpeedState();
                }

                // Sets Stopped first, so the ready-check task is scheduled for the new mode.
                setAccelerationState(VWRAccelerationState.VWRAccelerationState_Stopped);
                initNavigationHeaderTextForCurrentState();
                initTimeViews();
                initIbTrafficLight();
                initRangedSeekBar();
                initDragBar();
                dataObjectUrls = state.subscribe(dragBar);
                reset();
                resetCurrentTimeViews();
            }
        });


        // Resets the bar, blocks range and unit changes, starts the five-lamp animation and locks
        // orientation. stopTimer releases the lock, and so does the first fade frame when the run
        // is not Running.
        ibTrafficLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //So that it can compare at starttime
                dragBar.reset(isMetricModeForAccSettings);
                disableRangedSeekBar();
                disableUnitsChanging();
                startTrafficLightCountdown();


                ViewUtils.lockOrientation(context);
                setAccelerationState(VWRAccelerationState.VWRAccelerationState_CountDown);
            }
        });


        // A manual reset always returns to Stopped, which also schedules a new ready check.
        ibReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAccelerationState(VWRAccelerationState.VWRAccelerationState_Stopped);
                resetWithUICurrentValueRedraw();
            }
        });
    }

    /**
     * After reset, speed mode redraws the last known speed in the display unit, while distance
     * mode draws 0.
     */
    private void resetWithUICurrentValueRedraw() {
        reset();
        resetTrafficLight();
        if (state instanceof AccelerationSpeedState) {
            drawCurrentValueToUI(getSpeedInProperUnit(currentSpeedInKmh), null, null);
        } else {
            drawCurrentValueToUI(0, null, null);
        }
    }


    /**
     * reset
     */
    private void reset() {
        // Leaves the start button off until the ready-check task reaches ReadyToStart again.
        disableIbTrafficLight();
        stopTimer();
        resetCurrentTimeViews();
        // Clears the start timestamp and the odometer offset, so the next run captures new values.
        startRaceDataObjectTimestamp = 0;
        startValueOffsetInMeters = 0;
        enableRangedSeekBar();
        enableUnitsChanging();
        if (dragBar != null) {
            dragBar.reset(isMetricModeForAccSettings);
            dragBar.showSpeedDisplay();
        }
    }

    private void enableRangedSeekBar() {
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (null != seekBarView) {
                    seekBarView.setIsTouchable(true);
                }
            }
        });
    }

    /**
     * Counterpart of disableModeChangeSlider, called from stopTimer.
     */
    private void enableModeChangeSlider() {
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (null != slider) {
                    slider.setClickable(true);
                }
            }
        });
    }

    private void disableModeChangeSlider() {
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (null != slider) {
                    slider.setClickable(false);
                }
            }
        });
    }

    /**
     * Disables the SeekBar
     */
    private void disableRangedSeekBar() {
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (null != seekBarView) {
                    seekBarView.setIsTouchable(false);
                }
            }
        });
    }

    /**
     * Startes den Independent Timer für die currentTimeView
     */
    private void startTimer() {
        // The visible run timer starts only while the log box is connected. Without a connection,
        // Running is entered but no time is measured and the slider stays clickable.
        if (ConnectionManager.getInstance().isLogBoxConnected()) {
            AppLogger.d(TAG, "startTimer");

            timerViewCurrentTime.startIndependentTimer();

            ViewUtils.lockOrientation(context);
            disableModeChangeSlider();

            dragBar.start();
        }
    }

    /**
     * Stoppt den Independent Timer für die currentTimeView
     */
    private void stopTimer() {
        // Releases the orientation lock and re-enables the mode slider, then reads the measured
        // time back. runtimeInMillis is refreshed only when the timer view exists.
        ViewUtils.releaseOrientationLock(context);
        enableModeChangeSlider();
        if (timerViewCurrentTime != null) {
            timerViewCurrentTime.stopIndependentTimer();
            runtimeInMillis = timerViewCurrentTime.getTime();
        }
    }

    //Updated Best und Last Time
    private void updateBestTimeAndLastTimeView() {
        // A best time of 0 means none exists yet, so the first finished run becomes the best. For
        // example, with a best of 5200 ms, a 4900 ms run becomes the best, while a 5600 ms run
        // leaves it unchanged.
        if (bestRuntimeInMillis == 0 || runtimeInMillis < bestRuntimeInMillis) {
            bestRuntimeInMillis = runtimeInMillis;
        }
        lastRuntimeInMillis = runtimeInMillis;
        updateTimeViews();
    }

    //############################################################################################################
    // Data Handling
    //############################################################################################################

    /**
     * Gets call when the state of a subscribed dataObject changes
     *
     * @param dataObject is the data which was updated
     */
    @Override
    public void handleDataSubscription(DataObject dataObject) {
        // The superclass runs first. The signal is then ignored until isDataObjectAndUIReady
        // holds.
        super.handleDataSubscription(dataObject);

        if (isDataObjectAndUIReady()) {

            currentValueDataObject = dataObject;

            String dataSignal = dataObject.getUrl().getSignal();

            // May be null when the active state maps no view to this signal. The handlers check
            // for that before displaying.
            final DataObjectMap.ViewProperties viewProperties = dataObjectUrls.getViewProperties(dataSignal);

            if (dataSignal.equals(CCM_SIGNAL_DISPLAYED_VEHICLE_SPEED)) {
                handleDataSubscriptionDisplayedVehicleSpeed(dataObject, viewProperties);
                // Stored after the handler runs, so isChangedSpeedValue inside the handler
                // compares against the previous speed.
                lastValueDataObjectSpeed = dataObject;

            } else if (dataSignal.equals(CCM_SIGNAL_TRIPODOMETER)) {

                // The odometer only drives distance mode, but the previous value is stored in both
                // modes, so a switch to distance already has a baseline.
                if (state instanceof AccelerationDistanceState) {
                    handleDataSubscriptionTripOdometer(dataObject, viewProperties);
                }

                lastValueDataObjectTripOdometer = dataObject;

            } else if (dataSignal.equals(CCM_SIGNAL_PEDAL_FORCE)) {
                handleDataSubscriptionPedalForce(dataObject);
            }

            // Also set after the handlers, so the speed-mode start check sees whether any earlier
            // signal was accepted.
            lastValueDataObject = dataObject;
        }
    }

    private void handleDataSubscriptionDisplayedVehicleSpeed(final DataObject dataObject, final DataObjectMap.ViewProperties viewProperties) {
        currentSpeedInKmh = dataObject.getDoubleValue();

        // For standing starts, the once-per-second speed poll is switched on at 10 km/h or below
        // and off above it. For example, a reading of 8 km/h starts the poll and 12 km/h stops it.
        if (selectedStartValueMetric <= 0) {
            if (currentSpeedInKmh <= 10) {
                enableGetCurrentVehicleSpeed();
            }
            if (currentSpeedInKmh > 10) {
                disableGetCurrentVehicleSpeed();
            }
        }

        // While Stopped, each speed update runs the Stopped handler again. The started flag there
        // ensures only one ready-check task is pending.
        if (accelerationState == VWRAccelerationState.VWRAccelerationState_Stopped) {
            handleAccelerationStateStopped();
        } else if (accelerationState == VWRAccelerationState.VWRAccelerationState_Running) {
            //Wenn min Speed schonmal erreicht wurde, wir überprüfen hier, ob wir wieder auf 0 km sind
            if (currentSpeedInKmh >= MIN_SPEED_KMH && !isMinSpeedWasReachedOnce) {
                // This flag keeps a slow roll at the start from failing the run before the car has
                // moved at all.
                isMinSpeedWasReachedOnce = true;
            }

            //Wenn länger als 3 Sekunden dann disqualifizieren
            if (isCurrentSpeedInKmhLowerThenMinSpeedOver3SecondsSinceRaceStart() && isMinSpeedWasReachedOnce) {
                // For example, a run that started at t, reached 5 km/h and then reports 0 km/h at
                // t+3500 ms fails.
                setAccelerationState(VWRAccelerationState.VWRAccelerationState_Failed);
            }

        } else if (accelerationState == VWRAccelerationState.VWRAccelerationState_CountDown) {
            // Moving faster than MIN_SPEED_KMH before the lamps finish counts as a jump start.
            if (currentSpeedInKmh > MIN_SPEED_KMH) {
                setAccelerationState(VWRAccelerationState.VWRAccelerationState_Failed);
            }
        }

        if (state instanceof AccelerationSpeedState) {

            if ((accelerationState == VWRAccelerationState.VWRAccelerationState_Finished) || (accelerationState == VWRAccelerationState
                    .VWRAccelerationState_Failed)) {
                //Kein Zeichnen mehr, weil finished
            } else {
                //Zeichnen
                double currentSpeed = getSpeedInProperUnit(currentSpeedInKmh);
                // Converted to the display unit for the bar. The mapped view receives the raw
                // signal, and only while Running.
                drawCurrentValueToUI(currentSpeed, dataObject, viewProperties);
            }

            if (accelerationState == VWRAccelerationState.VWRAccelerationState_ReadyToStart) {
                //Wenn der Startwert erreicht wurde
                if (isCurrentSpeedInKmhGreaterThenStartValue()) {
                    // Needs one earlier accepted signal. The start time is the timestamp of the
                    // speed reading that crossed the start value.
                    if(lastValueDataObject!=null){
                        startRaceDataObjectTimestamp = dataObject.getTimestamp();
                        setAccelerationState(VWRAccelerationState.VWRAccelerationState_Running);
                    }
                }
            } else if (accelerationState == VWRAccelerationState.VWRAccelerationState_Running) {
                //Wenn der Endwert erreicht wurde:
                if (currentSpeedInKmh >= selectedEndValueMetric) {
                    setAccelerationState(VWRAccelerationState.VWRAccelerationState_Finished);
                } else {
                    //Disqualifiziert den Läufer Wenn (isChangedSpeedValue(dataObject))!!!
                    if (isChangedSpeedValue(dataObject)) {
                        //Wenn er Speedwert kleiner gleich des StartValues ist
                        if (currentSpeedInKmh <= selectedStartValueMetric) {
                            setAccelerationState(VWRAccelerationState.VWRAccelerationState_Failed);
                        }
                    }
                }
            }
        }
    }

    private void handleDataSubscriptionTripOdometer(final DataObject dataObject, final DataObjectMap.ViewProperties viewProperties) {
        // During the countdown, any odometer change means the car moved, which counts as a jump
        // start.
        if (accelerationState == VWRAccelerationState.VWRAccelerationState_CountDown) {
            if (isChangedTripOdomoterValue(dataObject)) {
                setAccelerationState(VWRAccelerationState.VWRAccelerationState_Failed);
            }
        } else if (accelerationState == VWRAccelerationState.VWRAccelerationState_ReadyToStart) {
            //Wenn der TripMeter 0 gemacht wird und der Wert danach sich unterschiedet, fangen wir den Run an.
            if (startValueOffsetInMeters == 0 && isChangedTripOdomoterValue(dataObject)) {
                startRaceDataObjectTimestamp = dataObject.getTimestamp();
                setAccelerationState(VWRAccelerationState.VWRAccelerationState_Running);
            }
        } else if (accelerationState == VWRAccelerationState.VWRAccelerationState_Running) {
            //Offset zurüchsetzen
            if (startValueOffsetInMeters == 0) {
                // The first odometer update while Running captures the offset, unless a flying
                // start already set it from the pedal force handler.
                startValueOffsetInMeters = dataObject.getDoubleValue();
            }

            //wir berechnen wie weit er hat zurücklegen müssen
            double distance = dataObject.getDoubleValue() - startValueOffsetInMeters;

            //Wir erstellen eine neue dataObject, damit wir ihm die richtige Einheit zuweisen: zB 10m wir wandeln auf 11 Yards um
            double distanceInProperUnit = getDistanceInProperUnit(dataObject.getDoubleValue()) - getDistanceInProperUnit(startValueOffsetInMeters);
            // The copy carries the converted distance both as text and as a value, and keeps the
            // original timestamp and URLs.
            DataObject dataObjectWithDistance = new DataObject(dataObject.getTimestamp(), dataObject.getDeviceUrl(), dataObject.getUrl(),
                    String.valueOf(distanceInProperUnit), distanceInProperUnit, dataObject.getObjectValue());
            //So aktualisieren wir das immer neu wenn sich die Distanz ändert
            if (viewProperties != null) {
                viewUtils.display(viewProperties, dataObjectWithDistance);
            }

            //Wenn der Endwert erreicht wurde:
            if (distance >= this.selectedEndValueMetric) {
                setAccelerationState(VWRAccelerationState.VWRAccelerationState_Finished);
            }
        }
    }

    /**
     * Überprüft wenn der TripMeter Wert sich geändert hat
     *
     * @param dataObject - it is the current TripOdometer value
     * @return - TripOdometer was changed
     */
    private boolean isChangedTripOdomoterValue(DataObject dataObject) {
        // Returns false when no previous odometer is stored, so the first reading never counts as
        // a change. The boxed double values are compared with equals.
        return lastValueDataObjectTripOdometer != null && !lastValueDataObjectTripOdometer.getDoubleValue().equals(dataObject.getDoubleValue());
    }


    /**
     * Überprüft wenn der Geschwindigkeit Wert sich geändert hat
     *
     * @param dataObject - it is the current Speed value
     * @return - Speed was changed
     */
    private boolean isChangedSpeedValue(DataObject dataObject) {
        // Returns false without a previous speed, so the first reading after a reset cannot fail a
        // run.
        return lastValueDataObjectSpeed != null && !lastValueDataObjectSpeed.getDoubleValue().equals(dataObject.getDoubleValue());
    }

    /**
     * Überprüft wenn der Pedalforce sich geändert hat
     *
     * @param dataObject - it is the current pedalforce value
     */
    private void handleDataSubscriptionPedalForce(DataObject dataObject) {
        // Flying start: in ReadyToStart, a pressed pedal, a seek bar start of 0, a released brake
        // and a speed above MIN_SPEED_KMH start the run.
        if (accelerationState == VWRAccelerationState.VWRAccelerationState_ReadyToStart) {
            if (dataObject.getDoubleValue() > 0) {
                double selectedMeterStartValue = seekBarView.getSelectedMinValue();

                if (selectedMeterStartValue == 0) {
                    double brakeActuation = getCCMDataObjectValueCached(CCM_SIGNAL_BRAKE_ACTUATION);
                    if (brakeActuation == BRAKE_ACTUATION_ZERO_VALUE && currentSpeedInKmh > MIN_SPEED_KMH) {
                        startRaceDataObjectTimestamp = dataObject.getTimestamp();
                        setAccelerationState(VWRAccelerationState.VWRAccelerationState_Running);

                        // Read after entering Running, so the offset is the odometer at the start.
                        // handleDataSubscriptionTripOdometer then keeps this offset because it is
                        // non-zero.
                        DataObject dataObjectTripOdometer = carConnectManager.getDataObject(CCM_SIGNAL_TRIPODOMETER, null);
                        if (dataObjectTripOdometer != null) {
                            startValueOffsetInMeters = dataObjectTripOdometer.getDoubleValue();
                        }

                    }
                }
            }
        }
    }

    /**
     * Überprüft wenn der Läufer unter Minimale Geschwindigkeit über 3 Sekunden (oder mehr) gefallen ist
     *
     * @return boolean Über 3 Sekunden unter Minimale Geschwindigkeit
     */
    private boolean isCurrentSpeedInKmhLowerThenMinSpeedOver3SecondsSinceRaceStart() {
        // A zero timestamp means no run has started, which blocks the check. Otherwise the elapsed
        // time is the phone time minus the start timestamp.
        return (startRaceDataObjectTimestamp != 0 && currentSpeedInKmh < MIN_SPEED_KMH && Calendar.getInstance().getTimeInMillis() - startRaceDataObjectTimestamp > LOW_SPEED_MIN_INTERVAL);
    }


    /**
     * Überprüft ob die Speedwert größer gleich Startwert ist
     *
     * @return boolean ist die Speedwert größer gleich Startwert
     */
    private boolean isCurrentSpeedInKmhGreaterThenStartValue() {
        // With a start value of 0, the speed must be strictly above 0, so standing still does not
        // start a run. With a start value of 50 km/h, a reading of exactly 50 starts it.
        return ((selectedStartValueMetric == 0) && (currentSpeedInKmh > selectedStartValueMetric)) ||
                ((selectedStartValueMetric > 0) && (currentSpeedInKmh >= selectedStartValueMetric));
    }


    /**
     * Zeichnet den aktuellen Wert ins UI
     *
     * @param currentValue      Double
     * @param dataObject        DataObject
     * @param viewProperties    ViewProperties
     */
    private void drawCurrentValueToUI(final double currentValue, final DataObject dataObject, final DataObjectMap.ViewProperties viewProperties) {
        // The bar is drawn on the UI thread and skipped once the bar is finished. The mapped view
        // is updated only while Running, and only when both the signal and the mapping are given.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dragBar != null && !dragBar.isFinished()) {
                    dragBar.drawCurrentValue(currentValue);
                }
            }
        });

        if (viewProperties != null && dataObject != null) {
            if (accelerationState == VWRAccelerationState.VWRAccelerationState_Running) {
                viewUtils.display(viewProperties, dataObject);
            }
        }
    }

    /**
     * Überprüft wenn Datenobjekte und UI fertig sind.
     * RangeSeekBar muss gesetzt sein und die Datenobjekte müssen vorhanden sein.
     *
     * @return Boolean
     */
    private boolean isDataObjectAndUIReady() {
        // isDataObjectValid comes from the superclass. The seek bar must be laid out and ready,
        // and the state mapping must exist.
        return isDataObjectValid && seekBarView != null && seekBarView.ready() && dataObjectUrls != null;
    }

    /**
     * saves a finished racevalues to DB
     * when it is a new race, 2 entries get saved: BEST and LAST CONTEXT,
     * when it is the same race mode 1 entry gets updated: LAST CONTEXT and BEST CONTEXT if needed
     */
    private void saveFinishedRaceValuesToDB() {

        // Existing entries for the same mode and range are updated; otherwise a BEST and a LAST
        // entry are inserted. Errors are logged and not rethrown, so the remaining steps of the
        // finished state still run.
        try {
            DBBusinessPrimaryKey dbPK = getDBBusinessPrimaryKeyForCurrentStateAndSelectedStartEndValues();

            List<Acc> accelerationRaceEntries = AccDao.selectOldAccelerationRaceDBEntriesForDBBusinessKey(dbPK);

            if (accelerationRaceEntries != null && !accelerationRaceEntries.isEmpty()) {
                updateAccelerationRaceDBEntries(accelerationRaceEntries);
            } else {
                //neuen Eintrag erstellen
                createNewAccelerationRaceDBEntriesWithDBBusinessKey(dbPK);
            }

        } catch (Throwable throwable) {
            AppLogger.e(TAG, throwable.getMessage(), throwable);
        }
    }

    /**
     * Init SoundPool with the countdown and finish sounds
     */
    private void initSoundPool() {

        // Built once. Up to three sounds can play at the same time, and the three samples are
        // loaded with priorities 1 to 3.
        if (soundPool == null) {

            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);

            soundPoolMap = new HashMap<>();
            soundPoolMap.put(R.raw.beep, soundPool.load(context, R.raw.beep, 1));
            soundPoolMap.put(R.raw.beeeep, soundPool.load(context, R.raw.beeeep, 2));
            soundPoolMap.put(R.raw.finish, soundPool.load(context, R.raw.finish, 3));
        }
    }

    /**
     * Play the sound file based on its id.
     * @param id - sound file id
     */
    private void playSound(int id) {
        // Sound is on unless the setting disables it. The music stream's maximum volume index is
        // passed as both channel volumes, with priority 1, no loop and normal rate.
        if (settings.getBoolean("isSoundEnabled", true)) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            float volume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            soundPool.play(soundPoolMap.get(id), volume, volume, 1, 0, 1f);
        }
    }

//############################################################################################################
    // Async methods handling of minimumSpeedEndValue reached
//############################################################################################################

    /**
     * Starts the traffic light countdown animation
     */
    private void startTrafficLightCountdown() {
        // The callback calls startTimer when invoked.
        setDelegate(new SeekBarMinValueReachedDelegate() {
            @Override
            public void reached() {
                startTimer();
            }
        });
        //ImageViews Parameter Listener Messages
        target = null;

        ivTrafficLight.setVisibility(ImageView.VISIBLE);

        // Restarts from step 0 at full opacity, because an earlier fade left the alpha reduced.
        trafficLightLightsActive = 0;

        ivTrafficLight.setImageAlpha(255);

        // Send Message for traffic box lights update
        trafficLightHandler.sendEmptyMessageDelayed(TRAFFIC_LIGHT_MSG, 1000);
    }



    /**
     * Bound to the looper of the thread that constructs the fragment. Each TRAFFIC_LIGHT_MSG runs
     * one animation step.
     */
    private final Handler trafficLightHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            trafficLightLogic();
            return true;
        }
    });


    /**
     *  Renders one step of the traffic light animation
     */
    private void trafficLightLogic () {

        // Each step redraws the whole image: the background, five off lamps, and then the lit
        // lamps over them. The step counter decides between lighting, completion and fade.
        int trafficLightWidthContainer = ivTrafficLight.getWidth();   						// Get traffic light image width
        int trafficLightHeightContainer = ivTrafficLight.getHeight(); 						// Get traffic light image height
        int trafficLightWidth = trafficLightOff.getWidth();                        			// Get traffic light width
        int trafficLightHeight  = trafficLightOff.getHeight();                    			// Get traffic light height

        // to prevent crashing - avoidance of zero illegal argument exception
        if ((trafficLightWidthContainer != 0) && (trafficLightHeightContainer != 0) && (ivTrafficLight.getVisibility()!=View.INVISIBLE)) {

            //initialize bitmap
            if(target==null) {
                // Allocated once per countdown at the view's current size, because
                // startTrafficLightCountdown sets target to null.
                target = Bitmap.createBitmap(trafficLightWidthContainer, trafficLightHeightContainer, Bitmap.Config.ARGB_8888);
                canvasTrafficLight.setBitmap(target);
            }

            //render background
            trafficLightBackground.setBounds(0,0,trafficLightWidthContainer,trafficLightHeightContainer);
            trafficLightBackground.draw(canvasTrafficLight);

            // Five lamps and six equal gaps fill the width. For example, a 600 px view with 80 px
            // lamps gives (600 - 400) / 6 = 33 px gaps, with lamps at x = 33, 146, 259, 372 and
            // 485.
            int trafficLightIntervallX = (trafficLightWidthContainer - (trafficLightWidth * TRAFFIC_LIGHT_LIGHTS_TOTAL)) / 6;                   // Calculation of traffic lights monitor intervall

            //Render Lights as Default
            for (int i = 1; i <= TRAFFIC_LIGHT_LIGHTS_TOTAL; i ++) {

                // Lamp i sits at (gap + width) * i - width and is centred vertically in the view.
                canvasTrafficLight.drawBitmap(trafficLightOff, (trafficLightIntervallX + trafficLightWidth) * (i) - trafficLightWidth, (trafficLightHeightContainer / 2) - (trafficLightHeight / 2), trafficLightPaint);
            }

            //---------------------------------
            // Traffic Light Logic - Lights ON
            //---------------------------------

            // Check if traffic light startup animation has entered phase of switching single lights green
            if (trafficLightLightsActive < TRAFFIC_LIGHT_LIGHTS_TOTAL) {

                // Check if current UI is visible, prevent bitmap manipulation on invisible UI, save CPU time
                if (isVisible()) {

                    // Switch lights gradually on
                    for (int i = 0; i <= trafficLightLightsActive; i++) {

                        // Lamps 0 to trafficLightLightsActive are lit, so step 0 shows one lamp
                        // and step 4 shows all five.
                        canvasTrafficLight.drawBitmap(trafficLightOn, (trafficLightIntervallX + trafficLightWidth) * (i+1) - trafficLightWidth, (ivTrafficLight.getHeight() / 2) - (trafficLightHeight / 2), trafficLightPaint);
                    }

                    ivTrafficLight.setImageBitmap(target);
                }

                // Play starter beep sound
                playSound(R.raw.beep);
            }
            else {

                //--------------------------------------
                // Traffic Light Logic - Fade Away
                //--------------------------------------
                if (trafficLightLightsActive != TRAFFIC_LIGHT_LIGHTS_TOTAL) {

                    // Clears any pending step, so only the message queued below drives the next
                    // fade frame, with no one-second delay.
                    trafficLightHandler.removeMessages(TRAFFIC_LIGHT_MSG);

                    int traffcLightOpacity = ivTrafficLight.getImageAlpha();

                    // For example, 255 becomes 127, then 63, and then the view is hidden.
                    int traffcLightOpacityNew = Math.round(traffcLightOpacity / 2);

                    ivTrafficLight.setImageAlpha(traffcLightOpacityNew);

                    trafficLightfadeOut++;

                    if (trafficLightfadeOut == TRAFFIC_LIGHT_FADE_FRAMES) {

                        ivTrafficLight.setVisibility(ImageView.INVISIBLE);

                        // FadeOut counter needs to be reset for re-use
                        trafficLightfadeOut = 0;

                        // Returning here skips the increment and the reschedule, which ends the
                        // animation.
                        return;
                    }

                    // Set handler again to activate next traffic light animation frame
                    trafficLightHandler.sendEmptyMessage(TRAFFIC_LIGHT_MSG);

                    // Releases the lock taken on the traffic light click unless the race is
                    // running; stopTimer releases it too.
                    if (accelerationState != VWRAccelerationState.VWRAccelerationState_Running) {
                        ViewUtils.releaseOrientationLock(context);
                    }

                    // The step counter is not advanced, so the next message lands in this fade
                    // branch again.
                    return;
                }

                //----------------------------------------------
                // Traffic Light Logic - Do Countdown complete
                //----------------------------------------------

                // Check if current UI is visible, prevent bitmap manipulation on invisible UI, save CPU time
                if (isVisible()) {

                    // Switch on all lights
                    ivTrafficLight.setImageBitmap(target);
                }

                // Play finish beep sound
                playSound(R.raw.beeeep);

                // if the acceleration state has already failed during the countdown,
                // the state is not set to running
                if (accelerationState!=VWRAccelerationState.VWRAccelerationState_Failed){
                    // Entering Running stamps the start time, locks the selection and starts the
                    // timer.
                    setAccelerationState(VWRAccelerationState.VWRAccelerationState_Running);
                }
            }

            // After completion, the counter reaches 6, so the next step begins fading.
            trafficLightLightsActive ++;
            // Set handler again to delay traffic light animation for a second
            trafficLightHandler.sendEmptyMessageDelayed(TRAFFIC_LIGHT_MSG, 1000);
        }
        else {

            // remove pending messages if it is not able to paint tracffic light, will be resetted
            // after reset of traffic light
            trafficLightHandler.removeMessages(TRAFFIC_LIGHT_MSG);
        }
    }

    /**
     * A delegate with which reach value of the minSpeed could be announce later to a fragment.
     *
     */
    private interface SeekBarMinValueReachedDelegate {
        /**
         * Invoked by whoever holds the delegate once the start condition is met.
         */
        void reached();
    }

    // Counts the rendered fade out frames of the traffic light
    private int trafficLightfadeOut = 0;


    /**
     * Double-brace initialisation creates an anonymous list subclass. Field initialisers run at
     * construction, so the list is filled before onViewCreated calls initSubscription.
     */
    final private ArrayList<String> subscribeDataObjects = new ArrayList<String>() {{
        add(CCM_SIGNAL_BRAKE_ACTUATION);
        add(CCM_SIGNAL_PEDAL_FORCE);
        add(CCM_SIGNAL_DISPLAYED_VEHICLE_SPEED);
        add(CCM_SIGNAL_TRIPODOMETER);
    }};

    @Override
    public void onSeekBarChange(int valueMin, int valueMax) {

        // Any range change stops a running race first.
        setAccelerationState(VWRAccelerationState.VWRAccelerationState_Stopped);

        if (state instanceof AccelerationSpeedState) {

            //Umrechnung in Kmh
            selectedStartValueMetric = (int) Math.round(getSpeedInKMH(valueMin));
            // Converts display units to km/h for the race checks. For example, 0 to 60 mph becomes
            // 0 to 97 km/h after rounding.
            selectedEndValueMetric = (int) Math.round(getSpeedInKMH(valueMax));

            //Status Speichern
            lastSeekBarMaxSpeed = valueMax;
            lastSeekBarMinSpeed = valueMin;

            dragBar.selectArea(lastSeekBarMinSpeed, lastSeekBarMaxSpeed);
        } else {

            // Converts display units to meters for the race checks. For example, 440 yards becomes
            // 402 m after rounding.
            selectedStartValueMetric = (int) Math.round(getDistanceInMeters(valueMin));
            selectedEndValueMetric = (int) Math.round(getDistanceInMeters(valueMax));

            lastSeekBarMaxDistance = valueMax;
            // The remembered minimum is forced to 0 whatever valueMin is, because distance runs
            // start from zero.
            lastSeekBarMinDistance = 0;

            dragBar.selectArea(lastSeekBarMinDistance, lastSeekBarMaxDistance);
        }

        // The preferences and the database lookup use the new selected values, so they must follow
        // the assignments above.
        saveMinMaxValuesAndModeToSharedPrefs(valueMin, valueMax);
        loadRaceValuesForCurrentStartEndValuesFromDBAndInitTimerViews();
        resetWithUICurrentValueRedraw();
    }

    /**
     * Speeds are saved in rounded km/h, so a unit toggle can convert them back. Distances are
     * saved as given, in the display unit.
     */
    private void saveMinMaxValuesAndModeToSharedPrefs(int valueMin, int valueMax) {
        SharedPreferences.Editor editor = settings.edit();

        if (state instanceof AccelerationSpeedState) {
            editor.putInt("AccelerationSpeedMin", (int) Math.round(getSpeedInKMH(valueMin)));
            editor.putInt("AccelerationSpeedMax", (int) Math.round(getSpeedInKMH(valueMax)));
        } else {
            editor.putInt("AccelerationDistanceMin", valueMin);
            editor.putInt("AccelerationDistanceMax", valueMax);
        }

        // Stored so that onViewCreated restores the same mode next time.
        editor.putInt("AccelerationMode", state.getUnit());
        editor.commit();
    }

    private void loadRaceValuesForCurrentStartEndValuesFromDBAndInitTimerViews() {

        // Clears both times first, so a range with no history shows zeros.
        timerViewBestTime.setTime(0);
        timerViewLastTime.setTime(0);
        bestRuntimeInMillis = 0;
        lastRuntimeInMillis = 0;

        try {
            DBBusinessPrimaryKey dbPK = getDBBusinessPrimaryKeyForCurrentStateAndSelectedStartEndValues();

            List<Acc> accelerationRaceEntries = AccDao.selectOldAccelerationRaceDBEntriesForDBBusinessKey(dbPK);

            for (Acc accelerationRaceEntry : accelerationRaceEntries) {

                // A BEST entry sets the best time; any other context sets the last time.
                if (accelerationRaceEntry.getContext() == Acc.CONTEXT.BEST.ordinal()) {

                    bestRuntimeInMillis = accelerationRaceEntry.getTime();
                    timerViewBestTime.setTime(bestRuntimeInMillis);
                } else {

                    lastRuntimeInMillis = accelerationRaceEntry.getTime();
                    timerViewLastTime.setTime(lastRuntimeInMillis);
                }
            }

        } catch (Throwable throwable) {

            AppLogger.e(TAG, throwable.getMessage(), throwable);
        }
    }

    /**
     * Replaces any earlier callback.
     */
    void setDelegate(SeekBarMinValueReachedDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Stops the animation and resets the controls; accelerationState is left unchanged.
     */
    public void onBackPressed() {
        resetTrafficLight();
        reset();
    }

    /**
     *  Release timer resources. This is necessary as the timer is used quite often and therefore has a special
     *  life cycle handling;
     */
    @Override
    public void onDestroy() {
        // Unsubscribes first, then stops the timer, the animation, the speed poll and the
        // ready-check task, and releases sound and views.
        CarConnectManager.getInstance().unsubscribeDataListener(this);
        super.onDestroy();
        stopTimer();
        resetTrafficLight();
        disableGetCurrentVehicleSpeed();
        stopAccelerationStateReadyToStartActivatorTimerTask();

        if (soundPool != null) {
            // Releases the native sound resources. initSoundPool would build a new pool because
            // the field is set to null.
            soundPool.release();
            soundPool = null;
        }

        if(null!=dragBar) {
            dragBar.destroy();
        }
            dragBar = null;
            if(llMain!=null){
                llMain.removeAllViews();
            }

            if(mp!=null){
                mp.reset();
                mp.release();
                mp = null;
            }

            llMain = null;
            view = null;


    }

    @Override
    public void onPause() {

        super.onPause();

        // Pausing aborts any countdown and the speed poll. The ready-check Timer keeps its
        // schedule.
        resetTrafficLight();
        disableGetCurrentVehicleSpeed();
    }

    private void initNavigationTextAndSubHeaderText(String xOrZero, String sufffix) {
        // Fills the header format with the start placeholder and "y". The unit goes into its own
        // view, so it can be clicked and colored separately.
        String subHeaderText = String.format(getResources().getString(R.string.acceleration_header), xOrZero, STR_NAVTEXT_SUBHEADER_Y);
        headerText.setText(subHeaderText);
        headerTextSuffix.setText(sufffix);

        CharSequence coloredNavText = createStringForNavTextLandscape(subHeaderText, sufffix);
        String commonNavText = getString(R.string.accelerationTitle);
        setNavigationText(coloredNavText, commonNavText);
    }

    private CharSequence createStringForNavTextLandscape(String headerSubText, String sufffix) {
        // Joins the title, header and unit with spaces. Only the unit, found with indexOf, gets
        // the theme's active color.
        String navTextLandscape = getString(R.string.accelerationTitle) + STR_SPACE + headerSubText + STR_SPACE + sufffix;


        Spannable navTextLandscapeSpan = new SpannableString(navTextLandscape);

        int startIndexOfSuffix = navTextLandscape.indexOf(sufffix);

        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.color_text_active});

        ForegroundColorSpan fgColorSpan = new ForegroundColorSpan(getResources().getColor(a.getResourceId(0, R.color.textActive)));
        a.recycle();
        navTextLandscapeSpan.setSpan(fgColorSpan, startIndexOfSuffix, sufffix.length() + startIndexOfSuffix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return navTextLandscapeSpan;
    }


    //------------------------------------------------------------------------------------------------------------
    // Helper Methods
    //------------------------------------------------------------------------------------------------------------

    /**
     * Liefert den gecachten Wert eines Signals
     *
     * @param signal Signal
     * @return double the value of signal, if signal does not exists it is just "0"
     */
    double getCCMDataObjectValueCached(String signal) {
        // Missing signals read as 0.
        return getCCMDataObjectValue(signal, true);
    }

    /**
     * Liefert den Wert eines Signals, gecacht oder direkt
     *
     * @param signal Signal
     * @return double the value of signal, if signal does not exists it is just "0"
     */
    double getCCMDataObjectValue(String signal, boolean cachedValue) {

        DataObject dataObject;

        if (cachedValue) {
            // The cached value is the last one the manager stored; the uncached value comes from
            // getDataObject.
            dataObject = carConnectManager.getCachedDataObject(signal, null);
        } else {
            dataObject = carConnectManager.getDataObject(signal, null);
        }

        return (dataObject != null) ? dataObject.getDoubleValue() : 0;
    }

    /**
     * Traffic light activation / deactivation method -  Disable/Enable switch
     * Reset traffic light canvas to prepare new green light animation
     */
    private void resetTrafficLight() {
		// Removes pending steps first, so no frame is drawn after the reset. The new Canvas is
		// unbound; trafficLightLogic binds it to a new target bitmap, which exists because each
		// countdown start sets target to null.
		trafficLightHandler.removeMessages(TRAFFIC_LIGHT_MSG);
        if (ivTrafficLight!=null) {
            ivTrafficLight.setVisibility(ImageView.INVISIBLE);
        }
        trafficLightLightsActive = 0;
        canvasTrafficLight = new Canvas();
        ivTrafficLight.setImageBitmap(null);

    }

    /**
     * Check if Traffic light animation has been started
     * @return Boolean => traffic light message is pending
     */
    public boolean isTrafficLightStart () {

        // True while a countdown or fade step is queued.
        return trafficLightHandler.hasMessages(TRAFFIC_LIGHT_MSG);
    }

    private String getSuffixForSpeed() {
        // Speed unit label for the header, matching the unit flag.
        return isMetricModeForAccSettings ? getResources().getString(R.string.kmh) : getResources().getString(R.string.mph);
    }

    private String getSuffixForDistance() {
        // quantity 666 selects the plural form
        return isMetricModeForAccSettings ? getResources().getQuantityString(R.plurals.meter, 666) : getResources().getQuantityString(R.plurals.yard, 666);
    }

    private boolean isInMetricMode() {
        // Defaults to metric when no choice has been saved.
        return settings.getBoolean("metricModeForAcc", true);
    }

    /**
     * Wandelt Speed in normale Einheit(mph oder kmh) um
     *
     * @param speedInKmh double
     * @return Double Gewandelter Wert
     */
    private Double getSpeedInProperUnit(double speedInKmh) {
        // Converts km/h from signals or the selection to the display unit.
        return isMetricModeForAccSettings ? speedInKmh : UnitConversions.convertKmhToMph(speedInKmh);
    }

    /**
     * Wandelt Distance in normale Einheit(meter oder yard) um
     *
     * @param distanceInMeters double
     * @return Double Gewandelter Wert
     */
    private Double getDistanceInProperUnit(double distanceInMeters) {
        // Converts meters from the odometer or the selection to the display unit.
        return isMetricModeForAccSettings ? distanceInMeters : UnitConversions.convertMetersToYards(distanceInMeters);
    }

    /**
     * Wandelt Speedwert in Kmh für die RaceLogik
     *
     * @param speed Double Speed
     * @return Double SpeedInKMH
     */
    private Double getSpeedInKMH(double speed) {
        // Inverse of getSpeedInProperUnit, used to turn seek bar values into km/h.
        return isMetricModeForAccSettings ? speed : UnitConversions.convertMphToKmh(speed);
    }

    /**
     * Wandelt Distance in Meter für die RaceLogik
     *
     * @param distance Double
     * @return Double Meters Double
     */
    private Double getDistanceInMeters(double distance) {
        // Inverse of getDistanceInProperUnit, used to turn seek bar values into meters.
        return isMetricModeForAccSettings ? distance : UnitConversions.convertYardsToMeters(distance);
    }

    //############################################################################################################
    // Acceleration Logic
    //############################################################################################################

    /**
     * accelerationState
     */
    private VWRAccelerationState accelerationState;

    /**
     * Setzt den AccelerationState und veranlasst je nach Accelerationmode unterschiedliche Reaktionen
     *
     * @param state AccelerationState
     */
    private void setAccelerationState(VWRAccelerationState state) {
        // Stores the state before running its handler, so the handler and any checks it triggers
        // see the new state. ReadyToStart can be set from the ready-check Timer thread, which is
        // why the UI changes go through runOnUiThread.
        accelerationState = state;

        AppLogger.d(TAG, "setAccelerationState to: " + state);

        switch (state) {
            case VWRAccelerationState_Failed:
                handleAccelerationStateFailed();
                break;
            case VWRAccelerationState_Stopped:
                handleAccelerationStateStopped();
                break;
            case VWRAccelerationState_CountDown:
                handleAccelerationStateCountDown();
                break;
            case VWRAccelerationState_ReadyToStart:
                handleAccelerationStateReadyToStart();
                break;
            case VWRAccelerationState_Running:
                handleAccelerationStateRunning();
                break;
            case VWRAccelerationState_Finished:
                handleAccelerationStateFinished();
                break;
            default:
                break;
        }
    }

    /**
     * Stops timing, clears the current time, marks the bar as disqualified and reopens range and
     * unit selection. Leaving Failed takes a reset, the slider or a seek bar change, each of which
     * sets Stopped.
     */
    private void handleAccelerationStateFailed() {
        stopTimer();
        resetCurrentTimeViews();
        dragBar.drawDisqualifiedFlag();
        enableRangedSeekBar();
        enableUnitsChanging();
    }

    /**
     * Clears the minimum-speed flag for the next run and schedules a ready check.
     */
    private void handleAccelerationStateStopped() {
        isMinSpeedWasReachedOnce = false;
        startAccelerationStateReadyToStartActivatorTimerTask();
        disableIbTrafficLight();
    }

    private void handleAccelerationStateCountDown() {
        disableIbTrafficLight();
    }

    /**
     * Only a standing start (start value 0 or below) at or below MIN_SPEED_KMH enables the start
     * button. Otherwise a run starts when the speed reaches the start value.
     */
    private void handleAccelerationStateReadyToStart() {
        //Ampel nur freigeben, wenn aus dem Stand gestartet wird
        if (selectedStartValueMetric <= 0) {
            if (currentSpeedInKmh <= MIN_SPEED_KMH) {
                enableIbTrafficLight();
            }
        }
    }

    /**
     * The start time is the timestamp of the latest accepted signal, or the phone time if there is
     * none. The handler then locks the selection and controls and starts the timer.
     */
    private void handleAccelerationStateRunning() {
        disableGetCurrentVehicleSpeed();
        if (this.currentValueDataObject == null) {
            this.startRaceDataObjectTimestamp = System.currentTimeMillis();
        } else {
            this.startRaceDataObjectTimestamp = this.currentValueDataObject.getTimestamp();
        }

        dragBar.setFinished(false);
        dragBar.showSpeedDisplay();
        disableRangedSeekBar();
        disableIbTrafficLight();
        disableUnitsChanging();
        startTimer();
    }

    //get curret vehicle speed from CAN
    private void disableGetCurrentVehicleSpeed() {
        // Removes any queued poll and clears the flag so a later enable can post again.
        getCurrentVehicleSpeedHandler.removeCallbacks(getCurrentVehicleSpeedTask);
        isGetCurrentVehicleSpeedRunning = false;
    }

    /**
     * The flag keeps a single chain of polls, because the task reposts itself.
     */
    private void enableGetCurrentVehicleSpeed() {
        if (!isGetCurrentVehicleSpeedRunning) {
            getCurrentVehicleSpeedHandler.postDelayed(getCurrentVehicleSpeedTask, 1000);
            isGetCurrentVehicleSpeedRunning = true;
        }
    }

    /**
     * Order matters: stopTimer reads the time before updateBestTimeAndLastTimeView uses it, and
     * the database save reads the current timer view.
     */
    private void handleAccelerationStateFinished() {
        dragBar.setFinished(true);
        dragBar.hideSpeedDisplay();
        stopTimer();
        updateBestTimeAndLastTimeView();
        saveFinishedRaceValuesToDB();
        stopAccelerationStateReadyToStartActivatorTimerTask();
        playSound(R.raw.finish);
        enableRangedSeekBar();
        disableUnitsChanging();
    }

    /**
     * Bound to the looper of the constructing thread. Polls run there.
     */
    private final Handler getCurrentVehicleSpeedHandler = new Handler();


    /**
     * Polls the speed once per second while the log box is connected and feeds it through
     * handleDataSubscription like a live update. Without a connection it stops reposting.
     */
    private Runnable getCurrentVehicleSpeedTask = new Runnable() {
        @Override
        public void run() {

            ConnectionManager connectionManager = ConnectionManager.getInstance();

            if (connectionManager.isLogBoxConnected()) {

                DataObject dataObject = carConnectManager.getDataObject(CCM_SIGNAL_DISPLAYED_VEHICLE_SPEED, null);
                if (dataObject != null) {
                    AppLogger.d(TAG, "getCurrentVehicleSpeedTask: " + dataObject);
                    handleDataSubscription(dataObject);
                }

                getCurrentVehicleSpeedHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Wird beim Step eins gestartet.
     * Der Timer startet einmalig nach 3 Sekunden einen AccelerationStateReadyToStartActivatorTimerTask
     * und überprüft ob wir zurück von Geschwindigkeit größer gleich Startwert auf 0 gekommen sind.
     */
    private void startAccelerationStateReadyToStartActivatorTimerTask() {
        // Skips scheduling when a check is already pending. Otherwise it cancels leftovers, stamps
        // the time and schedules one run after 3000 ms on a new Timer thread.
        if (!isAccelerationStateReadyToStartActivatorTimerTaskStarted) {

            stopAccelerationStateReadyToStartActivatorTimerTask();

            lastResetCheckTimestamp = Calendar.getInstance().getTimeInMillis();

            accelerationStateReadyToStartActivatorTask = new AccelerationStateReadyToStartActivatorTimerTask();

            isAccelerationStateReadyToStartActivatorTimerTaskStarted = true;
            timerAccelerationStateReadyToStartActivatorTask = new Timer();
            timerAccelerationStateReadyToStartActivatorTask.schedule(accelerationStateReadyToStartActivatorTask, 3000);
        }
    }

    /**
     * stoppt die AccelerationStateReadyToStartActivatorTimerTaskTask
     */
    private synchronized void stopAccelerationStateReadyToStartActivatorTimerTask() {
        // Setting the flag to false lets the next Stopped schedule a new check.
        stopTimerAndTask(timerAccelerationStateReadyToStartActivatorTask, accelerationStateReadyToStartActivatorTask);

        isAccelerationStateReadyToStartActivatorTimerTaskStarted = false;
        timerAccelerationStateReadyToStartActivatorTask = null;
        accelerationStateReadyToStartActivatorTask = null;
    }

    /**
     * Stoppt Timer und TimerTask
     *
     * @param timer     Timer
     * @param timerTask TimerTask
     */
    private synchronized void stopTimerAndTask(Timer timer, TimerTask timerTask) {
        // Cancelling the task stops its run, and purge drops cancelled tasks from the timer's
        // queue.
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    //############################################################################################################
    // Private Methods
    //############################################################################################################

    /**
     * Ein AccelerationStateReadyToStartActivatorTimerTask, der überprüft ob wir zurück von Geschwindigkeit größer gleich Startwert auf 0 gekommen sind
     */
    private class AccelerationStateReadyToStartActivatorTimerTask extends TimerTask {

        /**
         * Wird beim Step eins gestartet.
         * Überprüft nach 3 Sekunden ob wir zurück von Geschwindigkeit größer gleich Startwert auf 0 gekommen sind
         */
        @Override
        public void run() {

            // Runs on the Timer thread. The speed is refreshed from the cache, and ReadyToStart is
            // set only when more than 3000 ms have passed and the speed is below MIN_SPEED_KMH or
            // at most the start value. For example, with a start of 50 km/h, a speed of 40
            // qualifies and 60 does not.
            AppLogger.d(TAG, "AccelerationStateReadyToStartActivatorTimerTask running...");

            if (seekBarView != null) {

                // get the current speed value from the ccl cache
                initLastValueDataObjectSpeedAndCurrentSpeedFromCCLCache();

                if (lastValueDataObjectSpeed != null) {

                    AppLogger.d("ACCBug", "------------------------------------------------------");
                    AppLogger.d("ACCBug", "currentSpeedInKmh: " + currentSpeedInKmh);

                    double currentTimeFromPhone = Calendar.getInstance().getTimeInMillis();
                    boolean isMinimum3SecsDelay = (currentTimeFromPhone > (lastResetCheckTimestamp + 3000));
                    boolean isSpeedLowerThenMinSpeed = (currentSpeedInKmh < MIN_SPEED_KMH);
                    boolean isSpeedLowerOrEqualsThenStartValue = (currentSpeedInKmh <= selectedStartValueMetric);
                    boolean isCurrentSpeedInStartRange = (isSpeedLowerThenMinSpeed || isSpeedLowerOrEqualsThenStartValue);

                    AppLogger.d("ACCBug", "isMinimum3SecsDelay: " + isMinimum3SecsDelay + " must be TRUE");
                    AppLogger.d("ACCBug", "isSpeedLowerThenMinSpeed: " + isSpeedLowerThenMinSpeed);
                    AppLogger.d("ACCBug", "isSpeedLowerOrEqualsThenStartValue: " + isSpeedLowerOrEqualsThenStartValue);
                    AppLogger.d("ACCBug", "isCurrentSpeedInStartRange: " + isCurrentSpeedInStartRange + " must be TRUE");
                    AppLogger.d("ACCBug", "isMinimum3SecsDelay && isCurrentSpeedInStartRange: " + (isMinimum3SecsDelay && isCurrentSpeedInStartRange) + " must be TRUE");


                    if (isMinimum3SecsDelay && isCurrentSpeedInStartRange) {
                        AppLogger.d("ACCBug", "VWRAccelerationState.VWRAccelerationState_ReadyToStart");
                        setAccelerationState(VWRAccelerationState.VWRAccelerationState_ReadyToStart);
                    }

                    AppLogger.d("ACCBug", "------------------------------------------------------\r\n");

                }

                // Sperre wieder freigeben, damit die Funktion bei Bedarf erneut aufgerufen werden kann.
                isAccelerationStateReadyToStartActivatorTimerTaskStarted = false;
            } else {
                // Clears the flag even without a seek bar, so a later Stopped can schedule again.
                isAccelerationStateReadyToStartActivatorTimerTaskStarted = false;
            }
        }
    }

    /**
     * Get Records for current Acceleration Race DB Model Entry
     *
     * @return DB Model Object
     */
    private DBBusinessPrimaryKey getDBBusinessPrimaryKeyForCurrentStateAndSelectedStartEndValues() {

        // Key values are the metric selection converted back to the display unit, so the same
        // range is keyed by mph or yards in imperial mode.
        DBBusinessPrimaryKey resultDBBusinessPrimaryKey;
        if (state instanceof AccelerationSpeedState) {

            if (dbBusinessPKStateSpeed == null) {

                dbBusinessPKStateSpeed = new DBBusinessPrimaryKey(Acc.MODE.SPEED.ordinal());
            }

            dbBusinessPKStateSpeed.setValueFrom(getSpeedInProperUnit(selectedStartValueMetric));
            dbBusinessPKStateSpeed.setValueTo(getSpeedInProperUnit(selectedEndValueMetric));
            resultDBBusinessPrimaryKey = dbBusinessPKStateSpeed;
        } else {

            if (dbBusinessPKStateMeter == null) {

                dbBusinessPKStateMeter = new DBBusinessPrimaryKey(Acc.MODE.DISTANCE.ordinal());
            }

            dbBusinessPKStateMeter.setValueFrom(getDistanceInProperUnit(selectedStartValueMetric));
            dbBusinessPKStateMeter.setValueTo(getDistanceInProperUnit(selectedEndValueMetric));
            resultDBBusinessPrimaryKey = dbBusinessPKStateMeter;
        }

        return resultDBBusinessPrimaryKey;

    }

    /**
     * create a new entries for the the Acceleration Races AND saves them to DB
     *
     * @param bKey Business Key
     */
    private void createNewAccelerationRaceDBEntriesWithDBBusinessKey(DBBusinessPrimaryKey bKey) {

        // Both entries take the same time and start timestamp, because the first run is both the
        // best and the last.
        Long currentRaceTime = timerViewCurrentTime.getTime();

        Acc accelerationRaceResult = createAccelerationRaceDBEntry(bKey, Acc.CONTEXT.BEST.ordinal(),
                currentRaceTime, startRaceDataObjectTimestamp);


        AccDao.insertOrUpdateAcc(accelerationRaceResult);

        AccDao.insertOrUpdateAcc(createAccelerationRaceDBEntry(bKey, Acc.CONTEXT.LAST.ordinal(), currentRaceTime,
                startRaceDataObjectTimestamp));
    }

    /**
     * @param bKey           Business Key
     * @param context        Acc.CONTEXT context as int
     * @param time           the time in ms
     * @param timestampStart timestamp start
     * @return created Acceleration Race DB Entry
     */
    private Acc createAccelerationRaceDBEntry(DBBusinessPrimaryKey bKey, Integer context, Long time, Long timestampStart) {
        Acc accelerationRaceDBEntry = new Acc();
        accelerationRaceDBEntry.setMode(bKey.getRaceMode());
        accelerationRaceDBEntry.setVfrom(bKey.getValueFrom());
        accelerationRaceDBEntry.setVto(bKey.getValueTo());
        accelerationRaceDBEntry.setContext(context);
        accelerationRaceDBEntry.setTime(time);
        accelerationRaceDBEntry.setTimestampStart(timestampStart);
        return accelerationRaceDBEntry;
    }

    /**
     * @param accelerationRaceEntries list with old acceleration entries
     */
    private void updateAccelerationRaceDBEntries(List<Acc> accelerationRaceEntries) {
        // LAST is always overwritten. BEST is updated only when the new time is lower: for
        // example, with a BEST of 5200 ms, a 4900 ms run updates it and a 5600 ms run leaves it.
        Long currentRaceTime = timerViewCurrentTime.getTime();
        for (Acc accelerationRaceDBEntry : accelerationRaceEntries) {
            // update results when current time is lower -> better
            if ((accelerationRaceDBEntry.getContext() == Acc.CONTEXT.BEST.ordinal()) && (currentRaceTime < accelerationRaceDBEntry.getTime())) {
                accelerationRaceDBEntry.setTime(currentRaceTime);
                accelerationRaceDBEntry.setTimestampStart(startRaceDataObjectTimestamp);

                AccDao.insertOrUpdateAcc(accelerationRaceDBEntry);
            } else if (accelerationRaceDBEntry.getContext() == Acc.CONTEXT.LAST.ordinal()) {
                accelerationRaceDBEntry.setTime(currentRaceTime);
                accelerationRaceDBEntry.setTimestampStart(startRaceDataObjectTimestamp);

                AccDao.insertOrUpdateAcc(accelerationRaceDBEntry);
            }
        }
    }

    /**
     * States of the acceleration race
     */
    private enum VWRAccelerationState {
        /**
         * Transitions are made only through setAccelerationState; the declaration order is not
         * used.
         */
        VWRAccelerationState_Failed,
        VWRAccelerationState_Stopped,
        VWRAccelerationState_ReadyToStart,
        VWRAccelerationState_CountDown,
        VWRAccelerationState_Running,
        VWRAccelerationState_Finished
    }

}
