/*
 * Imports a lap export by walking its JSON token by token with Jackson's streaming parser instead
 * of binding it to classes. parse reads the top-level object and hands the lap, data object and
 * track location fields to helpers. The helpers build a Lap with its nested Rec and Track, a list
 * of DataObject entries and a list of Gps points. The helpers share one JsonParser, and its
 * position is the only state passed between them. parseLap, parseDataObjectsArray and
 * parseLocationList advance onto their value themselves, while the other helpers must be called
 * with the parser already on START_OBJECT. The Gps points are then linked to the parsed track, and
 * everything goes to the inherited toDatabase.
 */
package de.daldazo.accessories.raceapp.exchange.jackson;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.Importer;
import de.daldazo.accessories.raceapp.store.model.Gps;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 *  This class parses a JSON file and saves it to the database
 *  It uses the Jackson streaming parser to do this.
 *
 */
public class JacksonStreamParser extends Importer {
    private static final String LOG_TAG = JacksonStreamParser.class.getSimpleName();

    /**
     * instantiates a new importer
     *
     * @param context         the associated context
     * @param databaseManager the associated manager for the database
     */
    public JacksonStreamParser(Context context, DatabaseManager databaseManager) {
        super(context, databaseManager);
    }

    /**
     * The JSON file gets read with an InputStream and import its data
     *
     * @param uri the Uri to read from
     * @return the result of the import
     * @see ExchangeManager.IMPORT_RESULT
     */
    @Override
    public ExchangeManager.IMPORT_RESULT fromUri(Uri uri) throws FileNotFoundException, IOException {
        if (uri == null){
            throw new IllegalArgumentException("uri can not be null");
        }
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // Content read through a Uri is always treated as gzip-compressed, so plain JSON from a
        // file fails when GZIPInputStream checks the header.
        return fromStream(inputStream, true);
    }

    /**
     * The JSON file gets read with an InputStream gzipped and import its data
     *
     * @param stream the stream to read from
     * @return the result of the import
     * @see ExchangeManager.IMPORT_RESULT
     */
    @Override
    public ExchangeManager.IMPORT_RESULT fromStream(InputStream stream) throws IOException {
        // The single-argument form also assumes gzip, matching fromUri.
        return fromStream(stream, true);
    }

    /**
     * The JSON file gets read with an InputStream and import its data
     *
     * @param stream             the stream to read from
     * @param assumeCompression  {@code true} if the original data is gzipped, else {@code false}
     * @return the result of the import
     * @see ExchangeManager.IMPORT_RESULT
     */
    @Override
    public ExchangeManager.IMPORT_RESULT fromStream(InputStream stream, boolean assumeCompression) throws IOException {
        try {
            // The GZIPInputStream constructor already reads the gzip header, so a stream that is
            // not gzipped throws here, before any parsing.
            return assumeCompression ? parse(new GZIPInputStream(stream)) : parse(stream);
        } finally {
            // The finally closes the caller's stream even when the gzip wrapper cannot be built or
            // parsing throws.
            stream.close();
        }
    }

    /**
     * converts a json String into java objects and imports them into the database
     *
     * @param deserializedJSON the json to parse
     * @return the result of the import
     * @see ExchangeManager.IMPORT_RESULT
     */
    @Override
    public ExchangeManager.IMPORT_RESULT fromString(String deserializedJSON) {
        try {
            // The string is encoded as UTF-8 and parsed without the gzip step.
            InputStream inputStream = new ByteArrayInputStream(deserializedJSON.getBytes("UTF-8"));
            return fromStream(inputStream, false);
        } catch (UnsupportedEncodingException uee) {
            AppLogger.e(LOG_TAG, uee.getMessage(), uee);
        } catch (IOException e) {
            AppLogger.e(LOG_TAG, e.getMessage(), e);
        }
        // Both caught exceptions are only logged, so the caller gets FAILED instead of an
        // exception.
        return ExchangeManager.IMPORT_RESULT.FAILED;
    }

    /**
     * reads the JSON and writes data to Java objects
     *
     * @param content the uncompressed JSON stream
     * @return the result of the import
     * @throws java.io.IOException
     */
    private ExchangeManager.IMPORT_RESULT parse(InputStream content) throws IOException {
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(content);
        JsonToken current;

        // Each part stays null if its field is absent; only the lap and its record are required
        // below.
        Lap lap = null;
        List<DataObject> dataObjectList = null;
        List<Gps> trackLocationList = null;

        try {
            // An empty document, where nextToken returns null, or a root that is not an object
            // leaves lap null, so the import ends as FAILED.
            current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {
                // Each pass starts on a FIELD_NAME. A matched helper consumes the whole value, so
                // the next nextToken lands on the following field name.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    // Top-level names are matched ignoring case, unlike the exact matches in the
                    // helpers. If a name occurs twice, the later value wins.
                    if ("lap".equalsIgnoreCase(fieldName)) {
                        lap = parseLap(jp);
                    } else if ("dataObjectList".equalsIgnoreCase(fieldName)) {
                        dataObjectList = parseDataObjectsArray(jp);
                    } else if ("trackLocationList".equalsIgnoreCase(fieldName)) {
                        trackLocationList = parseLocationList(jp);
                    }
                }
            }
        } finally {
            jp.close();; // ensure resources get cleaned up timely and properly
        }

        // A lap without a record cannot be stored, while a missing track is allowed and passed on
        // as null.
        if (lap == null || lap.getRec() == null) {
            return ExchangeManager.IMPORT_RESULT.FAILED;
        }

        Track track = lap.getRec().getTrack();

        // Every parsed point is linked to the lap's track before saving; with no track the points
        // stay unlinked.
        if (trackLocationList != null && track != null) {
            for (Gps location: trackLocationList) {
                location.setTrack(track);
            }
        }

        // The result of the inherited toDatabase is the result of the whole import.
        return toDatabase(lap, lap.getRec(), lap.getRec().getTrack(), dataObjectList, trackLocationList);
    }

    /**
     * Reads the lap object that follows the "lap" field name. It returns null when that value is
     * not an object, which makes parse fail.
     */
    protected Lap parseLap(JsonParser jp) throws IOException {
        Lap lap = null;
        JsonToken current = jp.nextToken();
        if (current == JsonToken.START_OBJECT) {
            lap = new Lap();
            while(jp.nextToken() != JsonToken.END_OBJECT) {

                String key = jp.getCurrentName();
                // Moves from the field name to its value, so the token type can decide between a
                // nested object and a scalar.
                current = jp.nextToken();
                if(current == JsonToken.START_OBJECT) {
                    // The nested record sits under "recRef", and parseRecord starts on the
                    // START_OBJECT the parser is already on.
                    if("recRef".equals(key)) {
                        lap.setRec(parseRecord(jp));
                    } else {
                        // skipChildren moves to the matching END_OBJECT, so the loop resumes at
                        // the next lap field.
                        jp.skipChildren();
                    }
                } else {
                    // The text is read only for the verbose log; the setters below use Jackson's
                    // typed getters.
                    String value = jp.getText();
                    Log.v(LOG_TAG, ".parseLap: key>>" + key + "<< value>>" + value + "<<");
                    if ("id".equals(key)) {
                        // ignored
                    } else if ("timestampStart".equals(key)) {
                        // Start time, lap time, mapping id and maximum speed are all read as long
                        // values.
                        lap.setTimestampStart(jp.getLongValue());
                    } else if ("lapTime".equals(key)) {
                        lap.setLapTime(jp.getLongValue());
                    } else if ("mappingIdRef".equals(key)) {
                        lap.setMappingIdRef(jp.getLongValue());
                    } else if ("maxSpeed".equals(key)) {
                        lap.setMaxSpeed(jp.getLongValue());
                    }
                }
            }
        }
        return lap;
    }

    /**
     * Always returns a Rec. If the value is not an object the error is only logged and the Rec
     * keeps its defaults.
     */
    private Rec parseRecord(JsonParser jp) throws IOException {
        JsonToken current;
        Rec rec = new Rec();
        current = jp.getCurrentToken();
        if(current == JsonToken.START_OBJECT) {
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                String key = jp.getCurrentName();
                current = jp.nextToken();
                String value = jp.getText();
                Log.v(LOG_TAG, ".parseRecord: key>>"+key+"<< value>>"+value+"<<");
                if(current == JsonToken.START_OBJECT) {
                    // The record's track is under "track"; any other nested object is skipped
                    // whole.
                    if("track".equals(key)) {
                        rec.setTrack(parseTrack(jp));
                    } else {
                        jp.skipChildren();
                    }
                } else {
                    // Only the start and end timestamps are copied from scalar fields, and the
                    // stored id is ignored.
                    if ("id".equals(key)) {
                        // ignored
                    } else if ("timestampStart".equals(key)) {
                        rec.setTimestampStart(jp.getLongValue());
                    } else if ("timestampEnd".equals(key)) {
                        rec.setTimestampEnd(jp.getLongValue());
                    }
                }
            }
        } else {
            AppLogger.e(LOG_TAG,".parseRecord: expected to start on START_OBJECT token");
        }
        return rec;
    }

    /**
     * Like parseRecord, it returns a Track even when the value is not an object. Every field is
     * read as a scalar and there is no skipChildren branch, so the track object is expected to
     * hold only scalar values.
     */
    private Track parseTrack(JsonParser jp) throws IOException {
        JsonToken current;
        Track track = new Track();
        current = jp.getCurrentToken();
        if(current == JsonToken.START_OBJECT) {
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                current = jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                String value = jp.getText();
                Log.v(LOG_TAG, ".parseTrack: key>>"+fieldName+"<< value>>"+value+"<<");
                if ("id".equals(fieldName)) {
                    // ignored
                } else if ("startDirection".equals(fieldName)) {
                    track.setStartDirection(jp.getDoubleValue());
                } else if ("startLatitude".equals(fieldName)) {
                    track.setStartLatitude(jp.getDoubleValue());
                } else if ("startLongitude".equals(fieldName)) {
                    track.setStartLongitude(jp.getDoubleValue());
                } else if ("finishDirection".equals(fieldName)) {
                    track.setFinishDirection(jp.getDoubleValue());
                } else if ("finishLatitude".equals(fieldName)) {
                    track.setFinishLatitude(jp.getDoubleValue());
                } else if ("finishLongitude".equals(fieldName)) {
                    track.setFinishLongitude(jp.getDoubleValue());
                } else if ("distance".equals(fieldName)) {
                    // Distance is scaled by 1000 on import, so 2.5 in the file is stored as
                    // 2500.0.
                    track.setDistance(jp.getDoubleValue() * 1000.0);
                } else if ("name".equals(fieldName)) {
                    // The name is read as text and the lap type as an int; the other track fields
                    // are doubles.
                    track.setName(jp.getText());
                } else if ("lapType".equals(fieldName)) {
                    track.setLapType(jp.getIntValue());
                }
            }
        } else {
            AppLogger.e(LOG_TAG,".parseTrack: expected to start on START_OBJECT token");
        }
        return track;
    }

    /**
     * Reads the array that follows "dataObjectList". Elements that are not objects are passed
     * over. Any error stops the loop but keeps the entries read so far, so a bad list never aborts
     * the import.
     */
    private List<DataObject> parseDataObjectsArray(JsonParser jp) throws IOException {
        JsonToken current;

        List<DataObject> list = new ArrayList<>();
        try {
            // A value that is not an array gives an empty list, not null.
            current = jp.nextToken();
            if (current == JsonToken.START_ARRAY) {
                while ((jp.nextToken()) != JsonToken.END_ARRAY) {
                    current = jp.getCurrentToken();
                    if (current == JsonToken.START_OBJECT) {
                        // A null returned by parseDataObject is added to the list as it is.
                        list.add(parseDataObject(jp));
                    }
                }
            } else {
                AppLogger.e(LOG_TAG, ".parseDataObjectsArray: expected to start on START_ARRAY token");
            }
        } catch(Throwable ex) {
            AppLogger.e(LOG_TAG, ex.getMessage(), ex);
        }
        AppLogger.d(LOG_TAG, ".parseDataObjectsArray: list size="+list.size());
        return list;
    }

    /**
     * Builds one DataObject from the object the parser is on. Missing fields keep defaults:
     * timestamp 0, both URLs null, empty string and object values, and a double of 0.0. Any error
     * is logged and turns into null.
     */
    private DataObject parseDataObject(JsonParser jp) throws IOException {
        JsonToken current;
        DataObject dataObject;
        try {

            long timestamp = 0;
            DeviceUrl deviceUrl = null;
            DataObjectUrl url = null;
            String stringValue = "";
            Double doubleValue = 0.0;
            String objectValue = "";

            current = jp.getCurrentToken();
            if (current == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String key = jp.getCurrentName();
                    current = jp.nextToken();
                    String value = jp.getText();
                    Log.v(LOG_TAG, ".parseDataObject: key>>" + key + "<< value>>" + value + "<<");
                    if (current == JsonToken.START_OBJECT) {
                        // The two URLs are the only nested objects read, each taken from its
                        // "urlString" field.
                        if ("url".equals(key)) {
                            url = parseDataObjectUrl(jp);
                        } else if ("deviceUrl".equals(key)) {
                            deviceUrl = parseDeviceUrl(jp);
                        }
                    } else {
                        if ("timestamp".equals(key)) {
                            timestamp = jp.getLongValue();
                        } else if ("doubleValue".equals(key)) {
                            doubleValue = jp.getDoubleValue();
                        } else if ("stringValue".equals(key)) {
                            stringValue = jp.getText();
                        } else if ("objectValue".equals(key)) {
                            objectValue = jp.getText();
                        }
                    }
                }
            }
            // The object is built even when the token was not START_OBJECT, and then every value
            // is a default.
            dataObject = new DataObject(timestamp, deviceUrl, url, stringValue, doubleValue, objectValue);
        } catch (Throwable ex) {
            AppLogger.e(LOG_TAG, ex.getMessage(), ex);
            dataObject = null;
        }
        return dataObject;
    }

    /**
     * Returns null unless a non-empty "urlString" is found, so {"urlString":""} gives null. Other
     * fields are read past and ignored.
     */
    private DeviceUrl parseDeviceUrl(JsonParser jp) throws IOException {
        JsonToken current;
        DeviceUrl devUrl = null;
        String url = "";
        current = jp.getCurrentToken();
        if(current == JsonToken.START_OBJECT) {
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                current = jp.nextToken();
                String value = jp.getText();
                Log.v(LOG_TAG, ".parseDeviceUrl: key>>"+fieldName+"<< value>>"+value+"<<");
                if ("urlString".equals(fieldName)) {
                    url = jp.getText();
                }
            }
        }
        if(url != null && url.length() > 0) {
            devUrl = new DeviceUrl(url);
        }
        return devUrl;
    }

    /**
     * Uses the same scheme as parseDeviceUrl, but produces a DataObjectUrl.
     */
    private DataObjectUrl parseDataObjectUrl(JsonParser jp) throws IOException {
        JsonToken current;
        DataObjectUrl doUrl = null;
        String url = "";
        current = jp.getCurrentToken();
        if(current == JsonToken.START_OBJECT) {
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                current = jp.nextToken();
                String value = jp.getText();
                Log.v(LOG_TAG, ".parseDataObjectUrl: key>>"+fieldName+"<< value>>"+value+"<<");
                if ("urlString".equals(fieldName)) {
                    url = jp.getText();
                }
            }
        }
        if(url != null && url.length() > 0) {
            doUrl = new DataObjectUrl(url);
        }
        return doUrl;
    }

    /**
     * Turns the first field's text into a Location via GpsHandler.sentenceToLocation and wraps it
     * in a new Gps. An empty object or a non-object token gives null. The parser is left on that
     * first value, not on END_OBJECT, so the list loop next reads the closing token or any further
     * scalar fields and passes over them, since they are not START_OBJECT.
     */
    public Gps parseLocation(JsonParser jp) throws IOException{
        Location location = null;
        Gps gps = null;
        JsonToken current = jp.getCurrentToken();
        // only the first field of the object is read as a location sentence
        if(current == JsonToken.START_OBJECT && jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            current = jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            String value = jp.getText();
            location = GpsHandler.sentenceToLocation(value);
            gps = new Gps();
            gps.setLocation(location);
        }
        return gps;
    }

    /**
     * Reads the array that follows "trackLocationList". A value that is not an array gives null,
     * so parse skips linking points, while an empty array gives an empty list.
     */
    public List<Gps> parseLocationList(JsonParser jp) throws IOException {
        JsonToken current;
        List<Gps> locationList = null;
        current = jp.nextToken();
        if(current == JsonToken.START_ARRAY) {
            locationList = new ArrayList<Gps>();
            while(jp.nextToken() != JsonToken.END_ARRAY) {
                // expecting objects inside array only
                String fieldName = jp.getCurrentName();
                current = jp.getCurrentToken();
                // Each object element becomes one entry, including the null that parseLocation
                // returns for an empty object.
                if(current == JsonToken.START_OBJECT) {
                    locationList.add(parseLocation(jp));
                }
            }
        }
        return locationList;
    }
}
