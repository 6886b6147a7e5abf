/*
 * Reads a GPS receiver's byte stream, works out whether it carries VBOX binary frames or NMEA text
 * sentences, and turns the data into Android Location updates for a GpsHandler. handleData must
 * run first: it stores the handler, sends a "gps" line to the device, scans input until a protocol
 * token appears, then hands the same stream to the matching read loop. Each read loop passes every
 * raw frame or line to the handler's data subscription before parsing it. NMEA parsing merges a
 * GGA and an RMC sentence with the same time into one pending fix held in instance fields, while
 * VBOX frames are decoded straight into a Location.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.protocol;

import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.TextUtils;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.CCLLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NmeaProtocol {
    /**
     * Used as the log tag and as the provider name of Locations built from NMEA sentences.
     */
    static final String TAG = "CCL";
    public static final String SIM_CMD = "SIMDTA";
    /**
     * Group 1 is the sentence body between '$' and '*', group 2 the optional two-digit uppercase
     * hex checksum. matches() is used on it, so a whole line must have this shape and must contain
     * '*' even when it has no checksum.
     */
    public static final Pattern patternNmea = Pattern.compile("\\$([^*$]*)\\*([0-9A-F][0-9A-F])?");
    /**
     * Group 1 takes the text up to the first comma, group 2 the rest.
     */
    public static final Pattern patternTS = Pattern.compile("(.*?),(.*)");
    /**
     * Marks the start of each VBOX frame; it also decides VBOX mode during protocol detection.
     */
    private final String VBOX_TOKEN = "$VBSPT$";
    /**
     * Its presence in the first bytes selects NMEA mode.
     */
    private final String NMEA_TOKEN = "$GPRMC";
    /**
     * Pending NMEA fix that GGA and RMC sentences fill in; null once it has been sent on or
     * dropped.
     */
    private Location fix = null;
    /**
     * UTC time field of the sentence that started the pending fix; null forces the next GGA or RMC
     * to start a new fix.
     */
    private String fixTime = null;
    /**
     * hasGGA and hasRMC record which sentence types have added to the current fix; the fix is sent
     * on once both are set.
     */
    private boolean hasGGA = false;
    private boolean hasRMC = false;
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Start of the current UTC day in epoch millis, used as the base for VBOX times given as time
     * since midnight; 0 means not yet computed.
     */
    private long timestampMidnight = 0;
    /**
     * Previous VBOX time since midnight; a smaller new value shows the day has rolled over.
     */
    private long lastTimestampSinceMidnight = 0;
    /**
     * Set by handleData; every read loop and parser calls it, so they depend on handleData running
     * first.
     */
    private GpsHandler gpsHandler;

    /**
     * Last provider status recorded by notifyStatusChanged. It starts at 0, which is
     * LocationProvider.OUT_OF_SERVICE, so the first GGA or active RMC records AVAILABLE.
     */
    private int mockStatus;

    /**
     * Result of protocol detection in handleData; UNSPECIFIED means no token was seen before the
     * loop ended.
     */
    public enum GPSProtocolType {
        UNSPECIFIED,
        NMEA,
        VBOX
    }

    /**
     * Blocks until the stream ends, the runner thread is interrupted, or detection finds no
     * protocol. If terminate is true on entry, nothing is read and no handler runs.
     */
    public void handleData(InputStream inputStream, OutputStream outputStream, GpsHandler gpsHandler, boolean terminate, Thread runner) throws Exception {
        this.gpsHandler = gpsHandler;
        // The "gps" line is written and flushed before any read; the output stream is not used
        // again afterwards.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream));
        out.write("gps");
        out.newLine();
        out.flush();

        // Detection reads chunks of up to 1024 bytes and stops at the first chunk containing
        // either token. That chunk is not passed on to the chosen handler, which starts with the
        // bytes read after it.
        GPSProtocolType protocolType = GPSProtocolType.UNSPECIFIED;
        byte[] buf = new byte[1024];
        while (!terminate &&
                !runner.isInterrupted() &&
                inputStream.read(buf, 0, 1024) != -1) {
            String data = new String(buf);
            if (data.contains(VBOX_TOKEN)) {
                protocolType = GPSProtocolType.VBOX;
                break;
            } else if (data.contains(NMEA_TOKEN)) {
                protocolType = GPSProtocolType.NMEA;
                break;
            }
        }

        // With UNSPECIFIED, the stream ended or the thread was interrupted before any token was
        // seen, and the method returns.
        switch (protocolType) {
            case NMEA:
                handleDataNmea(inputStream, terminate, runner);
                break;
            case VBOX:
                handleDataVBox(inputStream, terminate, runner);
                break;
            default:
                // nothing
                break;
        }
    }

    /**
     * Reassembles frames from arbitrary read chunks. A frame runs from one VBSPT token to the
     * next, so the final frame of the stream is only handled once the token after it arrives.
     */
    private void handleDataVBox(InputStream inputStream, boolean terminate, Thread runner) throws Exception {
        BufferedInputStream in = new BufferedInputStream(inputStream);
        // Holds received bytes not yet consumed as frames; at most 2048 bytes are kept.
        byte[] data = new byte[2048];
        int dataLen = 0;
        byte[] buffer = new byte[1024];
        // Each frame is copied into this 256-byte array, zero-filled first, so frames longer than
        // 256 bytes are cut short and shorter ones end in zero bytes.
        byte[] cmd = new byte[256];
        int len;
        while (!terminate && !runner.isInterrupted() && (len = in.read(buffer, 0, 1024)) != -1) {
            // Example: 1500 buffered bytes plus a 1024-byte read would exceed 2048, so the
            // buffered bytes are dropped and the new chunk starts at offset 0.
            if (dataLen + len > data.length) {
                // no complete frame within the buffered bytes, drop them
                dataLen = 0;
            }
            System.arraycopy(buffer, 0, data, dataLen, len);
            dataLen += len;
            boolean matched = false;
            int from = -1;
            // The bound keeps isMatch inside the valid bytes: for a 7-byte token and dataLen 100,
            // the last start checked is 93.
            for (int i = 0; i + VBOX_TOKEN.length() <= dataLen; i++) {
                if (isMatch(VBOX_TOKEN.getBytes(), data, i)) {
                    // The first token only marks a start; each later token closes the frame begun
                    // at the previous token.
                    if (from == -1) {
                        from = i;
                    } else {
                        Arrays.fill(cmd, (byte) 0);
                        System.arraycopy(data, from, cmd, 0, Math.min(i - from, cmd.length));
                        matched = true;

                        long ts = System.currentTimeMillis();
                        DataObjectUrl dataObjectUrl = new DataObjectUrl("CCL://GeoLocationStream");
                        // The raw frame, including its trailing zero bytes, goes to subscribers as
                        // a String before it is decoded.
                        DataObject dataObject = new DataObject(ts, gpsHandler.getDeviceUrl(), dataObjectUrl, new String(cmd), null, null);
                        gpsHandler.handleDataSubscription(dataObject);

                        parseVBSPT(ts, cmd);
                        // The closing token opens the next frame, so consecutive frames share
                        // their boundaries.
                        from = i;
                    }
                }
            }
            // Moves everything from the last token onward to the front so the unfinished frame can
            // grow with the next read. With no complete frame the bytes stay where they are.
            if (matched) {
                System.arraycopy(data, from, data, 0, dataLen - from);
                dataLen -= from;
            }
        }
    }

    /**
     * Compares pattern byte by byte with input starting at pos. It does no bounds check, so the
     * caller must ensure pos + pattern.length does not exceed input.length.
     */
    public static boolean isMatch(byte[] pattern, byte[] input, int pos) {
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] != input[pos + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the stream as text lines; readLine returns null at end of stream, which ends the
     * loop.
     */
    private void handleDataNmea(InputStream inputStream, boolean terminate, Thread runner) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String data;
        while (!terminate && !runner.isInterrupted() && (data = in.readLine()) != null) {
            long ts = System.currentTimeMillis();
            DataObjectUrl dataObjectUrl = new DataObjectUrl("CCL://GeoLocationStream");
            // Every line is published as it arrives, including lines that fail the pattern or
            // checksum check.
            DataObject dataObject = new DataObject(ts, gpsHandler.getDeviceUrl(), dataObjectUrl, data, null, null);
            gpsHandler.handleDataSubscription(dataObject);

            Matcher m = patternNmea.matcher(data);
            // Lines that fail either check are skipped silently. A number error inside a sentence
            // is logged and that line dropped, but fields already written into the pending fix
            // remain.
            if (m.matches() && isChecksumValid(m)) {
                try {
                    parseNMEASentence(ts, m);
                } catch (NumberFormatException e) {
                    CCLLogger.e(TAG, "Error while parsing NMEA sentence", e);
                }
            }
        }
    }

    /**
     * A sentence without a checksum is accepted. Otherwise the XOR of the body must equal it.
     */
    private static boolean isChecksumValid(Matcher m) {
        // Example: body "AB" gives 0x41 XOR 0x42 = 0x03, so checksum "03" passes.
        String sum = m.group(2);
        if (sum == null) {
            return true;
        }
        String body = m.group(1);
        int calc = 0;
        for (int i = 0; i < body.length(); i++) {
            calc ^= body.charAt(i);
        }
        return calc == Integer.parseInt(sum, 16);
    }

    /**
     * Decodes one VBSPT frame at fixed byte offsets, using the standard-channel flags word to
     * decide which fields are present. A Location is produced only when time, latitude and
     * longitude are all flagged and more than two satellites are reported.
     */
    private void parseVBSPT(long dataTS, byte[] data) {
        // Dumps the frame's signed byte values to standard output.
        printBytes(data);

        // Offsets up to 35 are read below; arrays shorter than 56 bytes return with no update.
        if (data.length < 56) {
            return;
        }

        int sat = 0;
        double lat = Double.NaN;
        double lon = Double.NaN;
        double alt = -1;
        float speed = -1;
        float course = -1;
        long timestamp = 0;
        int validCount = 0;

        // Bytes 8 to 11 form a big-endian flags word; each bit below enables one field.
        int stdCFlags = ((data[8] & 0xFF) << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);

        if ((stdCFlags & 0x1) != 0) { // Num satellites, Fix mode
            // The low seven bits of byte 17 hold the satellite count; bit 7 is read but not acted
            // on.
            sat = data[17] & 0x7F;
            if ((((data[17] & 0xFF) & 0x80) != 0)) { // 0: high res, 1: low res
            }
        }

        if ((stdCFlags & 0x2) != 0) { // UTC time
            // validCount is raised only by time, latitude and longitude, so validCount > 2 needs
            // all three flags.
            validCount++;
            // Three big-endian bytes count tens of milliseconds: bytes 0x00 0x0F 0xA0 give 4000,
            // which is 40000 ms or 40 s past midnight.
            long timestampSinceMidnight = (
                    ((data[18] & 0xFF) << 16)
                            | ((data[19] & 0xFF) << 8)
                            | (data[20] & 0xFF)
            ) * 10;
            // The day base is computed once, and again whenever the time since midnight goes
            // backwards, taking midnight from the phone's current UTC date.
            if (timestampMidnight == 0 || lastTimestampSinceMidnight > timestampSinceMidnight) {
                Calendar myCal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
                myCal.setTimeInMillis(System.currentTimeMillis());
                myCal.set(Calendar.HOUR_OF_DAY, 0);
                myCal.set(Calendar.HOUR, 0);
                myCal.set(Calendar.MINUTE, 0);
                myCal.set(Calendar.SECOND, 0);
                myCal.set(Calendar.MILLISECOND, 0);
                myCal.set(Calendar.AM_PM, 0);
                timestampMidnight = myCal.getTimeInMillis();
            }
            timestamp = timestampMidnight + timestampSinceMidnight;
            lastTimestampSinceMidnight = timestampSinceMidnight;
        }

        if ((stdCFlags & 0x4) != 0) { // Latitude
            validCount++;
            // A 32-bit big-endian value in units of 1/100000 minute: 3000000 / 100000 = 30
            // minutes, / 60 = 0.5 degrees.
            lat = ((((data[21] & 0xFF) << 24)
                    | ((data[22] & 0xFF) << 16)
                    | ((data[23] & 0xFF) << 8)
                    | (data[24] & 0xFF)
            )) / 100000.0 / 60.0;
        }

        if ((stdCFlags & 0x8) != 0) { // Longitude, negate to west
            validCount++;
            // Same scale as latitude, negated so that positive raw values become negative
            // longitudes.
            lon = -(double) (((data[25] & 0xFF) << 24)
                    | ((data[26] & 0xFF) << 16)
                    | ((data[27] & 0xFF) << 8)
                    | (data[28] & 0xFF)
            ) / 100000.0 / 60.0;
        }

        if ((stdCFlags & 0x10) != 0) { // Speed (knots).
            // Hundredths of a knot, then converted to m/s: 1000 gives 10 knots, about 5.14 m/s.
            speed = ((data[29] & 0xFF) << 8) | (data[30] & 0xFF);
            speed = speed / 100.0f * 0.5144445f;
        }

        if ((stdCFlags & 0x20) != 0) { // Heading/horizontal velocity
            // Hundredths of a degree: 9000 gives 90.0.
            course = ((data[31] & 0xFF) << 8) | (data[32] & 0xFF);
            course = course / 100.0f;
        }

        if ((stdCFlags & 0x40) != 0) { // Altitude
            // Three big-endian bytes in hundredths, so 12345 gives 123.45.
            alt = (((data[33] & 0xFF) << 16) | ((data[34] & 0xFF) << 8) | (data[35] & 0xFF)) / 100.0;
        }

        // FIXME: check if location valid
        if (validCount > 2 && sat > 2) {
            Location location = new Location("VBOX");
            // Satellite count maps to a fixed accuracy radius: 6 or more gives 3, 5 gives 10, 4
            // gives 60, and 3 gives 250.
            float accuracy = sat > 5 ? 3f : sat > 4 ? 10f : sat > 3 ? 60f : 250f;
            location.setAccuracy(accuracy);
            location.setAltitude(alt);
            location.setBearing(course);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setSpeed(speed);
            // The Location time is the device-reported UTC time, not the arrival time held in
            // dataTS.
            location.setTime(timestamp);
            gpsHandler.onLocationChanged(timestamp, location);
        }
    }

    /**
     * Maps each byte to its unsigned value, so -1 becomes 255 and 127 stays 127.
     */
    public int[] convert(byte[] buf) {
        int[] intArr = new int[buf.length];
        for (int i = 0; i < buf.length; i++) {
            intArr[i] = buf[i] & 0xff;
        }
        return intArr;
    }

    /**
     * Splits the sentence body on commas and handles it by type; only GGA and RMC change the
     * pending fix, while GSA, VTG and GLL fields are read past and discarded. A GGA followed by an
     * RMC with the same time yields one merged fix; when the times differ, each starts its own
     * fix.
     */
    private void parseNMEASentence(long dataTS, Matcher m) {
        String sentence = m.group(1);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(sentence);
        String command = splitter.next();
        if (command.equals("GPGGA")) {
            //	Global Positioning System Fix Data
            //	An example for the output of this OEM933 command is:
            //
            //	$GPGGA,170834,4124.8963,N,08151.6838,W,1,05,1.8,248.5,M,-32.5,M,,*75
            //
            //			1		2		3		4		5	6 7  8   9	10 11	12
            //			|			|		|			|	| |	 |	 |	   | |	   | |			|  |	 |
            //	$--GGA,hhmmss.ss,llll.ll,a,yyyyy.yy,a,x,xx,x.x,x.x,M,x.x,M,x.x,xxxx*hh
            //
            //	1)	Universal Time Coordinated (UTC)
            //	2)	Latitude
            //	3)	N or S (North or South)
            //	4)	Longitude
            //	5)	E or W (East or West)
            //	6)	GPS Quality Indicator,
            //			0 - fix not available,
            //			1 - GPS fix,
            //			2 - Differential GPS fix
            //			(values above 2 are 2.3 features)
            //	7)	Number of satellites in view, 00 - 12
            //  8)  Horizontal Dilution of precision
            //	9)	Antenna Altitude above/below mean sea level (geoid)
            //	10)	Units of antenna altitude, meters
            //	11)	Geoidal separation, the difference between the WGS-84 earth ellipsoid and mean sea level.
            //			-"-" means mean sea level below ellipsoid
            //	12)	Units of geoidal separation, meters
            //	13)	Age of differential GPS data, time in seconds since last SC104 type 1 or 9 update, null field when DGPS is not used
            //	14)	Differential reference station ID, 0000-1023
            //	15)	Checksum
            String time = splitter.next();//utc of position
            String lat = splitter.next();//latitude
            String latDir = splitter.next();//latitude direction North/South
            String lon = splitter.next();//longitude
            String lonDir = splitter.next();//longitude direction East/West
            splitter.next();// Quality: 0 = invalid, 1 = valid SPS, 2 = valid DGPS, 3 = valid PPS
            String nbSat = splitter.next();//number of satellites being tracked
            String hdop = splitter.next();
            String alt = splitter.next();//altitude
            splitter.next();//altitude units

            long updateTime = parseNmeaTime(time);
            // This clears fixTime and both flags, so the time comparison below is always true for
            // GGA and every GGA starts a new fix.
            notifyStatusChanged(LocationProvider.AVAILABLE, null, updateTime);
            if (!time.equals(fixTime)) {
                // Sends on any fix still pending from the previous sentence before replacing it;
                // notifyFix ignores a null fix.
                notifyFix(dataTS, fix);
                fix = new Location(TAG);
                fixTime = time;
                long fixTimestamp = System.currentTimeMillis();
                // A fix started by GGA carries the phone's clock time, whereas one started by RMC
                // carries the parsed NMEA time.
                fix.setTime(fixTimestamp);
            }
            if (!(lat == null || lat.equals(""))) {
                fix.setLatitude(parseNmeaLatitude(lat, latDir));
            }
            if (!(lon == null || lon.equals(""))) {
                fix.setLongitude(parseNmeaLongitude(lon, lonDir));
            }
            if (!(hdop == null || hdop.equals(""))) {
                float precision = 2;
                // HDOP is doubled to give the accuracy radius: HDOP 1.8 gives 3.6.
                fix.setAccuracy(Float.parseFloat(hdop) * precision);
            }
            if (!(alt == null || alt.equals(""))) {
                fix.setAltitude(Double.parseDouble(alt));
            }
            if (!(nbSat == null || nbSat.equals(""))) {
                Bundle extras = new Bundle();
                extras.putInt("satellites", Integer.parseInt(nbSat));
                fix.setExtras(extras);
            }
            hasGGA = true;
            // notifyStatusChanged has just cleared hasRMC, so this is false here; a GGA fix is
            // sent on later by a matching RMC or by the next sentence that starts a new fix.
            if (hasGGA && hasRMC) {
                notifyFix(dataTS, fix);
            }
        } else if (command.equals("GPRMC")) {
            //Recommend Minimum Specific GPS/TRANSIT Data
            //An example of the output can be seen here:
            //
            //$GPRMC,170834,A,4124.8963,N,08151.6838,W,000.0,360.0,080301,015.5,E*6F
            //
            //		1	  2 3		4	5	6	7	 8	   9	10	11 12
            //		|		|			|		|		|		|		|		|			|	 |			| |
            //$--RMC,hhmmss.ss,a,llll.ll,a,yyyyy.yy,a,x.x,x.x,ddmmyy,x.x,a*hh
            //
            //	1)	UTC Time
            //	2)	Status, V = Navigation receiver warning
            //	3)	Latitude
            //	4)	N or S
            //	5)	Longitude
            //	6)	E or W
            //	7)	Speed over ground, knots
            //	8)	Track made good, degrees true
            //	9)	Date, ddmmyy
            //	10)	Magnetic Variation, degrees
            //	11)	E or W
            //	12)	Checksum
            String time = splitter.next();//utc of position
            String status = splitter.next();//status
            String lat = splitter.next();//latitude
            String latDir = splitter.next();//latitude direction North/South
            String lon = splitter.next();//longitude
            String lonDir = splitter.next();//longitude direction East/West
            String speed = splitter.next();//Speed over ground in knots
            String bearing = splitter.next();//true course
            splitter.next();//date
            splitter.next();//magnetic variation
            splitter.next();//magnetic variation direction

            // Only status "A" updates the fix. The status check runs only when the status is not
            // already AVAILABLE, so a following RMC keeps fixTime and can merge with the preceding
            // GGA.
            if (!(status == null || status.equals("")) && status.equals("A")) {

                if (mockStatus != LocationProvider.AVAILABLE) {
                    long updateTime = parseNmeaTime(time);
                    notifyStatusChanged(LocationProvider.AVAILABLE, null, updateTime);
                }

                // An RMC with the same time as the pending GGA fix adds position, speed and
                // bearing to that fix instead of replacing it.
                if (!time.equals(fixTime)) {
                    notifyFix(dataTS, fix);
                    fix = new Location(TAG);
                    fixTime = time;
                    long fixTimestamp = parseNmeaTime(time);
                    fix.setTime(fixTimestamp);
                }
                if (!(lat == null || lat.equals(""))) {
                    fix.setLatitude(parseNmeaLatitude(lat, latDir));
                }
                if (!(lon == null || lon.equals(""))) {
                    fix.setLongitude(parseNmeaLongitude(lon, lonDir));
                }
                if (!(speed == null || speed.equals(""))) {
                    // RMC speed is in knots; "N" makes parseNmeaSpeed convert knots to m/s.
                    fix.setSpeed(parseNmeaSpeed(speed, "N"));
                }
                if (!(bearing == null || bearing.equals(""))) {
                    fix.setBearing(Float.parseFloat(bearing));
                }
                hasRMC = true;
                // True after a GGA with the same time, so the merged fix is sent on here and all
                // pending state is reset.
                if (hasGGA && hasRMC) {
                    notifyFix(dataTS, fix);
                }
            } else if (status.equals("V") && mockStatus != LocationProvider.TEMPORARILY_UNAVAILABLE) {
                long updateTime = parseNmeaTime(time);
                notifyStatusChanged(LocationProvider.TEMPORARILY_UNAVAILABLE, null, updateTime);
            }
        } else if (command.equals("GPGSA")) {
            //GPS DOP and active satellites
            //	The OEM933 GPGSA command is:
            //
            //	$GPGSA,A,3,29,07,17,08,05,28,15,,,,,,4.4,4.0,1.8*35
            //
            //		1 2  3  44444 44	55  5|	 6	|   7	|
            //		| |  |  |||| ||  |||| |  |		|		|
            //	$--GSA,a,x,xx,xx,xx,xx,xx,xx,xx,xx,xx,xx,xx,xx,x.x,x.x,x.x*hh
            //
            //	1)	Mode:
            //			M = Manual,
            //			A = Automatic
            //	2)	Fix Type:
            //			1 = Fix not available,
            //			2 = 2D fix,
            //			3 = 3D fix
            //	3-14)	PRN numbers, 01 to 32 for active satellites
            //	15)	Position Dilution of Precision: 99.9 = High, 1.0 =	Excellent
            //	16)	Horizontal Dilution of Precision: 99.9 = High, 1.0 =	Excellent
            //	17)	Vertical Dilution of Precision: 99.9 = High, 1.0 =	Excellent
            //	18)	Checksum
            splitter.next();
            String fixType = splitter.next();
            // The twelve satellite ID fields are skipped unless the fix type is "1"; none of the
            // values are kept.
            for (int i = 0; i < 12; i++) {
                if (!"1".equals(fixType)) {
                    splitter.next();
                } else {
                    break;
                }
            }
            splitter.next();//pdop
            splitter.next();//hdop
            splitter.next();//vdop
        } else if (command.equals("GPVTG")) {
            splitter.next();// track, degrees true
            splitter.next();// T: unit ok
            splitter.next();// track, degrees
            splitter.next();// magnetic
            splitter.next();// speed, knots
            splitter.next();// knots: unit ok
            splitter.next();// speed, km/h
            splitter.next();// N: unit ok
        } else if (command.equals("GPGLL")) {
            splitter.next();// Latitude
            splitter.next();// N=north or S=south
            splitter.next();// Longitude
            splitter.next();// E=east or W=west
            splitter.next();// UTC of position
            splitter.next();// Data status: V=navigation receiver warning
        }
    }

    /**
     * Clears the merge state on every call, and sends on and releases the pending fix only when
     * the given fix is non-null.
     */
    private void notifyFix(long ts, Location fix) {
        fixTime = null;
        hasGGA = false;
        hasRMC = false;
        if (fix != null) {
            gpsHandler.onLocationChanged(ts, fix);
            this.fix = null;
        }
    }

    /**
     * Every call resets the merge state. Only a real status change drops the pending fix without
     * sending it and records the new status; extras and updateTime are not used here.
     */
    private void notifyStatusChanged(int status, Bundle extras, long updateTime) {
        fixTime = null;
        hasGGA = false;
        hasRMC = false;
        if (mockStatus != status) {
            fix = null;
            mockStatus = status;
        }
    }

    /**
     * Converts ddmm.mmmm to signed decimal degrees: "4124.8963" with "N" gives 41 + 0.248963 / 0.6
     * = about 41.4149. A missing field or a direction other than N or S yields 0.
     */
    public double parseNmeaLatitude(String lat, String orientation) {
        double latitude = 0;
        if (lat != null
                && orientation != null
                && !lat.equals("")
                && !orientation.equals("")) {
            double temp1 = Double.parseDouble(lat);
            double temp2 = Math.floor(temp1 / 100);
            // The fractional part of temp1 / 100 is minutes / 100, so dividing by 0.6 gives
            // minutes / 60.
            double temp3 = ((temp1 / 100) - temp2) / .6;
            if (orientation.equals("S")) {
                latitude = -(temp2 + temp3);
            } else if (orientation.equals("N")) {
                latitude = temp2 + temp3;
            }
        }
        return latitude;
    }

    /**
     * Same conversion as latitude for dddmm.mmmm: "08151.6838" with "W" gives about -81.8614. A
     * missing field or a direction other than E or W yields 0.
     */
    public double parseNmeaLongitude(String lon, String orientation) {
        double longitude = 0;
        if (lon != null
                && orientation != null
                && !lon.equals("")
                && !orientation.equals("")) {
            double temp1 = Double.parseDouble(lon);
            double temp2 = Math.floor(temp1 / 100);
            double temp3 = ((temp1 / 100) - temp2) / .6;
            if (orientation.equals("W")) {
                longitude = -(temp2 + temp3);
            } else if (orientation.equals("E")) {
                longitude = temp2 + temp3;
            }
        }
        return longitude;
    }

    /**
     * Returns m/s. "K" treats the value as km/h and divides by 3.6; "N" treats it as knots: 10
     * knots gives 10 / 3.6 * 1.852 = about 5.14. Any other unit or an empty value yields 0.
     */
    public float parseNmeaSpeed(String speed, String metric) {
        float meterSpeed = 0;
        if (speed != null
                && metric != null
                && !speed.equals("")
                && !metric.equals("")) {
            float temp1 = Float.parseFloat(speed) / 3.6f;
            if (metric.equals("K")) {
                meterSpeed = temp1;
            } else if (metric.equals("N")) {
                final float kPHInANotOfSpeed = 1.852f;
                meterSpeed = temp1 * kPHInANotOfSpeed;
            }
        }
        return meterSpeed;
    }

    /**
     * Turns an hhmmss.ss UTC time into epoch millis on whichever day puts it within 12 hours of
     * now. On a parse or number error it logs and returns 0.
     */
    public long parseNmeaTime(String time) {
        long timestamp = 0;

        // utc time	 hhmmss.ss
        SimpleDateFormat fmt = new SimpleDateFormat("HHmmss.SSS");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (time != null && time.length() > 0) {
            try {
                long now = System.currentTimeMillis();
                // Rounds now down to the start of the current UTC day.
                long today = now - (now % (1000 * 60 * 60 * 24));

                // 012345.678 format
                long temp1 = fmt.parse(String.format((Locale) null, "%010.3f", Double.parseDouble(time))).getTime();
                long temp2 = today + temp1;
                long dtp = temp2 - now;

                // Example: at 23:50 UTC, time "000010" lands almost 24 hours in the past, so it
                // moves forward one day.
                if (dtp > 1000 * 60 * 60 * 12) {
                    // more than 12 hours in future -> yesterday
                    timestamp = temp2 - 1000 * 60 * 60 * 24;
                } else if (now - temp2 > 1000 * 60 * 60 * 12) {
                    // more than 12 hours in past -> tomorrow
                    timestamp = temp2 + 1000 * 60 * 60 * 24;
                } else {
                    // within 12 hours before or after now
                    timestamp = temp2;
                }
            } catch (ParseException e) {
                CCLLogger.e(TAG, "Error while parsing NMEA time", e);
            } catch (NumberFormatException ne) {
                CCLLogger.e(TAG, "Error while parsing NMEA time", ne);
            }
        }
        return timestamp;
    }

    /**
     * True for any String containing one of the five sentence tags or SIM_CMD anywhere in it;
     * every other object returns false.
     */
    public boolean canHandle(Object data) {
        if (data instanceof String) {
            String s = (String) data;
            if (s.contains("GPGGA")
                    || s.contains("GPRMC")
                    || s.contains("GPGSA")
                    || s.contains("GPVTG")
                    || s.contains("GPGLL")
                    || s.contains(SIM_CMD)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the signed value of each byte to standard output on a single line.
     */
    public static void printBytes(byte[] array) {
        System.out.print("printBytes: ");
        for (int k = 0; k < array.length; k++) {
            System.out.print(" " + (int) array[k]);
        }
        System.out.println();
    }
}
