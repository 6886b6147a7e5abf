package de.daldazo.mobile.graphengine.util;

import android.util.Log;

import de.daldazo.mobile.graphengine.model.DataSeries;
import de.daldazo.mobile.graphengine.model.YDescription;

import java.util.ArrayList;
import java.util.List;

public class LabelHelper {

    static final int IntervalDivisorsLen = 5;
    static float[] IntervalDivisors = { 1, 2, 2.5f, 5, 7.5f };

    /**
     * Labels start at a floor multiple of the interval at or below min. They stop at the first
     * label not below max.
     */
    public static List<Float> getLabelsY(float min, float max, int maxGrids, boolean onlyIntegers) {
        List<Float> labels = new ArrayList<Float>();

        float distance = max - min;
        int maxElements = maxGrids + 1;

        if (maxElements <= 0)
            maxElements = 2;

        // Calculate distance log in base 10
        double powerOfDistance = Math.log10(distance);

        // Check if there is a need to expand by a power of 10 to find an interval
        double distanceScale = 1;
        // A non-integer range under 5 is scaled by a power of ten before the step search. A
        // distance of 0.3 or 2 is scaled by 10, giving 3 or 20.
        if (!onlyIntegers && distance < 5) {
            distanceScale = Math.pow(10, Math.abs((int) powerOfDistance) + 1);
            distance = (float) (distance * distanceScale);
        }

        // Calculate the interval needed for each element
        double maxElementsInterval = (double) distance / maxElements;

        float interval = Float.NaN;

        // Calculate all interval exponentials for each divisor
        float intervalExps[] = new float[IntervalDivisorsLen];

        // Interval power of 10
        int startExp = (int) Math.log10(maxElementsInterval);
        // This next power of ten becomes the fallback step when the last divisor is chosen.
        int maxExp = (int) Math.pow(10, startExp + 1);

        // Interval power of 10
        for (int i = 0; i < IntervalDivisorsLen; i++) {
            intervalExps[i] = IntervalDivisors[i] * (float) Math.pow(10, startExp);
        }

        // Find interval container
        float nextInterval = 0;
        // Picks the smallest of 1, 2, 2.5, 5 or 7.5 times 10^startExp that is at least the needed
        // step. With a distance of 100 and 5 elements, the step is 20, the candidates are 10, 20,
        // 25, 50 and 75, and 20 is picked with 25 next.
        for (int i = 0; i < IntervalDivisorsLen; i++) {
            if (maxElementsInterval <= intervalExps[i]) {
                interval = intervalExps[i];
                if (i < IntervalDivisorsLen - 1) {
                    nextInterval = intervalExps[i + 1];
                } else {
                    nextInterval = maxExp;
                }
                break;
            }
        }

        // When no divisor step fits, the next power of ten is used.
        if (Double.isNaN(interval)) {
            interval = intervalExps[0] * 10;
            nextInterval = intervalExps[1] * 10;
        }

        // Undoes the power-of-ten scaling applied to small ranges.
        interval = (float) (interval / distanceScale);

        if (Double.isNaN(interval)) {
            Log.e("XXX", String.format("Warning: Couldn't find interval for distance %f, maxElements: %d", distance, maxElements));
            interval = 0.1f;
        }

        if (interval == 0) {
            Log.e("XXX", "Warning: Interval is 0, set it at least to 0.1");
            interval = 0.1f;
        }

        // Instead of rounding, calculate start with the floor distance
        float start = (float) Math.floor(min / interval) * interval;

        // Check if the next interval fits better
        float distMax = max + interval;
        // Counts steps from start to max plus one interval. For the range 0 to 100 with step 20
        // this gives 6, which is more than 5, so the labels become 0, 25, 50, 75 and 100.
        float points = (distMax - start) / interval;
        if (points > maxElements) {
            // Use the new interval
            interval = nextInterval / (float) distanceScale;

            // Re-calc the start value
            start = (float) Math.floor(min / interval) * interval;
        }

        // Calculate intervals
        for (float i = start; i < max + interval; i+=interval) {
            labels.add(i);
        }

        return labels;
    }

	/**
	 * Returns only {start, interval}. Here start is rounded to the nearest multiple, not floored,
	 * so min 12 with interval 10 gives 10.
	 */
	public static Float[] getLabelsX(float min, float max, int maxGrids, boolean onlyIntegers) {
		Float[] values = new Float[2];
		
		float distance = max - min;
		int maxElements = maxGrids + 1;

		if(maxElements <= 0)
			maxElements = 1;

		// Calculate distance log in base 10 
		double powerOfDistance = Math.log10(distance);

		// Check if there is a need to expand by a power of 10 to find an interval
		double distanceScale = 1;
		if(!onlyIntegers && distance < 5) {
			distanceScale = Math.pow(10, Math.abs((int)powerOfDistance)+1);
			distance = (float) (distance * distanceScale);
		}

		// Calculate the interval needed for each element
		double maxElementsInterval = (double) distance/maxElements;

		float interval = Float.NaN;

		// Calculate all interval exponentials for each divisor
		float intervalExps[] = new float[IntervalDivisorsLen];

		// Interval power of 10
		int exppow = (int) Math.log10(maxElementsInterval);
		int maxExp = (int) Math.pow(10, exppow+1);

		// Interval power of 10
		for(int i=0; i<IntervalDivisorsLen; i++)	{
			intervalExps[i] = IntervalDivisors[i] * (float) Math.pow(10, exppow);
		}

		// Find interval container
		for(int i=0; i<IntervalDivisorsLen; i++) {
			if (maxElementsInterval <= intervalExps[i]) {
				interval = intervalExps[i];
				break;
			}
		}

		// When no divisor step fits, the next power of ten is used.
		if (Double.isNaN(interval)) {
			interval = maxExp;
		}

		interval = (float) (interval / distanceScale);

		if(interval == 0)
        {
            Log.e("XXX", "Warning: Interval is 0, set it at least to 0.1");
            interval = 0.1f;
        }

		// Round the start to the nearest multiple of the interval
		float start = (float) Math.floor(min/interval + 0.5) * interval;

		values[0] = start;
		values[1] = interval;

		return values; 
	}
	
	
	/**
	 * Pads each series' labels to abs(gridCountY) by continuing the spacing of the first two
	 * labels. Labels 0, 10, 20 with a grid count of 5 gain 30 and 40. Lists with fewer than two
	 * labels are left as they are.
	 */
	public static void adjustYRanges(List<DataSeries> dataSeriesList, int gridCountY) {
		for(DataSeries ds : dataSeriesList) {
			YDescription yDescription = ds.yDescription;
			int currentSize = yDescription.labels.size();
			if(currentSize < Math.abs(gridCountY) && currentSize > 1) {
				float interval = yDescription.labels.get(1) - yDescription.labels.get(0);
				float lastValue = yDescription.labels.get(currentSize-1);
				
				for(int i=0; i<Math.abs(gridCountY)-currentSize; i++) {
					yDescription.labels.add(lastValue+(i+1)*interval);
				}
			}
		}
	}
}
