package de.dravozo.util;

/**
 * Provides an abstraction for nanotime.
 */
public interface NanoTime {
	
	
	/**
	 * Returns a nanosecond counter which should provide the
	 * time passed since implementation start with maximum
	 * possible accuracy.
	 * The function is for allowing one to calculate the
	 * passed time between two parts in a program.
	 * @return Nanotime
	 */
	public long nanoTime();
	
	
}
