/*
 * Uploads a short index array once into a new GL element array buffer and keeps only its buffer
 * id. It must be constructed on a thread with a current GL context.
 */
package de.daldazo.mobile.graphengine.opengl.data;

import android.opengl.GLES20;

import de.daldazo.mobile.graphengine.opengl.util.OpenGLHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Unsigned short indices uploaded once into a GL element array buffer (IBO).
 */
public class IndexDataBuffer {
    private final int bufferId;

    public IndexDataBuffer(short[] indexData) {
        final int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        bufferId = buffers[0];

        final ShortBuffer shortBuffer = ByteBuffer.allocateDirect(indexData.length * OpenGLHelper.BYTES_PER_SHORT)
                .order(ByteOrder.nativeOrder()).asShortBuffer().put(indexData);
        // put leaves the position at the end; rewinding makes glBufferData read from the first
        // index.
        shortBuffer.position(0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, shortBuffer.capacity() * OpenGLHelper.BYTES_PER_SHORT,
                shortBuffer, GLES20.GL_STATIC_DRAW);
        // Unbinding keeps later element draws from using this buffer unless it is bound again.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public int getBufferId() {
        return bufferId;
    }
}
