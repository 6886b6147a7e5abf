package de.daldazo.accessories.raceapp.module;

import android.location.Location;

import de.daldazo.accessories.raceapp.utils.AppLogger;

/*
 * a possible solution could be to check for a fully "U-component" change
 * meaning whenever the difference to track was negative (U shape down)
 * and is positive (U shape up) one can assume that we were on the matching location
 * 
 */
class LapManagerMatcher
{
    /**
     * Detects when consecutive fixes cross the marker: the sign of delta flips between two
     * updates.
     */
    private static final String TAG = LapManagerMatcher.class.getSimpleName();
    private double delta;
    private double lastDelta;
    private Location location;
    private final Location markerLocation;
    private final double gradient;
    private final boolean evalLatY;


    /**
     * constructor of matcher
     *
     * @param loc - Location
     */
    public LapManagerMatcher(Location loc)
    {
        //
        // store marker
        this.markerLocation = loc;


        //
        // is assumed to be north or south -> then y axis evaluation otherwise the x axis
        this.evalLatY =
                ((loc.getBearing() > 315) || (loc.getBearing() < 45) ||
                (loc.getBearing() > 135 && loc.getBearing() < 225));


        //
        // gradient
        this.gradient = Math.tan(this.markerLocation.getBearing()*Math.PI/180.0);


        // invalidate all
        invalidate();
    }


    /**
     * invalidate()
     */
    public void invalidate()
    {
        this.location = null;
        // A lastDelta of 0 means no history. delta is cleared too, so the next update starts
        // without history.
        this.delta = 0.0d;
        this.lastDelta = 0.0d;
    }


    /**
     * to string
     */
    @Override
    public String toString()
    {
        return this.markerLocation.toString();
    }


    /**
     * Update the Location
     * @param loc - the location
     */
    public void updateLocation(Location loc)
    {
        //
        // preserve last delta and store the current delta for the current location
        this.lastDelta = this.delta;
        this.location = loc;
        if (this.evalLatY)
        {
            // assumed to be north
            double y = this.gradient*(this.location.getLatitude() - this.markerLocation.getLatitude())
                    +this.markerLocation.getLatitude();
            // This equals (gradient − 1) × (lat − marker lat), so the sign flips when a fix moves
            // across the marker's latitude.
            this.delta = y - loc.getLatitude();
        }
        else
        {
            // assumed to be east or west
            double x = this.gradient*(this.location.getLongitude() - this.markerLocation.getLongitude())
                    + this.markerLocation.getLongitude();
            this.delta = x - loc.getLongitude();
        }
        return;
    }


    /**
     * Test the marker and the current location for a hit.
     *
     * @return true if the delta has been passed the marker location
     */
    public boolean hasPassed()
    {
        boolean hasMatched = false;

        // anything matched?
        if (this.lastDelta != 0 && this.location != null)
        {
            // check for signum change
            if (Math.signum(this.delta) != Math.signum(this.lastDelta))
            {
                hasMatched = true;
            }
        }

        // log this case
        AppLogger.d("LapManager",
                String.format("Matcher: %f %f distMarker:%.1fm, result: %b", this.delta,
                        this.lastDelta,
                        this.markerLocation.distanceTo(this.location), hasMatched));

        return hasMatched;
    }
}
