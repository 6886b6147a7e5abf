package de.daldazo.accessories.raceapp.present.view.pedal;

/**
 * Maps raw pedal values to the angle a PedalView draws; BrakeView negates the result.
 */
public interface ValueConversionDelegate {

	/**
	 * Unchecked, so setValue callers are not forced to catch it.
	 */
	public static final class InvalidValueException extends RuntimeException {
	}

	/**
	 * Converts a raw value into the angle used for visualization.
	 * 
	 * @param newValue
	 *            Raw value
	 * @throws ValueConversionDelegate.InvalidValueException
	 *             when the value can not be processed
	 * @return Converted value
	 */
	public float convert(final float newValue);

}
