package de.daldazo.accessories.raceapp.exchange;

import android.location.Location;

import de.daldazo.accessories.raceapp.exchange.gpx.GPXComposer;
import de.daldazo.accessories.raceapp.exchange.gpx.RouteTypeBuilder;
import de.daldazo.accessories.raceapp.exchange.gpx.WaypointTypeBuilder;
import de.daldazo.accessories.raceapp.exchange.kml.Document;
import de.daldazo.accessories.raceapp.exchange.kml.KMLComposer;
import de.daldazo.accessories.raceapp.exchange.kml.LineString;
import de.daldazo.accessories.raceapp.exchange.kml.Placemark;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;

/**
 * Two laps written as GPX routes and as KML line strings parse back with their points.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportDocumentsTest {
    private static final double[][][] LAPS = {
            {{50.1, 8.1}, {50.2, 8.2}},
            {{51.1, 9.1}, {51.2, 9.2}, {51.3, 9.3}}};

    @Test
    public void gpxHoldsWaypointAndOneRouteOfPointsPerLap() throws Exception {
        GPXComposer composer = new GPXComposer();
        composer.add(new WaypointTypeBuilder().setLatitude(50.1).setLongitude(8.1).setName("Start & Ziel").createWaypointType());
        for (double[][] lap : LAPS) {
            composer.add(new RouteTypeBuilder().addDataObjects(geoLocations(lap)).setName("Ring").createRouteType());
        }
        org.w3c.dom.Document gpx = parse(composer.toGPX());

        String ns = "http://www.topografix.com/GPX/1/1";
        Element wpt = (Element) gpx.getElementsByTagNameNS(ns, "wpt").item(0);
        assertEquals("Start & Ziel", wpt.getElementsByTagNameNS(ns, "name").item(0).getTextContent());
        NodeList routes = gpx.getElementsByTagNameNS(ns, "rte");
        assertEquals(LAPS.length, routes.getLength());
        for (int r = 0; r < LAPS.length; r++) {
            NodeList points = ((Element) routes.item(r)).getElementsByTagNameNS(ns, "rtept");
            assertEquals(LAPS[r].length, points.getLength());
            for (int p = 0; p < LAPS[r].length; p++) {
                Element point = (Element) points.item(p);
                assertEquals(LAPS[r][p][0], Double.parseDouble(point.getAttribute("lat")), 0);
                assertEquals(LAPS[r][p][1], Double.parseDouble(point.getAttribute("lon")), 0);
            }
        }
    }

    @Test
    public void kmlHoldsOneLineStringOfPointsPerLap() throws Exception {
        Document root = new Document();
        for (double[][] lap : LAPS) {
            double[] coords = new double[lap.length * 3];
            for (int p = 0; p < lap.length; p++) {
                coords[p * 3] = lap[p][1];
                coords[p * 3 + 1] = lap[p][0];
            }
            LineString lineString = new LineString();
            lineString.setCoordinates(coords);
            Placemark placemark = new Placemark();
            placemark.setLineString(lineString);
            root.addFeature(placemark);
        }
        KMLComposer composer = new KMLComposer();
        composer.setRootFeature(root);
        org.w3c.dom.Document kml = parse(composer.toKML());

        NodeList coordinates = kml.getElementsByTagNameNS("http://www.opengis.net/kml/2.2", "coordinates");
        assertEquals(LAPS.length, coordinates.getLength());
        for (int r = 0; r < LAPS.length; r++) {
            String[] tuples = coordinates.item(r).getTextContent().trim().split("\\s+");
            assertEquals(LAPS[r].length, tuples.length);
            for (int p = 0; p < LAPS[r].length; p++) {
                assertEquals(LAPS[r][p][1] + "," + LAPS[r][p][0] + ",0.0", tuples[p]);
            }
        }
    }

    private static List<DataObject> geoLocations(double[][] lap) {
        DataObject[] dataObjects = new DataObject[lap.length];
        for (int p = 0; p < lap.length; p++) {
            Location location = new Location("gps");
            location.setLatitude(lap[p][0]);
            location.setLongitude(lap[p][1]);
            dataObjects[p] = new DataObject(p, null, null, null, null, location);
        }
        return Arrays.asList(dataObjects);
    }

    private static org.w3c.dom.Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
