/*
 * Holds one track: start and finish positions with bearings, a lapType code compared against TYPE
 * ordinals, a distance, a name and an image. Gps points and recordings are queried through GpsDao
 * and RecDao on first access and cached until the matching reset call. populateMarkerList turns
 * the start and finish values into Marker objects in trackMarkerList. getStartLocation and
 * getFinishLocation build new Location objects from the same values.
 */
package de.daldazo.accessories.raceapp.store.model;

import android.location.Location;

import de.daldazo.accessories.raceapp.store.dao.GpsDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.volatiles.Marker;

import java.util.ArrayList;
import java.util.List;

public class Track {
    /**
     * Marked transient and starts empty, so populateMarkerList can clear it before the first fill.
     */
    public transient List<Marker> trackMarkerList = new ArrayList<>();// only used for map display

    /**
     * These six values may be null; populateMarkerList checks them, but the Location getters do
     * not.
     */
    private Double startLatitude = null;
    private Double startLongitude = null;
    private Double startDirection = null;
    private Double finishLatitude = null;
    private Double finishLongitude = null;
    private Double finishDirection = null;
    /**
     * lapType is matched against ordinals, so CIRCUIT is 0 and DISTANCE is 1; reordering the
     * constants changes what stored lapType values mean.
     */
    public static enum TYPE {
        CIRCUIT,
        DISTANCE
    }

    private Long id;

    /**
     * The getter returns this same array, not a copy.
     */
    private byte[] image;
    private Integer lapType;
    private Double distance;
    private String name;


    private List<Rec> recList;

    private List<Lap> lapList;

    private List<Gps> gpsList;

    private transient TrackDao myDao;

    /**
     * The parameters come in a different order from the field declarations: image, lapType and
     * distance before the coordinates, and name last.
     */
    public Track(Long id, byte[] image, Integer lapType, Double distance, Double startLatitude, Double startLongitude,
            Double startDirection, Double finishLatitude, Double finishLongitude, Double finishDirection, String name) {
        this.id = id;
        this.image = image;
        this.lapType = lapType;
        this.distance = distance;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.startDirection = startDirection;
        this.finishLatitude = finishLatitude;
        this.finishLongitude = finishLongitude;
        this.finishDirection = finishDirection;
        this.name = name;
    }

    public Track() {
    }

    public Track(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public Integer getLapType() {
        return lapType;
    }

    public void setLapType(Integer lapType) {
        this.lapType = lapType;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getStartLatitude() {
        return startLatitude;
    }

    public void setStartLatitude(Double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public Double getStartLongitude() {
        return startLongitude;
    }

    public void setStartLongitude(Double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public Double getStartDirection() {
        return startDirection;
    }

    public void setStartDirection(Double startDirection) {
        this.startDirection = startDirection;
    }

    public Double getFinishLatitude() {
        return finishLatitude;
    }

    public void setFinishLatitude(Double finishLatitude) {
        this.finishLatitude = finishLatitude;
    }

    public Double getFinishLongitude() {
        return finishLongitude;
    }

    public void setFinishLongitude(Double finishLongitude) {
        this.finishLongitude = finishLongitude;
    }

    public Double getFinishDirection() {
        return finishDirection;
    }

    public void setFinishDirection(Double finishDirection) {
        this.finishDirection = finishDirection;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Gps> getGpsList() {
        if (gpsList == null) {
            // Queried outside the lock; the inner null check keeps a list that another thread
            // stored first. A null query result leaves the field null, so the next call queries
            // again.
            List<Gps> gpsListNew = GpsDao.getGpsListForTrack(this);
            synchronized (this) {
                if (gpsList == null) {
                    gpsList = gpsListNew;
                }
            }
        }
        return gpsList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetGpsList() {
        gpsList = null;
    }


    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetLapList() {
        lapList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Rec> getRecList() {
        if (recList == null) {
            // Same lazy scheme as getGpsList, backed by RecDao.
            List<Rec> recListNew = RecDao.getRecListForTrack(this);
            synchronized (this) {
                if (recList == null) {
                    recList = recListNew;
                }
            }
        }
        return recList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetRecList() {
        recList = null;
    }



    public void populateMarkerList() {

        // Clearing first makes repeated calls replace the markers instead of adding duplicates,
        // leaving at most two markers.
        trackMarkerList.clear();

        // The start marker is added only when its bearing, latitude and longitude are all set; if
        // any one is null, the marker is skipped without error.
        if ((startDirection != null) && (startLatitude != null) && (startLongitude != null)) {
            Marker markerStart = new Marker();
            markerStart.type = Marker.MarkerType.START;
            markerStart.location = new Location(Track.class.getName());
            markerStart.location.setLongitude(startLongitude);
            markerStart.location.setLatitude(startLatitude);
            // Unboxes the Double and narrows it to float, because Location takes its bearing as a
            // float.
            markerStart.location.setBearing((float) (double) startDirection);
            trackMarkerList.add(markerStart);
        }

        if ((finishDirection != null) && (finishLatitude != null) && (finishLongitude != null)) {
            Marker markerFinish = new Marker();
            // Comparing the Integer lapType with an int unboxes it, so once the finish values are
            // set, a null lapType throws NullPointerException here. lapType 1 gives
            // DISTANZ_FINISH; 0 or any other value gives RUNDKURS_FINISH.
            markerFinish.type = (lapType == TYPE.DISTANCE.ordinal()) ? Marker.MarkerType.DISTANZ_FINISH : Marker.MarkerType.RUNDKURS_FINISH;
            markerFinish.location = new Location(Track.class.getName());
            markerFinish.location.setLongitude(finishLongitude);
            markerFinish.location.setLatitude(finishLatitude);
            markerFinish.location.setBearing((float) (double) finishDirection);
            trackMarkerList.add(markerFinish);
        }
    }

    public Location getStartLocation() {
        // Creates a new Location on each call. A null startDirection, startLatitude or
        // startLongitude throws NullPointerException during unboxing.
        Location location = new Location("Start");
        location.setBearing(startDirection.floatValue());
        location.setLatitude(startLatitude);
        location.setLongitude(startLongitude);
        return location;
    }


    public Location getFinishLocation() {
        // Same as getStartLocation, but for the finish values and with the provider name "Finish".
        Location location = new Location("Finish");
        location.setBearing(finishDirection.floatValue());
        location.setLatitude(finishLatitude);
        location.setLongitude(finishLongitude);
        return location;
    }


    @Override
    public String toString() {
        // Leaves out the image and the related lists, so printing never triggers a query.
        return "Track{" +
                "id=" + id +
                ", lapType=" + lapType +
                ", distance=" + distance +
                ", startLatitude=" + startLatitude +
                ", startLongitude=" + startLongitude +
                ", startDirection=" + startDirection +
                ", finishLatitude=" + finishLatitude +
                ", finishLongitude=" + finishLongitude +
                ", finishDirection=" + finishDirection +
                ", name='" + name + '\'' +
                '}';
    }
}
