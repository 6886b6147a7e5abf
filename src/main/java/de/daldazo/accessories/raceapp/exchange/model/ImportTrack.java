/*
 * Import-side form of a track: start and finish points given as latitude, longitude and direction,
 * plus a lap type, distance, name, image bytes and a list of recordings. convert copies every
 * field except the recording list onto a new store Track. ImportRec.convert calls it to attach the
 * track to a converted Rec. The plain getters are package-private, so classes in this package,
 * convert among them, are the readers.
 */
package de.daldazo.accessories.raceapp.exchange.model;

import de.daldazo.accessories.raceapp.store.model.Track;

import java.util.Arrays;
import java.util.List;

public class ImportTrack {

	/**
	 * Static and not final, so setLAP_TYPE replaces the one shared value that every caller of
	 * getLAP_TYPE then sees.
	 */
	private static String LAP_TYPE = "lapType";

	/**
	 * Coordinates and directions are boxed and start as null, so a point left out of the import
	 * stays null and convert passes that null on to Track.
	 */
	private Double startLatitude = null;

	private Double startLongitude = null;
	private Double startDirection = null;

	private Double finishLatitude = null;
	private Double finishLongitude = null;
	private Double finishDirection = null;

	private long id;
	private int lapType;
	private Double distance;
	private String name;
	/**
	 * The constructor and setImage keep the given array itself rather than a copy.
	 */
	private byte[] image;
	/**
	 * Marked transient so serializers that honour the modifier leave it out; convert does not
	 * carry it over either.
	 */
	private transient List<ImportRec> recList;

	public ImportTrack() {
		super();
	}

	public ImportTrack(final long id, final int lapType,
			final Double distance, final Double startLatitude,
			final Double startLongitude, final Double startDirection,
			final Double finishLatitude, final Double finishLongitude,
			final Double finishDirection, final String name,
			final byte[] image, final List<ImportRec> recList) {
		super();
		this.id = id;
		this.lapType = lapType;
		this.distance = distance;
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		this.startDirection = startDirection;

		this.finishLatitude = finishLatitude;
		this.finishLongitude = finishLongitude;
		this.finishDirection = finishDirection;

		this.name = name;
		this.image = image;
		this.recList = recList;
	}

	public static String getLAP_TYPE() {
		return LAP_TYPE;
	}

	public static void setLAP_TYPE(final String LAP_TYPE) {
		ImportTrack.LAP_TYPE = LAP_TYPE;
	}

	long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	int getLapType() {
		return lapType;
	}

	public void setLapType(final int lapType) {
		this.lapType = lapType;
	}

	Double getDistance() {
		return distance;
	}

	public void setDistance(final Double distance) {
		this.distance = distance;
	}

	Double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(final Double startLatitude) {
		this.startLatitude = startLatitude;
	}

	Double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(final Double startLongitude) {
		this.startLongitude = startLongitude;
	}

	Double getStartDirection() {
		return startDirection;
	}

	public void setStartDirection(final Double startDirection) {
		this.startDirection = startDirection;
	}

	Double getFinishLatitude() {
		return finishLatitude;
	}

	public void setFinishLatitude(final Double finishLatitude) {
		this.finishLatitude = finishLatitude;
	}

	Double getFinishLongitude() {
		return finishLongitude;
	}

	public void setFinishLongitude(final Double finishLongitude) {
		this.finishLongitude = finishLongitude;
	}

	Double getFinishDirection() {
		return finishDirection;
	}

	public void setFinishDirection(final Double finishDirection) {
		this.finishDirection = finishDirection;
	}

	String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	byte[] getImage() {
		return image;
	}

	public void setImage(final byte[] image) {
		this.image = image;
	}

	public List<ImportRec> getRecList() {
		return recList;
	}

	public void setRecList(final List<ImportRec> recList) {
		this.recList = recList;
	}

	@Override
	public String toString() {
		// Arrays.toString prints every byte of image, so this text grows with the image size; a
		// null image prints as null.
		return "ImportTrack{" + "id=" + id + ", lapType=" + lapType
				+ ", distance=" + distance + ", startLatitude="
				+ startLatitude + ", startLongitude=" + startLongitude
				+ ", startDirection=" + startDirection + ", finishLatitude="
				+ finishLatitude + ", finishLongitude=" + finishLongitude
				+ ", finishDirection=" + finishDirection + ", name='" + name
				+ '\'' + ", image=" + Arrays.toString(image) + ", recList="
				+ recList + '}';
	}

	public Track convert() {
		final Track track = new Track();
		track.setId(getId());

		track.setDistance(getDistance());
		track.setFinishDirection(getFinishDirection());
		track.setFinishLatitude(getFinishLatitude());
		track.setFinishLongitude(getFinishLongitude());
		track.setImage(getImage());
		track.setLapType(getLapType());
		track.setStartDirection(getStartDirection());
		track.setStartLatitude(getStartLatitude());
		track.setStartLongitude(getStartLongitude());

		track.setName(getName());
		return track;
	}

	/**
	 * Two named track kinds; the int lapType field is stored separately, and this class never maps
	 * it to this enum.
	 */
	public enum TYPE {
		DISTANCE, RUNDKURS
	};

}
