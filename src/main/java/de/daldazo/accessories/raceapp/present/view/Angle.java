package de.daldazo.accessories.raceapp.present.view;

/**
 * Angle data class. Contains min and max values of acceleration-trigger points.
 */
public class Angle {

    /**
     * min..max is the value range; minAngle..maxAngle are the degrees it maps to, measured from
     * startAngle.
     */
    private float min;
    private float max;
    private float minAngle;
    private float maxAngle;
    private float startAngle;

    public Angle(){};

    /**
     * Creates Angle instance with all necessary attributes.
     * @param aMin Minimum acceleration value
     * @param aMax Maximum acceleration value
     * @param aMinAngle Minimum degrees for acceleration view which has to be rotated
     * @param aMaxAngle Maximum degrees for acceleration view which has to be rotated
     * @param aStartAngle Start degree of rotation which has to be rotated
     */
    public Angle(float aMin, float aMax, float aMinAngle, float aMaxAngle, float aStartAngle) {
        min = aMin;
        max = aMax;
        minAngle = aMinAngle;
        maxAngle = aMaxAngle;
        startAngle = aStartAngle;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setMinAngle(float minAngle) {
        this.minAngle = minAngle;
    }

    public void setMaxAngle(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    /**
     * All three branches reduce to minAngle + (maxAngle - minAngle) * fraction. Example: min 0,
     * max 160, angles 73 to 1, value 80 gives 37. Values outside min..max extrapolate, and min
     * equal to max yields Infinity or NaN.
     */
    public float getRotation(float value){
        float rotationInPercentage = (value - min)/(max - min);

        float rotation = 0;
        if (minAngle < 0 && maxAngle <= 0) {
            rotation = ((maxAngle - minAngle) * -1) * rotationInPercentage;
            rotation = minAngle - rotation;
        }

        if (minAngle < 0 && maxAngle > 0) {
            rotation = (maxAngle + (minAngle * -1)) * rotationInPercentage;
            rotation = minAngle + rotation;
        }

        // A minAngle of 0, or a positive minAngle with a negative maxAngle, matches no branch and
        // returns 0.
        if (minAngle > 0 && maxAngle >= 0) {
            rotation = (maxAngle - minAngle) * rotationInPercentage;
            rotation = minAngle + rotation;
        }

        return rotation;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    @Override
    public String toString() {
        return "Angle{" +
                "min=" + min +
                ", max=" + max +
                ", minAngle=" + minAngle +
                ", maxAngle=" + maxAngle +
                ", startAngle=" + startAngle +
                '}';
    }
}
