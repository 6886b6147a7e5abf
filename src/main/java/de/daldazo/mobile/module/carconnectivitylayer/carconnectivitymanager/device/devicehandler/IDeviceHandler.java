package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.util.List;

/**
 * Interface that all device handlers (represented by devices), which are e.g. responsible for dealing with different devices/sources or protocols have to implement.
 */
public interface IDeviceHandler {

    /**
     * Starts the connection
     */
    void connect();

    /**
     * Stops the connection
     */
    void disconnect();

    /**
     * Closes all opened connections relating to this Device
     */
    void destroy();

    /**
     * Checks which protocols the actual device can handle (in case of bluetooth - android, internal devices as gps or wifi)
     *
     * @return boolean canHandle
     */
    boolean canHandle(String protocol);

    /**
     * Returns the Rating for sorting the hierarchy. The highest rating value will be used for a dataObject request. (e.g. android internal GPS with rating 1 and external gps in rating 2, external gps will be preferred compare to android internal gps and used for first)
     *
     * @return int rating
     */
    int getRating();

    /**
     * @param dataObjectUrl DataObjectUrl in URL format (e.g. "CCL://GeoLocation" for geolocation data object)
     * @param maxResponse   Interval Period in MS for next contact
     */
    void subscribeDataObject(DataObjectUrl dataObjectUrl, int maxResponse);

    /**
     * Unsubscribes the given Data Object
     *
     * @param dataObjectUrl DataObjectUrl
     */
    void unsubscribeDataObject(DataObjectUrl dataObjectUrl);

    /**
     * Returns the DataObject
     *
     * @param dataObjectUrl DataObjectUrl
     * @return DataObject dataObject
     */
    DataObject getDataObject(DataObjectUrl dataObjectUrl);

    /**
     * Returns a list of supported data objectUrls for the actual device
     *
     * @return List<DataObjectUrl> objectUrls
     */
    List<DataObjectUrl> getSupportedDataObjects();

    /**
     * Returns a list of subscribed data objectUrls for the actual device
     *
     * @return List<DataObjectUrl> objectUrls
     */
    List<DataObjectUrl> getSubscribedDataObjects();

    /**
     * For devices with a keepalive needed after the connection has been established, e.g. ELM devices
     */
    void sendAlive();
}
