package de.daldazo.mobile.graphengine.opengl.objects;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import de.daldazo.mobile.graphengine.model.GraphDescription;
import de.daldazo.mobile.graphengine.model.XDescription;
import de.daldazo.mobile.graphengine.opengl.GraphEngineRenderer;
import de.daldazo.mobile.graphengine.opengl.data.VertexArray;
import de.daldazo.mobile.graphengine.opengl.programs.ColorShaderProgram;
import de.daldazo.mobile.graphengine.opengl.util.OpenGLHelper;
import de.daldazo.mobile.graphengine.update.RenderAction;

/**
 * Vertex buffer of the axis lines and grid lines in normalized coordinates, two floats per vertex.
 */
public class GLAxes {
	/**
	 * Stride in bytes is 2 floats * 4 bytes.
	 */
	private static final int STRIDE = 8;
    private static final int POSITION_COMPONENT_COUNT = 2;
	
	private final VertexArray vertexArray;
    private final GraphDescription graphDescription;
    private ColorShaderProgram colorProgram;
	
	private float[] scaleMatrix = new float[16];
	public float translateX = 0.0f;
	public float translateY = 0.0f;
	
    public GLAxes(GraphDescription description) {
    	this.graphDescription = description;
    	
        int size = countElements(description);
        final float[] vertexData = new float[size];
        
        // left, right and bottom axes and middle axis
        OpenGLHelper.setFloatValues(vertexData, 0,
        		-0.999f, 0.999f, 	-0.999f, -0.999f, 
        		0.999f, -0.999f, 	0.999f, 0.999f, 
        		-0.999f, -0.999f, 	0.999f, -0.999f, 
        		0, -0.999f, 	0, 0.999f);
        // The 4 axis lines take 16 floats (vertices 0..7), so y grid lines start at vertex 8.
        int offset = 16;
        
        // y grid
        float stepY = Math.abs(graphDescription.gridCountY) == 1 ? 2.0f : 
        	2.0f / ((float) (Math.abs(graphDescription.gridCountY) - 1));
        for (int y = 0; y < Math.abs(graphDescription.gridCountY); y++) {
        	
        	// all lines except the first are moved slightly down
        	float offsetY = (y == 0 ? 0.0f : 1.0f / 1000f);
        	float ngY = -1.0f  + y * stepY - offsetY;
        	
        	vertexData[offset++] = -0.999f;
        	vertexData[offset++] = ngY;
        	vertexData[offset++] = 0.999f;
        	vertexData[offset++] = ngY;
        }
        
        // x grid
        XDescription xd = description.getXDescription();
        float widthUnsigned = xd.right - xd.left;

        // first label is relative to left edge
        float labelStart = xd.labelValue - xd.left;
        
        for (int g = 0; g < description.gridCountX; g++) {
        	float offsetFromLeft = labelStart + g * xd.labelInterval;
    		// Maps 0..widthUnsigned onto -1..1. For example, left 0, right 100, labelValue 25
    		// gives -0.5, and interval 25 puts the next line at 0.
    		float offsetInNg = (2 * offsetFromLeft / widthUnsigned - 1.0f);
    		vertexData[offset++] = offsetInNg;
    		vertexData[offset++] = -0.999f;
    		vertexData[offset++] = offsetInNg;
    		vertexData[offset++] = 0.999f;
        }
        
        // create buffer for above values
        vertexArray = new VertexArray(vertexData);
    }

    /**
     * Counts floats, not vertices: 16 for the axes, 4 per grid line, plus 16 floats of reserve.
     */
    private int countElements(GraphDescription d) {
    	// 4 axes: 2 vertices of 2 positions each
    	int size = 8*2;
    	
    	// y grid: 2 vertices of 2 positions per line
    	size += Math.abs(d.gridCountY) * 2 * 2;
    	
    	// x grid: 2 vertices of 2 positions per line
    	size += d.gridCountX * 2 * 2;

    	// additional reserve
    	size += 4 * 2 * 2;
    	
        return size;
	}

	/**
	 * The stored program is used by draw, so this must run first.
	 */
	public void bindData(ColorShaderProgram colorShaderProgram) {
        colorProgram = colorShaderProgram;
        
        // for position: offset in bytes, size of one data element in bytes
        vertexArray.setVertexAttribPointer(
    		0,
            colorShaderProgram.getPositionAttributeLocation(),
            POSITION_COMPONENT_COUNT, 
            STRIDE);
    }
	
	private void updateScalePanIfNeeded() {
		XDescription xd = graphDescription.getXDescription();
		// Scale and pan are recomputed only when the X flag is set. Otherwise the previous values
		// stay.
		boolean needsInit = graphDescription.renderAction.check(RenderAction.X);
		
		if (needsInit) {
			
			// scale happens for x axis only
			float sx = xd.scale * 1.0f;
			float sy = 1.0f;
			
			// create scaling matrix
			Matrix.setIdentityM(scaleMatrix, 0);
			Matrix.scaleM(scaleMatrix, 0, sx, sy, 1.0f);
			
			// transform pixels to NG value for one pixel as opengl uses NG ([-1,1] initially)
			// and translate pan
			float tx = xd.offset * (2.0f / (xd.right - xd.left));
			translateX = tx;
			translateY = 0.0f;
		}
	}

	public void draw() {
		GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // projection does not change for axes
        GLES20.glUniformMatrix4fv(colorProgram.getProjectionAttributeLocation(), 1, false, GraphEngineRenderer.projectionMatrix, 0);

        // axes are not scaled
        GLES20.glUniformMatrix4fv(colorProgram.getScaleAttributeLocation(), 1, false, GraphEngineRenderer.identityMatrix, 0);
        // Axes and the y grid are drawn without translation.
        GLES20.glUniform4f(colorProgram.getTranslateAttributeLocation(), 0, 0, 0, 0f);
        
        // set color of axes
        int color = graphDescription.getXDescription().paint.getColor();
        GLES20.glUniform4f(colorProgram.getColorAttributeLocation(), Color.red(color) / 255f,
        		Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);

        // axis lines are two times wider
        GLES20.glLineWidth(graphDescription.getXDescription().paint.getStrokeWidth()* 2);
        
        // left y axis
        if (graphDescription.yAxisLeftVisible) {
        	// Each line is 2 vertices: left at 0, right at 2, bottom at 4, middle at 6.
        	GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
        }

        // right y axis
        if (graphDescription.yAxisRightVisible) {
        	GLES20.glDrawArrays(GLES20.GL_LINES, 2, 2);
        }

        // x axis
        if (graphDescription.xAxisVisible) {
        	GLES20.glDrawArrays(GLES20.GL_LINES, 4, 2);
        }
        
        // y axis middle
        if (graphDescription.yAxisMiddleVisible) {
        	// The middle axis uses the plain stroke width, unlike the doubled outer axes.
        	GLES20.glLineWidth(graphDescription.getXDescription().paint.getStrokeWidth());
        	GLES20.glDrawArrays(GLES20.GL_LINES, 6, 2);
        }
        
        // set color of grid
        color = graphDescription.gridColor;
        GLES20.glUniform4f(colorProgram.getColorAttributeLocation(), 
        		Color.red(color) / 255f, Color.green(color) / 255f,
        		Color.blue(color) / 255f, Color.alpha(color) / 255f);
        
        // grid lines
        GLES20.glLineWidth(graphDescription.gridLineWidth);
        
        // draw y grid lines
        if (graphDescription.yGridVisible) {
        	// The y grid is drawn before the scale and pan uniforms are set, so it never scales or
        	// pans.
        	GLES20.glDrawArrays(GLES20.GL_LINES, 8, Math.abs(graphDescription.gridCountY) * 2);
    	}
        
        // draw x grid lines with updating pan before
        updateScalePanIfNeeded();

        // set transform again, now with x scale and pan
        GLES20.glUniformMatrix4fv(colorProgram.getProjectionAttributeLocation(), 1, false, GraphEngineRenderer.projectionMatrix, 0);
		GLES20.glUniformMatrix4fv(colorProgram.getScaleAttributeLocation(), 1, false, scaleMatrix, 0);
        GLES20.glUniform4f(colorProgram.getTranslateAttributeLocation(), translateX, translateY, 0, 0f);
        
        if (graphDescription.xGridVisible) {
	        // x grid vertices follow the axis vertices and the y grid vertices.
	        GLES20.glDrawArrays(GLES20.GL_LINES, 8 + Math.abs(graphDescription.gridCountY) * 2, graphDescription.gridCountX * 2);
        }
	}
}
