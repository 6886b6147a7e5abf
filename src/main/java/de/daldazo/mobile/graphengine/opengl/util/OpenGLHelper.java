package de.daldazo.mobile.graphengine.opengl.util;

/**
 * Collection of helper methods and attributes for OpenGL
 */
public class OpenGLHelper {
    /**
     * Number of bytes used per float element
     */
    public static final int BYTES_PER_FLOAT = 4;
    /**
     * Number of bytes used per short
     */
    public static final int BYTES_PER_SHORT = 2;

    public static boolean DEBUG = true;

    /**
     * Fill an float array with a float values
     *
     * @param values float array to write the values in
     * @param offset float offset index
     * @param newValues values to write
     */
    public static void setFloatValues(float values[], int offset, float... newValues) {
        // Writes newValues.length entries starting at values[offset], so values must hold at least
        // offset + newValues.length elements.
        for (int i = 0; i < newValues.length; i++) {
            values[i + offset] = newValues[i];
        }
    }

}
