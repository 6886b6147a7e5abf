/*
 * Turns GLSL vertex and fragment source strings into a linked GL program. buildProgram compiles
 * each source through compileShader, links them, and frees the shader objects whether or not
 * linking succeeds. Failures are logged with GL's info log and reported as id 0.
 */
package de.daldazo.mobile.graphengine.opengl.util;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles shaders and links them into a program.
 */
public class ShaderHelper {
    private static final String TAG = ShaderHelper.class.getSimpleName();

    /**
     * Compiles both sources and links them. Returns the program id, or 0 if a step failed.
     */
    public static int buildProgram(String vertexShaderSource, String fragmentShaderSource) {
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        final int program = GLES20.glCreateProgram();
        if (program == 0) {
            Log.w(TAG, "Could not create program");
            // Deleting id 0 is ignored by GL, so a shader that failed to compile needs no separate
            // check here.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // After linking, the program keeps what it needs, so the shaders can be detached and
        // deleted at once.
        GLES20.glDetachShader(program, vertexShader);
        GLES20.glDetachShader(program, fragmentShader);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            // The info log is read before the program is deleted, since it is gone afterwards.
            Log.w(TAG, "Linking program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            Log.w(TAG, "Could not create shader");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.w(TAG, "Compiling shader failed: " + GLES20.glGetShaderInfoLog(shader));
            // The failed shader is deleted so that no object is left behind when 0 is returned.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
