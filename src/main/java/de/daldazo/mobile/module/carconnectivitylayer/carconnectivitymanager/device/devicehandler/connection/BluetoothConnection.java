/*
 * Opens an RFCOMM Bluetooth socket to the remote device whose address is in the device's URL,
 * hands out the socket's streams, and closes them again on disconnect or terminate. Failures are
 * reported as two messages through the shared subscription handler: a disconnected state, then a
 * connection error. Each message is stamped with the current time and with the device from the
 * most recent connect call. The optional PhysicalConnectionListener hears onSocketConnected once
 * both streams are obtained, and onSocketDisconnected on every disconnect.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.CCLLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.SubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

public class BluetoothConnection implements IConnection {
    private static final String TAG = "CCL";

    /**
     * Fetched once from the SubscriptionManager singleton in the constructor; every status message
     * from this connection goes through it.
     */
    private final SubscriptionHandler subscriptionHandler;

    private Device device;
    private BluetoothAdapter mAdapter = null;
    private BluetoothSocket socket = null;
    private InputStream inputStream;
    private OutputStream outputStream;

    private PhysicalConnectionListener m_physicalConnectionListener;

    public BluetoothConnection(PhysicalConnectionListener physicalConnectionListener) {
        CCLLogger.e(TAG, "BluetoothConnection");
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        m_physicalConnectionListener = physicalConnectionListener;
        subscriptionHandler = SubscriptionManager.getInstance().getSubscriptionHandler();
    }

    /**
     * Synchronized, so two connect calls on the same instance run one after the other instead of
     * both writing the socket and stream fields. Returns false with no message when the adapter is
     * not on; every other failure path sends the message pair.
     */
    @Override
    public synchronized boolean connect(Device device) {
        this.device = device;
        boolean connected = false;

        if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
            CCLLogger.d(TAG, "BluetoothAdapter State is not ON: " + mAdapter.getState());
        } else {
            BluetoothDevice mmDevice = null;
            DeviceUrl deviceUrl;
            try {
                deviceUrl = device.getDeviceUrl();
                CCLLogger.d(TAG, "deviceUrl: " + deviceUrl.getAddress());
                mmDevice = mAdapter.getRemoteDevice(deviceUrl.getAddress());
                CCLLogger.d(TAG, "getRemoteDevice: " + mmDevice);
                // A discovery scan that is still running slows down an RFCOMM connect, so it is
                // stopped before the socket is opened.
                mAdapter.cancelDiscovery();

            } catch (Throwable e) {
                CCLLogger.e(TAG, e.getMessage(), e);
                sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "connection closed " + e.getMessage());
                return connected;
            }

            try {
                // Uses the first entry of Constants.uuids as the service record. The insecure
                // variant does not require an authenticated link key.
                socket = mmDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(Constants.uuids[0]));
                // Blocks until the connection is made or fails with an exception.
                socket.connect();
                connected = true;
            } catch (Exception e) {
                // The socket is still null here if creating it threw.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeEx) {
                        CCLLogger.e(TAG, "Closing BT socket failed: " + closeEx.toString());
                    }
                }
                // %S prints the address and the exception text in upper case.
                String msg = String.format("Establishing connection to %S failed with exception %S", deviceUrl.getAddress(),
                        e.toString());
                CCLLogger.e(TAG, msg, e);
                sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, msg);
            }
            if (connected) {
                try {

                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    // The listener is told only after both streams were obtained, so a stream
                    // failure below leaves it un-notified.
                    if (m_physicalConnectionListener != null) {
                        m_physicalConnectionListener.onSocketConnected();
                    }
                } catch (Exception e) {

                    String msg = String.format("Opening I/O Streams failed with exception %S", e.toString());
                    CCLLogger.e(TAG, msg, e);
                    sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
                    sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, msg);
                    connected = false;
                }
            }
        }
        return connected;
    }

    /**
     * Reads the device field set by connect, so messages name the device of the last connect
     * attempt.
     */
    private void sendMessage(final Constants.DeviceMessage messageId, final String message) {
        final MsgObject msgObject = new MsgObject(new Date().getTime(), device, messageId, message);
        subscriptionHandler.handleMsgSubscription(msgObject);
    }

    @Override
    public boolean disconnect() {
        // Each of the three closes is tried even when an earlier one threw; dirty records whether
        // any of them failed.
        boolean dirty = false;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                CCLLogger.e(TAG, "Disconnecting BT device failed: " + ex.toString());
                dirty = true;
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                CCLLogger.e(TAG, "Disconnecting BT device failed: " + ex.toString());
                dirty = true;
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                CCLLogger.e(TAG, "Disconnecting BT device failed: " + ex.toString());
                dirty = true;
            }
        }

        // A disconnect with no close failures sends no messages.
        if (dirty) {
            sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
            sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "connection closed");
        }

        // The listener is notified on every call, even when nothing was open, and the method
        // always returns true.
        if (m_physicalConnectionListener != null) {
            m_physicalConnectionListener.onSocketDisconnected();
        }
        return true;
    }

    /**
     * Asks the socket for its stream each time instead of returning the field set in connect.
     * Returns null before any connect has created a socket.
     */
    @Override
    public InputStream getInputStream() {
        try {
            if (socket != null) {
                return socket.getInputStream();
            }
        } catch (IOException e) {
            CCLLogger.e(TAG, e.getMessage(), e);
            sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
            sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "connection closed");
        }
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            if (socket != null) {
                return socket.getOutputStream();
            }
        } catch (IOException e) {
            CCLLogger.e(TAG, e.getMessage(), e);
            sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
            sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "connection closed");
        }
        return null;
    }

    /**
     * Same effect as disconnect, including the listener callback.
     */
    @Override
    public void terminate() {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public enum BTSOCKETTYPES {
        SOCKET_INSECURE,
        SOCKET_SECURE
    }
}
