/*
 * Holds one recording with start and end timestamps, a video timestamp and the id of its Track.
 * The Track is loaded on demand through TrackDao and cached with the key it was loaded for. The
 * lap list is queried through LapDao and kept until resetLapList clears it.
 */
package de.daldazo.accessories.raceapp.store.model;

import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;

import java.util.LinkedList;
import java.util.List;

public class Rec {


    private Long id;
    private Long timestampStart;
    private Long timestampEnd;
    private Long videoTimestamp;
    private long trackRef_id;
    private Track track;

    private List<Lap> lapList;

    private transient RecDao myDao;

    public Rec(Long id, Long timestampStart, Long timestampEnd, Long videoTimestamp, long trackRef_id) {
        this.id = id;
        this.timestampStart = timestampStart;
        this.timestampEnd = timestampEnd;
        this.videoTimestamp = videoTimestamp;
        this.trackRef_id = trackRef_id;
    }

    /**
     * Takes the id from the Track and unboxes it to long, so a null Track, or a Track whose id is
     * null, throws NullPointerException. The id and videoTimestamp stay null.
     */
    public Rec(long timestampStart, long timestampEnd, Track trackRef) {
        this.timestampStart = timestampStart;
        this.timestampEnd = timestampEnd;
        this.trackRef_id = trackRef.getId();
    }

    public Rec() {
    }

    public Rec(Long id) {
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

    public Long getTimestampEnd() {
        return timestampEnd;
    }

    public void setTimestampEnd(Long timestampEnd) {
        this.timestampEnd = timestampEnd;
    }

    public Long getVideoTimestamp() {
        return videoTimestamp;
    }

    public void setVideoTimestamp(Long videoTimestamp) {
        this.videoTimestamp = videoTimestamp;
    }

    public long getTrackRef_id() {
        return trackRef_id;
    }

    /**
     * Changing the id leaves the cached track in place until getTrack notices the key no longer
     * matches and reloads.
     */
    public void setTrackRef_id(long trackRef_id) {
        this.trackRef_id = trackRef_id;
    }

    private Long trackRef__resolvedKey;

    /**
     * To-one relationship, resolved on first access.
     */
    public Track getTrack() {
        long __key = this.trackRef_id;
        // A null load keeps the previous track and the unresolved key, so the next call queries
        // again.
        if (trackRef__resolvedKey == null || !trackRef__resolvedKey.equals(__key)) {
            Track trackNew = TrackDao.loadTrackById(__key);
            if (trackNew != null) {
                synchronized (this) {
                    track = trackNew;
                    trackRef__resolvedKey = __key;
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
            // A Track with a null id is cached without changing trackRef_id or the resolved key.
            if (track.getId() != null) {
                trackRef_id = track.getId();
                trackRef__resolvedKey = trackRef_id;
            }
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Lap> getLapList() {
        if (lapList == null) {
            // The query runs before the lock is taken. If another thread stored a list in the
            // meantime, the second null check keeps that list and drops this result. If the query
            // returns null, the field stays null and the next call queries again.
            List<Lap> lapListNew = LapDao.getLapListForRec(this);
            synchronized (this) {
                if (lapList == null) {
                    lapList = lapListNew;
                }
            }
        }
        return lapList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetLapList() {
        // Drops only the cached list; callers holding the old list keep it unchanged.
        lapList = null;
    }

    @Override
    public String toString() {
        return "Rec{" +
                "id=" + id +
                ", timestampStart=" + timestampStart +
                ", timestampEnd=" + timestampEnd +
                ", videoTimestamp=" + videoTimestamp +
                ", trackRef_id=" + trackRef_id +
                '}';
    }

    public static LinkedList<Lap> createLinkedListForLap(List<Lap> lapList) {
        // Copies the Lap references in iteration order into a new LinkedList. An empty list gives
        // an empty result, and a null list throws NullPointerException. The Lap objects themselves
        // are shared, not copied.
        LinkedList<Lap> result = new LinkedList<Lap>();
        for (Lap lap : lapList) {
            result.add(lap);
        }
        return result;

    }
}
