package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

/**
 * <b>DataObject is used to transfer data on a DataObjectUrl from a Device to the Manager</b><br>
 * <p>
 *     <table border="0">
 *         <tr>
 *             <td>timestamp</td>
 *             <td>used to recognise which DataObject is the newest by comparing timestamps</td>
 *         </tr>
 *         <tr>
 *             <td>deviceUrl</td>
 *             <td>To determine the source the data object</td>
 *         </tr>
 *         <tr>
 *             <td>url</td>
 *             <td>{@link DataObjectUrl} identifying the data object</td>
 *         </tr>
 *         <tr>
 *             <td>stringValue</td>
 *             <td>String value from data object</td>
 *         </tr>
 *         <tr>
 *             <td>doubleValue</td>
 *             <td>Double value from data object</td>
 *         </tr>
 *         <tr>
 *             <td>objectValue</td>
 *             <td>the object received from the device</td>
 *         </tr>
 *
 *     </table>
 * </p>
 *
 */
public class DataObject {
    public static final String UNSIGNED = "unsigned";

    /**
     * SubscriptionManager.getDataObject compares this value to pick the newest copy when several
     * devices supply the same URL.
     */
    private long timestamp;
    private DeviceUrl deviceUrl;
    private DataObjectUrl url;
    private String stringValue;
    /**
     * Boxed so that null can mean "no numeric value".
     */
    private Double doubleValue;
    private Object objectValue;

    public DataObject(long timestamp, DeviceUrl deviceUrl, DataObjectUrl url, String stringValue, Double doubleValue, Object objectValue) {
        this.timestamp = timestamp;
        this.deviceUrl = deviceUrl;
        this.url = url;
        this.stringValue = stringValue;
        this.doubleValue = doubleValue;
        this.objectValue = objectValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public DeviceUrl getDeviceUrl() {
        return deviceUrl;
    }

    public DataObjectUrl getUrl() {
        return url;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    public Object getObjectValue() {
        return objectValue;
    }

    @Override
    public String toString() {
        // Shows the string value when it is set and falls back to the double otherwise, e.g.
        // "[<url>: 12.5]". With both unset it shows "null".
        return String.format("[%s: %s]", url, stringValue == null ? doubleValue : stringValue);
    }

    public void setDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public void setObjectValue(Object objectValue) {
        this.objectValue = objectValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Takes a raw string and wraps it in a new DeviceUrl, whereas the constructor takes the typed
     * value.
     */
    public void setDeviceUrl(String deviceUrl) {
        this.deviceUrl = new DeviceUrl(deviceUrl);
    }

    /**
     * Also takes a raw string and builds a new DataObjectUrl from it.
     */
    public void setUrl(String url) {
        this.url = new DataObjectUrl(url);
    }

    /**
     * Shallow copy: the new object shares deviceUrl, url and objectValue with this one, so changes
     * inside objectValue show in both. It never actually throws the declared exception.
     */
    @Override
    public DataObject clone() throws CloneNotSupportedException {
        return new DataObject(timestamp, deviceUrl, url, stringValue, doubleValue, objectValue);
    }
}
