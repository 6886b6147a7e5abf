/*
 * Holds one recorded value in a form made of numbers and strings, and converts it to and from the
 * connectivity layer's DataObject. The DataObject constructor turns URLs into text. It also turns
 * a Location object value into a sentence in stringValue and keeps the Location itself in
 * objectValueTransient. getDataObject rebuilds a DataObject from the text fields and that
 * transient object. convertToSim makes a read-only DataObjectSim from the same fields, and clone
 * copies every field into a new instance.
 */
package de.daldazo.accessories.raceapp.store.model;

import android.location.Location;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

public class DataObj {

    private Long id;
    private Integer mappingId;
    private Long timestamp;
    private Double doubleValue;
    private String stringValue;
    private String objectValue;
    private String url;
    private String deviceUrl;
    private Integer marker;

    /**
     * Holds a non-string object value, set by the DataObject constructor when that value is a
     * Location, or by its setter or clone. The field-by-field constructor does not set it, so
     * instances built that way start with null here, and getDataObject then passes null as the
     * object value.
     */
    private Object objectValueTransient;


    public DataObj() {
    }

    public DataObj(Long id) {
        this.id = id;
    }

    public DataObj(Long id, Integer mappingId, Long timestamp, Double doubleValue, String stringValue, String objectValue, String url, String deviceUrl, Integer marker) {
        this.id = id;
        this.mappingId = mappingId;
        this.timestamp = timestamp;
        this.doubleValue = doubleValue;
        this.stringValue = stringValue;
        this.objectValue = objectValue;
        this.url = url;
        this.deviceUrl = deviceUrl;
        this.marker = marker;
    }

    /**
     * The id stays null, and the int mapping index is boxed into mappingId.
     */
    public DataObj(int mappingIndex, DataObject dataObject) {
        this.mappingId = mappingIndex;
        this.timestamp = dataObject.getTimestamp();
        this.doubleValue = dataObject.getDoubleValue();
        this.stringValue = dataObject.getStringValue();


        // For a Location, the sentence from GpsHandler replaces the stringValue copied just
        // before, objectValue stays null, and the Location object itself goes into
        // objectValueTransient.
        if (dataObject.getObjectValue() instanceof Location) {
            this.stringValue = GpsHandler.locationToSentence((Location) dataObject.getObjectValue());
            objectValueTransient = dataObject.getObjectValue();
        } else
            this.objectValue = (String) dataObject.getObjectValue();

        // URLs are kept as their toString text; a null URL leaves the field null.
        if (dataObject.getUrl() != null)
            this.url = dataObject.getUrl().toString();

        if (dataObject.getDeviceUrl() != null)
            this.deviceUrl = dataObject.getDeviceUrl().toString();
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getMappingId() {
        return this.mappingId;
    }

    public void setMappingId(Integer mappingId) {
        this.mappingId = mappingId;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Double getDoubleValue() {
        return this.doubleValue;
    }

    public void setDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getObjectValue() {
        return this.objectValue;
    }

    public void setObjectValue(String objectValue) {
        this.objectValue = objectValue;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDeviceUrl() {
        return this.deviceUrl;
    }

    public void setDeviceUrl(String deviceUrl) {
        this.deviceUrl = deviceUrl;
    }

    public Integer getMarker() {
        return this.marker;
    }

    public void setMarker(Integer marker) {
        this.marker = marker;
    }


    /**
     * The stored Long timestamp is unboxed into a long parameter, so a null timestamp throws
     * NullPointerException. The object value passed on is the String objectValue, not
     * objectValueTransient.
     */
    public DataObjectSim convertToSim() {
        return new DataObjectSim(getTimestamp(), getDeviceUrl(), getUrl(), getStringValue(), getDoubleValue(), getObjectValue());
    }


    public void setObjectValueTransient(Object objectValueTransient) {
        this.objectValueTransient = objectValueTransient;
    }

    public Object getObjectValueTransient() {
        return objectValueTransient;
    }


    /**
     * Rebuilds the URL types from the stored strings. The object value handed on is
     * objectValueTransient, so the String objectValue field takes no part here.
     */
    public DataObject getDataObject() {
        DeviceUrl deviceUrl = new DeviceUrl(this.deviceUrl);
        DataObjectUrl dataobjectUrl = new DataObjectUrl(this.url);
        return new DataObject(timestamp, deviceUrl, dataobjectUrl, stringValue, doubleValue, objectValueTransient);
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the DataObj that created
     * it; its fields are final and set once in the constructor.
     */
    public class DataObjectSim {

        private final long timestamp;
        private final String deviceUrl;
        private final String url;
        private final String stringValue;
        private final Double doubleValue;
        private final Object objectValue;

        DataObjectSim(long timestamp, String deviceUrl, String url, String stringValue, Double doubleValue, Object objectValue) {
            if (objectValue != null) {
                if (objectValue instanceof String) {
                    if (url.equals("CCL://GeoLocation")) {
                        stringValue = (String) objectValue;
                        objectValue = null;
                    }
                }
            }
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

        public String getDeviceUrl() {
            return deviceUrl;
        }

        public String getUrl() {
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
    }


    /*
     * cloning Object
     *
     * @see java.lang.Object#clone()
     */

    @Override
    public DataObj clone() throws CloneNotSupportedException {
        // Builds the copy through the no-argument constructor and setters. The copy is shallow, so
        // objectValueTransient refers to the same object as in the original.
        DataObj dataObject = new DataObj();
        dataObject.setDeviceUrl(deviceUrl);
        dataObject.setDoubleValue(doubleValue);
        dataObject.setId(id);
        dataObject.setMappingId(mappingId);
        dataObject.setObjectValue(objectValue);
        dataObject.setStringValue(stringValue);
        dataObject.setTimestamp(timestamp);
        dataObject.setUrl(url);
        dataObject.setMarker(marker);
        dataObject.setObjectValueTransient(objectValueTransient);

        return dataObject;
    }

}
