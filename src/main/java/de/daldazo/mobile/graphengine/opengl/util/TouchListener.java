/*
 * Turns raw touch events on a view into horizontal pan, pinch-scale and double-tap events and
 * sends them as ActionEvent objects to Observable observers. onTouch tracks one gesture at a time
 * in the position fields and actionType, which moves from NONE to PAN_UPDATE with one pointer or
 * to SCALE_UPDATE with two. On the final ACTION_UP it sends a finish event and resets everything.
 * Positions are reported as fractions of the view width through viewRatio, and double taps come
 * from a GestureDetector fed by the same onTouch calls.
 */
package de.daldazo.mobile.graphengine.opengl.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import de.daldazo.mobile.graphengine.model.GraphDescription;

import java.util.Observable;

public class TouchListener extends Observable implements OnTouchListener{
	private static final String TAG = TouchListener.class.getSimpleName();
    /**
     * Used twice: as the minimum change in pixels of the two pointers' span before a scale update,
     * and as the multiplier applied to that change.
     */
    private static final float SCALE_FACTOR_X = 4f;
    /**
     * Minimum horizontal movement in pixels since the last reported position before a pan update
     * is sent.
     */
    private static final float MIN_MOVEMENT_X = 2.0f;
	/**
	 * Marks position and span fields as unset between gestures; it is compared directly against
	 * the float fields.
	 */
	private static final int INVALID = -1;
	
	private GraphDescription graphDescription = null; 
	/**
	 * Converts pixel X values to fractions of the view width; it is computed from the width on the
	 * first touch, while it is still 0.
	 */
	public float viewRatio = 0;
	
	/**
	 * Gesture anchor: the first pan X, or the midpoint of both pointers once scaling starts.
	 */
	private float startXPart = INVALID;
	private float posXPart = INVALID;
	/**
	 * Last X that produced a pan update, used as the baseline for the next delta.
	 */
	private float lastXPart = INVALID;
	/**
	 * Last span that produced a scale step, used as the baseline for the next one.
	 */
	private float lastSpanXPart = INVALID;
	private float scaleX = 1f;
	private long singleTapStartTS = 0; 
	
	private EventType actionType = EventType.NONE;
	/**
	 * Suppresses the first qualifying pan move, which only sets the baseline in lastXPart.
	 */
	private boolean firstUpdate = true;
    private boolean startNotified = false;
	
	/**
	 * Optional listener that gets every raw event before this class processes it.
	 */
	public OnTouchListener onTouchListener = null;

	public void setGraphDescription(GraphDescription graphDescription) {
		this.graphDescription = graphDescription;
	}

    /**
     * Payload passed to observers: focus is a width fraction, and value is a pan delta, a total
     * pan or a scale step, depending on type.
     */
    public class ActionEvent {
        public final EventType type;
        public final float focus;
        public final float value;

        public ActionEvent(EventType type, float focus, float value) {
            this.type = type;
            this.focus = focus;
            this.value = value;
        }

        @Override
        public String toString() {
            return String.format("%s focus:%f value:%f", type.toString(), focus, value);
        }
    }
	
	// Possible action types
	public enum EventType{
        NONE,
        UPDATE_START,
        PAN_UPDATE,
        PAN_FINISH,
        SCALE_UPDATE,
        SCALE_FINISH,
        DOUBLE_TAP,
    }

    private GestureDetector gestureDetector = null;

	public TouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                super.onDoubleTap(e);

                // Observable only notifies after setChanged, so each notifyObservers call in this
                // class is paired with it.
                setChanged();
                notifyObservers(new ActionEvent(EventType.DOUBLE_TAP, e.getX() * viewRatio, 0));
                return true;
            }
        });
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (onTouchListener != null)
            onTouchListener.onTouch(v, event);

        // The detector gets each event before the state below changes, so a double tap takes its
        // focus from the tap event itself.
        gestureDetector.onTouchEvent(event);

        // Check for a number of pointers
        final int action = event.getAction();
        final int pointerCount = event.getPointerCount();

        if (viewRatio == 0) {
            viewRatio = 1.0f / (float) v.getWidth();
        }

        final float curX = event.getX(0);

        // getAction keeps the pointer index for ACTION_POINTER_UP, so only the last finger lifted
        // matches ACTION_UP and ends the gesture.
        if (action == MotionEvent.ACTION_UP) {
            lastXPart = posXPart;
            posXPart = curX;

            if (actionType == EventType.PAN_UPDATE) {
                setChanged();
                // Value is the whole pan since the gesture started, e.g. start 100 px and end 400
                // px on a 1000 px view gives 0.3.
                notifyObservers(new ActionEvent(EventType.PAN_FINISH, startXPart * viewRatio, (posXPart - startXPart) * viewRatio));
            } else if (actionType == EventType.SCALE_UPDATE) {
                setChanged();
                // Reports the last scale step again rather than an accumulated total.
                notifyObservers(new ActionEvent(EventType.SCALE_FINISH, startXPart * viewRatio, scaleX));
            }

            startXPart = INVALID;
            lastXPart = INVALID;
            posXPart = INVALID;
            lastSpanXPart = INVALID;

            actionType = EventType.NONE;
            firstUpdate = true;

            startNotified = false;

            singleTapStartTS = 0;

        } else {
            // Sent once per gesture, on its first event that is not ACTION_UP, before any pan or
            // scale update.
            if (!startNotified) {
                setChanged();
                notifyObservers(new ActionEvent(EventType.UPDATE_START, startXPart * viewRatio, 0));
                startNotified = true;
            }

            // Check for an active number of pointers
            if (pointerCount == 1) {
                // Update the pan part of the model
                if (actionType == EventType.NONE) {
                    actionType = EventType.PAN_UPDATE;
                }

                // Once scaling has started, a single remaining pointer sends nothing until the
                // final ACTION_UP.
                if (actionType == EventType.PAN_UPDATE) {
                    // posXPart is INVALID only on the first one-pointer event of a gesture, which
                    // fixes the pan start.
                    if (posXPart == INVALID) {
                        startXPart = curX;
                    }

                    posXPart = curX;
                    if (action == MotionEvent.ACTION_MOVE &&
                            (lastXPart == INVALID || Math.abs(lastXPart - posXPart) >= MIN_MOVEMENT_X)) {

                        if (!firstUpdate) {
                            setChanged();
                            // Delta since the last reported position, e.g. 100 to 105 px on a 1000
                            // px view sends 0.005.
                            notifyObservers(new ActionEvent(EventType.PAN_UPDATE, startXPart * viewRatio, (posXPart - lastXPart) * viewRatio));
                        }

                        firstUpdate = false;
                        lastXPart = posXPart;
                    }
                }

            } else if (pointerCount == 2) {
                // Get the current span of X pointers
                final float curX2 = event.getX(1);

                // Update the zoom part of the model
                if (actionType == EventType.NONE || actionType == EventType.PAN_UPDATE) {
                    // A pan turns into a scale as soon as a second pointer appears, and a scale
                    // never turns back into a pan within the same gesture.
                    actionType = EventType.SCALE_UPDATE;

                    startXPart = INVALID;
                    if (curX != curX2) {
                        // Midpoint of the two pointers, e.g. 100 and 300 px give 200; equal
                        // positions leave it INVALID.
                        startXPart = (curX2 - curX) / 2 + curX;
                    }
                }

                final float currentSpanX = Math.abs(curX - curX2);
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE &&
                        (lastSpanXPart == INVALID || Math.abs(currentSpanX - lastSpanXPart) >= SCALE_FACTOR_X)) {

                    // The first qualifying move only stores the span as a baseline and sends
                    // nothing.
                    if (lastSpanXPart != INVALID) {

                        // Adjust the zoom level
                        scaleX = (currentSpanX - lastSpanXPart) * viewRatio * SCALE_FACTOR_X;

                        setChanged();
                        notifyObservers(new ActionEvent(EventType.SCALE_UPDATE, startXPart * viewRatio, scaleX));
                    }

                    // Store the last value
                    lastSpanXPart = currentSpanX;
                }
            } else {
                // Three or more pointers are ignored, and the event is reported as not consumed.
                return false;
            }
        }
        return true;
    }


}
