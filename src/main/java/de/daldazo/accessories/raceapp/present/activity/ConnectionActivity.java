package de.daldazo.accessories.raceapp.present.activity;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.BluetoothUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.util.ArrayList;
import java.util.List;

public class ConnectionActivity extends FunctionActivity implements Thread.UncaughtExceptionHandler {
    private static final String TAG = ConnectionActivity.class.getSimpleName();
    // unique request code for bluetooth activation request
    private static final int REQUEST_ENABLE_BT = 0x14f2;

    /**
     * handler to schedule the shutdown event
     */
    private static final Handler handler = new Handler();

    /**
     * implementation of a runner, which shuts down every connection
     */
    private static final Runnable shutDownRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.d(TAG, "check shutting down option");
            AppLogger.d(TAG, "shutting down");
            ConnectionManager.getInstance().disconnectAll();
        }
    };

    private static final Runnable shutDownReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.d(TAG, "stop reconnect Task after 10 Minutes in background");
            // The terminate flag is set before stopping; onResume sets it back to false before it
            // calls startReconnect again.
            ConnectionManager.getInstance().setTerminateReconnect(true);
            ConnectionManager.getInstance().stopReconnect();
        }
   };

    /**
     * access the carconnectivity api
     */
    public final CarConnectManager carConnectManager = CarConnectManager.getInstance();

    /**
     * define a list with values, that should be registered within the carconnectivity api
     */
    private final ArrayList<String> registerDataObjects = new ArrayList<String>() {{
        add("EnginePower");
        add("PowerOutput");
        add("BoostPressure");
        add("BrakeActuation");
        add("BrakingPressure");
        add("PedalForce");
        add("EngineTorque");
        add("CurrentGear");
        add("GearSelection");
        add("GeoLocation");
        add("DisplayedVehicleSpeed");
        add("TripOdometer");
        add("OilTemperature");
        add("TypeOfDrive");
        add("LateralAcceleration");
        add("LongitudinalAcceleration");
        add("ElectronicStabilityProgram");
        add("Course");
        add("GeoPosition");
        add("VehicleSpeed");
        add("VehicleIdentificationNumber");
    }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the list of needed data and register the data
        for (String registerDataObject : registerDataObjects) {
            carConnectManager.registerDataObject(new DataObjectUrl("CCL://" + registerDataObject), 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // When no log box device is known yet, the connections are set up from scratch; otherwise
        // only the missing log box or GPS link is restored.
        if (connectionManager.getLogBoxDevice() == null) {
            BluetoothUtils bluetoothUtils = new BluetoothUtils();
            // check if the bluetooth device is activated
            if (!bluetoothUtils.isBluetoothAvailable() && !connectionManager.isDisableConnect()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

                // the connection to the Bluetooth devices is done asynchron,
                // after the connection service responded
                return;
            } else {
                connectionManager.connectAll(ConnectionActivity.this);
            }
        } else {
            if (!connectionManager.isLogBoxConnected()) {
                // restart the connection thread, when no logbox is available
                connectionManager.setTerminateReconnect(false);
                connectionManager.startReconnect();
            }
            if (!connectionManager.isGpsConnected(false)) {
                connectionManager.connectGps(ConnectionActivity.this, false);
            }
        }

        stopShutDownTask();
        stopShutDownReconnectTask();
    }


    public boolean isActivityRunning(Class activityClass) {
        return RApp.isActivityRunning(activityClass);
    }

    /**
     * Returns true when a running task has this app's package as its top activity and holds
     * exactly one activity, meaning the current activity is the last in its task.
     */
    public boolean shuttingDownEnabled() {
        ActivityManager activityManager = (ActivityManager) RApp.getInstance().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
            boolean isAppRunning = runningTaskInfo.topActivity.getPackageName().equals(RApp.getInstance().getPackageName());
            boolean isLastActivity = 1 == runningTaskInfo.numActivities;

            if (isAppRunning && isLastActivity) {
                return true;
            }
        }
        return false;
    }

    protected void startShutDownTask() {
        AppLogger.d(TAG, "startShutDownTask " + shutDownRunnable);
        // 1000*60 ms is one minute.
        handler.postDelayed(shutDownRunnable, 1000*60);
    }

    protected void startShutDownReconnectTask() {
        AppLogger.d(TAG, "startShutDownReconnectTask " + shutDownReconnectRunnable);
        // 1000*60*10 ms is ten minutes.
        handler.postDelayed(shutDownReconnectRunnable, 1000*60*10);
    }

    protected void stopShutDownTask() {
        AppLogger.d(TAG, "stopShutDownTask " + shutDownRunnable);
        // removeCallbacks removes every pending post of this runnable, so repeated starts are all
        // cancelled together.
        handler.removeCallbacks(shutDownRunnable);
    }

    protected void stopShutDownReconnectTask() {
        AppLogger.d(TAG, "stopShutDownReconnectTask " + shutDownReconnectRunnable);
        handler.removeCallbacks(shutDownReconnectRunnable);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint is called when the user leaves on purpose, for example with Home, so
        // both shutdown timers start only then.
        startShutDownTask();
        startShutDownReconnectTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // A refusal records the decision so onResume stops asking; acceptance clears it and
            // connects at once, because onResume returned without connecting.
            if (resultCode == RESULT_CANCELED) {
                // User does not enable Bluetooth
                ConnectionManager.getInstance().setDisableConnect(true);
            } else {
                // Bluetooth is now Enabled
                ConnectionManager.getInstance().setDisableConnect(false);
                ConnectionManager.getInstance().connectAll(ConnectionActivity.this);
            }
        }
    }
}
