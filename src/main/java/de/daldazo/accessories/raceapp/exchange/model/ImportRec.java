/*
 * Import-side form of a recording: start and end timestamps, a video timestamp and a reference to
 * its track. convert turns it into a store Rec together with that track. Fields are set through
 * either constructor or the setters, and the getters for the plain values are package-private, so
 * outside code reads them through convert.
 */
package de.daldazo.accessories.raceapp.exchange.model;

import de.daldazo.accessories.raceapp.store.model.Rec;

public class ImportRec {

	private long id;
	private long timestampStart;
	private long timestampEnd;
	private long videoTimestamp;
	private ImportTrack trackRef;

	public ImportRec() {
		super();
	}

	@Override
	public String toString() {
		return "ImportRec{" + "id=" + id + ", timestampStart="
				+ timestampStart + ", timestampEnd=" + timestampEnd
				+ ", videoTimestamp=" + videoTimestamp + ", trackRef="
				+ trackRef + '}';
	}

	/**
	 * Precondition: trackRef must be set, because its convert is called directly and a null
	 * reference throws NullPointerException; the nested call builds a fresh Track for the Rec.
	 */
	public Rec convert() {
		final Rec rec = new Rec();
		rec.setId(getId());
		rec.setTimestampStart(getTimestampStart());
		rec.setTimestampEnd(getTimestampEnd());
		rec.setVideoTimestamp(getVideoTimestamp());
		rec.setTrack(getTrackRef().convert());
		return rec;
	}

	long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	long getTimestampStart() {
		return timestampStart;
	}

	public void setTimestampStart(final long timestampStart) {
		this.timestampStart = timestampStart;
	}

	long getTimestampEnd() {
		return timestampEnd;
	}

	public void setTimestampEnd(final long timestampEnd) {
		this.timestampEnd = timestampEnd;
	}

	long getVideoTimestamp() {
		return videoTimestamp;
	}

	public void setVideoTimestamp(final long videoTimestamp) {
		this.videoTimestamp = videoTimestamp;
	}

	public ImportTrack getTrackRef() {
		return trackRef;
	}

	public void setTrackRef(final ImportTrack trackRef) {
		this.trackRef = trackRef;
	}

	public ImportRec(final long id, final long timestampStart,
			final long timestampEnd, final long videoTimestamp,
			final ImportTrack trackRef) {
		super();
		this.id = id;
		this.timestampStart = timestampStart;
		this.timestampEnd = timestampEnd;
		this.videoTimestamp = videoTimestamp;
		this.trackRef = trackRef;
	}

}
