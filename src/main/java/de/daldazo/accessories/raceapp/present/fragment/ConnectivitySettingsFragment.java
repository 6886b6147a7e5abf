/*
 * Runs a settings screen for connecting a car gateway and a GPS source through the
 * ConnectionManager singleton, and shows live vehicle speed and GPS time from the
 * CarConnectManager data stream. onCreateView inflates the layout and suspends automatic
 * reconnects and connecting. onViewCreated fills the GPS spinner from bonded Bluetooth devices on
 * a worker thread, shows the current connection state, wires the buttons and subscribes to
 * messages and signals. ConnectionManager reports state changes back through the ConnectCallbacks
 * methods, which post the button updates to the UI thread. onDestroyView removes the subscriptions
 * and callback registration and lifts the suspension set in onCreateView.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.exception.DeviceNotSupportedException;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IMsgSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectivitySettingsFragment extends Fragment implements IMsgSubscription, IDataSubscription, ConnectionManager.ConnectCallbacks {
    private static final String TAG = ConnectivitySettingsFragment.class.getSimpleName();
    private Activity context;
    /**
     * Both managers are process-wide singletons, so the reconnect and connect flags set here
     * affect every other user of ConnectionManager until onDestroyView resets them.
     */
    CarConnectManager carConnectManager = CarConnectManager.getInstance();
    ConnectionManager connectionManager = ConnectionManager.getInstance();

    Button carGateConnect;
    Button gpsConnect;
    EditText carGateAddress;
    Spinner gpsAddress;
    TextView engineSpeed;
    TextView gpsTimestamp;
    ImageView showLog;

    private BluetoothAdapter mAdapter;
    /**
     * Maps each spinner label to its device URL; the insertion order of LinkedHashMap makes Phone
     * Gps the first entry and keeps later devices in bonding order. A repeated label replaces the
     * URL but keeps the entry's original position.
     */
    private final LinkedHashMap<String, String> gpsAddressList = new LinkedHashMap<>();

    /**
     * Signal names passed to subscribeDataListener; handleDataSubscription compares incoming
     * signals against these same literals.
     */
    private static final ArrayList<String> subscribeDataObjects = new ArrayList<String>() {
        {
            add("DisplayedVehicleSpeed");
            add("GeoLocation");
        }
    };

    private static ConnectivitySettingsFragment connectivitySettingsFragment;

    /**
     * The first call creates the instance and every later call returns that same object, so its
     * fields persist across views created from it.
     */
    public static ConnectivitySettingsFragment getInstance() {
        if (connectivitySettingsFragment == null) {
            connectivitySettingsFragment = new ConnectivitySettingsFragment();
        }
        return connectivitySettingsFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        // Inflating through a themed clone of the inflater gives this layout the fullscreen
        // device-default theme whatever theme the hosting activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.fragment_connectivity_settings, container, false);

        carGateConnect = (Button) view.findViewById(R.id.btnConnectCarGate);
        gpsConnect = (Button) view.findViewById(R.id.btnConnectGps);
        carGateAddress = (EditText) view.findViewById(R.id.carGateAddress);
        gpsAddress = (Spinner) view.findViewById(R.id.gpsAddress);
        engineSpeed = (TextView) view.findViewById(R.id.txtEngineSpeed);
        gpsTimestamp = (TextView) view.findViewById(R.id.txtGpsTimestamp);
        showLog = (ImageView) view.findViewById(R.id.showLog);

        FontUtils.processViewGroup(view, context);


        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // While this screen is open, automatic reconnects are stopped and connecting is disabled.
        // The car gateway button enables connecting again just before it connects, and
        // onDestroyView enables both again.
        connectionManager.setTerminateReconnect(true);
        connectionManager.stopReconnect();
        connectionManager.setDisableConnect(true);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts asynchronously, so the spinner is filled later and the address set just below may
        // afterwards be replaced by a bonded LogBox address.
        collectBluetoothDevices();

        carGateAddress.setText(connectionManager.getLogBoxAddress());
        // Registered here and cleared in onDestroyView, so connection state changes only reach
        // this fragment while its view exists.
        connectionManager.setConnectCallbacks(this);

        Device carGateDevice = connectionManager.getLogBoxDevice();
        // The callbacks only report changes, so the button labels start from the devices' current
        // state; a missing device counts as disconnected.
        logBoxConnected(carGateDevice != null && carGateDevice.getState() == Constants.DeviceMessage.STATE_CONNECTED);

        Device gpsDevice = connectionManager.getGpsDevice();
        gpsConnected(gpsDevice != null && gpsDevice.getState() == Constants.DeviceMessage.STATE_CONNECTED);

        carGateConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String address = carGateAddress.getText().toString();
                // Connects only when not connected and the field is non-empty; every other case
                // disconnects, so pressing with an empty field while disconnected calls
                // disconnectLogBox(true).
                if (!connectionManager.isLogBoxConnected() && address.length() != 0) {
                    // Connecting was disabled in onCreateView, so it must be re-enabled before
                    // connectLogBox or the request would be refused.
                    connectionManager.setDisableConnect(false);
                    connectionManager.connectLogBox(getActivity(), address, true);
                } else {
                    connectionManager.disconnectLogBox(true);
                }
            }
        });

        gpsConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!connectionManager.isGpsConnected(false)) {
                    connectionManager.connectGps(getActivity(), gpsAddressList.get(gpsAddress.getSelectedItem()), true);
                    gpsConnect.setEnabled(false);
                } else {
                    connectionManager.disconnectGps(false);
                }
            }
        });

        showLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                LogBoxLogFragment logBoxLogFragment = new LogBoxLogFragment();
                logBoxLogFragment.show(fm, LogBoxLogFragment.class.getSimpleName());
            }
        });

        carGateAddress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getFragmentManager();
                BluetoothDeviceFragment btDeviceFragment = new BluetoothDeviceFragment(new BluetoothDeviceFragment.BluetoothDeviceSelectionListener() {
                    @Override public void onDeviceSelected(BluetoothDevice device) {
                        carGateAddress.setText("cargate://" + device.getAddress());
                    }
                });
                btDeviceFragment.show(fm, BluetoothDeviceFragment.class.getSimpleName());
                return true;
            }
        });
        // Subscribing last means the data handlers already find the bound views when the first
        // values arrive.
        subscribe();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors subscribe and the setup in onCreateView so no listener or suspended-connect
        // state outlives the view.
        carConnectManager.unsubscribeDataListener(this);
        carConnectManager.unsubscribeMessageListener(this);
        connectionManager.setConnectCallbacks(null);
        connectionManager.setTerminateReconnect(false);
        connectionManager.setDisableConnect(false);
    }

    private void subscribe() {
        carConnectManager.subscribeMessageListener(this);
        for (String signal : subscribeDataObjects) {
            carConnectManager.subscribeDataListener(this, signal);
        }
    }

    @Override
    public void handleMsgSubscription(MsgObject msgObject) {
        String message = msgObject.getMessage();
        AppLogger.d(TAG, "handleMsgSubscription: " + message);

        // Any device reaching the connected state triggers a new subscription to the message
        // listener and both signals.
        if (msgObject.getMessageId() == Constants.DeviceMessage.STATE_CONNECTED) {
            subscribe();
        }
    }

    @Override
    public void handleDataSubscription(final DataObject dataObject) {
        // Before onCreateView has run there is no activity to post to, so values arriving then are
        // dropped.
        if (context != null) {

            // Values are shown via runOnUiThread because views may only be changed on the UI
            // thread.
            context.runOnUiThread(new Runnable()  {
                @Override
                public void run() {
                    if (dataObject.getUrl().getSignal().equals("DisplayedVehicleSpeed")) {
                        if (engineSpeed != null) {
                            engineSpeed.setText(dataObject.getDoubleValue().toString());
                        }
                    }
                    if (dataObject.getUrl().getSignal().equals("GeoLocation")) {
                        if (gpsTimestamp != null) {
                            // A GeoLocation value may come as an object, either a sentence String
                            // parsed by GpsHandler or a Location, or as a string value. When both
                            // are set, the string value is applied last and so wins. The shown
                            // time is the raw number from getTime.
                            if (dataObject.getObjectValue() != null) {
                                if (dataObject.getObjectValue() instanceof String) {
                                    gpsTimestamp.setText(String.valueOf(GpsHandler.sentenceToLocation((String)dataObject.getObjectValue()).getTime()));
                                } else {
                                    gpsTimestamp.setText(String.valueOf(((Location) dataObject.getObjectValue()).getTime()));
                                }
                            }
                            if (dataObject.getStringValue() != null) {
                                gpsTimestamp.setText(String.valueOf(GpsHandler.sentenceToLocation(dataObject.getStringValue()).getTime()));
                            }
                        }
                    }
                }
            });
        }
    }

    private void collectBluetoothDevices() {
        // Runs on a single-thread executor; shutdown right after execute lets this one task finish
        // and then lets the thread end.
        Runnable task = new Runnable() {
            public void run() {
                Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
                mAdapter.cancelDiscovery();

                gpsAddressList.put("Phone Gps", "gps://");
                String logBoxAdress = "";
                for (BluetoothDevice bondedDevice : bondedDevices) {
                    AppLogger.d(TAG, "bondedDevice: " + bondedDevice.toString() + " " + bondedDevice.getBondState() + " " + bondedDevice.getName());

                    if (bondedDevice.getUuids() != null) {
                        for (ParcelUuid parcelUuid : bondedDevice.getUuids()) {
                            AppLogger.d(TAG, "GPS parcelUuid: " + parcelUuid.getUuid());
                            // Only bonded devices reporting this one fixed service UUID are
                            // offered as GPS sources.
                            if (parcelUuid.getUuid().toString().equals("00001101-0000-1000-8000-00805f9b34fb")) {
                                AppLogger.d(TAG, "GPS parcelUuid found: ");
                                // A device without a name is listed by its address, since the
                                // spinner cannot show a null label.
                                //noinspection SpellCheckingInspection
                                gpsAddressList.put(bondedDevice.getName() != null ? bondedDevice.getName() : bondedDevice.getAddress(), "gps://" + bondedDevice.getAddress());
                            }
                            // This check sits inside the UUID loop, so only devices that report
                            // UUIDs are considered, and the last matching device in the bonded set
                            // decides the address.
                            if (bondedDevice.getName() != null && bondedDevice.getName().startsWith("LogBox")) {
                                logBoxAdress = "cargate://" + bondedDevice.getAddress();
                            }
                        }
                    }
                }

                final String finalLogBoxAddress = logBoxAdress;
                // The spinner and text field are changed on the UI thread; the address field is
                // only overwritten when a LogBox device was found.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillGpsSpinner(gpsAddressList);
                        if (finalLogBoxAddress.length() > 0) {
                            carGateAddress.setText(finalLogBoxAddress);
                        }
                    }
                });
            }


        };

        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(task);
        executorService.shutdown();
    }

    /**
     * Builds the spinner from the map's keys in insertion order, preselects the stored GPS device
     * and installs a listener that updates the GPS button for each selection.
     */
    private void fillGpsSpinner(final HashMap<String, String> gpsAddressList) {
        String storedGpsAddress = connectionManager.getGpsAddress();
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, gpsAddressList.keySet().toArray(new String[gpsAddressList.keySet().size()]));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        gpsAddress.setAdapter(dataAdapter);

        // Preselect stored Address
        if (storedGpsAddress != null) {
            for (String name : gpsAddressList.keySet()) {
                String address = gpsAddressList.get(name);
                // Matches the stored address against the values' URLs. With no match, the spinner
                // stays on its first entry, Phone Gps.
                if (address.equals("gps://" + storedGpsAddress)) {
                    gpsAddress.setSelection(dataAdapter.getPosition(name));
                }
            }
        }

        // The button reflects the state of the Device for the selected URL, not of whichever GPS
        // source is actually connected. An unsupported URL is logged and leaves the button
        // unchanged.
        gpsAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Object objet = gpsAddress.getSelectedItem();

                try {
                    Device tempDevice = Device.getInstance(new DeviceUrl(gpsAddressList.get(objet)));
                    gpsConnected(tempDevice.getState() == Constants.DeviceMessage.STATE_CONNECTED);
                } catch (DeviceNotSupportedException e) {
                    AppLogger.e(TAG, e.getMessage(), e);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
    }

    /**
     * setPressed keeps the button looking pressed for as long as the car gateway counts as
     * connected.
     */
    @Override
    public void logBoxConnected(boolean connected) {
        //noinspection SpellCheckingInspection
        context.runOnUiThread(new Runnable() {
            @Override
            //noinspection SpellCheckingInspection
            public void run() {
                if (connected) {
                    //noinspection SpellCheckingInspection
                    carGateConnect.setText("Connected");
                    carGateConnect.setPressed(true);
                } else {
                    //noinspection SpellCheckingInspection
                    carGateConnect.setText("Disconnected");
                    carGateConnect.setPressed(false);
                }
            }
        });
    }

    @Override
    public void gpsConnected(final boolean connected) {
        // Re-enables the button that the GPS click handler disabled, whether the connect attempt
        // succeeded or not.
        gpsConnect.post(new Runnable() {
            @Override
            public void run() {
                gpsConnect.setEnabled(true);
                if (connected) {
                    //noinspection SpellCheckingInspection
                    gpsConnect.setText("Connected");
                    gpsConnect.setPressed(true);
                } else {
                    //noinspection SpellCheckingInspection
                    gpsConnect.setText("Disconnected");
                    gpsConnect.setPressed(false);
                }
            }
        });
    }

    /**
     * Shows an intermediate state that the next logBoxConnected call replaces with Connected or
     * Disconnected.
     */
    @Override
    public void logBoxConnecting() {
        carGateConnect.post(new Runnable() {
            @Override
            public void run() {
                carGateConnect.setText("Connecting...");
                carGateConnect.setPressed(true);
            }
        });
    }
}
