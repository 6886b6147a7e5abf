/*
 * Holds one lap: its start timestamp, lap time, mappingIdRef, maxSpeed, and references by id to a
 * Track and a Rec. getTrack and getRec each load their object through TrackDao or RecDao on first
 * use and keep it with the key it was loaded for. They load again after the id field changes.
 * setTrack and setRec set the object and, when it has an id, also the id field and the key.
 */
package de.daldazo.accessories.raceapp.store.model;

import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;

public class Lap {
    private Long id;
    private Long timestampStart;
    private Long lapTime;
    private Long mappingIdRef;
    private Long maxSpeed;
    private long trackRef_id;
    private long recRef_id;

    private Track track;

    private Rec rec;

    public Lap(Long id, Long timestampStart, Long lapTime, Long mappingIdRef, Long maxSpeed, long trackRef_id, long recRef_id) {
        this.id = id;
        this.timestampStart = timestampStart;
        this.lapTime = lapTime;
        this.mappingIdRef = mappingIdRef;
        this.maxSpeed = maxSpeed;
        this.trackRef_id = trackRef_id;
        this.recRef_id = recRef_id;
    }

    /**
     * Same as the full constructor, except that id stays null.
     */
    public Lap(Long timestampStart, Long lapTime, Long mappingIdRef, Long maxSpeed, long trackRef_id, long recRef_id) {
        this.timestampStart = timestampStart;
        this.lapTime = lapTime;
        this.mappingIdRef = mappingIdRef;
        this.maxSpeed = maxSpeed;
        this.trackRef_id = trackRef_id;
        this.recRef_id = recRef_id;
    }

    public Lap() {
    }

    public Lap(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTimestampStart() {
        return timestampStart;
    }

    public void setTimestampStart(Long timestampStart) {
        this.timestampStart = timestampStart;
    }

    public Long getLapTime() {
        return lapTime;
    }

    public void setLapTime(Long lapTime) {
        this.lapTime = lapTime;
    }

    public Long getMappingIdRef() {
        return mappingIdRef;
    }

    public void setMappingIdRef(Long mappingIdRef) {
        this.mappingIdRef = mappingIdRef;
    }

    public Long getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public long getTrackRef_id() {
        return trackRef_id;
    }

    /**
     * Does not clear the cached track; the key mismatch in getTrack makes the next call reload.
     */
    public void setTrackRef_id(long trackRef_id) {
        this.trackRef_id = trackRef_id;
    }

    public long getRecRef_id() {
        return recRef_id;
    }

    public void setRecRef_id(long recRef_id) {
        this.recRef_id = recRef_id;
    }

    /**
     * The key the cached track was resolved for; while it is null, every getTrack call queries.
     */
    private Long track__resolvedKey;

    /**
     * To-one relationship, resolved on first access.
     */
    public Track getTrack() {
        long __key = this.trackRef_id;
        if (track__resolvedKey == null || !track__resolvedKey.equals(__key)) {
            // The query runs outside the lock, so two threads may both load; only the joint
            // assignment of object and key is locked. A null result keeps the previous track and
            // leaves the key unchanged.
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
            // Without an id, the track object is cached but trackRef_id is untouched, and a later
            // getTrack may replace it by loading the old id.
            if (track.getId() != null) {
                trackRef_id = track.getId();
                track__resolvedKey = trackRef_id;
            }
        }
    }

    /**
     * The key the cached rec was resolved for, handled the same way as track__resolvedKey.
     */
    private Long rec__resolvedKey;

    /**
     * To-one relationship, resolved on first access.
     */
    public Rec getRec() {
        long __key = this.recRef_id;
        if (rec__resolvedKey == null || !rec__resolvedKey.equals(__key)) {
            // Works like getTrack. For example, recRef_id 7 with rec__resolvedKey 7 returns the
            // cached rec without a query, while recRef_id 8 triggers RecDao.loadRecById(8).
            Rec recNew = RecDao.loadRecById(__key);
            if (recNew != null) {
                synchronized (this) {
                    rec = recNew;
                    rec__resolvedKey = __key;
                }
            }
        }
        return rec;
    }

    /**
     * To-one relationship, returned entity is not changeable directly.
     */
    public void setRec(Rec rec) {
        if (rec == null) {
            throw new IllegalArgumentException(
                    "To-one property 'recRef_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.rec = rec;
            if (rec.getId() != null) {
                recRef_id = rec.getId();
                rec__resolvedKey = recRef_id;
            }
        }
    }

    /**
     * Prints only the id fields, so it never triggers a track or rec load.
     */
    @Override
    public String toString() {
        return "Lap{" +
                "id=" + id +
                ", timestampStart=" + timestampStart +
                ", lapTime=" + lapTime +
                ", mappingIdRef=" + mappingIdRef +
                ", maxSpeed=" + maxSpeed +
                ", trackRef_id=" + trackRef_id +
                ", recRef_id=" + recRef_id +
                '}';
    }
}
