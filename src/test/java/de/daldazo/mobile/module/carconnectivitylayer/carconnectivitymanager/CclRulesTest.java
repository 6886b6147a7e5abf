/*
 * Runs under Robolectric and checks the GPS sentence parser and device URL parsing.
 * nmeaSentenceKinds feeds tables of checksummed NMEA sentences through NmeaProtocol.handleData for
 * a gps device. Two CarConnectManager subscriptions collect what it publishes, and the test checks
 * how many fixes and raw stream objects appear and the fields of the resulting Location.
 * nmeaChecksumAndBadSentences tests the sentence pattern and the parse helpers one at a time.
 * deviceUrlValidation compares each DeviceUrl's printed fields against a space-separated expected
 * row.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager;

import static org.junit.Assert.*;

import android.location.Location;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.protocol.NmeaProtocol;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.exception.DeviceNotSupportedException;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CclRulesTest {
    /**
     * Latitude 4124.8963 N is 41 + 24.8963/60 = 41.41494 and longitude 08151.6838 W is -(81 +
     * 51.6838/60) = -81.86140, the values the table expects. GGA also supplies 05 satellites, HDOP
     * 1.8 and altitude 248.5.
     */
    static final String GGA = "GPGGA,170834,4124.8963,N,08151.6838,W,1,05,1.8,248.5,M,-32.5,M,,";
    /**
     * RMC supplies status A, 010.0 knots (10 × 0.51444 = 5.1444 m/s, as asserted below) and
     * bearing 054.7.
     */
    static final String RMC = "GPRMC,170834,A,4124.8963,N,08151.6838,W,010.0,054.7,080301,015.5,E";

    /** A sentence with its checksum: the XOR of the characters between '$' and '*'. */
    static String nmea(String body) {
        // Two characters give a worked example: for body "AB", 0x41 ^ 0x42 = 0x03, so the result
        // is "$AB*03" with two upper-case hex digits.
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    @Test
    public void nmeaSentenceKinds() throws Exception {
        // The replacements are made before nmea() is called, so the checksum covers the southern
        // and eastern body. Each template has one 'N' and one ",W,", so only the hemispheres
        // change and the expected signs flip.
        String south = nmea(GGA.replace('N', 'S').replace(",W,", ",E,")), southRmc = nmea(RMC.replace('N', 'S').replace(",W,", ",E,"));
        // Each row holds the sentences to feed, then the expected latitude and longitude, with
        // null meaning no fix should be published. Row two surrounds the pair with GSA, VTG and
        // GLL sentences and still expects one fix. Row four makes RMC void (V) and row five pairs
        // RMC with a non-sentence; both expect none.
        Object[][] table = {
                {new String[]{nmea(GGA), nmea(RMC)}, 41.41494, -81.86140},
                {new String[]{nmea(GGA), nmea("GPGSA,A,3,29,07,17,08,05,28,15,,,,,,4.4,4.0,1.8"),
                        nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K"), nmea("GPGLL,4124.8963,N,08151.6838,W,170834,A"), nmea(RMC)}, 41.41494, -81.86140},
                {new String[]{south, southRmc}, -41.41494, 81.86140},
                {new String[]{nmea(GGA), nmea(RMC.replace(",A,", ",V,"))}, null, null},
                {new String[]{nmea(RMC), "garbage"}, null, null},
        };
        Device device = Device.getInstance("gps://00:00:00:00:00:0A");
        List<DataObject> fixes = new ArrayList<>(), raw = new ArrayList<>();
        // Both subscriptions last for the whole loop, so the lists are cleared at the start of
        // each row.
        IDataSubscription a = fixes::add, b = raw::add;
        CarConnectManager.getInstance().subscribeDataListener(a, "GeoLocation");
        CarConnectManager.getInstance().subscribeDataListener(b, "GeoLocationStream");
        for (Object[] row : table) {
            fixes.clear();
            raw.clear();
            String[] lines = (String[]) row[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The input opens with "$GPRMC" padded with spaces to 1024 characters, and the first
            // sentence follows with no line break. The raw count asserted below is still one per
            // sentence, so this prefix must publish nothing extra.
            String in = String.format("%-1024s", "$GPRMC") + String.join("\r\n", lines) + "\r\n";
            new NmeaProtocol().handleData(new ByteArrayInputStream(in.getBytes()), out, (GpsHandler) device.getDeviceHandler(), false, Thread.currentThread());
            // Each run writes exactly "gps\n" to the output stream.
            assertEquals("gps\n", out.toString());
            assertEquals(row[1] == null ? 0 : 1, fixes.size());
            // Every line, even "garbage", yields one stream object, and each fix adds one more.
            // Row two, for example, gives 5 + 1 = 6.
            assertEquals(lines.length + fixes.size(), raw.size());
            if (row[1] == null) continue;
            Location fix = (Location) fixes.get(0).getObjectValue();
            assertEquals((double) row[1], fix.getLatitude(), 1e-5);
            assertEquals((double) row[2], fix.getLongitude(), 1e-5);
            assertEquals(248.5, fix.getAltitude(), 1e-9);
            // 3.6 is twice the HDOP of 1.8.
            assertEquals(3.6f, fix.getAccuracy(), 1e-5);
            assertEquals(5.1444f, fix.getSpeed(), 1e-3);
            assertEquals(54.7f, fix.getBearing(), 1e-3);
            assertEquals(5, fix.getExtras().getInt("satellites"));
        }
        device.destroy();
    }

    @Test
    public void nmeaChecksumAndBadSentences() throws Exception {
        // the checksum marker and two upper-case hex digits (or none) must close the sentence; the value is not checked
        String[] bad = {"$" + GGA, "$" + GGA + "*7a", nmea(GGA) + "x", "GPGGA*00"};
        for (String line : bad) {
            assertFalse(line, NmeaProtocol.patternNmea.matcher(line).matches());
        }
        assertTrue(NmeaProtocol.patternNmea.matcher("$" + GGA + "*").matches());
        NmeaProtocol p = new NmeaProtocol();
        assertEquals(-41.41494, p.parseNmeaLatitude("4124.8963", "S"), 1e-5);
        // A longitude letter given as the latitude hemisphere yields 0.
        assertEquals(0, p.parseNmeaLatitude("4124.8963", "E"), 0);
        // 36 km/h / 3.6 = 10 m/s.
        assertEquals(10f, p.parseNmeaSpeed("36", "K"), 1e-5);
        // A time that cannot be parsed yields 0 rather than an exception.
        assertEquals(0, p.parseNmeaTime("noon"));
        assertTrue(p.canHandle(nmea(RMC)));
        assertFalse(p.canHandle("$GPXYZ"));
    }

    @Test
    public void deviceUrlValidation() {
        // Each row is the URL followed by the expected validate(), connection type, handler,
        // address and port. The URL is also printed by toString, so it must come back unchanged,
        // even where the address differs, as with the sim file.
        String[] table = { // url valid type handler address port
                "gps:// true INTERNAL gps null 0",
                "cargate://127.0.0.1:5000 true WLAN cargate 127.0.0.1 5000",
                "cargate://00:11:22:33:44:55 true BLUETOOTH cargate 00:11:22:33:44:55 0",
                "cargate://accessory true EAACCESSORY cargate accessory 0",
                "run.sim-v3 true INTERNAL sim /sdcard/run.sim-v3 0",
                "cargate://a:b:c false INVALID cargate null 0",
                "cargate://127.0.0.1:abc false INVALID cargate 127.0.0.1 0",
                "CCL://Speed false null null null 0",
                "cargate://x/y false null null null 0",
        };
        for (String row : table) {
            DeviceUrl url = new DeviceUrl(row.split(" ")[0]);
            // String.join prints a null getter as "null". Examples: a host:port URL is WLAN with
            // that port, six hex pairs are BLUETOOTH with port 0, and a non-numeric port keeps the
            // address but gives port 0.
            assertEquals(row, String.join(" ", url.toString(), "" + url.validate(), "" + url.getConnectionType(), url.getHandler(), url.getAddress(), "" + url.getPort()));
        }
        // Only the obd scheme is checked here for DeviceNotSupportedException.
        assertThrows(DeviceNotSupportedException.class, () -> Device.getInstance("obd://00:11:22:33:44:55"));
    }
}
