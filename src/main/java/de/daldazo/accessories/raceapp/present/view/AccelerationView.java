/*
 * Draws a two-part circular gauge inside a centered square, with an acceleration image in the
 * top-right quadrant and a deceleration image in the top-left quadrant, each partly erased by a
 * pie wedge. The value setters find the first Angle range that contains a value, turn the value
 * into degrees, store them and request a redraw. onDraw then copies each source bitmap into a
 * scratch bitmap and cuts a wedge out of it with a DST_OUT arc. onSizeChanged must run before
 * anything is drawn, because it sizes the square and allocates the bitmaps that cleanUp later
 * recycles. A Timer-driven test task can feed oscillating pedal force and braking pressure values
 * to a fragment.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.CarConnectivityFragment;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Based on what the current acceleration value this view changes itself. Holds corresponding areas
 * to the corresponding acceleration values.
 *
 * @see CarConnectivityFragment
 */
public class AccelerationView extends View {

    /**
     * Both lists are checked in insertion order: the first range that contains a value wins, and
     * the last range added clamps values above every range. The setters read index 0, so each list
     * must hold at least one entry, which init ensures.
     */
    protected final ArrayList<Angle> accelerationAngleList = new ArrayList<>();
    protected final ArrayList<Angle> deAccelerationAngleList = new ArrayList<>();
    /**
     * Tag for Logging
     */
    private static final String TAG = AccelerationView.class.getSimpleName();
    /**
     * Current view context
     */
    private final Context context;

    /**
     * Square of side min(width, height) in which both quadrants are placed; it is null until the
     * first onSizeChanged.
     */
    private Rect m_drawingRect;

    /**
     * Scaled deceleration image, kept unchanged. Each frame copies it into the clipped bitmap, and
     * the clip canvas draws into that clipped bitmap.
     */
    private Bitmap m_deAccelerationSourceBitmap = null;
    private Bitmap m_deAccelerationClippedBitmap = null;
    private Canvas m_deAccelerationClipCanvas = null;

    /**
     * Same trio of bitmaps and canvas for the acceleration image.
     */
    private Bitmap m_accelerationSourceBitmap = null;
    private Bitmap m_accelerationClippedBitmap = null;
    private Canvas m_accelerationClipCanvas = null;

    private Paint m_bitmapPaint;
    private Paint m_arcPaint;

    /**
     * Degrees of the acceleration image left visible, measured clockwise from
     * m_currentAccelerationStartAngle.
     */
    private float m_accelerationRotationAngle = 0;
    private float m_currentAccelerationStartAngle = 0;

    /**
     * Degrees of the deceleration image erased, measured clockwise from its start angle. Larger
     * input values give smaller angles here, so more of the image stays visible.
     */
    private float m_currentDeAccelerationRotaionAngle = 0;
    private float m_currentDeAccelerationStartAngle = 0;

    /**
     * Set only by testUi; destroy cancels the timer.
     */
    private TimerTaskWithInterval testTask = null;
    private Timer timer;

    /**
     * @see View#View(Context)
     */
    public AccelerationView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    /**
     * @see View#View(Context, AttributeSet)
     */
    public AccelerationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    /**
     * Initializes all needed attributes for this view.
     * Is called by the two custom constructors.
     *
     * @param context Current instance
     */
    private void init(Context context) {

        setDrawingCacheEnabled(false);

        m_bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        m_arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        m_arcPaint.setColor(Color.WHITE);
        m_arcPaint.setStyle(Paint.Style.FILL);
        // DST_OUT removes destination pixels wherever the opaque arc is drawn, so the arc cuts a
        // transparent wedge out of the copied image and the white color itself never shows.
        m_arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Acceleration values 0 to 1 map linearly to 1 to 73 degrees, starting at 270, the top of
        // the circle; for example, 0.5 gives 1 + 72 * 0.5 = 37 degrees.
        putAccelerationArea(0.0f, 1.0f, 1.0f, 73.0f, 270.0f);
        // Deceleration values 0 to 160 map to 73 down to 1 degrees, starting at 197; for example,
        // 80 gives 73 - 72 * 0.5 = 37 degrees and 160 gives 1.
        putDeAccelerationArea(0.0f, 160.0f, 73.0f, 1.0f, 197.0f);
        // Must run after the areas exist, because the zero branch reads the first list entry. It
        // leaves a 1-degree acceleration sliver and erases 73 degrees of the deceleration image.
        setAccelerationValue(0.0f);
        setDeAccelerationValue(0.0f);
    }

    /**
     * Adds an angle element to the list of accelerations which is used for view rotate the
     * acceleration-bitmap. Pre-define min and max angles and their corresponding acceleration values.
     *
     * @param min        Minimum acceleration value
     * @param max        Maximum acceleration value
     * @param minAngle   Minimum acceleration angle corresponding to the given min value
     * @param maxAngle   Maximum acceleration angle corresponding to the given max value
     * @param startAngle Angle from which 0 degrees of minAngle starts
     */
    protected void putAccelerationArea(float min, float max, float minAngle, float maxAngle, float startAngle) {
        Angle a = new Angle();
        a.setMin(min);
        a.setMax(max);
        a.setMinAngle(minAngle);
        a.setMaxAngle(maxAngle);
        a.setStartAngle(startAngle);
        // Appended last, so earlier areas take priority for overlapping values, and this area
        // becomes the clamp range for values above every range.
        accelerationAngleList.add(a);
    }

    /**
     * Adds an angle element to the list of de-accelerations which is used for view rotate the
     * de-acceleration-bitmap. Pre-define min and max angles and their corresponding de-acceleration values.
     *
     * @param min        Minimum de-acceleration value
     * @param max        Maximum de-acceleration value
     * @param minAngle   Minimum de-acceleration angle corresponding to the given min value
     * @param maxAngle   Maximum de-acceleration angle corresponding to the given max value
     * @param startAngle Angle from which 0 degrees of minAngle starts
     */
    protected void putDeAccelerationArea(float min, float max, float minAngle, float maxAngle, float startAngle) {
        Angle a = new Angle();
        a.setMin(min);
        a.setMax(max);
        a.setMinAngle(minAngle);
        a.setMaxAngle(maxAngle);
        a.setStartAngle(startAngle);
        deAccelerationAngleList.add(a);
    }

    /**
     * Public, overridable hook that both setters call. It delegates to Angle.getRotation, which
     * for the init areas interpolates linearly from minAngle to maxAngle as the value goes from
     * min to max.
     */
    public float getRotation(Angle angle, float value) {
        return angle.getRotation(value);
    }

    /**
     * Method which is used for calculate the acceleration-image rotation angle based on the current
     * acceleration value.
     *
     * @param value acceleration value which is used for rotation calculation of the acceleration-image
     */
    public void setAccelerationValue(float value) {
        // A value of exactly zero skips the range search and uses the first area's start angle and
        // its rotation at 0.
        if (value != 0f) {
            for (Angle a : accelerationAngleList) {
                // Both bounds are inclusive, so a value on a shared boundary goes to the earlier
                // area.
                if (value >= a.getMin() && value <= a.getMax()) {
                    m_currentAccelerationStartAngle = a.getStartAngle();
                    m_accelerationRotationAngle = getRotation(a, value);
                    postInvalidate();

                    return;
                }
            }

            // No range matched. A positive value above the last area's max is clamped to that max;
            // for example, 1.5 gives getRotation(1.0) = 73 degrees.
            if (value > 0) {
                Angle a = accelerationAngleList.get(accelerationAngleList.size() - 1);
                if (a.getMax() < value) {
                    m_currentAccelerationStartAngle = a.getStartAngle();
                    m_accelerationRotationAngle = getRotation(a, a.getMax());
                }
            }
        } else {
            Angle a = accelerationAngleList.get(0);
            m_currentAccelerationStartAngle = a.getStartAngle();
            m_accelerationRotationAngle = getRotation(a, 0.0f);
        }

        // Also reached when nothing matched, such as a negative value or one in a gap between
        // ranges; the stored angles stay as they were, but a redraw is still requested.
        postInvalidate();
    }

    /**
     * Method which is used for calculate the de-acceleration-image angle based on the current
     * acceleration value.
     *
     * @param value acceleration value which is used for height calculation of the de-acceleration-image
     */
    public void setDeAccelerationValue(float value) {
        // Same range search as setAccelerationValue, except that postInvalidate is called only
        // when the stored angles change.
        if (value != 0f) {
            for (Angle a : deAccelerationAngleList) {
                if (value >= a.getMin() && value <= a.getMax()) {
                    m_currentDeAccelerationStartAngle = a.getStartAngle();
                    m_currentDeAccelerationRotaionAngle = getRotation(a, value);
                    postInvalidate();

                    return;
                }
            }

            // Overshoot clamps to the last area's max; for example, 200 gives getRotation(160) = 1
            // degree. A positive value in a gap returns without a redraw, and a negative value
            // skips this block and leaves everything untouched.
            if (value > 0) {
                Angle a = deAccelerationAngleList.get(deAccelerationAngleList.size() - 1);
                if (a.getMax() < value) {
                    m_currentDeAccelerationStartAngle = a.getStartAngle();
                    m_currentDeAccelerationRotaionAngle = getRotation(a, a.getMax());
                    postInvalidate();
                }

                return;
            }
        } else {

            Angle a = deAccelerationAngleList.get(0);
            m_currentDeAccelerationStartAngle = a.getStartAngle();
            m_currentDeAccelerationRotaionAngle = getRotation(a, 0.0f);
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // The square is computed first because both bitmap sizes below derive from it.
        recaltulateDrawingRect(w, h);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;

        // Recycles the bitmaps of an earlier size before allocating their replacements.
        cleanUp();

        // Each image is scaled to half the square's width and half its height using integer
        // division; an 800x480 view gives a 480 square and 240x240 images.
        m_deAccelerationSourceBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.instrument_farbausschlag_bremse),
                m_drawingRect.width() / 2, m_drawingRect.height() / 2, true);

        // Scratch ARGB bitmap of the same size, with alpha so that the erased wedge can be
        // transparent.
        m_deAccelerationClippedBitmap = Bitmap.createBitmap(m_deAccelerationSourceBitmap.getWidth(), m_deAccelerationSourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        m_deAccelerationClipCanvas = new Canvas(m_deAccelerationClippedBitmap);

        m_accelerationSourceBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.instrument_farbausschlag_gas),
                m_drawingRect.width() / 2, m_drawingRect.height() / 2, true);

        m_accelerationClippedBitmap = Bitmap.createBitmap(m_accelerationSourceBitmap.getWidth(), m_accelerationSourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        m_accelerationClipCanvas = new Canvas(m_accelerationClippedBitmap);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Picks the largest square that fits. In landscape its side is the height and it is centered
     * horizontally; in portrait its side is the width and it sits at the top. For w=800 and h=480
     * the result is (160, 0, 640, 480).
     */
    private void recaltulateDrawingRect(int w, int h) {
        m_drawingRect = null;

        int drawingWidth;
        int drawingHeight;
        int offsetFromLeft = 0;

        if (w > h) {
            // landscape
            drawingWidth = h;
            drawingHeight = h;
            offsetFromLeft = (w - h) / 2;
        } else {
            // portrait
            drawingWidth = w;
            drawingHeight = w;
        }

        m_drawingRect = new Rect(offsetFromLeft, 0, offsetFromLeft + drawingWidth, drawingHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Null before the first onSizeChanged, so nothing is drawn until the view has a size.
        if (m_drawingRect != null) {
            canvas.drawColor(Color.TRANSPARENT);

            // Draw acceleration view
            if (m_accelerationSourceBitmap != null && !m_accelerationSourceBitmap.isRecycled() &&
                    m_accelerationClippedBitmap != null && !m_accelerationClippedBitmap.isRecycled() && m_accelerationClipCanvas != null) {
                // Clearing first makes each frame start from an empty bitmap instead of the
                // previous frame's result, which was cut at the old angle.
                m_accelerationClippedBitmap.eraseColor(Color.TRANSPARENT);
                m_accelerationClipCanvas.drawBitmap(m_accelerationSourceBitmap, 0, 0, m_bitmapPaint);
                // The oval is centered on the clip bitmap's left-edge midpoint, which becomes the
                // square's center once the bitmap is drawn in the right half. Sweeping rotation -
                // 360 degrees counterclockwise erases everything except the rotation degrees
                // clockwise of the start; with rotation 37 and start 270, the wedge from 270 to
                // 307 stays visible.
                m_accelerationClipCanvas.drawArc(new RectF(
                                -1 * (m_drawingRect.width() / 2),
                                0,
                                m_drawingRect.width() / 2,
                                m_drawingRect.height()),
                        m_currentAccelerationStartAngle, m_accelerationRotationAngle - (float) 360, true, m_arcPaint);

                canvas.drawBitmap(m_accelerationClippedBitmap, m_drawingRect.left + m_drawingRect.width() / 2, m_drawingRect.top, m_bitmapPaint);
            }

            // Draw de-acceleration view
            if (m_deAccelerationSourceBitmap != null && !m_deAccelerationSourceBitmap.isRecycled() &&
                    m_deAccelerationClippedBitmap != null && !m_deAccelerationClippedBitmap.isRecycled() && m_deAccelerationClipCanvas != null) {
                long startTime = System.currentTimeMillis();

                m_deAccelerationClippedBitmap.eraseColor(Color.TRANSPARENT);
                m_deAccelerationClipCanvas.drawBitmap(m_deAccelerationSourceBitmap, 0, 0, m_bitmapPaint);
                // This oval is twice the clip bitmap's size in each direction, so its center is
                // the bitmap's bottom-right corner, which is the square's center once the bitmap
                // is drawn at the top-left. The positive sweep erases the rotation degrees
                // clockwise from the start; for example, value 80 gives 37 degrees and erases 197
                // to 234.
                m_deAccelerationClipCanvas.drawArc(new RectF(0,
                                0,
                                m_drawingRect.width(),
                                m_drawingRect.height()),
                        m_currentDeAccelerationStartAngle, m_currentDeAccelerationRotaionAngle, true, m_arcPaint);
                canvas.drawBitmap(m_deAccelerationClippedBitmap, m_drawingRect.left, m_drawingRect.top, m_bitmapPaint);
            }
        }
    }

    /**
     * Recycles all four bitmaps and drops both canvases, after which onDraw draws neither half
     * until onSizeChanged allocates new ones. A second call does nothing, because each field is
     * nulled after recycling.
     */
    public void cleanUp() {
        if (m_deAccelerationSourceBitmap != null) {
            m_deAccelerationSourceBitmap.recycle();
            m_deAccelerationSourceBitmap = null;
        }

        if (m_deAccelerationClippedBitmap != null) {
            m_deAccelerationClippedBitmap.recycle();
            m_deAccelerationClippedBitmap = null;
        }

        if (m_deAccelerationClipCanvas != null) {
            m_deAccelerationClipCanvas = null;
        }

        if (m_accelerationSourceBitmap != null) {
            m_accelerationSourceBitmap.recycle();
            m_accelerationSourceBitmap = null;
        }

        if (m_accelerationClippedBitmap != null) {
            m_accelerationClippedBitmap.recycle();
            m_accelerationClippedBitmap = null;
        }

        if (m_accelerationClipCanvas != null) {
            m_accelerationClipCanvas = null;
        }
    }

    /**
     * Stops only the test timer started by testUi; the bitmaps are released separately through
     * cleanUp.
     */
    public void destroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Starts a test feed whose ranges match the init areas: pedal force cycles from 0 to 1 in
     * steps of 0.05, and braking pressure from 0 to 160 in steps of 1.
     */
    public void testUi(CarConnectivityFragment carConnectivityFragment) {
        testTask = new TimerTaskWithInterval();
        testTask.setContext(context);
        testTask.setIntervalAcc(0.05f);
        testTask.setMaxAcc(1.0f);
        testTask.setIntervalDe(1.0f);
        testTask.setMaxDe(160f);
        testTask.setFragment(carConnectivityFragment);
        // A canceled Timer cannot be reused, so any earlier one is canceled and a new Timer with
        // its own thread is created.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First tick after 1000 ms, then one every 10 ms; a full braking cycle of about 320 ticks
        // takes roughly 3.2 seconds.
        timer.schedule(testTask, 1000, 10);
    }

    public TimerTaskWithInterval getTestTask() {
        return testTask;
    }

    /**
     * On each tick it sends the current pedal force and braking pressure to the fragment, then
     * moves each value one step along a triangle wave between 0 and its maximum.
     */
    public class TimerTaskWithInterval extends TimerTask {

        float maxAcc;
        float maxDe;
        float intervalAcc;
        float intervalDe;
        float value = 0;
        float pedalForceValue = 0;

        private Context context;
        private CarConnectivityFragment fragment;


        /**
         * These initializers run when the task is built, before the setters, so both steps start
         * at 0. The first run therefore sends 0, stays at 0, and its <= 0 check switches the step
         * to +interval.
         */
        float stepDe = intervalDe;
        float stepAcc = intervalAcc;

        @Override
        public void run() {
            // Does nothing until setContext supplies a context. If the fragment is null, the
            // values still advance but nothing is sent.
            if (context != null) {

                // The value is passed as text, as a double parsed from that text, and as the float
                // itself. Parsing the text gives 0.05 for 0.05f, rather than the
                // 0.05000000074505806 that a plain widening would give.
                DataObject pedalForce = new DataObject(System.currentTimeMillis(), new DeviceUrl("cargate://local"), new DataObjectUrl("CCL://PedalForce"), String.valueOf(pedalForceValue), Double.parseDouble(String.valueOf(pedalForceValue)), pedalForceValue);

                if (fragment != null) {
                    fragment.handleDataSubscription(pedalForce);
                }

                DataObject brakingPressure = new DataObject(System.currentTimeMillis(), new DeviceUrl("cargate://local"), new DataObjectUrl("CCL://BrakingPressure"), String.valueOf(value), Double.parseDouble(String.valueOf(value)), value);

                if (fragment != null) {
                    fragment.handleDataSubscription(brakingPressure);
                }

                // Values are sent before stepping, so each tick reports the value reached on the
                // previous tick.
                value += stepDe;

                // These are two separate checks; with a positive maximum at most one of them
                // holds, which reverses the direction at the top and at the bottom of the range.
                if (value >= maxDe){
                    stepDe = -intervalDe;
                } if (value <= 0) {
                    stepDe = intervalDe;
                }

                pedalForceValue += stepAcc;
                // Twenty 0.05f additions need not equal 1.0 exactly; the >= test still reverses
                // the direction once the sum reaches or passes the maximum.
                if (pedalForceValue >= maxAcc){
                    stepAcc = -intervalAcc;
                } if (pedalForceValue <= 0) {
                    stepAcc = intervalAcc;
                }
            }
        }

        public void setIntervalAcc(float intervalAcc) {
            this.intervalAcc = intervalAcc;
        }

        public void setIntervalDe(float intervalDe) {
            this.intervalDe = intervalDe;
        }

        public void setMaxAcc(float maxAcc) {
            this.maxAcc = maxAcc;
        }

        public void setMaxDe(float maxDe) {
            this.maxDe = maxDe;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setFragment(CarConnectivityFragment fragment) {
            this.fragment = fragment;
        }
    }
}
