package de.dravozo.util;

/**
 * Provides some functions to transform time and date.
 */
public class TimeUtil {

	
	/*
	 * Needed fields for static methods. (Reused instances.)
	 */
	private static volatile boolean firstRun = true;
	private static NanoTime nanoTimeInstance = null;
	private static long currentTimeMillisStartup = System.currentTimeMillis();
	
	
	/**
	 * Returns a nanosecond counter which should provide the
	 * time passed since implementation start with maximum
	 * possible accuracy.
	 * This function is only internally accurate. Results can
	 * be easily compared. Do not use this function to obtain
	 * absolute time information!
	 * @return Nanotime
	 */
	public static long nanoTime() {
		
		// Do easy initializing on very first run
		if(firstRun) {
			// The flag is cleared before the attempt, so a failed load is not retried on later
			// calls.
			firstRun = false;
			try {
				// Load the implementation by name so a missing class only disables it
				Class<?> classReference = Class.forName("de.dravozo.util.impl.NanoTimeJSE15");
				nanoTimeInstance = (NanoTime)classReference.newInstance();
			}
			catch (Error e) {
				// No NanoTime instance available then
			}
			catch(Exception e) {
				// Do nothing. No NanoTime instance available then! (Handled below.)
			}
		}
		
		// Operate with new implementation or fake this method
		long returnValue;
		if(nanoTimeInstance == null) {
			final long currentTimeNow = System.currentTimeMillis();
			// If the wall clock moves back, the base is reset so the result never goes negative.
			if(currentTimeNow < currentTimeMillisStartup) {
				currentTimeMillisStartup = currentTimeNow;
			}
			// This has millisecond resolution scaled to nanoseconds; 1500 ms after the base gives
			// 1500000000.
			returnValue = (currentTimeNow - TimeUtil.currentTimeMillisStartup) * 1000000;
		}
		else {
			returnValue = nanoTimeInstance.nanoTime();
		}
		return returnValue;
	}
	
}
