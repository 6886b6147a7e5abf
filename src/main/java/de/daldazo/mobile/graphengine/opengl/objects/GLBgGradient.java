/*
 * Fills the screen with a vertical gradient, bottom color at the lower edge and top color at the
 * upper edge. The constructor writes both colors into the shared static vertex table and builds a
 * vertex array from it. bindData points the program's position and color attributes into that
 * array. draw renders the quad with the depth test off, then clears the depth buffer.
 */
package de.daldazo.mobile.graphengine.opengl.objects;

import android.graphics.Color;
import android.opengl.GLES20;

import de.daldazo.mobile.graphengine.opengl.data.VertexArray;
import de.daldazo.mobile.graphengine.opengl.programs.GradientShaderProgram;
import de.daldazo.mobile.graphengine.opengl.util.OpenGLHelper;

/**
 * Full-screen background with a vertical color gradient.
 */
public class GLBgGradient {
	private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int COLOR_COMPONENT_COUNT = 3;
    /**
     * Each vertex holds five floats, X, Y, R, G, B, so the stride covers five floats in bytes.
     */
    private static final int STRIDE = (POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT) * OpenGLHelper.BYTES_PER_FLOAT;
    
    private static final float[] VERTEX_DATA = { 
    	// X, Y, R, G, B
        -1f, -1f, 0f, 0f, 0f,
        1f, -1f, 0f, 0f, 0f,
        1f, 1f, 1f, 1f, 1f,
        -1f, 1f, 1f, 1f, 1f, 
	};

    private final VertexArray vertexArray;	

	public GLBgGradient(int topColor, int bottomColor) {
		// Vertices 0 and 1 are the bottom edge, so their RGB slots (2–4 and 7–9) take the bottom
		// color; slots 12–14 and 17–19 of the two top vertices take the top color.
		VERTEX_DATA[2] = VERTEX_DATA[7] = Color.red(bottomColor) / 255f;
		VERTEX_DATA[3] = VERTEX_DATA[8] = Color.green(bottomColor) / 255f;
		VERTEX_DATA[4] = VERTEX_DATA[9] = Color.blue(bottomColor) / 255f;
		VERTEX_DATA[12] = VERTEX_DATA[17] = Color.red(topColor) / 255f;
		VERTEX_DATA[13] = VERTEX_DATA[18] = Color.green(topColor) / 255f;
		VERTEX_DATA[14] = VERTEX_DATA[19] = Color.blue(topColor) / 255f;
        vertexArray = new VertexArray(VERTEX_DATA);
	}

	/**
	 * The color pointer starts POSITION_COMPONENT_COUNT floats in, right after X and Y.
	 */
	public void bindData(GradientShaderProgram gradientShaderProgram) {
		
		// only position of two triangles
        vertexArray.setVertexAttribPointer(
    		0,
            gradientShaderProgram.getPositionAttributeLocation(),
            POSITION_COMPONENT_COUNT,
            STRIDE);
        
        // only color of vertices determines gradient
        vertexArray.setVertexAttribPointer(
    		POSITION_COMPONENT_COUNT,
            gradientShaderProgram.getColorAttributeLocation(),
            COLOR_COMPONENT_COUNT,
            STRIDE);
	}
	
	public void draw() {
		
		// draw gradient background only without depth check
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Four vertices as a fan form two triangles covering the whole [-1,1] square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        // Clearing depth after the gradient means nothing drawn later is hidden behind it.
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
}
