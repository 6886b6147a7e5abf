package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;

import java.io.InputStream;
import java.io.OutputStream;

public interface IConnection {
    /**
     * Connects to device
     *
     * @param device to which the connection should be established
     * @return true on success
     */
    boolean connect(Device device);

    /**
     * Disconnect from device
     *
     * @return true on success
     */
    boolean disconnect();

    /**
     * Retrieve the inputstream for the established connection, which MUST be connected first
     *
     * @return inputStream InputStream to read data from
     */
    InputStream getInputStream();

    /**
     * Retrieve the outputstream for the established connection, which MUST be connected first
     *
     * @return outputStream OutputStream to write data to
     */
    OutputStream getOutputStream();

    /**
     * called on extern termination
     */
    void terminate();

    /**
     * @return true if the connection is open
     */
    boolean isConnected();
}
