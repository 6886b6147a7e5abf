/*
 * Opens a TCP socket to the host and port in the device's URL, keeps the socket's streams in
 * fields that the getters return, and closes them on disconnect or terminate. Failures are
 * reported as two messages through the shared subscription handler, each stamped with the device
 * from the last connect call. The optional listener hears onSocketConnected once both streams are
 * obtained, and onSocketDisconnected on every disconnect. Terminate closes the socket without
 * notifying the listener and clears the socket field, so isConnected turns false.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection;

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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

public class WlanConnection implements IConnection {
    private static final String TAG = "CCL";

    private final SubscriptionHandler subscriptionHandler;

    /**
     * Package-private and null until connect succeeds. They are not cleared by disconnect, so the
     * getters keep returning the old streams afterwards.
     */
    Socket socket;
    InputStream inputStream;
    OutputStream outputStream;
    private Device device;
    private PhysicalConnectionListener m_physicalConnectionListener;

    public WlanConnection(PhysicalConnectionListener physicalConnectionListener) {
        this.m_physicalConnectionListener = physicalConnectionListener;
        socket = null;
        inputStream = null;
        outputStream = null;
        subscriptionHandler = SubscriptionManager.getInstance().getSubscriptionHandler();
    }

    @Override
    public boolean connect(Device device) {
        this.device = device;
        InetAddress remoteAddr;
        int remotePort;
        boolean retvar = false;
        // Called outside the try, so only IOExceptions from the steps below are caught and
        // reported.
        DeviceUrl deviceUrl = device.getDeviceUrl();
        try {
            // Accepts a host name or a literal IP. A name that cannot be resolved throws
            // UnknownHostException, which is an IOException and so is handled by the catch below.
            remoteAddr = InetAddress.getByName(deviceUrl.getAddress());
            remotePort = deviceUrl.getPort();

            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(remoteAddr, remotePort);
            // No timeout is given, so this blocks until the connection is made or the system gives
            // up.
            socket.connect(socketAddress);
            socket.setReuseAddress(true);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            retvar = true;

            if (m_physicalConnectionListener != null) {
                m_physicalConnectionListener.onSocketConnected();
            }


        } catch (IOException ex) {
            // The socket is non-null once it has been created, so a failed connect or stream fetch
            // closes it here.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeEx) {
                    CCLLogger.e(TAG, "Closing WIFI socket failed: " + closeEx.toString());
                }
            }
            CCLLogger.e(TAG, String.format("Establishing connection to %S failed with exception %S", deviceUrl.getAddress(),
                    ex.toString()));
            // On this path the error message is sent before the disconnected state, the reverse of
            // the order in disconnect and terminate.
            sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "connection closed");
            sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
        }

        return retvar;
    }

    @Override
    public boolean disconnect() {
        CCLLogger.d(TAG, "disconnect " + this);
        // True only when a socket existed and every close succeeded. Calling disconnect before any
        // connect returns false but still notifies the listener.
        boolean retvar = false;
        try {
            if (socket != null) {
                // The streams are closed only when both are set.
                if (inputStream != null && outputStream != null) {
                    inputStream.close();
                    outputStream.close();
                }

                // The socket field is left set, so isConnected relies on isClosed to report false
                // after this.
                socket.close();
                retvar = true;
            }
        } catch (IOException ex) {
            CCLLogger.e(TAG, "Disconnecting WIFI device failed: " + ex.toString());
            sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
            sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "connection closed");
        }

        if (m_physicalConnectionListener != null) {
            m_physicalConnectionListener.onSocketDisconnected();
        }
        return retvar;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Closes the socket before the streams and sets the socket to null even when a close failed.
     * Unlike disconnect, it does not call the listener.
     */
    @Override
    public void terminate() {
        CCLLogger.d(TAG, "terminate " + this);
        if (socket != null) {
            try {
                socket.close();
                if (inputStream != null && outputStream != null) {
                    inputStream.close();
                    outputStream.close();
                }
            } catch (IOException e) {
                CCLLogger.e(TAG, e.getMessage(), e);
                sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "connection closed");
            }
            socket = null;
        }
    }

    @Override
    public boolean isConnected() {
        // A java.net.Socket keeps reporting isConnected as true after it is closed, so isClosed is
        // checked as well.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Stamps the message with the current time in milliseconds and with the device stored by
     * connect.
     */
    private void sendMessage(final Constants.DeviceMessage messageId, final String message) {
        final MsgObject msgObject = new MsgObject(new Date().getTime(), device, messageId, message);

        subscriptionHandler.handleMsgSubscription(msgObject);
    }
}
