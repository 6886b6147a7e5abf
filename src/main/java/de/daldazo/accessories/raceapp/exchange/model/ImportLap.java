/*
 * Import-side form of a lap: plain fields filled by the constructors or setters, then turned into
 * a store Lap by convert. Apart from getRecRef the getters are package-private, so code outside
 * this package reads the values through convert.
 */
package de.daldazo.accessories.raceapp.exchange.model;

import de.daldazo.accessories.raceapp.store.model.Lap;

public class ImportLap {

	/**
	 * Boxed, unlike the other numeric fields, so it may be null; convert passes it on as it is.
	 */
	private Long id;

	private long timestampStart;
	private long lapTime;
	private long mappingIdRef;

	private ImportRec recRef;

	public ImportLap(final Long id, final long timestampStart,
			final long lapTime, final long mappingIdRef,
			final ImportTrack trackRef, final ImportRec recRef) {
		super();
		this.id = id;

		this.timestampStart = timestampStart;
		this.lapTime = lapTime;
		this.mappingIdRef = mappingIdRef;

		this.recRef = recRef;

	}

	public ImportLap() {
		super();
	}

	@Override
	public String toString() {
		return "ImportLap{" + "id=" + id + ", timestampStart="
				+ timestampStart + ", lapTime=" + lapTime + ", mappingIdRef="
				+ mappingIdRef + ", recRef=" + recRef + '}';
	}

	/**
	 * Builds a new Lap from the id, start timestamp, mapping id and lap time only; recRef stays on
	 * this object and is not placed on the result.
	 */
	public Lap convert() {
		final Lap lap = new Lap();
		lap.setId(getId());

		lap.setTimestampStart(getTimestampStart());
		lap.setMappingIdRef(getMappingIdRef());
		lap.setLapTime(getLapTime());
		return lap;
	}

	Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	long getTimestampStart() {
		return timestampStart;
	}

	public void setTimestampStart(final long timestampStart) {
		this.timestampStart = timestampStart;
	}

	long getLapTime() {
		return lapTime;
	}

	public void setLapTime(final long lapTime) {
		this.lapTime = lapTime;
	}

	long getMappingIdRef() {
		return mappingIdRef;
	}

	public void setMappingIdRef(final long mappingIdRef) {
		this.mappingIdRef = mappingIdRef;
	}

	public ImportRec getRecRef() {
		return recRef;
	}

	public void setRecRef(final ImportRec recRef) {
		this.recRef = recRef;
	}
}
