package de.daldazo.mobile.graphengine.opengl.objects;

import android.opengl.GLES20;

import de.daldazo.mobile.graphengine.opengl.data.VertexArray;
import de.daldazo.mobile.graphengine.opengl.programs.TextureShaderProgram;
import de.daldazo.mobile.graphengine.opengl.util.OpenGLHelper;

/**
 * Full-screen background image: one texture stretched over the whole view.
 */
public class GLBgImage {
    private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    /**
     * 4 floats per vertex * 4 bytes = 16 bytes.
     */
    private static final int STRIDE = (POSITION_COMPONENT_COUNT + TEXTURE_COORDINATES_COMPONENT_COUNT) * OpenGLHelper.BYTES_PER_FLOAT;

    /**
     * Bottom-left, bottom-right, top-right, top-left as a fan. Bitmaps start at the top row, so
     * T runs from 1 at the bottom to 0 at the top.
     */
    private static final float[] VERTEX_DATA = {
        // X, Y, S, T
        -1f, -1f, 0f, 1f,
        1f, -1f, 1f, 1f,
        1f, 1f, 1f, 0f,
        -1f, 1f, 0f, 0f,
    };

    private final VertexArray vertexArray = new VertexArray(VERTEX_DATA);
    private final int textureId;

    public GLBgImage(int textureId) {
        this.textureId = textureId;
    }

    /**
     * Call with the program in use.
     */
    public void bindData(TextureShaderProgram textureProgram) {
        textureProgram.setUniforms(textureId);

        vertexArray.setVertexAttribPointer(
            0,
            textureProgram.getPositionAttributeLocation(),
            POSITION_COMPONENT_COUNT,
            STRIDE);

        vertexArray.setVertexAttribPointer(
            POSITION_COMPONENT_COUNT,
            textureProgram.getTextureCoordinatesAttributeLocation(),
            TEXTURE_COORDINATES_COMPONENT_COUNT,
            STRIDE);
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    }
}
