/*
 * Base dial view that rotates a pointer image according to value areas registered by subclasses. A
 * subclass fills angleList through putAngleArea and hands its inflated layout to setView, which
 * binds the background, outline and pointer images from the bitmap cache. setInstrumentValue
 * throttles input, picks the matching area and calls rotateImage, which animates from the last
 * target angle on the UI thread. testUi drives the same path with a Timer sweep. The context must
 * be an Activity because UI updates go through runOnUiThread, and destroy stops the timer and
 * drops the views.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BasicInstrumentView extends LinearLayout implements BasicInstrumentInterface {

    private static final String TAG = BasicInstrumentView.class.getSimpleName();

    /**
     * this List is used to store start/end value and the corresponding real angle of the dashboard.
     */
    protected final ArrayList<Angle> angleList = new ArrayList<Angle>();

    /*
     * variables
     */
    private float min, max;
    private RotateAnimation rAnim; // circle (degrees of rotation)
    private View view;
    protected Context context;
    private AnimationTask animationTask;
    private Timer timer;
    /**
     * -1 means no value has been accepted yet, so the first call is never throttled.
     */
    private long lastTimestamp = -1;
    /**
     * Field initializers run after the LinearLayout constructor, so getContext already returns the
     * context that was passed in.
     */
    private final BitmapUtils bitmapUtils = BitmapUtils.getInstance(getContext().getApplicationContext());

    /*
     * views
     */
    protected ImageView outline, pointer, background;
    protected String scale;
    /**
     * Null until the first rotation. Afterwards it holds the target of the last animation, which
     * becomes the start of the next one so the pointer moves on from where it stopped.
     */
    private Float lastDegree;

    /**
     * @param context
     */
    public BasicInstrumentView(Context context) {
        super(context);
        this.context = context;
    }

    public BasicInstrumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * This method is used to hide the outline of the instrument.
     */
    public void showGasBrakeIndicator() {
        outline.setVisibility(View.GONE);
    }

    public void hideGasBreakIndicator() {
        outline.setVisibility(View.VISIBLE);
    }

    public void setView(View view) {
        this.view = view;

        // In the layout editor only the view is stored. pointer and outline then stay null, so
        // value updates skip rotation and the outline methods cannot be used.
        if (!isInEditMode()) {
            background = (ImageView) view.findViewById(R.id.background);
            background.setImageBitmap(bitmapUtils.getBitmapFromMemCache(R.drawable.background_instrument));
            outline = (ImageView) view.findViewById(R.id.ivOutline);
            outline.setImageBitmap(bitmapUtils.getBitmapFromMemCache(R.drawable.obere_outline_instrument));
            pointer = (ImageView) view.findViewById(R.id.zeiger);
        }
    }

    /**
     * This method is used to put start/end value based on the real angle to angleList.
     *
     * @param minVal
     * @param maxVal
     * @param startAngle
     * @param endAngle
     */
    protected void putAngleArea(float minVal, float maxVal, float startAngle, float endAngle) {
        // Areas are appended, not sorted. setInstrumentValue takes the first area whose closed
        // range holds the value, so at a shared bound such as 1 in the areas 0 to 1 and 1 to 2,
        // the earlier area wins.
        Angle angle = new Angle();
        angle.setMin(minVal);
        angle.setMax(maxVal);
        angle.setMinAngle(startAngle);
        angle.setMaxAngle(endAngle);
        angleList.add(angle);
    }


    protected void clearAngleArea() {
        if (angleList.size() > 0) {
            angleList.clear();
        }
    }


    /**
     * Set the current value of pointer.
     *
     * @param strValue
     */
    @Override
    public void setInstrumentValue(final String strValue) {
        // With no areas added by a subclass, there is nothing to map the value against.
        if (angleList.size() == 0)
            return;

        // Values arriving within 100 ms of the last accepted one are dropped and never replayed.
        // For example, if a value was accepted at 1000 ms, one at 1080 is ignored and one at 1101
        // is taken.
        if (lastTimestamp != -1 && System.currentTimeMillis() - lastTimestamp <= 100) {
            return;
        }

        try {

            AppLogger.d(TAG, "instrumentValue " + this + " " + Long.valueOf(lastTimestamp).toString() + " " + strValue);
            // The timestamp is set before parsing, so a non-numeric string still opens a new 100
            // ms window; its NumberFormatException is caught and logged below.
            lastTimestamp = System.currentTimeMillis();

            Float instrumentValue = Float.valueOf(strValue);


            if (pointer != null) {

                // Only INVISIBLE is undone, so a GONE pointer stays hidden.
                if (pointer.getVisibility() == INVISIBLE) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pointer.setVisibility(VISIBLE);
                        }
                    });
                }

                // Zero skips the search. A negative value matches no area whose minimum is at
                // least zero and is not above zero, so the pointer stays where it is.
                if (instrumentValue == 0) {
                    // if received value is 0, rotate to start angle.
                    Angle angle = angleList.get(0);
                    rotateImage(pointer, angle, 0);

                } else {
                    for (Angle angle : angleList) {
                        if (instrumentValue >= angle.getMin() && instrumentValue <= angle.getMax()) {
                            // reference found, rotate and stop.
                            rotateImage(pointer, angle, instrumentValue);
                            return;
                        }
                    }

                    if (instrumentValue > 0) {
                        // reference not found and value above the last area, rotate to its end value.
                        Angle angle = angleList.get(angleList.size() - 1);
                        float max = angle.getMax();
                        if (max < instrumentValue) {
                            rotateImage(pointer, angle, max);
                        }
                    }

                }
            }
        } catch (Throwable e) {
            AppLogger.e(TAG, e.getMessage(), e);
        }
    }

    private void rotateImage(final ImageView imageView, final Angle angle, final float value) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The target is the area's rotation for the value minus the pointer's current view
                // rotation, the same correction getMin and getMax apply.
                float rotateToAngle = angle.getRotation(value) + imageView.getRotation() * -1;

                if (lastDegree == null) {
                    lastDegree = angle.getStartAngle();
                }

                // Cancelling keeps a single animation running, so values arriving in quick
                // succession do not overlap.
                if (rAnim != null) {
                    rAnim.cancel();
                }

                // The pivot is at the image centre, so the pointer turns about its middle.
                rAnim = new RotateAnimation(lastDegree,
                        rotateToAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                // 100 ms matches the throttle window in setInstrumentValue, so an animation can
                // finish before the next value is accepted.
                rAnim.setDuration(100);
                // Keeps the pointer at the end angle after the animation, since the view's own
                // rotation property is never changed.
                rAnim.setFillAfter(true);
                rAnim.setFillEnabled(true);

                lastDegree = rotateToAngle;

                if (imageView != null) {
                    imageView.startAnimation(rAnim);
                }
            }
        });
    }

    /**
     * Nulling the task makes getAnimationTask build a fresh one, because a TimerTask cannot be
     * scheduled twice. The sweep restarts at 0 and ticks every 100 ms.
     */
    public void testUi() {
        if (timer != null) {
            timer.cancel();
        }
        animationTask = null;
        timer = new Timer();
        timer.schedule(getAnimationTask(), 0, 100);
    }

    public class AnimationTask extends TimerTask {

        /**
         * The posted runnable reads this field when it runs on the UI thread, not the value it had
         * when posted.
         */
        float value = 0;
        float step = 1;
        float interval = 1;

        @Override
        public void run() {
            // With BarView's metric low table, maxValue is 5.11. value climbs 0, 1 up to 6, turns
            // at 6, falls back to 0 and climbs again; 6 lands in the above-range branch of
            // setInstrumentValue.
            if (angleList.size() > 0) {
                float maxValue = angleList.get(angleList.size() - 1).getMax();
                ((Activity) context).runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                setInstrumentValue(String.valueOf(value));
                            }
                        });


                value += step;
                if (value >= maxValue) {
                    step = -interval;
                }

                if (value <= 0) {
                    step = interval;
                }
            }
        }
    }

    /**
     * Gives start angle of the instrument
     *
     * @return
     */
    public float getMin() {
        float min = 0;

        if (angleList.size() > 0) {
            Angle angle = angleList.get(0);
            // Needs pointer from setView; without it this throws once areas exist.
            min = angle.getRotation(angle.getMin()) + pointer.getRotation() * -1;
        }

        return min;
    }

    /**
     * Gives end angle of the instrument.
     *
     * @return
     */
    public float getMax() {
        float max = 0;

        if (angleList.size() > 0) {
            Angle angle = angleList.get(angleList.size() - 1);
            max = angle.getRotation(angle.getMax()) + pointer.getRotation() * -1;
        }

        return max;
    }

    /**
     * Afterwards pointer and outline are null, so setInstrumentValue stops rotating and the
     * outline methods must not be called.
     */
    public void destroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        removeAllViews();
        bitmapUtils.clear();
        outline = null;
        pointer = null;
        background = null;
        view = null;
    }

    public AnimationTask getAnimationTask() {
        // Reused across calls; testUi clears it first so each schedule gets a new task.
        if (animationTask == null) {
            animationTask = new AnimationTask();
        }

        return animationTask;
    }


    public void setScale(String scale) {
        this.scale = scale;
    }

    public ImageView getPointer() {
        return pointer;
    }

}
