package de.daldazo.accessories.raceapp.module;

import android.location.Location;

import de.daldazo.accessories.raceapp.exception.TrackException;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.volatiles.Marker;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.CCLUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.CargateHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.util.ArrayList;
import java.util.List;

/**
 *         This class manage Laps taking GPS informations
 */

public class LapManager
{
    /**
     * class const
     */
    private static final String TAG = LapManager.class.getSimpleName();
    // distance the counter has to advance before the same marker may match again
    public static final double  MATCHING_MIN_DIST_ONSAMEMARKER = 150f;


    public Track                _track;
    public boolean              _inLap;
    public Marker               _lockedMarker;
    private Marker              _trackMarkerStart;
    private Marker              _startedSector;
    private DataObject          _lapTriggerStart;
    public ILapManagerDelegate  _delegate;


    private Location            _currentLocation;   // CURRENT LOCATION
    private DataObject          _matchedDataObject;
    private Marker              _matchedTrackMarker;
    private Marker              _lastMatchedTrackMarker;
    private boolean             _currentMarkerLocked;
    private double              _lastMatchedDistanceCounter;
    //store of gpsData from last update()
    private DataObject          _prevDataObject;
    private DataObject          _prevPrevDataObject;
    //used to find a location between a Track/Start marker
    private List<LapManagerMatcher> _trackMarkerMatcher;


    /**
     * Constructor
     *
     * @param delegate - ILapManagerDelegate
     */
    public LapManager(ILapManagerDelegate delegate)
    {
        this._delegate = delegate;
    }


    /**
     * Use this method to set a new Track
     *
     * @param track      - Track
     * @param skipStart  - false to immediately start track catching.
     * @throws TrackException
     */
    public void setTrack(Track track, boolean skipStart) throws TrackException
    {
        DataObject dataObject;

        //
        // setup
        if (track == null)
        {
            throw new TrackException("Track is null, no track marker defined");
        }

        // init tracks markers
        track.populateMarkerList();
        // populateMarkerList fills trackMarkerList first, so an empty check before it would always
        // fail; a track without markers is rejected here, before any state of this instance is
        // touched.
        if (track.trackMarkerList.isEmpty())
        {
            throw new TrackException("no track marker defined");
        }
        // All markers are scanned, so if several are of type START the last one in list order
        // becomes the start marker.
        for (Marker m : track.trackMarkerList)
        {
            if (m.type == Marker.MarkerType.START)
            {
                this._trackMarkerStart = m;
            }
        }
        this._track = track;
        // syncTrackWithMatcher only compares list sizes and appends, so the old matchers are
        // dropped here; otherwise a new track with the same marker count would keep matchers built
        // from the old marker locations.
        this._trackMarkerMatcher = null;


        //
        // create location list for gps tracking
        // resume gps locations to keep driver session
        if (skipStart)
        {
            // With skipStart there is no predecessor fix, so the first location after this has
            // nothing earlier to interpolate against.
            dataObject = null;
        }
        else
        {
            dataObject = CarConnectManager.getInstance().getPreviousCachedDataObject(URLGeoLocation);
        }
        if (dataObject != null && dataObject.getObjectValue() != null)
        {
            Location locationTmp = (Location) dataObject.getObjectValue();
            dataObject.setObjectValue(locationTmp);
        }
        this._prevDataObject = dataObject;
        this._prevPrevDataObject = null;


        //
        // Setup all matching markers
        syncTrackWithMatcher();


        //
        // reset matching markers
        reset();


        // log data
        dataObject = CarConnectManager.getInstance().getCachedDataObject(URLGeoLocation);
        if (dataObject != null && dataObject.getObjectValue() != null)
        {
            Location locationTmp = (Location) dataObject.getObjectValue();
            dataObject.setObjectValue(locationTmp);
            AppLogger.d(TAG, String.format("LAP MANAGER init skipStart:%b dist from start:%.3f",
                    skipStart, ((Location) dataObject.getObjectValue()).distanceTo(this._trackMarkerStart.location)));
            AppLogger.d(TAG, "      gps 1: " +
                    (this._prevDataObject != null ? this._prevDataObject.toString() : "null"));
            AppLogger.d(TAG, "      gps 2: " +
                    (dataObject != null ? dataObject.toString() : "null"));
        }

        // match gps data to track marker
        if (!skipStart)
        {
            // check start marker to ensure correct sector
            setCurrentLocation(this._prevDataObject);
            // The previous cached fix is fed first so every matcher already holds a delta and the
            // previous fix is the interpolation base; a start line crossed between the two cached
            // fixes is then detected right away.
            setCurrentLocation(dataObject);
        }

    }


    /**
     * Reset all caught data
     */
    public void reset()
    {
        this._matchedTrackMarker = null;
        this._matchedDataObject = null;
        this._startedSector = null;
        this._inLap = false;
        this._lapTriggerStart = null;
        this._currentMarkerLocked = false;
        // Matchers lose their last delta, so every marker needs two new fixes before it can report
        // a crossing. _lastMatchedTrackMarker and _lastMatchedDistanceCounter are kept.
        disableAllTrackMarkerMatching();
    }


    /**
     * Clean up the lap manager
     */
    public void finish()
    {
        disableAllTrackMarkerMatching();
        if (this._trackMarkerMatcher != null)
        {
            // The list is emptied but stays non-null, so a later sync sees a size difference and
            // rebuilds all matchers.
            this._trackMarkerMatcher.clear();
        }
        this._matchedTrackMarker = null;
        this._delegate = null;
    }


    /**
     * check current location and trigger where on the track we are
     */
    private void startLap()
    {
        // distance to start has matched
        try
        {
            // finish sector if in lap
            if (this._inLap)
            {
                // The finish of the running lap is stamped 1 ms before the new start, so the two
                // events keep distinct, ordered times; a match at 10000 gives finish 9999 and
                // start 10000.
                long timestamp = this._matchedDataObject.getTimestamp() - ONE_MILLI_SEC;
                DataObject lapTriggerData = CCLUtils.copyDataObject(this._matchedDataObject, timestamp);
                // Sector finish is reported before lap finish, both with the same timestamp and
                // data copy.
                this._delegate.hasFinishedSectorAt(timestamp, this._matchedTrackMarker, lapTriggerData);
                this._delegate.hasFinishedLapAt(timestamp, this._matchedTrackMarker, lapTriggerData);
            }

            // start next lap
            this._delegate.hasStartedLapAt(this._matchedDataObject.getTimestamp(), this._matchedTrackMarker, this._matchedDataObject);

            // Only reached when all delegate calls succeeded; after an exception the lap state
            // stays as it was.
            this._startedSector = this._matchedTrackMarker;
            this._inLap = true;
        }
        catch (Exception e)
        {
            AppLogger.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Check if the current location data matches the track marker. The marker
     * has to be passed within the maximum distance and in the same direction;
     * a matched marker stays locked until the distance counter has advanced.
     *
     * @param trackMarker -
     * @param current     -
     * @return true is Markers has been matched
     */
    private boolean checkForMatchingTrackMarker(Marker trackMarker, DataObject current)
    {
        //
        // leave if nothing is right
        if (trackMarker == null)
        {
            return false;
        }
        Location locationCurrent = (Location) current.getObjectValue();
        // Fixes with a NaN or infinite bearing return before the matcher update, so they never
        // change its delta history.
        if (locationCurrent == null ||
                Float.isInfinite(locationCurrent.getBearing()) || Float.isNaN(locationCurrent.getBearing()))
        {
            return false;
        }


        //
        // get matcher
        LapManagerMatcher lmm = trackMarkerMatcherForTrackMarker(trackMarker);
        if (lmm == null)
        {
            return false;
        }
        // Every marker's matcher is updated on every valid fix, whatever the distance, so its last
        // delta always comes from the previous fix.
        lmm.updateLocation(locationCurrent);


        //
        // get distance to track marker
        double distance = locationCurrent.distanceTo(trackMarker.location);
        AppLogger.d(TAG, String.format("Distance %f to Marker %s.", distance, trackMarker.getType()));


        //
        // get the chance to match
        if (this._matchedTrackMarker == null && distance < MATCHING_MARKER_MAXDIST && lmm.hasPassed())
        {
            AppLogger.d(TAG, "...matches...");
            // Only one marker is matched at a time; the first one in list order that is within 100
            // m and whose line was just crossed wins, and it stays matched until it is cleared
            // below.
            this._matchedTrackMarker = trackMarker;
            AppLogger.d(TAG, String.format("matching %s", this._matchedTrackMarker.getType()));
        }


        //
        // matched Marker found
        if (!trackMarker.equals(this._matchedTrackMarker))
        {
            // While another marker is matched, this one never matches, even if it is crossed.
            return false;
        }

        // skip if a matching is in progress or needs to finish
        if (this._matchedTrackMarker == this._lastMatchedTrackMarker && this._currentMarkerLocked)
        {
            AppLogger.d(TAG, String.format("already handled Marker %s", trackMarker.type.toString()));
            AppLogger.d(TAG, String.format("distance of dataObject %f", current.getDoubleValue()));
            // The lock is released once the counter has moved more than 150 past the counter at
            // match time, e.g. matched at 1200 and released above 1350. The release call still
            // returns false, so the next match needs a later fix.
            if (current.getDoubleValue() > this._lastMatchedDistanceCounter + MATCHING_MIN_DIST_ONSAMEMARKER)
            {
                AppLogger.d(TAG, String.format("removing lock from marker %s", trackMarker.type.toString()));
                this._matchedTrackMarker = null;
                this._matchedDataObject = null;
                this._currentMarkerLocked = false;
            }
            return false;
        }


        //
        // Marker match now
        if (((Location) current.getObjectValue()).distanceTo(trackMarker.location) < 1f)
        {
            // closer than 1 meter: take the matched location
            this._matchedDataObject = current;
            AppLogger.d(TAG, String.format("matched excactly %d", this._matchedDataObject.getTimestamp()));
        }
        else
        {
            // Otherwise return the interpolated dataObject between two locations
            this._matchedDataObject = CCLUtils.interpolateDataObjectWithLoc1(this._prevDataObject, current, trackMarker.location);
            AppLogger.d(TAG, String.format("matched OK %d", this._matchedDataObject.getTimestamp()));
        }


        //
        // test heading
        if (!testSameDirection((Location) current.getObjectValue(), trackMarker.location))
        {
            AppLogger.d(TAG, String.format("LM: DIRECTION missmatch me:%.1f tm:%.1f", ((Location) current.getObjectValue()).getBearing(), trackMarker.location.getBearing()));
            // A heading mismatch clears the whole match, so another marker may be matched on a
            // later fix.
            this._currentMarkerLocked = false;
            this._matchedDataObject = null;
            this._matchedTrackMarker = null;
            return false;
        }


        //
        // start mark match
        this._currentMarkerLocked = true;
        this._lastMatchedTrackMarker = this._matchedTrackMarker;
        // The counter comes from the matched data, which may be interpolated, not from the raw
        // fix.
        this._lastMatchedDistanceCounter = this._matchedDataObject.getDoubleValue();
        return true;
    }


    /**
     * Test the heading
     *
     * @param loc1 - first location
     * @param loc2 - second location
     * @return true if heading diff is lower than 90 degree.
     */
    private boolean testSameDirection(Location loc1, Location loc2)
    {
        // skip if no valid direction is there, maybe a missed heading
        if (!(testValidDirection(loc1) && testValidDirection(loc2)))
        {
            // A fix or marker without a bearing never passes the test, so markers without a
            // bearing can never match.
            return false;
        }

        // test heading diff
        double directionDiff = Math.abs(loc1.getBearing() - loc2.getBearing());
        // Wrap-around is handled by the upper bound: 350° against 10° gives a difference of 340,
        // which counts as the same direction.
        return (directionDiff < 90 || directionDiff > 270);
    }


    /**
     * Test if the location has valid heading info.
     *
     * @param loc - the location
     * @return true if the location has a valid heading.
     */
    private boolean testValidDirection(Location loc)
    {
        return (loc != null && loc.hasBearing());
    }


    /**
     * disableAllTrackMarkerMatching
     */
    private void disableAllTrackMarkerMatching()
    {
        if (this._trackMarkerMatcher != null)
        {
            for (LapManagerMatcher mi : this._trackMarkerMatcher)
            {
                mi.invalidate();
            }
        }
    }


    /**
     * Get the matcher for the track marker.
     *
     * @param tm - tracker marker
     * @return match if not null
     */
    private LapManagerMatcher trackMarkerMatcherForTrackMarker(Marker tm)
    {
        syncTrackWithMatcher();
        int n = -1;
        boolean match = false;
        for (Marker tmm : this._track.trackMarkerList)
        {
            n += 1;
            // Matchers are kept by position in trackMarkerList, so the list order must not change
            // once matchers exist; equal markers share the first one's matcher.
            if (tmm.equals(tm))
            {
                match = true;
                break;
            }
        }

        return (match ? this._trackMarkerMatcher.get(n) : null);
    }


    /**
     * Synchronize the track marker matcher via locations.
     */
    private void syncTrackWithMatcher()
    {
        // Only the counts are compared; matchers are appended for new trailing markers, and
        // existing ones are kept by position.
        if (this._track.trackMarkerList.toArray().length !=
                (this._trackMarkerMatcher == null ? 0 : this._trackMarkerMatcher.toArray().length))
        {
            if (this._trackMarkerMatcher == null)
            {
                this._trackMarkerMatcher = new ArrayList<LapManagerMatcher>();
            }
            int n = -1;
            for (Marker tm : this._track.trackMarkerList)
            {
                n += 1;
                if (this._trackMarkerMatcher.size() <= n)
                {
                    this._trackMarkerMatcher.add(new LapManagerMatcher(tm.location));
                }
            }
        }
    }


    /**
     * Method to return the current distance via GPS or Logbox.
     *
     * @return the current distance.
     */
    public Double getCurrentDistance()
    {
        // open Device for check GPS Data
        // but first check the device and its handler. Otherwise a null pointer will be thrown
        Double distance = null;
        Device gpsDevice = ConnectionManager.getInstance().getGpsDevice();
        // GPS is preferred when it is connected and its handler is a GpsHandler; the logbox is
        // used only when GPS fails these checks.
        if (gpsDevice != null && gpsDevice.getDeviceHandler() != null && ConnectionManager.getInstance().isGpsConnected(false)
                && gpsDevice.getDeviceHandler() instanceof GpsHandler)
        {
            distance = GpsHandler.getCurrentDistance();
        }

        else
        {
            Device logboxDevice = ConnectionManager.getInstance().getLogBoxDevice();
            if(ConnectionManager.getInstance().isLogBoxConnected() && logboxDevice != null && logboxDevice.getDeviceHandler() != null
               && logboxDevice.getDeviceHandler() instanceof CargateHandler)
            {
                distance = ((CargateHandler) logboxDevice.getDeviceHandler()).getDistance();
            }
            else
            {
                // -1 means neither source can deliver a distance.
                distance = -1.0d;
            }
        }
        return distance;
    }


    /**
     * Method to return current location.
     *
     * @return _currentLocation or null.
     */
    public Location getCurrentLocation()
    {
        return this._currentLocation;
    }


    /**
     * Set the current location.
     *
     * @param dataObject - the data object
     */
    public void setCurrentLocation(DataObject dataObject)
    {
        //
        // the set vars
        if (dataObject == null || !(dataObject.getUrl().equalsSignal("GeoLocation")) || dataObject.getObjectValue() == null)
        {
            return;
        }
        Location location = (dataObject.getObjectValue() instanceof Location ?
                (Location) dataObject.getObjectValue() : GpsHandler.sentenceToLocation((String) dataObject.getObjectValue()));
        // Stored even without a track, so getCurrentLocation works before setTrack.
        this._currentLocation = location;

        // skip if no track?!
        if (this._track == null)
        {
            return;
        }


        dataObject.setObjectValue(location);

        //
        // track all track markers
        for (Marker tm : this._track.trackMarkerList)
        {
            // Markers are checked in list order, and the loop keeps running after an event, so the
            // remaining matchers still get this fix.
            if (!checkForMatchingTrackMarker(tm, dataObject))
            {
                continue;
            }

            // if this marker is locked, skip
            if (tm == this._lockedMarker)
            {
                this._lockedMarker = null;
                this._prevPrevDataObject = this._prevDataObject;
                this._prevDataObject = dataObject;
                return;
            }

            // finish marker event
            long timestamp = this._matchedDataObject.getTimestamp() - ONE_MILLI_SEC;
            switch (tm.type)
            {
            case START:
                startLap();
                break;

            // Here the sector ends 1 ms before the match and the lap ends at the exact match time;
            // any other marker type raises no event but still holds the match and lock.
            case DISTANZ_FINISH:
                this._startedSector = null;
                if (this._inLap)
                {
                    this._delegate.hasFinishedSectorAt(timestamp, this._matchedTrackMarker,
                            CCLUtils.copyDataObject(this._matchedDataObject, timestamp));
                    this._delegate.hasFinishedLapAt(this._matchedDataObject.getTimestamp(),
                            this._matchedTrackMarker, this._matchedDataObject);
                    this._inLap = false;
                }
                break;
            }
        }


        //
        // append the current location
        this._prevPrevDataObject = this._prevDataObject;
        // Kept as the predecessor for the next fix's interpolation.
        this._prevDataObject = CCLUtils.copyDataObject(dataObject, dataObject.getTimestamp());
    }


    /**
     * Set the lap flag.
     *
     * @param inLap - the lap flag.
     */
    public void setInLap(boolean inLap)
    {
        this._inLap = inLap;
    }


    private final long       ONE_MILLI_SEC            = 1;
    /**
     * Radius in meters within which a crossing may count as a match.
     */
    private final double     MATCHING_MARKER_MAXDIST = 100d;// meters
    private DataObjectUrl URLGeoLocation         = new DataObjectUrl("CCL://GeoLocation");

}
