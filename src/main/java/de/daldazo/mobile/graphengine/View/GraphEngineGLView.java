/*
 * Hosts the graph's OpenGL ES 2.0 renderer in a GLSurfaceView and passes the graph description on
 * to it; each constructor reaches initRenderer(), whose null check installs the renderer once.
 */
package de.daldazo.mobile.graphengine.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import de.daldazo.mobile.graphengine.model.GraphDescription;
import de.daldazo.mobile.graphengine.opengl.GraphEngineRenderer;

public class GraphEngineGLView extends GLSurfaceView {
    private static final String TAG = GraphEngineGLView.class.getSimpleName();


    private GLSurfaceView.Renderer renderer;

    public GraphEngineGLView(Context context) {
        super(context);
        initRenderer(context);
    }

    /**
     * Delegating to the three-argument constructor already installs the renderer, so this second
     * call returns at the null check.
     */
    public GraphEngineGLView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initRenderer(context);

    }

    public GraphEngineGLView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initRenderer(context);
    }

    /**
     * Creates and installs the renderer once.
     */
    private void initRenderer(Context context) {
        if (renderer == null) {
            renderer = new GraphEngineRenderer(context);

            // Request an OpenGL 2.0 compatible context.
            setEGLContextClientVersion(2);

            // RGBA8888 with a 16-bit depth buffer, then attach the renderer.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // The context version and config chooser above must be set before setRenderer(), which
            // starts the render thread.
            setRenderer(renderer);

            getHolder().setFormat(PixelFormat.RGBA_8888);

            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            // The last mode set takes effect, so frames are drawn only when a render is requested.
            this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    /**
     * The field is typed as the interface, so the cast reaches the engine renderer's own setter.
     */
    public void setGraphDescription(GraphDescription graphDescription) {
        ((GraphEngineRenderer) renderer).setGraphDescription(graphDescription);
    }
}
