/*
 * Draws a graph from a GraphDescription on a GLSurfaceView. onSurfaceCreated builds the three
 * shader programs, and onSurfaceChanged stores the pixel size and flags a full rebuild. Each
 * onDrawFrame runs the description's update callback, rebuilds GL objects as the renderAction
 * flags require, and draws background gradient, background image, axes and charts in that order.
 * It then clears the flags. The static projection and identity matrices are shared with the
 * drawing objects. setGraphDescription must be called before the surface changes or draws, because
 * both dereference the description.
 */
package de.daldazo.mobile.graphengine.opengl;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import de.daldazo.mobile.graphengine.model.DataSeries;
import de.daldazo.mobile.graphengine.model.GraphDescription;
import de.daldazo.mobile.graphengine.model.YDescription;
import de.daldazo.mobile.graphengine.opengl.objects.GLAxes;
import de.daldazo.mobile.graphengine.opengl.objects.GLBgGradient;
import de.daldazo.mobile.graphengine.opengl.objects.GLBgImage;
import de.daldazo.mobile.graphengine.opengl.objects.GLChart;
import de.daldazo.mobile.graphengine.opengl.programs.ColorShaderProgram;
import de.daldazo.mobile.graphengine.opengl.programs.GradientShaderProgram;
import de.daldazo.mobile.graphengine.opengl.programs.TextureShaderProgram;
import de.daldazo.mobile.graphengine.opengl.util.OpenGLHelper;
import de.daldazo.mobile.graphengine.opengl.util.TextureHelper;
import de.daldazo.mobile.graphengine.update.RenderAction;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GraphEngineRenderer implements GLSurfaceView.Renderer {
	
	private static final String TAG = GraphEngineRenderer.class.getSimpleName();
	
	// transform matrices
	public final static float[] projectionMatrix = new float[16];
	/**
	 * Set to identity in the constructor; both arrays are static, so every renderer instance
	 * writes the same matrices that drawing objects read.
	 */
	public final static float[] identityMatrix = new float[16];
	
	private final Context	context;
	
	private TextureShaderProgram textureProgram;
    private ColorShaderProgram colorProgram;
    private GradientShaderProgram gradientProgram;
	
	private GraphDescription graphDescription = null;
	
	public int fps = 0; 
	
	// screen dimensions in pixel
	public int width = 0; 
	public int height = 0;


	public boolean surfaceCreated = false;
	private GLBgGradient bgGradient = null;
	private GLBgImage bgImage;
	/**
	 * Zero means no background texture exists that would need deleting before a new one is loaded.
	 */
	private int bgTextureId = 0;
	private GLAxes xyAxes;
	/**
	 * Holds one chart per data series in the same index order, so chart i draws series i.
	 */
	private final List<GLChart> xyCharts = new ArrayList<GLChart>();
	
	public GraphEngineRenderer(Context context) {
		this.context = context;
		
		Matrix.setIdentityM(identityMatrix, 0);
	}
	
	public GraphDescription getGraphDescription() {
		return graphDescription;
	}
	
	public void setGraphDescription(GraphDescription desc) {
		this.graphDescription = desc;
		// Flagging ALL makes the next frame redo viewport, scissor, background, charts and axes.
		graphDescription.renderAction.set(RenderAction.ALL);
	}
	
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {		
		// Programs are created again on every new surface because GL objects belong to the context
		// that created them.
		textureProgram = new TextureShaderProgram(context);
		colorProgram = new ColorShaderProgram(context);
		gradientProgram = new GradientShaderProgram(context);

		// textures of a previous context are gone with it
		bgTextureId = 0;

		surfaceCreated = true;
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		this.width = width;
		// The stored size is applied only later, by glViewport and glScissor when a frame sees the
		// ALL flag.
		this.height = height;

		// create orthogonal projection matrix
		Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -1f, 1f, -1f, 1f);
		
		// make update complete 
		graphDescription.renderAction.set(RenderAction.ALL);
	}
	
	/**
	 * Starts at zero, so the first debug frame already passes the one-second check and logs fps 1.
	 */
	long fpsLastTime = 0;
	int fpsCounter = 0;
	@Override
	public void onDrawFrame(GL10 glUnused) {
		
		if (OpenGLHelper.DEBUG) {
			fpsCounter++;
			
			long timeNow = System.currentTimeMillis();
			// Frames are counted until at least 1000 ms have passed; that count becomes fps, e.g.
			// 58 frames in 1003 ms gives fps 58.
			if (timeNow - fpsLastTime >= 1000) {
				
				fps = fpsCounter;
				fpsCounter = 0;
				fpsLastTime = timeNow;
				
				Log.d(TAG, String.format("fps:%d", fps));
			}
		}
		
		// let the callback update the graph description
		if (graphDescription.updateCallback != null) {
			
			graphDescription.updateCallback.updateGraphDescriptionCallback(graphDescription);
			// The callback may have changed anything in the description, so everything is rebuilt
			// this frame.
			graphDescription.renderAction.set(RenderAction.ALL);
		}
		
		if (graphDescription != null) {
			
			// initialize all fields depending on graph description (e.g. new axes)
			initializeGraphDescriptionObjects();
				
			// draw
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// Alpha blending lets each later layer show what was drawn before it where its colors
			// are translucent.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			
			// background gradient
			if (bgGradient != null) {
				gradientProgram.useProgram();
				bgGradient.bindData(gradientProgram);
				bgGradient.draw();
			}
			
			// background image
			if (bgImage != null) {
				textureProgram.useProgram();
				bgImage.bindData(textureProgram);
				bgImage.draw();				
			}
			
			// axes
	        if (xyAxes != null) {
		        colorProgram.useProgram();
		        xyAxes.bindData(colorProgram);
		        xyAxes.draw();
	        }

	        // one chart per dataseries
	        if (xyCharts.size() > 0 && xyCharts.size() == graphDescription.getDataSeriesList().size()) {
	        	// Charts are drawn only when their count matches the data series count; one
	        	// program serves all of them.
	        	colorProgram.useProgram();

	        	// Scale and pan are prepared only on the first chart that is not hidden.
	        	boolean scalePanInitialized = false;
	    		for (int i = 0; i < xyCharts.size(); i++) {
	    			YDescription yd = graphDescription.getDataSeriesList().get(i).yDescription;
	    			if (!yd.hidden) {

	            		// init scale pan
		    			GLChart chart = xyCharts.get(i);
		    			if (!scalePanInitialized) {
		    				chart.prepareScalePanIfNeeded();
		    				scalePanInitialized = true;
		    			}
		    			
		    			// update scale pan
		    			chart.updateScalePanIfNeeded();
		    			
		    			// draw
		    			chart.bindData(colorProgram);
		        		chart.draw();
		    		}
	    		}
	    	}
		}
		
		// notify callback about successful updating
		if (graphDescription.updateCallback != null) {
			graphDescription.updateCallback.updateGraphDescriptionFinished(graphDescription);
			// Clearing the callback after the finished notice limits each callback to a single
			// frame.
			graphDescription.updateCallback = null;
		}
		
		
		// Flags are cleared after drawing, so the next frame rebuilds only what is flagged again.
		graphDescription.renderAction.clear();
    }

	/**
	 * should be called in onDrawFrame()
	 */
	private void initializeGraphDescriptionObjects() {
		if (graphDescription != null) {

			// Viewport, scissor and background are set up only on a full rebuild; a bgColor of -1
			// leaves the clear color alone, and a bgColorG of -1 picks a flat clear color over a
			// gradient.
			if (graphDescription.renderAction.check(RenderAction.ALL)) {

				// create viewport
				GLES20.glViewport(0, 0, width, height);

				// specify content area; all OpenGL commands act on this area
				GLES20.glScissor(0, 0, width, height);

				// enable scissor test to define rectangular content area
				GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

				// background
				if (graphDescription.bgColor != -1) {

					// single background color
					if (graphDescription.bgColorG == -1) {

						// Scales a 0–255 channel to 0–1, e.g. 255 gives 1.0 and 128 gives about
						// 0.502.
						float fC = 1.0f / 255.0f;

						GLES20.glClearColor(Color.red(graphDescription.bgColor) * fC, Color.green(graphDescription.bgColor) * fC,
								Color.blue(graphDescription.bgColor) * fC, Color.alpha(graphDescription.bgColor) * fC);
					} else {

						// bottom color is set -> background gradient
						bgGradient = new GLBgGradient(graphDescription.bgColor, graphDescription.bgColorG);
					}
				}

				// background bitmap in addition to the background color
				if (graphDescription.bgImageResId != 0) {

					int resId = graphDescription.bgImageResId;
					// Any previous texture is deleted before loading the new one; the reset in
					// onSurfaceCreated keeps a lost context's id from being deleted.
					if (bgTextureId != 0) {
						GLES20.glDeleteTextures(1, new int[] { bgTextureId }, 0);
					}
					int textureId = TextureHelper.loadTexture(context, resId);
					bgTextureId = textureId;
					bgImage = new GLBgImage(textureId);
				}
			}

			// update charts when Y description or number of data series changes
			if (graphDescription.renderAction.check(RenderAction.Y) || graphDescription.getDataSeriesList().size() != xyCharts.size()) {

				// The list is rebuilt from scratch, so its size always equals the series count
				// afterwards.
				xyCharts.clear();
				for (DataSeries ds : graphDescription.getDataSeriesList()) {
					xyCharts.add(new GLChart(ds));
				}
			}

			// update axes when X description changes
			if (graphDescription.renderAction.check(RenderAction.X)) {

				xyAxes = new GLAxes(graphDescription);
			}
		}
	}
}
