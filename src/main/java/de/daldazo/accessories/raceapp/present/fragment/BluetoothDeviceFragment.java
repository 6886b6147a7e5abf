/*
 * Dialog listing paired Bluetooth devices as "name (address)" rows and passing the tapped device
 * to a listener given in the constructor before dismissing. onCreateView builds an empty adapter,
 * onViewCreated wires clicks, and onResume refills rows from a fresh bonded-device set. A tapped
 * row is mapped back to its device by indexing that same set as an array, which relies on the rows
 * having been added in that set's iteration order.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.FontUtils;

import java.util.Set;

/**
 * fragment to display the list of found or bonded bluetooth devices
 * 
 */
public class BluetoothDeviceFragment extends DialogFragment {

    /**
     * interface handler
     * 
     * 
     */
    public interface BluetoothDeviceSelectionListener {
        public void onDeviceSelected(BluetoothDevice device);
    }

    // ================================================================
    // ATTRIBUTES
    // ================================================================

    private BluetoothAdapter m_bluetoothAdapter = null;
    ListView m_btDeviceListView;

    /**
     * Snapshot taken in onResume; row positions index into its array form.
     */
    private Set<BluetoothDevice> m_bondedDevices;
    private ArrayAdapter<String> m_btDeviceAdapter;

    /**
     * Null when built with the no-arg constructor; taps then neither notify nor dismiss.
     */
    private BluetoothDeviceSelectionListener m_listener;

    // ================================================================
    // CONSTRUCTORS
    // ================================================================
    public BluetoothDeviceFragment() {
    }

    public BluetoothDeviceFragment(BluetoothDeviceSelectionListener listener) {
        m_listener = listener;
    }

    // ================================================================
    // METHODS
    // ================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetoothdevices, container);
        m_btDeviceListView = (ListView) view.findViewById(R.id.lst_btdevices);

        // getDialog is only non-null when the fragment is shown as a dialog.
        getDialog().setTitle(getActivity().getString(R.string.select_bt_device));

        // Null on devices without Bluetooth; onResume then attaches no adapter and the list stays
        // empty.
        m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        m_btDeviceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

        FontUtils.processViewGroup(view, getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_btDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // close the BT selection fragment and notify the parent
                BluetoothDevice selectedDevice = (BluetoothDevice) m_bondedDevices.toArray()[position];

                if (m_listener != null) {
                    m_listener.onDeviceSelected(selectedDevice);
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_bluetoothAdapter != null) {
            // Cleared first so each resume does not append duplicate rows.
            m_btDeviceAdapter.clear();
            m_btDeviceListView.setAdapter(m_btDeviceAdapter);
            // Queried again on every resume so newly paired devices show up.
            m_bondedDevices = m_bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice btDevice : m_bondedDevices) {
                // A device with no name shows as "null (address)", since the format prints null as
                // text.
                m_btDeviceAdapter.add(String.format("%s (%s)", btDevice.getName(), btDevice.getAddress()));
                m_btDeviceAdapter.notifyDataSetChanged();
            }
        }
    }
}
