/*
 * Draws a g-force meter and a slip instrument on a transparent SurfaceView that sits above the
 * window, with drawing done by a separate renderer. The shared GMeterViewModel holds the settings
 * read from XML, the layout rects, the scaled bitmaps, the current acceleration, the ranges and
 * the particles, and its monitor is the lock between the UI thread, the renderer and a
 * single-thread scaling executor. surfaceCreated starts the renderer. Each surfaceChanged pauses
 * it, frees the bitmaps, recomputes a centred square layout and queues loadAndScaleAssets, which
 * rebuilds the bitmaps and unpauses it. surfaceDestroyed stops and joins the renderer, drains the
 * scaler and frees everything.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Public setters hand data to the model under its lock, and the renderer built in surfaceCreated
 * receives that same model instance.
 */
public class GMeterView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = GMeterView.class.getName();

    /**
     * Default full-scale g used when the maxGForce attribute is absent; with 1.0, half the width
     * of the g-force render rect stands for one g.
     */
    public static final float MAX_G = 1.0F;

    /**
     * Marks image attributes that were never set; loadAndScaleAssets skips any id still equal to
     * -1.
     */
    private static final int RESOURCE_NOTDEFINED_ID = -1;
    private Context m_Context;
    private GMeterViewModel m_viewModel;
    private GMeterRenderer m_renderThread;
    /**
     * A single worker, so scaling jobs run one at a time in submission order; cancelScaling sets
     * it to null and the next surfaceChanged creates it again.
     */
    private ExecutorService m_scalerService;

    public GMeterView(Context context) {
        super(context);

        commonInit(context, null);
    }

    public GMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit(context, attrs);
    }

    public GMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        commonInit(context, attrs);
    }

    /**
     * All constructors share this method: it creates the model and the scaler, makes the surface
     * transparent and on top, and copies each XML attribute into the model, so attribute values
     * replace the model's field defaults.
     */
    private void commonInit(Context context, AttributeSet attrs) {

        m_Context = context;
        m_viewModel = new GMeterViewModel();
        m_scalerService = Executors.newFixedThreadPool(1);

        if (!isInEditMode()) { //does not work in edit mode
            // Together with the TRANSPARENT format below, the surface sits above the window and
            // pixels left undrawn show the window's content through.
            setZOrderOnTop(true);
        }

        getHolder().setFormat(PixelFormat.TRANSPARENT);

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GMeterView);
            int count = attributes.getIndexCount();

            // Only attributes present in the XML are visited; fields of absent ones keep the
            // model's defaults.
            for (int i = 0; i < count; i++) {
                int attr = attributes.getIndex(i);
                switch (attr) {
                    case R.styleable.GMeterView_drawFPS:

                        m_viewModel.m_drawFPS = attributes.getBoolean(attr, true);
                        break;
                    case R.styleable.GMeterView_controlBackGround:
                        // The referenced drawable must be a nine-patch, otherwise this cast throws
                        // ClassCastException.
                        m_viewModel.m_controlBackGround = (NinePatchDrawable) getResources().getDrawable(attributes.getResourceId(attr, 0));
                        break;
                    case R.styleable.GMeterView_gMeterBackground:

                        m_viewModel.m_gMeterBackgroundResourceId = attributes.getResourceId(attr, RESOURCE_NOTDEFINED_ID);
                        break;
                    case R.styleable.GMeterView_slipSteerGraphBackGroud:

                        m_viewModel.m_slipInstrumentBackgroundResourceId = attributes.getResourceId(attr, RESOURCE_NOTDEFINED_ID);
                        break;
                    case R.styleable.GMeterView_slipGraphGradient:

                        m_viewModel.m_slipInstrumentGradiendId = attributes.getResourceId(attr, RESOURCE_NOTDEFINED_ID);
                        break;
                    case R.styleable.GMeterView_maxSlipClipImage:
                        m_viewModel.m_maxSlipGradientClipImageId = attributes.getResourceId(attr, RESOURCE_NOTDEFINED_ID);
                        break;
                    case R.styleable.GMeterView_maxSlipGradient:
                        m_viewModel.m_maxSlipGradientImageId = attributes.getResourceId(attr, RESOURCE_NOTDEFINED_ID);
                        break;
                    case R.styleable.GMeterView_maxSlipValue:

                        m_viewModel.m_slipAngleDef.setMax(attributes.getFloat(attr, 100f));
                        break;
                    case R.styleable.GMeterView_minSlipValue:

                        m_viewModel.m_slipAngleDef.setMin(attributes.getFloat(attr, 0f));
                        break;
                    case R.styleable.GMeterView_minSlipAngle:

                        m_viewModel.m_slipAngleDef.setMinAngle(attributes.getFloat(attr, 212f));
                        break;
                    case R.styleable.GMeterView_maxSlipAngle:

                        m_viewModel.m_slipAngleDef.setMaxAngle(attributes.getFloat(attr, 327f));
                        break;
                    case R.styleable.GMeterView_SlipStartAngle:

                        m_viewModel.m_slipAngleDef.setStartAngle(attributes.getFloat(attr, 270f));
                        break;
                    case R.styleable.GMeterView_gForceGradient:

                        m_viewModel.m_gForceGradientId = attributes.getResourceId(attr, RESOURCE_NOTDEFINED_ID);
                        break;
                    case R.styleable.GMeterView_maxGForce:

                        m_viewModel.m_maxGForce = attributes.getFloat(attr, MAX_G);
                        break;
                    case R.styleable.GMeterView_particleSize:

                        // Dimension attributes are converted to whole pixels for the current
                        // density.
                        m_viewModel.m_particleSize = attributes.getDimensionPixelSize(attr, 20);
                        break;
                    case R.styleable.GMeterView_gMeterMarginLeft:

                        m_viewModel.m_gMeterMarginLeft = attributes.getDimensionPixelSize(attr, 0);
                        break;

                    case R.styleable.GMeterView_gMeterMarginTop:

                        m_viewModel.m_gMeterMarginTop = attributes.getDimensionPixelSize(attr, 0);
                        break;
                    default:
                        break;
                }
            }

            // Returns the TypedArray to the system; it must not be read after this.
            attributes.recycle();
        }

        // Every view gets surface callbacks and starts a renderer, with or without attributes.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        // A new renderer is built and started each time a surface is created, and it receives the
        // model that the public setters write to.
        m_renderThread = new GMeterRenderer(m_Context, surfaceHolder, m_viewModel, this);
        m_renderThread.start();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, int format, final int width, final int height) {

        //block everything
        synchronized (m_viewModel) {

            // surfaceCreated always comes before this callback, so the renderer exists; drawing
            // stays paused until loadAndScaleAssets clears the flag, because the bitmaps are freed
            // just below and rebuilt on the scaler thread.
            m_renderThread.isPausedOnRescaling = true;

            //clean up the old model
            m_viewModel.cleanUpModel();

            //adjust viewmodel to new dimension

            m_viewModel.m_controlRenderHeight = height;
            m_viewModel.m_controlRenderWidth = width;

            // A square surface counts as portrait; for a square, both branches of
            // calculateGMeterRect give the same rect.
            if (m_viewModel.m_controlRenderWidth > m_viewModel.m_controlRenderHeight) {
                m_viewModel.m_isLandScape = true;
            } else {
                m_viewModel.m_isLandScape = false;
            }

            //estimate the real image compression from the dimension of the bitmap
            int gMeterHeight = 0;
            // Only the native pixel height of gmeter_main is needed, so the bitmap is recycled
            // right after it is read.
            Bitmap bg_bmp = m_viewModel.loadBitmapResource(R.drawable.gmeter_main);

            if (bg_bmp != null) {
                gMeterHeight = bg_bmp.getHeight();

                bg_bmp.recycle();
            }

            // View height over that native height, e.g. 1080 / 720 = 1.5; translateDPtoView
            // multiplies by this ratio.
            m_viewModel.m_imageRatio = ((float) m_viewModel.m_controlRenderHeight) / (float) gMeterHeight;

            int currentHeight = m_viewModel.m_controlRenderHeight;
            int currentWidth = m_viewModel.m_controlRenderWidth;

            // The three rects are equal but separate objects, so changing one leaves the others as
            // they are.
            m_viewModel.m_gMeterTextRect = calculateGMeterRect(currentHeight, currentWidth);

            //calculate the instrument rect
            m_viewModel.m_slipInstrumentRect = calculateSlipInstrumentRect(currentHeight, currentWidth);

            m_viewModel.m_gMeterRect = calculateGMeterRect(currentHeight, currentWidth);

            //define rect for g force vectors -> margin around rect
            int margin = m_viewModel.translateDPtoView((int) m_viewModel.convertDPintoPX(10.0F));
            // Insets the square by the margin on all four sides, e.g. a 1080 px square with a
            // margin of 30 becomes 1020 px wide.
            m_viewModel.m_gForceRenderRect = new Rect(m_viewModel.m_gMeterRect.left + margin, m_viewModel.m_gMeterRect.top + margin, m_viewModel.m_gMeterRect.right - margin, m_viewModel.m_gMeterRect.bottom - (margin));

            //calculate value ratio ..determine what 1g is related to pixel numbers
            m_viewModel.m_valueRatio = (m_viewModel.m_gForceRenderRect.width() / 2) / m_viewModel.m_maxGForce;

            //init scaler - service
            if (m_scalerService == null) {

                m_scalerService = Executors.newFixedThreadPool(1);
            }

            // The task needs the model lock that this method holds, so it can start only after
            // this method returns, and it then sees the final rects.
            m_scalerService.execute(new Runnable() {
                @Override
                public void run() {

                    loadAndScaleAssets();

                }
            });
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        //if the surface is destroyed, end the thread
        boolean retry = true;

        // Tells the renderer to finish before joining it, so that join can return.
        m_renderThread.stopRendering();

        // Any exception, including an interruption, is logged and the join is tried again until it
        // completes.
        while (retry) {
            try {
                m_renderThread.join();

                if (surfaceHolder.getSurface() != null) {

                    surfaceHolder.getSurface().release();

                }

                retry = false;
            } catch (Exception e) {
                AppLogger.e(TAG, "An exception occured in surfaceDestroyed: " + e.getMessage());
            }
        }

        // Waits for queued scaling to finish before the model is cleaned, so no task writes new
        // bitmaps after cleanUpModel has freed them.
        cancelScaling();

        //clear active ranges
        clearRange();

        //remove all particles
        clearParticles();

        //uncache images from memory
        m_viewModel.cleanUpModel();
    }

    /**
     * Runs on the scaler thread. Each configured image is decoded at its native pixel size and
     * redrawn into a new bitmap sized from the rects set by surfaceChanged. The lock keeps this
     * work from interleaving with surfaceChanged or any other code holding the model's monitor,
     * and clearing isPausedOnRescaling at the end lets drawing resume.
     */
    void loadAndScaleAssets() {

        //block everything
        synchronized (m_viewModel) {
            //initialize drawables
            //avoid drawable/desity screen scaling
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            if (m_viewModel.m_gMeterBackgroundResourceId != -1) {
                m_viewModel.m_gMeterBackground = getResizedBitmap(BitmapFactory.decodeResource(getResources(), m_viewModel.m_gMeterBackgroundResourceId, options), m_viewModel.m_gMeterRect.height(), m_viewModel.m_gMeterRect.width());
            }

            if (m_viewModel.m_slipInstrumentBackgroundResourceId != -1) {
                m_viewModel.m_slipInstrumentBackground = getResizedBitmap(BitmapFactory.decodeResource(getResources(), m_viewModel.m_slipInstrumentBackgroundResourceId, options), m_viewModel.m_slipInstrumentRect.height(), m_viewModel.m_slipInstrumentRect.width());
            }

            if (m_viewModel.m_slipInstrumentGradiendId != -1) {
                // Both gradient images fill the full height but only half the width of the slip
                // rect.
                m_viewModel.m_slipInstrumentGradient = getResizedBitmap(BitmapFactory.decodeResource(getResources(), m_viewModel.m_slipInstrumentGradiendId, options), m_viewModel.m_slipInstrumentRect.height(), m_viewModel.m_slipInstrumentRect.width() / 2);
            }

            if (m_viewModel.m_maxSlipGradientImageId != -1) {
                m_viewModel.m_maxSlipGradientImage = getResizedBitmap(BitmapFactory.decodeResource(getResources(), m_viewModel.m_maxSlipGradientImageId, options), m_viewModel.m_slipInstrumentRect.height(), m_viewModel.m_slipInstrumentRect.width() / 2);
            }

            if (m_viewModel.m_maxSlipGradientClipImageId != -1) {
                // The clip image gets a quarter of the rect's area: half its height and half its
                // width.
                m_viewModel.m_maxSlipGradientClipImage = getResizedBitmap(BitmapFactory.decodeResource(getResources(), m_viewModel.m_maxSlipGradientClipImageId, options), m_viewModel.m_slipInstrumentRect.height() / 2, m_viewModel.m_slipInstrumentRect.width() / 2);
            }

            m_renderThread.isPausedOnRescaling = false;
        }
    }

    /**
     * When the renderer is stopped, every particle is marked dead here directly; while it runs, it
     * is asked through a flag instead. Before any renderer exists, nothing happens. The lock is
     * the particle list, not the model.
     */
    public void clearParticles() {
        synchronized (m_viewModel.m_Particles) {
            if (m_renderThread != null) {

                if (m_renderThread.m_isStopped) {

                    for (Particle p : m_viewModel.m_Particles) {

                        p.dead = true;
                    }

                } else {

                    m_renderThread.m_requestParticleGenozid = true;
                }
            }
        }
    }

    /**
     * Returns the largest square centred in the view: landscape 1920x1080 gives left 420, top 0,
     * right 1500, bottom 1080; portrait 1080x1920 gives left 0, top 420, right 1080, bottom 1500.
     * m_isLandScape must be set before the call.
     */
    private Rect calculateGMeterRect(int currentHeight, int currentWidth) {
        int xLeft = 0;
        int yLeft = 0;
        int xRight = 0;
        int yBottom = 0;

        if (m_viewModel.m_isLandScape) {
            xLeft = (currentWidth - currentHeight) / 2;
            yLeft = 0;
            xRight = xLeft + currentHeight;
            yBottom = yLeft + currentHeight;
        } else {
            xLeft = 0;
            yLeft = (currentHeight - currentWidth) / 2;
            xRight = xLeft + currentWidth;
            yBottom = yLeft + currentWidth;
        }

        return new Rect(xLeft, yLeft, xRight, yBottom);
    }

    private Rect calculateSlipInstrumentRect(int currentHeight, int currentWidth) {

        return calculateGMeterRect(currentHeight, currentWidth);
    }

    /**
     * Draws the whole source, filtered, anti-aliased and dithered, into a new ARGB_8888 bitmap of
     * the target size; height comes before width in the parameters.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

        Paint bmPaint = new Paint();
        bmPaint.setFilterBitmap(true);
        bmPaint.setAntiAlias(true);
        bmPaint.setDither(true);

        Bitmap retvar = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas resizerCanvas = new Canvas(retvar);
        resizerCanvas.drawBitmap(bm, null, new Rect(0, 0, newWidth, newHeight), bmPaint);

        return retvar;
    }

    /**
     * Ignored while either reading is null or before surfaceChanged has set m_gMeterRect;
     * otherwise bounds and values are written together under the model lock, so any reader holding
     * that lock never sees a mix of old and new.
     */
    public void setAcceleration(Float lateral, Float longitudinal, float accMinY, float accMaxY, float accMinX, float accMaxX) {
        if (lateral == null || longitudinal == null || m_viewModel == null || m_viewModel.m_gMeterRect == null) {
            return;
        }
        //sync
        synchronized (m_viewModel) {
            //set accelleration
            m_viewModel.m_accMinY = accMinY;
            m_viewModel.m_accMaxY = accMaxY;

            m_viewModel.m_accMinX = accMinX;
            m_viewModel.m_accMaxX = accMaxX;

            m_viewModel.m_accX = lateral;
            m_viewModel.m_accY = longitudinal;
        }
    }

    /**
     * Appends the range and re-sorts ascending by value through Range.compareTo; duplicates are
     * kept, and because Collections.sort is stable they stay in insertion order.
     */
    public void addRange(float value, float percentOfScale) {
        if (m_viewModel == null || m_viewModel.m_Ranges == null) {
            return;
        }

        synchronized (m_viewModel) {
            int rangeSize = m_viewModel.m_Ranges.size();

            Range range = new Range(value, percentOfScale);

            m_viewModel.m_Ranges.add(range);

            Collections.sort(m_viewModel.m_Ranges);
        }
    }

    /**
     * Returns the model's own list, not a copy; the lock covers only reading the reference, so a
     * caller iterating it alongside addRange would have to hold the model's lock itself.
     */
    public ArrayList<Range> getRanges() {
        synchronized (m_viewModel) {
            return m_viewModel.m_Ranges;
        }
    }

    public void clearRange() {

        if (m_viewModel == null || m_viewModel.m_Ranges == null) {
            return;
        }

        synchronized (m_viewModel) {
            m_viewModel.m_Ranges.clear();
        }
    }

    /**
     * Stops accepting tasks and waits up to 60 s for queued ones, then interrupts them and waits
     * another 60 s, blocking the calling thread meanwhile. If interrupted, it forces shutdown and
     * restores the interrupt flag.
     */
    private void cancelScaling() {
        m_scalerService.shutdown();
        try {
            //wait for running scaling tasks, force shutdown if they take too long
            if (!m_scalerService.awaitTermination(60, TimeUnit.SECONDS)) {
                m_scalerService.shutdownNow();
                if (!m_scalerService.awaitTermination(60, TimeUnit.SECONDS)) {
                    System.err.println("Pool did not terminate");
                }
            }
        } catch (InterruptedException e) {
            m_scalerService.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Nulled so that surfaceChanged creates a fresh executor for the next surface.
        m_scalerService = null;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing GMeterView. Ordering uses the
     * value only; the scale percentage plays no part in comparison.
     */
    public class Range implements Comparable<Range> {
        private float m_value = 0;

        public float getValue() {
            return m_value;
        }

        public void setValue(float m_value) {
            this.m_value = m_value;
        }

        public float getScalePercentage() {
            return m_ScalePercentage;
        }

        public void setScalePercentage(float m_ScalePercentage) {
            this.m_ScalePercentage = m_ScalePercentage;
        }

        private float m_ScalePercentage = 0;

        public Range() {

        }

        public Range(float value, float scalePercentage) {

            setValue(value);

            setScalePercentage(scalePercentage);
        }

        @Override
        public int compareTo(Range another) {

            return Float.compare(m_value, another.getValue());
        }
    }

    /**
     * Mutable state shared by the view, the renderer and the scaler thread; this view's writers
     * lock on the model instance itself. As an inner class it reads the outer m_Context for
     * resources.
     */
    public class GMeterViewModel {
        public NinePatchDrawable m_controlBackGround;
        public int m_controlRenderHeight;
        public int m_controlRenderWidth;
        public int m_gMeterBackgroundResourceId = RESOURCE_NOTDEFINED_ID;
        public int m_slipInstrumentBackgroundResourceId = RESOURCE_NOTDEFINED_ID;
        public int m_slipInstrumentGradiendId = RESOURCE_NOTDEFINED_ID;
        public int m_maxSlipGradientImageId = RESOURCE_NOTDEFINED_ID;
        public int m_maxSlipGradientClipImageId = RESOURCE_NOTDEFINED_ID;
        public int m_gForceGradientId = RESOURCE_NOTDEFINED_ID;
        public int m_gMeterMarginLeft = 0;
        public int m_gMeterMarginTop = 0;
        public int m_frameRate = 30;
        public boolean m_drawFPS = false;
        public Bitmap m_slipInstrumentBackground;
        public Bitmap m_gMeterBackground;
        public Bitmap m_slipInstrumentGradient;
        public Bitmap m_maxSlipGradientImage;
        public Bitmap m_maxSlipGradientClipImage;
        public Rect m_gMeterRect;
        public float m_maxGForce = MAX_G;
        /**
         * The slip attributes read in commonInit replace these defaults when present.
         */
        public final Angle m_slipAngleDef = new Angle(0f, 100f, 1f, 58f, 120f);
        public final ArrayList<Particle> m_Particles = new ArrayList<>();
        public final ArrayList<Particle> m_recycledParticles = new ArrayList<>();
        public Float m_accX = 0f;
        public Float m_accY = 0f;
        public float m_accMinX;
        public float m_accMaxX;
        public float m_accMinY;
        public float m_accMaxY;
        public Rect m_gMeterTextRect;
        public Rect m_slipInstrumentRect;
        public int m_particleSize = 0;
        public Rect m_gForceRenderRect;
        /**
         * Pixels per g, set in surfaceChanged; 0 until then.
         */
        public float m_valueRatio = 0;
        public final ArrayList<Range> m_Ranges = new ArrayList<>();
        /**
         * View height over the native height of gmeter_main; 0 until the first surfaceChanged, so
         * translateDPtoView returns 0 before that.
         */
        public float m_imageRatio = 0;
        public boolean m_isLandScape;

        /**
         * Recycles and nulls each of the five scaled bitmaps; the null checks make repeated calls
         * harmless. Rects, ranges and particles are kept.
         */
        public void cleanUpModel() {
            //clean

            if (m_gMeterBackground != null) {
                m_gMeterBackground.recycle();
                m_gMeterBackground = null;
            }

            if (m_slipInstrumentBackground != null) {
                m_slipInstrumentBackground.recycle();
                m_slipInstrumentBackground = null;
            }

            if (m_slipInstrumentGradient != null) {
                m_slipInstrumentGradient.recycle();
                m_slipInstrumentGradient = null;
            }

            if (m_maxSlipGradientImage != null) {
                m_maxSlipGradientImage.recycle();
                m_maxSlipGradientImage = null;
            }

            if (m_maxSlipGradientClipImage != null) {
                m_maxSlipGradientClipImage.recycle();
                m_maxSlipGradientClipImage = null;
            }
        }

        /**
         * Loads a bitmap from resource.
         *
         * @param resourceId
         * @return the decoded bitmap, or null if it could not be decoded
         */
        public Bitmap loadBitmapResource(int resourceId) {

            //avoid drawable/desity screen scaling
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeResource(m_Context.getResources(), resourceId, options);
        }

        /**
         * Convert DP into abstract pixels.
         *
         * @param aDp
         */
        public float convertDPintoPX(float aDp) {

            Resources r = m_Context.getResources();

            // Rounds by adding 0.5 and truncating, e.g. 10 dp at density 2.625 gives 26.25 + 0.5 =
            // 26.75, which becomes 26; the result is always whole even though the return type is
            // float.
            return (int) (aDp * r.getDisplayMetrics().density + 0.5f);
        }

        public int convertDPintoPX(int aDp) {

            // The float result is already whole, so rounding only converts its type.
            return Math.round(convertDPintoPX((float) aDp));
        }

        /**
         * Translates a DP value into a drawing surface based pixel value. Since we are drawing independent of the screen density,
         * we need to scale down the given drawables.
         *
         * @param dp
         * @return the scaled pixel value
         */
        public int translateDPtoView(int dp) {

            // Scales by the image ratio, e.g. 20 with m_imageRatio 1.5 gives 30.
            return Math.round(dp * m_imageRatio);
        }
    }
}
