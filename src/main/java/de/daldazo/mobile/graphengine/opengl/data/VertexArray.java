package de.daldazo.mobile.graphengine.opengl.data;

import android.opengl.GLES20;

import de.daldazo.mobile.graphengine.opengl.util.OpenGLHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex data in native memory, handed to GL as a client side attribute array.
 */
public class VertexArray {
    private final FloatBuffer floatBuffer;

    public VertexArray(float[] vertexData) {
        floatBuffer = ByteBuffer.allocateDirect(vertexData.length * OpenGLHelper.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData);
    }

    /**
     * @param dataOffset        offset in floats of the first component
     * @param attributeLocation attribute to feed
     * @param componentCount    floats per vertex for this attribute
     * @param stride            bytes from one vertex to the next
     */
    public void setVertexAttribPointer(int dataOffset, int attributeLocation, int componentCount, int stride) {
        floatBuffer.position(dataOffset);
        GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false, stride, floatBuffer);
        GLES20.glEnableVertexAttribArray(attributeLocation);
        floatBuffer.position(0);
    }
}
