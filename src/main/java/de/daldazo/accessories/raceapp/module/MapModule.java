/*
 * Shows a recorded drive on a Google map: the track drawn as bitmap ground overlays, a draggable
 * position marker, and start and finish markers. renderTrack stores the geo positions, builds
 * lat/lng bounds, and runs setupMap once the map has loaded, either at once or deferred through
 * onMapLoaded. setupMap fits the camera, works out the bitmap size and the pixels-per-degree
 * ratios. renderPath then draws a dark grey base path and an optional signal-coloured path on a
 * background thread and adds both as overlays on the handler. Flags such as setupMap, renderPath
 * and animateMap hold work that is requested before the map loads.
 */
package de.daldazo.accessories.raceapp.module;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.Projection;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.GroundOverlay;
import com.google.android.m4b.maps.model.GroundOverlayOptions;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.BottomIndicatorBarFragment;
import de.daldazo.accessories.raceapp.present.fragment.TopIndicatorBarFragment;
import de.daldazo.accessories.raceapp.present.view.BasicInstrumentView;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.volatiles.CCLRecording;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.BitmapUtils;
import de.daldazo.accessories.raceapp.utils.DataObjectMap;
import de.daldazo.accessories.raceapp.utils.LatLngUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as a screen module, listens for drags of the position marker, and is told when map tiles
 * have finished loading.
 */
public class MapModule extends BasicModule implements BasicModuleInterface, GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLoadedCallback {

    private static final String TAG = MapModule.class.getSimpleName();

    /**
     * Largest bitmap side lengths in pixels, tried from HIGH_RES down to LOW_RES depending on free
     * memory.
     */
    private static final int LOW_RES = 1000;
    private static final int MID_RES = 1250;
    private static final int HIGH_RES = 1500;

    /**
     * Extra pixels added around the projected bounds, half on each side, so the stroke at the
     * track edge is not clipped.
     */
    private static final int BITMAP_PADDING = 20;
    /**
     * Divisor that turns the vertical pixels-per-degree ratio into a stroke width before it is
     * clamped to 3..30.
     */
    private static final int STROKE_WIDTH = 30000;
    /**
     * Padding in pixels passed to newLatLngBounds when fitting the camera to the track.
     */
    private static final int MAP_PADDING = 100;

    /**
     * Colour scale image; intArray holds its first pixel column from top to bottom and serves as
     * the lookup table for grabColor.
     */
    private Bitmap gradient;
    private int[] intArray;

    private MapView map;
    /**
     * Bounds of all recorded positions; built once and cleared only by reset.
     */
    private LatLngBounds bounds;

    private Track track;
    private CCLRecording cclRecording;

    private boolean updatePosition = true;
    /**
     * Recorded positions keyed by timestamp; onMarkerDragEnd uses the key as the time to seek to.
     */
    private HashMap<Long, DataObject> geoPositionDataObject;
    private DataObjectMap<String, Integer, BasicInstrumentView> dataObjectUrls;

    private TextView mapNotAvailable;

    /**
     * Horizontal pixels per degree of longitude in the overlay bitmap; set by setupMap and read by
     * getPoint.
     */
    private double viewLapRatioW;

    private final boolean hideMarker = false;

    /**
     * Vertical pixels per degree of latitude, used for y in getPoint and for the stroke width.
     */
    private double viewLapRatioH;

    /**
     * Padded corners of the overlay in map coordinates; addGroundOverlay measures the overlay's
     * size in metres between them.
     */
    private LatLng northEast;

    private LatLng southWest;

    /**
     * Position marker for the current playback time; null until showPosition first runs.
     */
    private Marker dart;

    /**
     * Last marker passed to the static animateMarker; showFinishAnimation moves this marker.
     */
    private static Marker marker;

    private Context context;

    private Double strokeWidth;

    private boolean mapIsVisible;

    /**
     * Overlay bitmap size in pixels, 0 until setupMap runs; renderPath waits for it through
     * waitForViewMeasured.
     */
    private int viewHeight;

    private int viewWidth;

    /**
     * Top-left origin of the bitmap in map coordinates (largest latitude, smallest longitude).
     */
    private double maxLat;

    private double minLon;

    /**
     * mapLoaded is set by onMapLoaded; setupMap, renderPath and animateMap record work asked for
     * before loading so it can run later.
     */
    private boolean mapLoaded;

    private boolean setupMap;

    private boolean renderPath;

    private boolean animateMap;

    /**
     * Options of the last base and signal overlays, kept so renderPath can add them again without
     * redrawing.
     */
    private GroundOverlayOptions basicGroundOverlayOptions;

    private GroundOverlayOptions groundOverlayOptions;

    private GroundOverlay basicGroundOverlay;

    private GroundOverlay groundOverlay;

    private Timer waitForViewMeasuredTimer;

    /**
     * Copy of the last signal overlay bitmap, recycled before it is replaced and in destroy.
     */
    private Bitmap currentOverlayBitmap;

    private MapModuleDelegate mapModuleDelegate;

    /**
     * Shared by all instances; pause sets it so running marker animations stop at their next frame
     * unless they are forced.
     */
    private static boolean stopAnimation = false;


    /**
     * Bound to the looper of the thread that loads the class; overlay adding and the icon enabling
     * are posted to it.
     */
    private final static Handler handler = new Handler();

    private final static LinearInterpolator interpolator = new LinearInterpolator();

    /**
     * Holds at most the one signal drawn by the last coloured path.
     */
    private final ArrayList<String> signalListForModule = new ArrayList<String>();

    private String lastSignal = "";

    public MapModule() {
        mapLoaded = false;
        setupMap = false;
        renderPath = false;
        animateMap = false;
    }

    /**
     * Finishes the setup that was deferred before loading: runs setupMap if renderTrack asked for
     * it, animates the camera to the bounds when renderPath re-added cached overlays, then draws
     * the start and finish markers and shows the map instead of the "not available" text.
     */
    @Override
    public void onMapLoaded() {
        System.gc();
        mapLoaded = true;
        AppLogger.d(TAG, "setupMap: " + setupMap);
        if (setupMap) {
            setupMap();
        }
        if (animateMap) {
            if (map != null && map.getMap() != null && bounds != null) {
                map.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING));
            }
            animateMap = false;
        }
        drawStartStop();
        mapNotAvailable.setVisibility(View.GONE);
        map.setVisibility(View.VISIBLE);
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public static interface MapModuleDelegate {
        void finishedRenderingOverly(String mapSignal);
    }

    public void setMapModuleDelegate(MapModuleDelegate mapModuleDelegate) {
        this.mapModuleDelegate = mapModuleDelegate;
    }

    /**
     * Binds the module to a map view; when a track is already loaded it drops the old overlays so
     * bringToFront redraws them, and rebuilds the position marker at the last known position.
     */
    public void initMapModule(Context context, FragmentManager fm, MapView map, TextView mapNotAvailable) {
        super.setFragmentManager(fm);
        this.context = context;
        this.map = map;
        this.mapNotAvailable = mapNotAvailable;

        GoogleMap googleMap = map.getMap();
        if (googleMap != null) {
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.setOnMapLoadedCallback(this);

            // The colour table is read only once; getPixels with stride 1 and width 1 copies
            // column 0 into intArray.
            if (gradient == null) {
                gradient = BitmapFactory.decodeResource(context.getResources(), R.drawable.farbverlauf);

                intArray = new int[gradient.getHeight()];
                gradient.getPixels(intArray, 0, 1, 0, 0, 1, gradient.getHeight());
            }

            // The old marker belongs to the previous map, so it is removed and showPosition
            // creates a new one.
            if (dart != null) {
                dart.remove();
            }

            dart = null;

            if (geoPositionDataObject != null && geoPositionDataObject.size() > 0) {
                //recreate map overlays
                if (basicGroundOverlay != null) {
                    basicGroundOverlay.remove();
                    basicGroundOverlay = null;
                }
                if (groundOverlay != null) {
                    groundOverlay.remove();
                    groundOverlay = null;
                }
                if (lastDataObject != null) {
                    showPosition(lastDataObject, null);
                }
            }
        } else {
            AppLogger.e(TAG, " Google Play services out of date.");
            getBottomIndicatorFragment().enableIcons(true);
        }
    }

    /**
     * Shows the map; if it has loaded but has no overlays, for example after initMapModule cleared
     * them, the path is redrawn with the last signal and range.
     */
    @Override
    public void bringToFront() {
        mapIsVisible = true;
        if (map != null) {
            if (mapLoaded) {
                map.setVisibility(View.VISIBLE);
                if (basicGroundOverlay == null && groundOverlay == null) {
                    renderPath(lastSignal, lastMin, lastMax);
                }
            } else {
                getBottomIndicatorFragment().enableIcons(true);
            }
        }
    }

    /**
     * Hides the map; a render that starts while the module is hidden releases itself without
     * drawing, because it checks mapIsVisible.
     */
    @Override
    public void bringToBackground() {
        mapIsVisible = false;
        if (map != null) {
            map.setVisibility(View.INVISIBLE);
        }
        mapNotAvailable.setVisibility(View.GONE);
    }

    @Override
    public void setCurrentTime(long currentTime) {

    }

    @Override
    public ArrayList<String> getSignalListForModule() {
        return signalListForModule;
    }

    @Override
    public void seekTo(int id) {

    }

    /**
     * Clears the shared stop flag so later marker animations run; an animation that has already
     * stopped is not restarted.
     */
    @Override
    public void start() {
        stopAnimation = false;
    }

    @Override
    public void pause() {
        AppLogger.d(TAG, "pause");
        stopAnimation = true;
    }

    @Override
    public boolean isVisible() {
        return mapIsVisible;
    }

    private DataObject lastDataObject;

    /**
     * Moves the position marker to the current sample, animated towards the next one when given.
     * Ignored while the marker is being dragged (updatePosition false). The work runs on the
     * Activity's UI thread, so context must be an Activity.
     */
    public void showPosition(final DataObject currentDataObject, final DataObject nextDataObject) {
        if (map != null && map.getMap() != null && currentDataObject != null && updatePosition) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    MapModule.this.lastDataObject = currentDataObject;
                    if (dart != null) {
                        animateMarker(dart, currentDataObject, nextDataObject, false);
                    } else {
                        // The first call creates a draggable marker anchored at its bottom centre,
                        // using the theme's icon_position attribute or the default drawable when
                        // the theme lacks it.
                        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.icon_position});
                        LatLng latLng = createLatLng(currentDataObject);
                        MarkerOptions options = new MarkerOptions();
                        options.anchor(0.5f, 1.0f);
                        options.position(latLng);
                        options.draggable(true);
                        options.icon(BitmapDescriptorFactory.fromResource(attrs
                                .getResourceId(0, R.drawable.icon_position)));
                        attrs.recycle();
                        if (map != null && map.getMap() != null) {
                            dart = map.getMap().addMarker(options);
                            AppLogger.d(TAG, "create Marker!");
                        }
                    }

                }
            });
        }
    }

    /**
     * Stores the recording and its positions, builds bounds once, and runs setupMap on the
     * handler, or sets setupMap so onMapLoaded runs it after loading.
     */
    public void renderTrack(CCLRecording cclRecording, HashMap<Long, DataObject> geoPositionDataObject) {
        this.cclRecording = cclRecording;
        this.geoPositionDataObject = geoPositionDataObject;
        if (geoPositionDataObject != null) {
            if (bounds == null) {
                createBounds();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLogger.d(TAG, "mapLoaded: " + mapLoaded);
                    if (mapLoaded) {
                        setupMap();
                    } else {
                        setupMap = true;
                    }
                }
            });
        }
    }

    /**
     * Includes every position whose value is a Location; the catch leaves bounds null if building
     * fails, for example when no position could be converted.
     */
    private void createBounds() {
        if (geoPositionDataObject != null && geoPositionDataObject.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (DataObject geo : geoPositionDataObject.values()) {
                LatLng latLng = createLatLng(geo);
                if (latLng != null) {
                    builder.include(latLng);
                }
            }
            try {
                bounds = builder.build();
            } catch (Throwable e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Fits the camera to the bounds, then uses the projection to find the padded corners and the
     * pixel size of the overlay bitmap. The bitmap is then scaled to fit memory, and the
     * pixels-per-degree ratios and stroke width are derived from the scaled size. If renderPath
     * was asked for before this, it runs now with force so the cached overlays are not reused.
     */
    private void setupMap() {

        if (map != null && map.getMap() != null && bounds != null) {
            map.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING));

            //listen for marker drags.
            map.getMap().setOnMarkerDragListener(this);

            Projection projection = map.getMap().getProjection();

            //Translate to get northEast and southWest
            Point northEastPoint = projection.toScreenLocation(bounds.northeast);
            // Screen y grows downward, so the north-east point moves right and up and the
            // south-west point left and down, 10 pixels each.
            northEastPoint.x += BITMAP_PADDING / 2;
            northEastPoint.y -= BITMAP_PADDING / 2;

            //Translate to get northEast and southWest
            Point southWestPoint = projection.toScreenLocation(bounds.southwest);
            southWestPoint.x -= BITMAP_PADDING / 2;
            southWestPoint.y += BITMAP_PADDING / 2;

            northEast = projection.fromScreenLocation(northEastPoint);
            southWest = projection.fromScreenLocation(southWestPoint);

            double minLat = southWest.latitude;
            double maxLon = northEast.longitude;

            minLon = southWest.longitude;
            maxLat = northEast.latitude;

            double latDiff = maxLat - minLat;
            double lonDiff = maxLon - minLon;

            // Pixel extent of the padded bounds at the current zoom; for example 810 wide and 610
            // high once the padding is added.
            viewWidth = northEastPoint.x - southWestPoint.x;
            viewHeight = southWestPoint.y - northEastPoint.y;

            AppLogger.d(TAG, "viewHeight: " + viewHeight);
            AppLogger.d(TAG, "viewWidth: " + viewWidth);

            scaledImageSizeToMem();

            // Computed after scaling, so getPoint maps coordinates to the scaled bitmap. For
            // example 1500 px over 0.01 degrees of latitude gives 150000 px per degree.
            viewLapRatioH = viewHeight / (latDiff);
            viewLapRatioW = viewWidth / (lonDiff);

            AppLogger.d(TAG, "viewHeightf: " + viewHeight);
            AppLogger.d(TAG, "viewWidthf: " + viewWidth);
            AppLogger.d(TAG, "viewLapRatioH: " + viewLapRatioH);
            AppLogger.d(TAG, "viewLapRatioW: " + viewLapRatioW);

            // With that 150000 ratio, 150000 / 30000 gives a stroke of 5 px; the bounds below keep
            // it between 3 and 30.
            strokeWidth = viewLapRatioH / STROKE_WIDTH;


            if (strokeWidth < 3) {
                strokeWidth = 3.0;
            }

            if (strokeWidth > 30) {
                strokeWidth = 30.0;
            }


            setupMap = false;

            // A render asked for before this point ran is done now, with force so stale cached
            // options are not reused.
            if (renderPath) {
                renderPath(lastSignal, lastMin, lastMax, true);
            }
        }
    }

    /**
     * Picks the largest side length whose square area BitmapUtils reports as available; if none
     * fits, the size is left as measured.
     */
    private void scaledImageSizeToMem() {
        int imageSize = HIGH_RES * HIGH_RES;
        if (BitmapUtils.isInMemoryAvailable(imageSize, "megaByte")) {
            AppLogger.d(TAG, "scale to 1500");
            scaleImageSize(HIGH_RES);
        } else {
            imageSize = MID_RES * MID_RES;
            if (BitmapUtils.isInMemoryAvailable(imageSize, "megaByte")) {
                AppLogger.d(TAG, "scale to 1250");
                scaleImageSize(MID_RES);
            } else {
                imageSize = LOW_RES * LOW_RES;
                if (BitmapUtils.isInMemoryAvailable(imageSize, "megaByte")) {
                    AppLogger.d(TAG, "scale to 1000");
                    scaleImageSize(LOW_RES);
                }
            }
        }
    }

    /**
     * Both divisions are integer divisions, so factor is a whole number. For height 600 and width
     * 900 at maxSide 1500, 1500/600 gives 2, 900*2 exceeds 1500, so 1500/900 gives 1 and the size
     * stays the same. For height 2000, 1500/2000 gives 0, which is replaced by 1.
     */
    void scaleImageSize(int maxSide) {
        float factor = maxSide / this.viewHeight;
        if (this.viewWidth * factor > maxSide) {
            factor = maxSide / this.viewWidth;
        }

        if (factor == 0) {
            factor = 1;
        }
        this.viewHeight = Math.round(this.viewHeight * factor);
        this.viewWidth = Math.round(this.viewWidth * factor);
    }


    /**
     * Draws the track on the canvas as connected segments from the start location through each
     * position to the finish, or back to the start. Without a signal every segment is dark grey
     * and 2 px wider, which is the base layer. With a signal, each segment is shaded from the
     * previous segment's end colour to the colour of the signal values recorded up to that
     * position.
     */
    private void drawPath(Canvas canvas, String mapSignal, double minLap, double maxLap) {

        if (mapSignal != null && mapSignal.length() > 0) {
            // Remembers the signal that drives the colouring; getSignalListForModule returns this
            // list.
            signalListForModule.clear();
            signalListForModule.add(mapSignal);
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth.floatValue());
        if (mapSignal == null || mapSignal.length() == 0) {
            paint.setStrokeWidth((float) (strokeWidth + 2));
        }
        AppLogger.d(TAG, "strokeWidth: " + strokeWidth);

        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
        // Rewinds the recording's read position so nextObjectsWithSignal walks the samples from
        // the beginning again.
        if (cclRecording != null) {
            cclRecording.resetNextPos();
        }
        ArrayList<Integer> colorList = new ArrayList<Integer>();

        Shader mShader;

        if (geoPositionDataObject != null && geoPositionDataObject.size() > 0) {
            //first point of the track is startlatlng
            LatLng latLngOld = LatLngUtils.getInstance().parseLatLng(track.getStartLocation());
            Point currentPoint = getPoint(latLngOld);
            int oldX = currentPoint.x;
            int oldY = currentPoint.y;
            LatLng latLng = null;
            // Positions are visited in the HashMap's iteration order; entries without a Location
            // are skipped and do not break the line.
            for (DataObject dataObject : geoPositionDataObject.values()) {
                latLng = createLatLng(dataObject);
                if (latLng == null) {
                    continue;
                }
                currentPoint = getPoint(latLng);
                int newX = currentPoint.x;
                int newY = currentPoint.y;


                if (mapSignal == null || mapSignal.length() == 0) {
                    if (colorList.size() == 0) {
                        colorList.add(Color.DKGRAY);
                        colorList.add(Color.DKGRAY);
                    }
                } else {
                    // Only the previous end colour is kept, so the new segment's gradient starts
                    // where the last one ended.
                    if (colorList.size() > 0) {
                        Integer lastColor = colorList.get(colorList.size() - 1);
                        colorList.clear();
                        colorList.add(lastColor);
                    }
                    LinkedList<DataObject> lapDataObjectSignal = cclRecording.nextObjectsWithSignal(mapSignal, dataObject.getTimestamp());
                    for (DataObject nextDataObject : lapDataObjectSignal) {
                        if (nextDataObject != null) {
                            DataObject responseDataObject = nextDataObject;
                            // When view properties exist for the signal, the same factor and mode
                            // used by the instruments are applied before colouring.
                            if (dataObjectUrls != null) {
                                DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties viewProperties = dataObjectUrls.getViewProperties(mapSignal);
                                if (viewProperties != null) {
                                    responseDataObject = ViewUtils.getDataObjectWithFactor(responseDataObject, viewProperties.getFactor(), viewProperties.getMode());
                                }
                            }
                            Double value = responseDataObject.getDoubleValue();
                            grabColor(colorList, value, minLap, maxLap);
                        }
                    }
                    // If no sample arrived for this segment, it uses the colour of minLap, or the
                    // midpoint when minLap is negative, so the gradient still has an end colour.
                    if (colorList.size() == 0) {
                        double lap = minLap;
                        if (lap < 0) lap = (minLap + maxLap) / 2;
                        grabColor(colorList, lap, minLap, maxLap);
                    }

                }

                // The gradient runs from the segment's first to its last colour along the segment;
                // the circle at the end rounds the joint with the next segment.
                mShader = new LinearGradient(oldX, oldY, newX,
                        newY, convertIntegers(colorList),
                        null, Shader.TileMode.MIRROR);
                paint.setShader(mShader);
                canvas.drawLine(oldX, oldY, newX, newY, paint);
                canvas.drawCircle(newX, newY, strokeWidth.floatValue() / 2, paint);

                oldX = newX;
                oldY = newY;
            }

            // Closes the path to the finish location when the track defines one, otherwise back to
            // the start location, in the last colour.
            int newX;
            int newY;
            if (track.getFinishDirection() != null && track.getFinishLatitude() != null) {
                latLng = LatLngUtils.getInstance().parseLatLng(track.getFinishLocation());
                currentPoint = getPoint(latLng);
                newX = currentPoint.x;
                newY = currentPoint.y;
            } else {
                latLng = LatLngUtils.getInstance().parseLatLng(track.getStartLocation());
                currentPoint = getPoint(latLng);
                newX = currentPoint.x;
                newY = currentPoint.y;
            }


            mShader = new LinearGradient(oldX, oldY, newX,
                    newY, convertIntegers(colorList),
                    null, Shader.TileMode.MIRROR);
            paint.setShader(mShader);
            canvas.drawLine(oldX, oldY, newX, newY, paint);
            canvas.drawCircle(newX, newY, strokeWidth.floatValue() / 2, paint);

        }
    }

    /**
     * Maps a coordinate to bitmap pixels relative to the north-west origin. For example, 0.002
     * degrees east of minLon at 150000 px per degree gives x = 300; y grows as latitude falls
     * below maxLat.
     */
    private Point getPoint(LatLng currentLatLng) {
        int x = (int) Math.round((currentLatLng.longitude - minLon) * this.viewLapRatioW);
        int y = (int) Math.round((maxLat - currentLatLng.latitude) * this.viewLapRatioH);
        return new Point(x, y);
    }


    /**
     * Always returns two colours, the first and last of the list; an empty list gives two zeros,
     * which Android treats as fully transparent.
     */
    int[] convertIntegers(List<Integer> integers) {
        int[] colors = new int[2];
        if (integers.size() > 0) {
            colors[0] = integers.get(0).intValue();
            colors[1] = integers.get(integers.size() - 1).intValue();
        }
        return colors;
    }

    /**
     * Maps a value in the range minLap..maxLap onto a pixel of the colour table and appends that
     * colour. Higher values take pixels nearer the top of the gradient image, because the index is
     * counted from the end.
     */
    private void grabColor(ArrayList<Integer> colorList, Double lapValue, double minLap, double maxLap) {

        if (lapValue < minLap) {
            lapValue = minLap;
        }
        if (lapValue > maxLap) {
            lapValue = maxLap;
        }
        //if minLap is negative use positv starts
        if (minLap < 0) {
            double range = -1 * minLap;
            lapValue = lapValue + range;
            maxLap = maxLap + range;
            minLap = 0;
        }

        // factor is the value range covered by one table entry. With a 100-entry table, 0..200
        // gives factor 2, so value 50 maps to 25 and index 100-1-25 = 74.
        Double diff = maxLap - minLap;
        Double factor = diff / intArray.length;
        //for values under 1 (eg. slipangle)
        if (factor < 1) {
            factor = (diff * 100) / intArray.length;
            lapValue = lapValue * 100;
        }

        lapValue = lapValue / factor;

        int lapResponse = lapValue.intValue();
        // Clamping guards against rounding and shifted values landing outside the table.
        if (lapResponse < 0) {
            lapResponse = 0;
        } else if (lapResponse >= intArray.length) {
            lapResponse = intArray.length - 1;
        }
        colorList.add(intArray[intArray.length - 1 - lapResponse]);

    }

    /**
     * Returns null unless the data object holds an android Location, so callers must handle null.
     */
    private LatLng createLatLng(DataObject geoPosition) {
        LatLng latLng = null;
        if (geoPosition != null && geoPosition.getObjectValue() != null) {
            if (geoPosition.getObjectValue() instanceof Location) {
                latLng = LatLngUtils.getInstance().parseLatLng((Location) geoPosition.getObjectValue());
            }
        }
        return latLng;
    }


    /**
     * Animates towards the next sample over the real time between the two timestamps; without a
     * next sample it moves to the current sample over 1 ms, which is practically a jump.
     */
    private void animateMarker(final Marker marker, final DataObject currentDataObject,
                               final DataObject nextDataObject, boolean hide) {
        if (map != null && map.getMap() != null) {
            LatLng toPosition;
            long duration;

            if (nextDataObject == null) {
                toPosition = createLatLng(currentDataObject);
                duration = 1;
            } else {
                toPosition = createLatLng(nextDataObject);
                long timeEnd = nextDataObject.getTimestamp();
                long timeStart = currentDataObject.getTimestamp();
                duration = timeEnd - timeStart;
            }
            animateMarker(marker, toPosition, map.getMap(), hide, duration);
        }
    }

    public static void animateMarker(final Marker marker, final LatLng toPosition,
                                     GoogleMap map, boolean hide, long durationOrig) {
        animateMarker(marker, toPosition, map, hide, durationOrig, false);
    }

    /**
     * Moves the marker by linear interpolation from its current position to toPosition, one frame
     * about every 16 ms until the duration has passed, then sets its visibility. A duration of -1
     * means 1000 ms. Frames stop while the shared stopAnimation flag is set, unless force is true,
     * and a stopped animation is not resumed.
     */
    public static void animateMarker(final Marker marker, final LatLng toPosition,
                                     GoogleMap map, boolean hide, long durationOrig, final boolean force) {
        MapModule.marker = marker;
        final boolean hideMarker = hide;
        Projection proj = map.getProjection();
        if (proj == null || marker == null) {
            AppLogger.w(TAG, String.format("Unexpected null pointer: proj = %h, marker = %h", proj, marker));
            return;
        }

        // Runs the start position through the projection so interpolation starts from the position
        // the map currently shows.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);

        final long duration = (durationOrig == -1) ? 1000 : durationOrig;


        // Each call creates its own handler on the calling thread's looper, so this must be called
        // on a thread that has one.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long finalDuration = duration;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!stopAnimation || force) {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // t is the share of the duration that has passed, for example 0.5 after 500 of
                    // 1000 ms; each frame places the marker that far along the straight line in
                    // degrees.
                    float t = interpolator.getInterpolation((float) elapsed / finalDuration);

                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        marker.getPosition();
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }
                    }
                }
            }
        };
        handler.post(runnable);


    }

    /**
     * Stops showPosition from moving the marker while the user drags it.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        updatePosition = false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Finds the recorded position nearest the dropped marker and seeks playback to that time
     * relative to the recording start. Positions more than 10 km away are never picked; if none is
     * closer, the timestamp stays 0. Position updates resume afterwards.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        BottomIndicatorBarFragment bottomIndicatorFragment = getBottomIndicatorFragment();
        LatLng positionMarker = marker.getPosition();
        float[] results = new float[1];
        Float distance = 10000.0f;
        Long timeStamp = 0L;
        for (Long time : geoPositionDataObject.keySet()) {
            DataObject dataObject = geoPositionDataObject.get(time);
            LatLng dataObjectLatLng = createLatLng(dataObject);
            Location.distanceBetween(positionMarker.latitude, positionMarker.longitude, dataObjectLatLng.latitude, dataObjectLatLng.longitude, results);
            if (results[0] < distance) {
                distance = results[0];
                timeStamp = time;
            }
        }
        bottomIndicatorFragment.seekTo((int) (timeStamp.intValue() - cclRecording.getStartTime()));
        updatePosition = true;
    }


    /**
     * Draws the path without forcing a redraw, so cached overlays for the same signal can be
     * reused.
     */
    public void renderPath(final String mapSignal, final double minLap, final double maxLap) {
        renderPath(mapSignal, minLap, maxLap, false);
    }

    /**
     * Draws the base and signal overlays for mapSignal coloured over minLap..maxLap. With the same
     * non-empty signal, both options cached and no force, the cached overlays are just re-added
     * and the camera animates on the next onMapLoaded. Otherwise the last signal and range are
     * stored for later redraws, and drawing is deferred until the map has loaded or run on a
     * one-thread executor. mapSignal must not be null.
     */
    public void renderPath(final String mapSignal, final double minLap, final double maxLap, boolean force) {

        if (mapSignal.length() > 0 &&
                mapSignal.equals(lastSignal) &&
                basicGroundOverlayOptions != null &&
                groundOverlayOptions != null &&
                !force) {

            if (basicGroundOverlay != null) {
                basicGroundOverlay.remove();
                basicGroundOverlay = null;
            }
            if (groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }

            basicGroundOverlay = map.getMap().addGroundOverlay(basicGroundOverlayOptions);
            groundOverlay = map.getMap().addGroundOverlay(groundOverlayOptions);
            animateMap = true;
        } else {
            if (mapSignal.length() > 0) {
                lastSignal = mapSignal;
                lastMin = minLap;
                lastMax = maxLap;
            }

            // Before loading, setupMap redraws using the stored signal and range once the map is
            // ready.
            if (!mapLoaded) {
                renderPath = true;
                getBottomIndicatorFragment().enableIcons(true);
            } else {
                renderPath = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TopIndicatorBarFragment topIndicatorBarFragment = getTopIndicatorBarFragment();
                        if (topIndicatorBarFragment != null) {
                            topIndicatorBarFragment.enableIcons(false);
                        }
                    }
                });

                if (groundOverlay != null) {
                    groundOverlay.remove();
                    groundOverlay = null;
                    System.gc();
                }

                // The screen orientation stays locked while drawing so the map is not rebuilt
                // mid-render; release() unlocks it on every path that ends the render.
                ViewUtils.lockOrientation((Activity) context);

                final BottomIndicatorBarFragment bottomIndicatorFragment = getBottomIndicatorFragment();
                if (geoPositionDataObject == null) {
                    AppLogger.w(TAG, "No Geo-positions available");
                    release();
                } else {

                    // Runs off the UI thread: the bitmap is drawn here, and the map overlays are
                    // then added in a runnable posted to the handler.
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.d(TAG, "start renderTrack");
                            try {
                                boolean pause = false;
                                if (!mapIsVisible) {
                                    release();
                                } else {
                                    // Playback is paused while a signal overlay is drawn, but only
                                    // if it was playing, and finalPause resumes it afterwards.
                                    if (mapSignal.length() > 0 && !TimerTaskModule.isPause()) {
                                        pause = true;
                                        if (bottomIndicatorFragment != null) {
                                            bottomIndicatorFragment.pause();
                                        }
                                    }


                                    groundOverlayOptions = addGroundOverlay(mapSignal, minLap, maxLap);
                                    if (groundOverlayOptions == null) {
                                        release();
                                    } else {
                                        final boolean finalPause = pause;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (map != null && map.getMap() != null) {
                                                    // The grey base overlay, drawn with no signal, is
                                                    // created only once and kept under the signal
                                                    // overlay (z-index 0 versus 1).
                                                    if (basicGroundOverlay == null) {
                                                        basicGroundOverlayOptions = addGroundOverlay(null, -1, -1);
                                                        if (basicGroundOverlayOptions != null) {
                                                            basicGroundOverlayOptions.zIndex(0);
                                                            basicGroundOverlay = map.getMap().addGroundOverlay(basicGroundOverlayOptions);
                                                        }
                                                    }

                                                    if (mapSignal.length() > 0) {

                                                        if (groundOverlay != null) {
                                                            groundOverlay.remove();
                                                            groundOverlay = null;
                                                        }
                                                        groundOverlayOptions.zIndex(1);
                                                        AppLogger.d(TAG, "finished renderTrack");
                                                        AppLogger.d(TAG, "start addGroundOverlay " + groundOverlayOptions);
                                                        groundOverlay = map.getMap().addGroundOverlay(groundOverlayOptions);
                                                        AppLogger.d(TAG, "finished addGroundOverlay " + groundOverlayOptions);
                                                    }

                                                    if (finalPause) {
                                                        if (bottomIndicatorFragment != null) {
                                                            bottomIndicatorFragment.play();
                                                        }
                                                    }

                                                    if (mapModuleDelegate != null) {
                                                        mapModuleDelegate.finishedRenderingOverly(mapSignal);
                                                    }
                                                    release();
                                                    getBottomIndicatorFragment().enableIcons(true);
                                                } else {
                                                    release();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.e(TAG, e.getMessage(), e);
                                release();
                            }
                        }
                    };
                    // A fresh single-thread pool per render; shutdown after execute lets the
                    // thread end once the task finishes.
                    ExecutorService threadPool = Executors.newFixedThreadPool(1);
                    // If setupMap has not measured the view yet, the task waits until both sizes
                    // are set.
                    if (viewHeight != 0 || viewWidth != 0) {
                        threadPool.execute(r);
                        threadPool.shutdown();
                    } else {
                        waitForViewMeasured(threadPool, r);
                    }
                }
            }
        }
    }

    private double lastMin;

    private double lastMax;

    /**
     * Posts re-enabling of the top bar icons, done only when the cached recording reports it has
     * finished loading, and unlocks the orientation.
     */
    private void release() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TopIndicatorBarFragment topIndicatorBarFragment = getTopIndicatorBarFragment();
                if (topIndicatorBarFragment != null && CacheModule.getInstance().getCclRecording().isLoadingComplete()) {
                    topIndicatorBarFragment.enableIcons(true);
                }
            }
        });
        ViewUtils.releaseOrientationLock((Activity) context);
    }

    /**
     * Checks the measured size first after 1 s and then every 2 s; once both sizes are non-zero it
     * cancels the timer and starts the render on the given pool.
     */
    private void waitForViewMeasured(final ExecutorService threadPool, final Runnable r) {
        waitForViewMeasuredTimer = new Timer();
        waitForViewMeasuredTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.d(TAG, "waitForViewMeasured: " + viewHeight + " " + viewWidth);
                if (viewHeight != 0 && viewWidth != 0) {
                    cancel();
                    waitForViewMeasuredTimer.cancel();
                    threadPool.execute(r);
                    threadPool.shutdown();
                }
            }
        }, 1000, 2000);
    }

    /**
     * Draws the path into a new ARGB bitmap of the measured size and wraps it in overlay options
     * centred on the bounds. Width and height in metres are the east-west and north-south
     * distances between the padded corners. Returns null when bounds cannot be built or creating
     * the options fails.
     */
    private GroundOverlayOptions addGroundOverlay(final String mapSignal, final double minLap, final double maxLap) {

        final Canvas canvas = new Canvas();

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        drawPath(canvas, mapSignal, minLap, maxLap);

        // A copy of each signal bitmap is kept in currentOverlayBitmap, and the previous copy is
        // recycled first to free its memory.
        if (mapSignal != null && mapSignal.length() > 0) {
            if (currentOverlayBitmap != null) {
                try {
                    currentOverlayBitmap.recycle();
                } catch (RuntimeException e) {
                    AppLogger.e(TAG, e.getMessage(), e);
                }
                currentOverlayBitmap = null;
            }
            currentOverlayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }


        float[] northSouthDistance = new float[1];
        Location.distanceBetween(northEast.latitude, northEast.longitude, southWest.latitude, northEast.longitude, northSouthDistance);
        float[] eastWestDistance = new float[1];
        Location.distanceBetween(northEast.latitude, northEast.longitude, northEast.latitude, southWest.longitude, eastWestDistance);
        if (bounds == null) {
            createBounds();
        }
        GroundOverlayOptions groundOverlayOptions = null;
        if (bounds == null) {
            AppLogger.e(TAG, "bounds are still null");
        } else {
            try {
                groundOverlayOptions = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .position(bounds.getCenter(), eastWestDistance[0], northSouthDistance[0]);
            } catch (Throwable e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
        }
        return groundOverlayOptions;
    }

    /**
     * Removes overlays and the map reference, frees the kept bitmap, clears the positions, stops
     * any pending wait for measuring, and clears the stop flag.
     */
    @Override
    public void destroy() {
        reset();
        if (currentOverlayBitmap != null) {
            try {
                currentOverlayBitmap.recycle();
            } catch (RuntimeException e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
            currentOverlayBitmap = null;
        }
        if (geoPositionDataObject != null) {
            geoPositionDataObject.clear();
        }
        lastDataObject = null;

        if (waitForViewMeasuredTimer != null) {
            waitForViewMeasuredTimer.cancel();
            waitForViewMeasuredTimer.purge();
            waitForViewMeasuredTimer = null;
        }

        signalListForModule.clear();

        stopAnimation = false;


    }

    public void setDataObjectUrls(DataObjectMap<String, Integer, BasicInstrumentView> dataObjectUrls) {
        this.dataObjectUrls = dataObjectUrls;
    }

    /**
     * Removes both overlays and all markers, and forgets the map and bounds; lastSignal is cleared
     * so the next renderPath cannot reuse cached overlays.
     */
    public void reset() {
        AppLogger.d(TAG, "reset");
        if (basicGroundOverlay != null) {
            basicGroundOverlay.remove();
            basicGroundOverlay = null;
        }
        if (groundOverlay != null) {
            groundOverlay.remove();
            groundOverlay = null;
        }
        lastSignal = "";
        if (map != null && map.getMap() != null) {
            map.getMap().clear();
            map = null;
        }
        if (bounds != null) {
            bounds = null;
        }
    }

    /**
     * Adds a flat start marker rotated to the start direction; getStartDirection must be set. A
     * finish marker is added only for non-circuit tracks, at the finish when latitude, longitude
     * and direction are all set, otherwise on top of the start.
     */
    private void drawStartStop() {
        if (track != null) {
            Location startLocation = new Location("Start");
            startLocation.setLatitude(track.getStartLatitude());
            startLocation.setLongitude(track.getStartLongitude());
            float startTravellingDirection = track.getStartDirection().floatValue();
            AppLogger.i(TAG, "Start point travelling direction: " + startTravellingDirection);
            startLocation.setBearing(startTravellingDirection);

            Location endLocation;
            if (track.getFinishLatitude() != null && track.getFinishLongitude() != null && track.getFinishDirection() != null) {
                endLocation = new Location("Finish");
                endLocation.setLatitude(track.getFinishLatitude());
                endLocation.setLongitude(track.getFinishLongitude());
                float endTravellingDirection = track.getFinishDirection().floatValue();
                AppLogger.i(TAG, "End point travelling direction: " + endTravellingDirection);
                endLocation.setBearing(endTravellingDirection);
            } else {
                endLocation = startLocation;
            }

            LatLng latLng = LatLngUtils.getInstance().parseLatLng(startLocation);
            Marker startMarker = createMarker(latLng, R.drawable.icon_start, false, true, startLocation.getBearing());
            if (startMarker != null) {
                startMarker.setFlat(true);
            }
            if (track.getLapType().intValue() != Track.TYPE.CIRCUIT.ordinal()) {
                latLng = LatLngUtils.getInstance().parseLatLng(endLocation);
                Marker endMarker = createMarker(latLng, R.drawable.icon_ziel, false, true, endLocation.getBearing());
                if (endMarker != null) {
                    endMarker.setFlat(true);
                }
            }
        }
    }

    /**
     * Adds a marker at the given position; pinMode anchors it at the bottom centre, otherwise at
     * its centre. Returns null when there is no map.
     */
    public Marker createMarker(LatLng latLng, int resource, boolean pinMode, boolean visible, float rotation) {
        Marker marker = null;
        if (map != null && map.getMap() != null) {
            AppLogger.i(TAG, "Creating marker with rotation: " + rotation);
            marker = map.getMap().addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                    .fromResource(resource))
                    .position(latLng)
                    .anchor(0.5f, pinMode ? 1.0f : 0.5f)
                    .visible(visible)
                    .rotation(rotation));
        }
        return marker;
    }


    /**
     * Moves the last animated marker to the finish (or the start when no finish is set) over 1000
     * ms, forced so it runs even while animations are paused.
     */
    public void showFinishAnimation() {
        final LatLng lng1;
        if (track.getFinishDirection() != null && track.getFinishLatitude() != null) {
            lng1 = LatLngUtils.getInstance().parseLatLng(track.getFinishLocation());
        } else {
            lng1 = LatLngUtils.getInstance().parseLatLng(track.getStartLocation());
        }
        handler.post(new Runnable() {
            public void run() {
                animateMarker(marker, lng1, map.getMap(), false, -1, true);
            }
        });
    }

    /**
     * Holds the state for one marker animation so it can be set up with init and then posted to a
     * handler; init must run before run, since run reads the start time, start position and
     * target.
     */
    private static class AnimationTask implements Runnable {

        private boolean hideMarker;

        private Marker marker;

        private LatLng toPosition;

        boolean isRunning = false;

        private long timeDiff = -1;

        private long start = 0;

        final LinearInterpolator interpolator = new LinearInterpolator();

        private Projection proj;

        private LatLng startLatLng;

        private final Handler handler;

        public AnimationTask(Handler handler) {
            this.handler = handler;
        }

        /**
         * Uses the same frame interpolation as the static animateMarker, but without the shared
         * stop flag; isRunning is cleared once t reaches 1.
         */
        @Override
        public void run() {
            AppLogger.d(TAG, "animation task is running");
            isRunning = true;
            long elapsed = SystemClock.uptimeMillis() - start;
            float t = interpolator.getInterpolation((float) elapsed / timeDiff);

            double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
            double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
            marker.setPosition(new LatLng(lat, lng));

            if (t < 1.0) {
                if (isRunning) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    AppLogger.d(TAG, "abort animation");
                }
            } else {
                marker.getPosition();
                if (hideMarker) {
                    marker.setVisible(false);
                } else {
                    marker.setVisible(true);
                }
                isRunning = false;
            }
        }

        public void setRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * A timeDiff of -1 means 1000 ms, as in the static animateMarker; the start time is taken
         * here, so the task should be posted right after init.
         */
        public void init(final Marker marker, final LatLng toPosition,
                         GoogleMap map, boolean hide, long timeDiff) {
            this.marker = marker;
            this.toPosition = toPosition;
            this.hideMarker = hide;
            this.timeDiff = timeDiff;
            if (this.timeDiff == -1) {
                this.timeDiff = 1000;
            }

            proj = map.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            startLatLng = proj.fromScreenLocation(startPoint);
            start = SystemClock.uptimeMillis();
        }
    }
}
