/*
 * Manages the app's single LogBox device and single GPS device through CarConnectManager. It turns
 * the status messages that CarConnectManager delivers to handleMsgSubscription into
 * progress-dialog updates, ConnectCallbacks calls and reconnect scheduling. For the LogBox, a
 * connect runs on a worker thread, and a CONNECTING message arms a 20 s timeout. A CONNECTED
 * message saves the device, stops reconnecting, and 5 s later polls DisplayedVehicleSpeed and then
 * fetches a fixed set of data objects on a pool of 4 threads, reporting "connected" once none are
 * running. Disconnect and error messages for the stored address re-arm reconnectionTask, which
 * repeats at the device's reconnect delay until connected or stopped. The static device fields and
 * the flags logBoxConnecting, disableConnect and terminateReconnect are read and written from the
 * handler thread and several executor threads.
 */
package de.daldazo.accessories.raceapp.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.StaticValues;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.BluetoothUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.CargateHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.exception.DeviceNotSupportedException;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IMsgSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manager for connection to Bluetooth devices via CCL
 * use it to connect or disconnect logbox or gps device
 */
public class ConnectionManager implements IMsgSubscription {
	private static final String TAG = "CCL";
	private static final String TAG_NO_DATA = "NO_DATA";
	/**
	 * Used alone as the URL of the internal GPS source, and as the prefix placed before a
	 * Bluetooth address to build a GPS device URL.
	 */
	private static final String GPS_INTERNAL = "gps://";
	/**
	 * Stored as gpsSourceAddress by disconnectGps(true).
	 */
	private static final String CAR_INTERNAL = "CAR";
	private final CarConnectManager carConnectManager = CarConnectManager.getInstance();
	/**
	 * While true, disconnect and error messages do not start reconnecting and reconnectionTask
	 * stops itself. disconnectLogBox sets it from its argument, and it is reset to false 5 s after
	 * the LogBox reports CONNECTED.
	 */
	private static boolean terminateReconnect = false;
	/**
	 * Shared through the static fields. It stays null until the first LogBox connect and is
	 * replaced only when a connect uses a different address.
	 */
	private static Device logBoxDevice;
	/**
	 * Set by the private connectGps and cleared to null by disconnectGps.
	 */
	private static Device gpsDevice;
	/**
	 * Set by a LogBox CONNECTING message. It is cleared when the data-object pool drains, by
	 * sendDisconnectedCallback, or when the connect worker throws. While set, the connectLogBox
	 * paths and reconnectionTask skip new attempts.
	 */
	private boolean logBoxConnecting = false;
	/**
	 * Used only to defer a LogBox connect when a LogBox device object already exists.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Set by disconnectGps and cleared by connectGps(Context, boolean). While set, connectAll does
	 * not touch the GPS.
	 */
	private boolean gpsDeviceDisabled = false;
	/**
	 * Checked by connectAll and the public connectLogBox to skip a connect, and set to false by
	 * stopReconnect.
	 */
	private boolean isReconnectActive = false;
	/**
	 * Set to true by disconnectLogBox(true) and to false by disconnectLogBox(false) or the connect
	 * worker. While true, connectAll and startReconnect do nothing.
	 */
	private boolean disableConnect = false;
	private ConnectCallbacks connectCallbacks;
	/**
	 * Copied from the LogBox device in startReconnect and reused each time reconnectionTask
	 * reschedules itself. With the 10000 ms set in connectLogBox, an attempt runs every 10 s.
	 */
	private long reconnectDelay;
	/**
	 * TEXT, EXIT and ALERT are message codes for progressDialogHandler; DATA_AVAILABLE is for
	 * handler.
	 */
	private static final int EXIT = 2;
	private static final int TEXT = 1;
	private static final int ALERT = 3;
	private static final int DATA_AVAILABLE = 4;
	/**
	 * Counts DisplayedVehicleSpeed polls. It is reset to 0 on success or give-up so the next
	 * connect starts fresh. With MAX_RETRIES 10, ten failing attempts each repost 1 s later, so
	 * the eleventh run, about 10 s in, continues without a value.
	 */
	private int retries = 0;
	private static final int MAX_RETRIES = 10;
	/**
	 * Holds the context of the last connectGps or connectLogBox call. ALERT shows a dialog only if
	 * this is an Activity. connectAll passes the application context, so in that path ALERT falls
	 * back to disconnectLogBox(false).
	 */
	private Context context;
	/**
	 * Created only when a caller asks for a start dialog, so it may be null or refer to an
	 * earlier, already dismissed dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Seconds an idle thread of the disconnect or data-object executors waits before ending.
	 */
	private static final int THREAD_POOL_TIMEOUT = 10;
	/**
	 * Work queue shared by the disconnect executors created here. Each data-object executor has
	 * its own queue.
	 */
	private LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
	/**
	 * Tasks currently executing in the disconnect and data-object executors. The data-object executor reports the
	 * LogBox as connected once this list is empty, so a running disconnect task also holds that
	 * report back.
	 */
	private List<Runnable> running = Collections.synchronizedList(new ArrayList<Runnable>());
	/**
	 * Core and maximum size of the data-object pool; the 13 requests beyond 4 wait in its queue.
	 */
	private static final int NUM_THREADS = 4;
	private static final boolean TRY_KEEP_ALIVE = true;

	/**
	 * A single listener. Every callback site checks for null, so passing null silences all UI
	 * notifications.
	 */
	public void setConnectCallbacks(ConnectCallbacks connectCallbacks) {
		this.connectCallbacks = connectCallbacks;
	}

	/**
	 * True only when a LogBox device exists and its state is STATE_CONNECTED; each call is logged.
	 */
	public boolean isLogBoxConnected() {
		boolean isLogBoxConnected = false;
		if (logBoxDevice != null && logBoxDevice.getState() == Constants.DeviceMessage.STATE_CONNECTED) {
			isLogBoxConnected = true;
		}
		AppLogger.d(TAG, "isLogBoxConnected: " + isLogBoxConnected);
		return isLogBoxConnected;
	}

	/**
	 * With internal true, a connected LogBox also counts as a connected GPS source.
	 */
	public boolean isGpsConnected(boolean internal) {
		return (gpsDevice != null && gpsDevice.getState() == Constants.DeviceMessage.STATE_CONNECTED) || (internal && logBoxDevice != null && logBoxDevice.getState() == Constants.DeviceMessage.STATE_CONNECTED);
	}

	public Device getGpsDevice() {
		return gpsDevice;
	}

	public Device getLogBoxDevice() {
		return logBoxDevice;
	}

	/**
	 * May return null or a dialog that has already been dismissed.
	 */
	public Dialog getDialog() {
		return progressDialog;
	}

	public void setTerminateReconnect(boolean terminateReconnect) {
		AppLogger.d(TAG, "terminateReconnect: " + terminateReconnect);
		ConnectionManager.terminateReconnect = terminateReconnect;
	}

	/**
	 * The holder class is initialised on the first call, and the JVM makes that initialisation
	 * happen once. The no-argument Handlers inside bind to the looper of the thread that makes
	 * that first call.
	 */
	public static ConnectionManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * The message-id checks below are independent ifs, not else-ifs, so each id is tested against
	 * all five branches. Only LogBox messages (CargateHandler) drive the timeout, reconnect and
	 * keep-alive timers.
	 */
	@Override
	public void handleMsgSubscription(MsgObject msgObject) {
		if (msgObject != null) {
			Device device = msgObject.getDevice();
			String message = msgObject.getMessage();
			AppLogger.d(TAG, "handleMsgSubscription device: " + device + " id: " + msgObject.getMessageId() + " message: " + message);
			// A message is dropped only when both devices are set and its URL matches neither; if
			// either device is null, every message passes.
			if ((gpsDevice != null && !gpsDevice.getDeviceUrl().toString().equals(device.getDeviceUrl().toString())) && (logBoxDevice != null) && (!logBoxDevice.getDeviceUrl().toString().equals(device.getDeviceUrl().toString()))) {
				AppLogger.w(TAG, "get unnecessary Message for device:  " + device + " ignore!");
			} else {
				// The message text goes to the progress dialog only for CONNECTING, via TEXT.
				Bundle bundle = new Bundle();
				bundle.putString("msg", message);
				Message msgToHandler = new Message();
				msgToHandler.what = TEXT;
				msgToHandler.setData(bundle);
				if (msgObject.getMessageId() == Constants.DeviceMessage.STATE_CONNECTING) {
					progressDialogHandler.sendMessage(msgToHandler);
					if (device.getDeviceHandler() instanceof CargateHandler) {
						// Arms the 20 s timeout, which raises ALERT unless CONNECTED, DISCONNECTED
						// or an error cancels it first.
						handler.postDelayed(timeout, 20000L);
						logBoxConnecting = true;
						if (connectCallbacks != null) {
							AppLogger.d(TAG, "show LogBox connecting...");
							connectCallbacks.logBoxConnecting();
						}
					}
				}
				if (msgObject.getMessageId() == Constants.DeviceMessage.STATE_CONNECTED) {
					if (device.getDeviceHandler() instanceof GpsHandler) {
						// For GPS, the device URL address is persisted as gpsSourceAddress, which
						// connectGps(Context, boolean) later resolves.
						saveSharedPreferences(null, device);
						if (connectCallbacks != null) {
							AppLogger.d(TAG, "show gps connected");
							connectCallbacks.gpsConnected(true);
						}
					}
					if (device.getDeviceHandler() instanceof CargateHandler) {
						handler.removeCallbacks(timeout);
						// Persists the LogBox name under logBoxAddress, the value connectLogBox()
						// and the reconnect checks read back.
						saveSharedPreferences(device, null);
						stopReconnect();
						// After 5 s the vehicle-data poll starts, reconnect termination is lifted,
						// and keepAlive begins ticking every second.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								handleVehicleDataObject();
								setTerminateReconnect(false);
								handler.postDelayed(keepAlive, 1000L);
							}
						}, 5000L);
					}
				}
				if (msgObject.getMessageId() == Constants.DeviceMessage.STATE_DISCONNECTED) {
					// LogBox timers are cancelled and the dialog is closed. A reconnect is
					// scheduled only if not terminated and the device URL string equals the stored
					// logBoxAddress, for example after the same box drops.
					if (device.getDeviceHandler() != null && device.getDeviceHandler() instanceof CargateHandler) {
						handler.removeCallbacks(timeout);
						handler.removeCallbacks(keepAlive);
						AppLogger.d(TAG, "disconnect: terminateReconnect = " + terminateReconnect + "  " + device.getDeviceUrl() + " " + getLogBoxAddressFromSettings() + " startReconnect? " + device.getDeviceUrl().toString().equals(getLogBoxAddressFromSettings()));
						progressDialogHandler.sendEmptyMessage(EXIT);
						if (!terminateReconnect && device.getDeviceUrl().toString().equals(getLogBoxAddressFromSettings())) {
							startReconnect();
						}
					}
					// Runs for every device type, so GPS disconnects also reach the callbacks.
					sendDisconnectedCallback(device);
				}
				if (msgObject.getMessageId() == Constants.DeviceMessage.ERROR_CONNERROR || msgObject.getMessageId() == Constants.DeviceMessage.ERROR_GENERICERROR || msgObject.getMessageId() == Constants.DeviceMessage.ERROR_CORRUPT_DATA) {
					if (device.getDeviceHandler() != null && device.getDeviceHandler() instanceof CargateHandler) {
						handler.removeCallbacks(timeout);
						progressDialogHandler.sendEmptyMessage(EXIT);
						// While a connect is in progress, the disconnected callback is not sent
						// and logBoxConnecting stays set.
						if (!isLogBoxConnecting()) {
							sendDisconnectedCallback(device);
						}
						AppLogger.d(TAG, "start reconnect if terminateReconnect = false is " + terminateReconnect + " and same device is true is " + device.getDeviceUrl().toString().equals(getLogBoxAddressFromSettings()));
						if (!terminateReconnect && device.getDeviceUrl().toString().equals(getLogBoxAddressFromSettings())) {
							startReconnect();
						}
					}
				}
				// on ERROR_NO_DATA check the connection via the directory listing and reconnect if it fails
				if (msgObject.getMessageId() == Constants.DeviceMessage.ERROR_NO_DATA) {
					if (device.getDeviceHandler() != null && device.getDeviceHandler() instanceof CargateHandler && isLogBoxConnected()) {
						AppLogger.d(TAG_NO_DATA, "logBox is connected, so we try to get the directory listing...");
						// getDir runs on the thread that delivered the message. A non-empty
						// listing counts as a live link.
						List<String> dirList = ((CargateHandler) device.getDeviceHandler()).getDir();
						if (dirList.size() > 0) {
							AppLogger.d(TAG_NO_DATA, "get directory listing succeed");
							AppLogger.d(TAG_NO_DATA, dirList.toString());
						} else {
							AppLogger.e(TAG_NO_DATA, "exception occurred by getDir(*)");
							AppLogger.d(TAG_NO_DATA, "disconnect and start reconnect");
							// An empty listing disconnects without terminating reconnect and stops
							// keepAlive; a reconnect is then scheduled under the same address rule
							// as above.
							disconnectLogBox(false);
							handler.removeCallbacks(keepAlive);
							if (!terminateReconnect && device.getDeviceUrl().toString().equals(getLogBoxAddressFromSettings())) {
								startReconnect();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * waits until DisplayedVehicleSpeed delivers a value, then requests all data objects
	 */
	private void handleVehicleDataObject() {
		// The runnable reposts itself (this) after a failed read, so the poll lives on the handler
		// queue rather than blocking a thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// try up to MAX_RETRIES times to get a valid DataObject
				if (retries < MAX_RETRIES) {
					retries++;
					// Success requires both a DataObject and a non-null double value.
					DataObject displayedVehicleSpeed = CarConnectManager.getInstance().getDataObject("DisplayedVehicleSpeed", null);
					if (displayedVehicleSpeed != null && displayedVehicleSpeed.getDoubleValue() != null) {
						AppLogger.d(TAG, "DisplayedVehicleSpeed: " + displayedVehicleSpeed);
						// send handler msg to get all data
						handler.sendEmptyMessage(DATA_AVAILABLE);
						retries = 0;
					} else {
						AppLogger.e(TAG, "DisplayedVehicleSpeed not valid, retry count " + retries);
						handler.postDelayed(this, 1000L);
					}
				} else {
					// The message's count matches MAX_RETRIES; DATA_AVAILABLE is sent either way,
					// so the data-object fetch always follows.
					AppLogger.e(TAG, "failed to get DisplayedVehicleSpeed after 10 retries. Continue...");
					handler.sendEmptyMessage(DATA_AVAILABLE);
					retries = 0;
				}
			}
		});
	}

	/**
	 * A device without a handler is treated as the LogBox and clears logBoxConnecting. The GPS
	 * callback is sent only for a GpsHandler.
	 */
	private void sendDisconnectedCallback(Device device) {
		AppLogger.d(TAG, "sendDisconnectedCallback: " + device);
		if (device.getDeviceHandler() instanceof CargateHandler || device.getDeviceHandler() == null) {
			logBoxConnecting = false;
			if (connectCallbacks != null) {
				AppLogger.d(TAG, "show LogBox disconnected");
				connectCallbacks.logBoxConnected(false);
			}
		}
		if (device.getDeviceHandler() instanceof GpsHandler && connectCallbacks != null) {
			AppLogger.d(TAG, "show gps disconnected");
			connectCallbacks.gpsConnected(false);
		}
	}

	/**
	 * Either argument may be null and is then skipped. apply() writes the preferences
	 * asynchronously.
	 */
	void saveSharedPreferences(Device logBox, Device gps) {
		SharedPreferences.Editor editor = getSettings().edit();
		if (logBox != null) {
			editor.putString("logBoxAddress", logBox.getName());
		}
		if (gps != null) {
			editor.putString("gpsSourceAddress", gps.getDeviceUrl().getAddress());
		}
		editor.apply();
	}

	/**
	 * disconnect all devices but not unregister it
	 */
	public void disconnectAll() {
		AppLogger.d(TAG, "disconnectAll");
		stopReconnect();
		carConnectManager.disconnectDevices();
		if (connectCallbacks != null) {
			AppLogger.d(TAG, "show LogBox disconnected");
			connectCallbacks.logBoxConnected(false);
			AppLogger.d(TAG, "show gps disconnected");
			connectCallbacks.gpsConnected(false);
		}
	}

	/**
	 * connect to the selected LogBox and CarDevice
	 *
	 * @param context of the Activity
	 */
	public void connectAll(Context context) {
		// GPS is connected unless already connected or disabled. LogBox is connected only if idle,
		// not reconnecting, not disabled and an address is stored.
		AppLogger.d(TAG, "call connectAll");
		Context appContext = context.getApplicationContext();
		if (!isGpsConnected(false) && !gpsDeviceDisabled) {
			connectGps(appContext, false);
		}
		if (!isLogBoxConnected() && !isLogBoxConnecting() && !isReconnectActive && !disableConnect) {
			connectLogBox(appContext);
		}
	}

	private SharedPreferences getSettings() {
		return RApp.getSettings();
	}


	/**
	 * get gps source from settings and connect it
	 *
	 * @param context     context used for the connection
	 * @param userPressed true to use the internal gps source
	 */
	public void connectGps(Context context, boolean userPressed) {
		AppLogger.d(TAG, "connectGps");
		this.context = context;
		gpsDeviceDisabled = false;
		String gpsSource = getSettings().getString("gpsSourceAddress", "");
		if (userPressed) {
			gpsSource = GPS_INTERNAL;
		}
		if (gpsSource.equals("") || gpsSource.endsWith("sim-v3")) {
			AppLogger.d(TAG, "no GPSSource selected -> GPSSource Internal");
			gpsSource = GPS_INTERNAL;
		}
		if (gpsSource.equals(GPS_INTERNAL)) {
			connectGps(context, GPS_INTERNAL, false);
		} else {
			// get the bluetooth device from its stored address
			BluetoothUtils bluetoothUtils = new BluetoothUtils();
			if (bluetoothUtils.isBluetoothAvailable()) {
				BluetoothDevice bluetoothDevice = bluetoothUtils.getBluetoothDevice(gpsSource);
				if (bluetoothDevice != null) {
					// connect bluetoothDevice if not null
					connectGps(context, GPS_INTERNAL + bluetoothDevice.getAddress(), false);
				}
			}
		}
	}

	/**
	 * connect the Device with the given gpsSource
	 *
	 * @param context         context used for the connection and the dialog
	 * @param gpsName         device url of the gps source
	 * @param showStartDialog true to show a progress dialog
	 */
	public void connectGps(Context context, String gpsName, boolean showStartDialog) {
		// When a GPS device already exists, it is destroyed and a connect is posted 500 ms later,
		// in addition to the immediate connect on the last line.
		AppLogger.d(TAG, "public connectGps: " + gpsName);
		this.context = context;
		if (showStartDialog) {
			progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.dialog_starting_gps), "", true, true);
		}
		if (gpsDevice != null) {
			AppLogger.d(TAG, "destroy gpsDevice: " + gpsDevice.getName());
			gpsDevice.destroy();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					connectGps(gpsName);
				}
			}, 500L);
		}
		connectGps(gpsName);
	}

	private void connectGps(String gpsName) {
		AppLogger.d(TAG, "private connectGps: " + gpsName);
		DeviceUrl deviceUrl = new DeviceUrl(gpsName);
		try {
			gpsDevice = Device.getInstance(deviceUrl);
		} catch (DeviceNotSupportedException e) {
			AppLogger.e(TAG, e.getMessage(), e);
		}
		// Subscribing before connecting lets the device's state messages reach
		// handleMsgSubscription.
		carConnectManager.subscribeMessageListener(this);
		carConnectManager.connectDevice(gpsDevice);
	}

	/**
	 * Used by reconnectionTask: no dialog and no context change; an empty stored address only
	 * logs.
	 */
	void connectLogBox() {
		String logBoxAddress = getLogBoxAddressFromSettings();
		if (!logBoxAddress.equals("")) {
			connectLogBox(logBoxAddress);
		} else {
			AppLogger.d(TAG, "connectLogBox without address");
		}
	}

	void connectLogBox(Context context) {
		String logBoxAddress = getLogBoxAddressFromSettings();
		if (!logBoxAddress.equals("")) {
			connectLogBox(context, logBoxAddress, false);
		} else {
			AppLogger.d(TAG, "connectLogBox without address");
		}
	}

	private String getLogBoxAddressFromSettings() {
		return getSettings().getString("logBoxAddress", "");
	}

	public String getLogBoxAddress() {
		return getSettings().getString("logBoxAddress", "");
	}

	public String getGpsAddress() {
		return getSettings().getString("gpsSourceAddress", "");
	}

	public void connectLogBox(Context context, String address, boolean startDialog) {
		this.context = context;
		// Ignores the call when the address is null or empty, or when a reconnect or connect is
		// already in progress.
		if (address != null && !address.equals("") && !isReconnectActive && !isLogBoxConnecting()) {
			if (startDialog) {
				progressDialog = ProgressDialog.show(context, context.getString(R.string.connection_connect_logbox_dlg), "", true, true);
			}
			if (logBoxDevice != null) {
				// With an existing device object, the connect runs on the pool and rechecks the
				// connected and connecting state there first.
				executor.submit(new Runnable() {
					@Override
					public void run() {
						if (!isLogBoxConnected() && !isLogBoxConnecting()) {
							connectLogBox(address);
						}
					}
				});
			} else {
				// connect device with the given address
				connectLogBox(address);
			}
		}
	}

	private void connectLogBox(final String address) {
		AppLogger.d(TAG, "connectLogBox: " + address);
		// A fresh single-thread executor per call. shutdown() right after execute lets the queued
		// task finish and then ends the thread.
		ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
		// run connect in a separate Thread
		connectExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!isLogBoxConnecting()) {
					disableConnect = false;
					try {
						// destroy the previous device if the address changed
						if ((logBoxDevice != null) && !logBoxDevice.getDeviceUrl().toString().equals(address)) {
							carConnectManager.destroyDevice(logBoxDevice);
						}
						DeviceUrl deviceUrl = new DeviceUrl(address);
						logBoxDevice = Device.getInstance(deviceUrl);
						// set true for reconnection
						logBoxDevice.setReconnect(true);
						// set reconnect-delay
						logBoxDevice.setReconnectDelay(10000L);
						carConnectManager.subscribeMessageListener(ConnectionManager.this);
						AppLogger.d(TAG, "connectLogBox: " + address);
						carConnectManager.connectDevice(logBoxDevice);
					} catch (Exception e) {
						AppLogger.e(TAG, e.getMessage(), e);
						logBoxConnecting = false;
						if (connectCallbacks != null) {
							AppLogger.d(TAG, "show LogBox disconnected");
							connectCallbacks.logBoxConnected(false);
						}
					}
				}
			}
		});
		connectExecutor.shutdown();
	}

	public void disconnectLogBox(boolean terminateReconnect) {
		// A new single-thread executor on each call. It shares running with the data-object
		// executors.
		ThreadPoolExecutor disconnect = new ThreadPoolExecutor(1, 1, THREAD_POOL_TIMEOUT, TimeUnit.SECONDS, taskQueue, Executors.defaultThreadFactory()) {
			@Override
			protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
				return new FutureTask<T>(runnable, value) {
					@Override
					public String toString() {
						return runnable.toString();
					}
				};
			}

			@Override
			protected void beforeExecute(Thread t, Runnable r) {
				super.beforeExecute(t, r);
				// track running task
				running.add(r);
			}

			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
				// remove finished
				running.remove(r);
				AppLogger.d(TAG, "current Running disconnect: " + running);
			}
		};
		// Does nothing without a LogBox device. Otherwise it copies the argument into the static
		// terminateReconnect. With true, it stops reconnecting and blocks later connects; with
		// false, it lets them proceed. Then it disconnects and reports disconnected.
		disconnect.execute(new Runnable() {
			@Override
			public void run() {
				AppLogger.d(TAG, "disconnectLogBox: " + logBoxDevice + " terminateReconnect? " + terminateReconnect);
				if (logBoxDevice != null) {
					ConnectionManager.terminateReconnect = terminateReconnect;
					if (terminateReconnect) {
						stopReconnect();
						disableConnect = true;
					} else {
						disableConnect = false;
					}
					logBoxDevice.disconnect();
					if (connectCallbacks != null) {
						AppLogger.d(TAG, "show LogBox disconnected");
						connectCallbacks.logBoxConnected(false);
					}
				}
			}
		});
		// Lets the single task finish; the thread then ends instead of idling for
		// THREAD_POOL_TIMEOUT.
		disconnect.shutdown();
	}

	/**
	 * Only acts on an existing device. gpsDeviceDisabled then keeps connectAll from reconnecting
	 * GPS until connectGps is called.
	 */
	public void disconnectGps(boolean gpsSourceChanged) {
		AppLogger.d(TAG, "disconnectGps");
		if (gpsDevice != null) {
			AppLogger.d(TAG, "disconnectGps " + gpsDevice);
			gpsDevice.disconnect();
			gpsDevice.destroy();
			gpsDevice = null;
			gpsDeviceDisabled = true;
			if (connectCallbacks != null) {
				AppLogger.d(TAG, "show gps disconnected");
				connectCallbacks.gpsConnected(false);
			}
			if (gpsSourceChanged) {
				// remember the car as gps source
				SharedPreferences.Editor editor = getSettings().edit();
				editor.putString("gpsSourceAddress", CAR_INTERNAL);
				editor.apply();
			}
		}
	}

	public boolean isLogBoxConnecting() {
		AppLogger.d(TAG, "isLogBoxConnecting: " + logBoxConnecting);
		return logBoxConnecting;
	}

	/**
	 * start reconnect
	 */
	public void startReconnect() {
		AppLogger.d(TAG, "startReconnect? logBoxDevice " + (logBoxDevice == null ? "null" : logBoxDevice) + " logBox.isReconnect(): " + (logBoxDevice == null ? "no" : logBoxDevice.isReconnect()) + " disableConnect: " + disableConnect);
		if ((logBoxDevice != null) && logBoxDevice.isReconnect() && !disableConnect) {
			AppLogger.d(TAG, "prepare startReconnect");
			reconnectDelay = logBoxDevice.getReconnectDelay();
			handler.postDelayed(reconnectionTask, reconnectDelay);
		}
	}

	/**
	 * stop reconnect
	 */
	public void stopReconnect() {
		AppLogger.d(TAG, "stopReconnect");
		handler.removeCallbacks(reconnectionTask);
		isReconnectActive = false;
	}

	public boolean isDisableConnect() {
		return disableConnect;
	}

	public void setDisableConnect(boolean disableConnect) {
		this.disableConnect = disableConnect;
	}

	/**
	 * The DataObjectUrl is built once per runnable. toString returns it, so the running list logs
	 * which signals are still in flight. The fetched value is only logged.
	 */
	private Runnable getDataObjectRunnable(final String signal, final String element) {
		return new Runnable() {
			DataObjectUrl dataObjectUrl = new DataObjectUrl(signal, element);

			@Override
			public void run() {
				Object result = CarConnectManager.getInstance().getDataObject(dataObjectUrl);
				if (result == null) {
					AppLogger.e(TAG, "cannot get value for " + signal);
				}
				AppLogger.d(TAG, "getDataObject call: " + dataObjectUrl.toString() + " " + (result == null ? "null" : result));
			}

			@Override
			public String toString() {
				return dataObjectUrl.toString();
			}
		};
	}

	/**
	 * Runs the timeout, keepAlive, reconnectionTask and the DisplayedVehicleSpeed poll, and starts
	 * the data-object fetch on DATA_AVAILABLE.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// request all data objects once the LogBox delivers data
				case DATA_AVAILABLE: {
					// A new 4-thread pool per DATA_AVAILABLE, with its own queue. Its afterExecute
					// reports the LogBox connected whenever the shared running list is empty.
					ThreadPoolExecutor dataObjectThreadPoolExecutor = new ThreadPoolExecutor(NUM_THREADS, NUM_THREADS, THREAD_POOL_TIMEOUT, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory()) {
						@Override
						protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
							return new FutureTask<T>(runnable, value) {
								@Override
								public String toString() {
									return runnable.toString();
								}
							};
						}

						@Override
						protected void beforeExecute(Thread t, Runnable r) {
							super.beforeExecute(t, r);
							// add running method getDataObjectRunnable
							running.add(r);
						}

						@Override
						protected void afterExecute(Runnable r, Throwable t) {
							super.afterExecute(r, t);
							// remove finished method
							running.remove(r);
							AppLogger.d(TAG, "current Running getDataObject calls: " + running);
							if (running.size() == 0) {
								// stop work
								progressDialogHandler.sendEmptyMessage(EXIT);
								logBoxConnecting = false;
								// connectedCallback
								if (connectCallbacks != null) {
									AppLogger.d(TAG, "show LogBox connected");
									connectCallbacks.logBoxConnected(true);
								}
							}
						}
					};
					// Thirteen requests; at most four run at once, taken in submission order.
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("EnginePower", "Otto"));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("EnginePower", "Diesel"));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("PowerOutput", "Electric"));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("EngineTorque", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("CurrentGear", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("GearSelection", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("BoostPressure", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("DisplayedVehicleSpeed", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("PedalForce", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("BrakingPressure", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("VehicleIdentificationNumber", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable("GeoLocation", null));
					dataObjectThreadPoolExecutor.execute(getDataObjectRunnable(StaticValues.TripOdomaterUrl.getSignal(), null));
					// Queued requests still run after shutdown; the pool threads end once they are
					// drained.
					dataObjectThreadPoolExecutor.shutdown();
					break;
				}
			}
		}
	};

	/**
	 * TEXT updates the dialog message, EXIT dismisses it, and ALERT dismisses it and shows an
	 * alert dialog. With no progress dialog, TEXT and EXIT do nothing.
	 */
	private final Handler progressDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TEXT: {
					if (progressDialog != null && msg.getData() != null) {
						progressDialog.setMessage(msg.getData().getString("msg"));
					}
					break;
				}
				case EXIT: {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				}
				case ALERT: {
					// Dismissing the alert terminates reconnect with disconnectLogBox(true). A
					// non-Activity context, or any throwable while building the dialog, falls back
					// to disconnectLogBox(false), which leaves reconnect allowed.
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						if (context != null && (context instanceof Activity)) {
							QustomDialogBuilder customBuilder = new QustomDialogBuilder(context);
							customBuilder.setTitle(R.string.connection_connect_logbox_dlg);
							customBuilder.setMessage(msg.getData().getString("msg"));
							customBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									disconnectLogBox(true);
								}
							});
							customBuilder.show();
							AppLogger.d(TAG, "show dialog " + msg.getData().getString("msg"));
						} else {
							disconnectLogBox(false);
						}
					} catch (Throwable t) {
						AppLogger.e(TAG, t.getMessage(), t);
						disconnectLogBox(false);
					}
					break;
				}
			}
		}
	};

	private Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Sends ALERT carrying this fixed message text to progressDialogHandler.
			Bundle bundle = new Bundle();
			bundle.putString("msg", "Die Logbox ist durch ein anderes Gerät belegt!");
			Message msgToHandler = new Message();
			msgToHandler.what = ALERT;
			msgToHandler.setData(bundle);
			progressDialogHandler.sendMessage(msgToHandler); // handler can start dialog
			AppLogger.d(TAG, "connection timeout reached");
		}
	};

	// send alive to ladebox
	private Runnable keepAlive = new Runnable() {
		@Override
		public void run() {
			// Catching Throwable keeps a failing sendAlive from breaking the one-second
			// reschedule. Only removeCallbacks(keepAlive), on disconnect or an empty directory
			// listing, stops the loop; it keeps ticking even without a LogBox device.
			try {
				// if cargate handler is used
				if (logBoxDevice != null && (logBoxDevice.getDeviceHandler() instanceof CargateHandler)) {
					// sent alive every sec
					logBoxDevice.getDeviceHandler().sendAlive();
				}
			} catch (Throwable t) {
				AppLogger.e(TAG, t.getMessage(), t);
			}
			// renew the postDelayed for next run
			handler.postDelayed(keepAlive, 1000L);
		}
	};

	public void sendAlive() {
	}

	private static class LazyHolder {
		private static final ConnectionManager INSTANCE = new ConnectionManager();
	}

	/**
	 * Reschedules itself every reconnectDelay while the LogBox is neither connected nor connecting
	 * and reconnect is not terminated. With 10000 ms, attempts run at 10 s, 20 s and so on until
	 * one of those conditions ends it.
	 */
	private Runnable reconnectionTask = new Runnable() {
		@Override
		public void run() {
			AppLogger.d(TAG, "reconnect when isLogBoxConnected() = false is " + isLogBoxConnected() + " && isLogBoxConnecting() = false is " + isLogBoxConnecting() + " && terminateReconnect = false is " + terminateReconnect);
			if (!isLogBoxConnected() && !isLogBoxConnecting() && !terminateReconnect) {
				AppLogger.d(TAG, "reconnecting...");
				connectLogBox();
				handler.postDelayed(reconnectionTask, reconnectDelay);
			} else {
				// connected, connecting or terminated -> stop reconnecting
				stopReconnect();
			}
		}
	};

	/**
	 * disconnects the LogBox when the Bluetooth ACL connection is lost
	 */
	public class BluetoothConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLogger.d(TAG, "BluetoothConnectionReceiver: " + intent.getAction());
			// Any other action is ignored. Passing false sets terminateReconnect and
			// disableConnect to false, so later disconnect or error messages can still schedule
			// reconnects.
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
				AppLogger.d(TAG, "BluetoothConnectionReceiver: disconnectLogBox() and terminate reconnectTask");
				disconnectLogBox(false);
			}
		}
	}

	/**
	 * Methods are called from the handler's looper thread as well as from executor threads
	 * (connect worker, disconnect worker, data-object pool), so implementations must not assume
	 * the main thread.
	 */
	public interface ConnectCallbacks {
		void logBoxConnecting();

		void logBoxConnected(boolean isConnected);

		void gpsConnected(boolean isConnected);
	}
}
