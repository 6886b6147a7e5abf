/*
 * Stacks an axis surface view behind an OpenGL surface view that sits inside a linear layout, so
 * margins on that layout's params inset the plot area within the axes. One GraphDescription is
 * shared by the GL view, the axis view and the touch listener. refresh writes a render action into
 * it and into the axis view, updates margins and labels as flagged, then asks the GL view to
 * render and the axis view to redraw on the UI thread. Pan and scale gestures reach update, change
 * the X description and trigger an X-only refresh. setGraphDescription must run before refresh,
 * rebuildGLView or setUpdateGraphDescriptionCallback, because they dereference graphDescription.
 */
package de.daldazo.mobile.graphengine.View;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.daldazo.mobile.graphengine.model.GraphDescription;
import de.daldazo.mobile.graphengine.model.XDescription;
import de.daldazo.mobile.graphengine.opengl.util.TouchListener;
import de.daldazo.mobile.graphengine.update.IGraphDescriptionUpdate;
import de.daldazo.mobile.graphengine.update.RenderAction;

import java.util.Observable;
import java.util.Observer;

public class GraphEngineView extends FrameLayout implements Observer {

    private static final String TAG = GraphEngineView.class.getSimpleName();
    /**
     * Kept as a field so a GL view created by rebuildGLView gets the same params object, and with
     * it the margins that refresh sets.
     */
    private LinearLayout.LayoutParams glViewLayoutParams = null;
    protected TouchListener touchListener;
    protected GraphEngineGLView graphEngineGLView;
    protected final GraphEngineAxisView graphEngineAxisView;
    private LinearLayout linearLayout = null;
    private GraphDescription graphDescription = null;

    public GraphEngineView(Context context) {
        super(context);
        graphEngineGLView = new GraphEngineGLView(context);
        this.graphEngineAxisView = new GraphEngineAxisView(context);
        init();
    }

    public GraphEngineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.graphEngineGLView = new GraphEngineGLView(context, attrs);
        this.graphEngineAxisView = new GraphEngineAxisView(context, attrs);
        init();
    }

    public GraphEngineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.graphEngineGLView = new GraphEngineGLView(context, attrs, defStyle);
        this.graphEngineAxisView = new GraphEngineAxisView(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The GL surface is placed in front of the axis surface, so the plot draws over the yellow
        // axis background inside the margins.
        this.graphEngineAxisView.setZOrderMediaOverlay(false);
        this.graphEngineGLView.setZOrderMediaOverlay(true);
        this.graphEngineAxisView.setBackgroundColor(Color.YELLOW);
        // Added before the linear layout, so the axis view is the lower child in the frame.
        addView(this.graphEngineAxisView);
        this.linearLayout = new LinearLayout(getContext());
        this.glViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.linearLayout.addView(graphEngineGLView, glViewLayoutParams);
        addView(this.linearLayout);
        // The touch listener is set on this whole frame, and this view observes it so that gesture
        // events arrive in update.
        this.touchListener = new TouchListener(getContext());
        this.setOnTouchListener(touchListener);
        touchListener.addObserver(this);
    }

    /**
     * Detaches the current GL view and attaches a new one built from the context alone, so XML
     * attributes are not applied to it. It shares glViewLayoutParams and the stored description,
     * then runs a full refresh.
     */
    public void rebuildGLView() {
        if (this.linearLayout != null) {
            this.linearLayout.removeView(graphEngineGLView);
        }
        this.graphEngineGLView = new GraphEngineGLView(getContext());
        this.graphEngineGLView.setZOrderMediaOverlay(true);
        this.linearLayout.addView(this.graphEngineGLView, this.glViewLayoutParams);
        graphEngineGLView.setGraphDescription(graphDescription);
        this.refreshAll();

    }

    public void setGraphDescription(GraphDescription graphDescription) {
        this.graphDescription = graphDescription;
        this.graphEngineGLView.setGraphDescription(graphDescription);
        this.graphEngineAxisView.setGraphDescription(graphDescription);
        this.touchListener.setGraphDescription(graphDescription);
        this.refresh(RenderAction.ALL);
    }

    /**
     * The callback is stored on the shared description, so graphDescription must already be set.
     * Afterwards a render and an axis redraw are requested.
     */
    public void setUpdateGraphDescriptionCallback(IGraphDescriptionUpdate updateGraphDescriptionCallback) {
        this.graphDescription.updateCallback = updateGraphDescriptionCallback;
        this.graphEngineGLView.requestRender();
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                graphEngineAxisView.invalidate();
            }
        });
    }

    public GraphDescription getGraphDescription() {
        return graphDescription;
    }

    public TouchListener getTouchListener() {
        return touchListener;
    }

    public void onPause() {
        graphEngineGLView.onPause();
    }

    public void onResume() {
        graphEngineGLView.onResume();
    }

    public void refreshAll() {
        this.refresh(RenderAction.ALL);
    }

    public void refreshX() {
        this.refresh(RenderAction.X);
    }

    /**
     * The same action is written to the description and the axis view. check then decides which
     * layout and label work runs before the redraw requests at the end.
     */
    private void refresh(int renderAction) {
        this.graphDescription.renderAction.set(renderAction);
        this.graphEngineAxisView.renderAction.set(renderAction);

        if (this.graphDescription.renderAction.check(RenderAction.Y)) {
            // The margins set here inset the GL view from the axis view that lies behind it.
            // requestLayout is posted to the UI thread because refresh may also be reached from
            // other threads.
            this.glViewLayoutParams.setMargins(graphDescription.marginLeft, graphDescription.marginTop,
                    graphDescription.marginRight, graphDescription.marginBottom);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    graphEngineGLView.requestLayout();
                }
            });
            // Y labels are recomputed after the margins change, so they are built for the new plot
            // height.
            this.graphDescription.updateLabelsY();
        }
        if (this.graphDescription.renderAction.check(RenderAction.X)) {
            this.graphDescription.updateLabelsX();
        }
        // GLSurfaceView.requestRender may be called from any thread, but invalidate on the axis
        // view has to run on the UI thread.
        graphEngineGLView.requestRender();
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                graphEngineAxisView.invalidate();
            }
        });
    }

    /**
     * Only non-null events from this view's own touch listener are handled. PAN_UPDATE shifts the
     * X offset by event.value, and SCALE_UPDATE rescales around event.focus. Any other event type
     * changes nothing, but it still leads to an X refresh.
     */
    public void update(Observable observable, Object data) {
        if (observable.equals(touchListener) && data != null) {
            TouchListener.ActionEvent event = (TouchListener.ActionEvent) data;
            XDescription xDescription = graphDescription.getXDescription();

            switch (event.type) {
                case PAN_UPDATE:
                    xDescription.changeOffset(event.value);
                    break;
                case SCALE_UPDATE:
                    xDescription.changeScale(event.value, event.focus);
                    break;
            }
            this.refreshX();
        }
    }

    /**
     * Takes GLSurfaceView render-mode constants and applies them only to the current GL view, so a
     * view made later by rebuildGLView does not receive them.
     */
    public void setGLRenderMode(int renderMode) {
        this.graphEngineGLView.setRenderMode(renderMode);
    }
}
