/*
 * Checked exception that only passes a detail message to its caller.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.exception;

public class DeviceNotSupportedException extends Exception {

    public DeviceNotSupportedException(String detailMessage) {
        super(detailMessage);
    }
}
