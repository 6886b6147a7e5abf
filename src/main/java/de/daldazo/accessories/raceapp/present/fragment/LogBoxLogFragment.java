/*
 * Full-screen dialog that lists messages from the car connectivity layer as they arrive. On view
 * creation it looks for the first registered CarGate device that is connected. It then fills a
 * spinner with "All Signals" plus that device's subscribed signal names and subscribes itself to
 * the manager; without such a device it only shows a toast. Incoming messages are moved to the UI
 * thread, filtered by the chosen signal and appended to a bounded text buffer, and a tap on the
 * log pauses or resumes this. The subscription ends in onDestroy.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.CargateHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing the incoming car messages, optionally filtered by signal.
 */
public class LogBoxLogFragment extends DialogFragment implements IDataSubscription {

    private final CarConnectManager carConnectManager = CarConnectManager.getInstance();

    /**
     * Holds the visible log text; it is cleared on every spinner selection and trimmed from the
     * front once it grows past 1500 characters.
     */
    private final StringBuffer buffer = new StringBuffer();

    TextView log;

    Spinner signals;

    /**
     * null means messages for every signal are shown.
     */
    private String selectedSignal;

    /**
     * While true, arriving messages are dropped rather than queued, so resuming continues with the
     * current traffic.
     */
    private boolean hold = false;

    public static final String TAG = LogBoxLogFragment.class.getName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Holo_NoActionBar_Fullscreen;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_logbox_log, container, false);
        log = (TextView) view.findViewById(R.id.log);
        signals = (Spinner) view.findViewById(R.id.spinner);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get CarGate
        Device carGate = null;
        List<Device> deviceList = carConnectManager.getRegisteredDevices();
        // Only a device whose handler is a CargateHandler and whose state is STATE_CONNECTED is
        // taken, and the loop stops at the first match.
        for (Device d : deviceList) {
            if (d.getDeviceHandler() instanceof CargateHandler) {
                if (d.getState() == Constants.DeviceMessage.STATE_CONNECTED) {
                    carGate = d;
                    break;
                }
            }
        }

        if (carGate != null) {
            List<DataObjectUrl> objectUrls = carGate.getSubscribedDataObjects();

            ArrayList<String> spinnerArray = new ArrayList<String>();
            // Position 0 is the catch-all entry; onItemSelected compares against its label to turn
            // it back into null.
            spinnerArray.add("All Signals");
            if (objectUrls != null)
                for (DataObjectUrl u : objectUrls) {
                    spinnerArray.add(u.getSignal());
                }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            signals.setAdapter(spinnerArrayAdapter);
            signals.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View itemView,
                                           final int position, final long id) {

                    selectedSignal = (String) adapterView.getSelectedItem();
                    if (selectedSignal.equals("All Signals")) {
                        selectedSignal = null;
                    }
                    // Changing the filter clears the old lines, so the log holds only messages
                    // that match the new selection.
                    buffer.delete(0, buffer.length());
                    log.setText("");

                }

                @Override
                public void onNothingSelected(final AdapterView<?> adapterView) {
                    // do nothing here as well
                }
            });
            log.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (hold) {
                        Toast.makeText(getActivity(), "append", Toast.LENGTH_SHORT).show();
                        hold = false;
                    } else {
                        Toast.makeText(getActivity(), "stop", Toast.LENGTH_SHORT).show();
                        hold = true;
                    }
                }
            });
            // The dialog subscribes only when a connected CarGate was found.
            carConnectManager.subscribeDataListener(this);
        } else {
            Toast.makeText(getActivity(), "CarGate Device not found!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        carConnectManager.unsubscribeDataListener(this);
    }

    // ### Callbacks ###

    @Override
    public void handleDataSubscription(final DataObject dataObject) {

        final Activity activity = getActivity();
        // The callback may arrive after the dialog is detached; getActivity is then null and the
        // message is dropped.
        if (activity != null) {
            // Posting to the UI thread keeps the buffer and log updates on the same thread that
            // clears them in the spinner listener.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (hold == false) {
                        if (selectedSignal == null) {
                            buffer.append(dataObject.toString()).append("\n\r");
                            // Each append trims at most 100 characters, and only once. For
                            // example, 1480 characters plus a 40-character line gives 1520, which
                            // is trimmed to 1420. A line longer than 100 characters can leave the
                            // buffer above 1500 until later appends.
                            if (buffer.length() > 1500) {
                                buffer.delete(0, 100);
                            }
                            log.setText(buffer);
                        } else if (selectedSignal.equals(dataObject.getUrl().getSignal())) {
                            buffer.append(dataObject.toString()).append("\n\r");
                            if (buffer.length() > 1500) {
                                buffer.delete(0, 100);
                            }
                            log.setText(buffer);
                        }
                    }
                }
            });
        }

    }
}
