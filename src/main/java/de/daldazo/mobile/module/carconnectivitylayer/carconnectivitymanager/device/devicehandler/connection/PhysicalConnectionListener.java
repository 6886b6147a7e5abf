/*
 * Callback for the moment a physical socket is connected or disconnected.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection;

public interface PhysicalConnectionListener {
    void onSocketConnected();
    void onSocketDisconnected();
}
