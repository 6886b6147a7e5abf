package de.daldazo.accessories.raceapp.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothUtils {
    private final BluetoothAdapter bluetoothAdapter;

    public BluetoothUtils() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns the first bonded device whose address equals deviceName exactly (the stored
     * gpsSourceAddress), or null. Requires a device with a Bluetooth adapter.
     */
    public BluetoothDevice getBluetoothDevice(String deviceName) {
        BluetoothDevice detectedDevice = null;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            if (bluetoothDevice.getAddress().equals(deviceName)) {
                detectedDevice = bluetoothDevice;
                break;
            }

        }
        return detectedDevice;
    }

    public boolean isBluetoothAvailable() {
        // A device without an adapter is reported as available.
        boolean available = true;

        if (bluetoothAdapter != null) {
            available = bluetoothAdapter.isEnabled();
        }

        return available;
    }

}
