/*
 * Copies float vertex data into native memory, uploads it once into a new GL array buffer, and
 * later points shader attributes at it. setVertexAttribPointer binds the buffer only for the call
 * and unbinds it again.
 */
package de.daldazo.mobile.graphengine.opengl.data;

import android.opengl.GLES20;

import de.daldazo.mobile.graphengine.opengl.util.OpenGLHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex data uploaded once into a GL array buffer (VBO).
 */
public class VertexDataBuffer {
    private final int bufferId;
    private final FloatBuffer floatBuffer;

    public VertexDataBuffer(float[] vertexData) {
        final int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        bufferId = buffers[0];

        floatBuffer = ByteBuffer.allocateDirect(vertexData.length * OpenGLHelper.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData);
        // Rewinds after put so the upload starts at the first float.
        floatBuffer.position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.capacity() * OpenGLHelper.BYTES_PER_FLOAT,
                floatBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public int getBufferId() {
        return bufferId;
    }

    /**
     * @param dataOffset offset in floats of the first component within the buffer
     */
    public void setVertexAttribPointer(int dataOffset, int attributeLocation, int componentCount, int stride) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        // With a buffer bound, the last argument is a byte offset into it: dataOffset 2 with
        // 4-byte floats gives 8. The pointer stays tied to this buffer after unbinding.
        GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false, stride,
                dataOffset * OpenGLHelper.BYTES_PER_FLOAT);
        GLES20.glEnableVertexAttribArray(attributeLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
