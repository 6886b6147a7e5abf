/*
 * Stores one GPS point as a text sentence, tied to a track by trackRef_id. getLocation parses the
 * sentence into a Location and caches it. setLocationSentence drops that cache, and setLocation
 * writes both values, so sentence and Location stay in step. getTrack loads the Track through
 * TrackDao on demand and caches it together with the key it was loaded for.
 */
package de.daldazo.accessories.raceapp.store.model;

import android.location.Location;

import de.daldazo.accessories.raceapp.store.dao.GpsDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;

public class Gps {

    private Long id;
    private String locationSentence;
    private long trackRef_id;
    private Track track;

    private Location location;

    private transient GpsDao myDao;
    /**
     * The trackRef_id that the cached track was loaded or set for; null until the first successful
     * load, or until a setTrack with an id.
     */
    private Long track__resolvedKey;

    public Gps(Long id, String locationSentence, long trackRef_id) {
        this.id = id;
        this.locationSentence = locationSentence;
        this.trackRef_id = trackRef_id;
    }

    public Gps() {
    }

    public Gps(Long id) {
        this.id = id;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLocationSentence() {
        return locationSentence;
    }

    public void setLocationSentence(String locationSentence) {
        this.locationSentence = locationSentence;
        this.location = null;
    }

    public long getTrackRef_id() {
        return trackRef_id;
    }

    /**
     * Leaves the cached track alone; the next getTrack sees a different key and loads again.
     */
    public void setTrackRef_id(long trackRef_id) {
        this.trackRef_id = trackRef_id;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Track getTrack() {
        long __key = this.trackRef_id;
        // A load replaces the cache only when it finds a track. If the load returns null, the old
        // track is returned and the key stays unresolved, so the next call tries again. For
        // example, with the track cached for key 3, trackRef_id set to 5 and no track 5 found, the
        // track for 3 comes back.
        if (track__resolvedKey == null || !track__resolvedKey.equals(__key)) {
            Track trackNew = TrackDao.loadTrackById(__key);
            if (trackNew != null) {
                synchronized (this) {
                    track = trackNew;
                    track__resolvedKey = __key;
                }
            }
        }
        return track;
    }


    /**
     * To-one relationship, returned entity is not changeable directly.
     */
    public void setTrack(Track track) {
        if (track == null) {
            throw new IllegalArgumentException("To-one property 'trackRef_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.track = track;
            // A track without an id is cached but leaves trackRef_id and the resolved key
            // unchanged, so a later getTrack may load over it.
            if (track.getId() != null) {
                trackRef_id = track.getId();
                track__resolvedKey = trackRef_id;
            }
        }
    }

    /**
     * The sentence is parsed once and then cached. A later setLocationSentence clears this
     * cache, so the next call parses the new sentence.
     */
    public Location getLocation() {
        if (location == null) {
            location = GpsHandler.sentenceToLocation(locationSentence);
        }
        return location;
    }

    /**
     * This keeps the Location and its sentence in step.
     */
    public void setLocation(Location location) {
        this.location = location;
        this.locationSentence = GpsHandler.locationToSentence(location);
    }
}
