package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;

/**
 * <b>MsgObject is used to transport messages about the status of a Device.</b><br>
 * <p>
 *     <table border="0">
 *         <tr>
 *             <td>timestamp</td>
 *             <td>time the message was created, in milliseconds</td>
 *         </tr>
 *         <tr>
 *             <td>device</td>
 *             <td>This device is the source of the message</td>
 *         </tr>
 *         <tr>
 *             <td>messageId</td>
 *             <td>This id identifies the type of the message defined in {@link Constants.DeviceMessage}</td>
 *         </tr>
 *         <tr>
 *             <td>message</td>
 *             <td>String containing the message</td>
 *         </tr>
 *     </table>
 * </p>
 *
 */
public class MsgObject {

    private long timestamp;
    private Device device;
    /**
     * Message type. SubscriptionManager sets STATE_DISCONNECTING here when it begins a disconnect.
     */
    private Constants.DeviceMessage messageId;
    private String message;

    /**
     * No null checks. Unlike DataObject, there are no setters, so the fields stay as constructed.
     */
    public MsgObject(long timestamp, Device device, Constants.DeviceMessage messageId, String message) {
        this.timestamp = timestamp;
        this.device = device;
        this.messageId = messageId;
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Device getDevice() {
        return device;
    }

    public Constants.DeviceMessage getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The source label comes from Device.toString, e.g. "<device>: disconnecting". A null
        // device or message prints as "null".
        return String.format("%s: %s", device, message);
    }
}
