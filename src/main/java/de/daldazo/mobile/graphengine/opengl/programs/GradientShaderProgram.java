package de.daldazo.mobile.graphengine.opengl.programs;

import android.content.Context;
import android.opengl.GLES20;

import de.daldazo.mobile.graphengine.R;
import de.daldazo.mobile.graphengine.opengl.util.ResourceHelper;
import de.daldazo.mobile.graphengine.opengl.util.ShaderHelper;

/**
 * Shader taking position and colour per vertex, with no uniforms, so colour comes from the vertex
 * data.
 */
public class GradientShaderProgram {
    private static final String TAG = GradientShaderProgram.class.getSimpleName();

    /**
     * Must match the attribute names in the gradient shaders. An unused name gives location -1.
     */
    protected static final String A_POSITION = "aPosition";
    protected static final String A_COLOR = "aColor";

    // Shader program
    protected final int program;
    private final int aColorLocation;
    private final int aPositionLocation;

    public GradientShaderProgram(Context context) {
        // Compile the shaders and link the program.
        program = ShaderHelper.buildProgram(
                ResourceHelper.readTextFileFromResource(context, R.raw.gradient_vertex_shader),
                ResourceHelper.readTextFileFromResource(context, R.raw.gradient_fragment_shader));

        // Get the location of our attributes
        aColorLocation = GLES20.glGetAttribLocation(program, A_COLOR);
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
    }

    /**
     * Location of the position attribute
     * */
    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    /**
     * Location of the color attribute
     * */
    public int getColorAttributeLocation() {
        return aColorLocation;
    }

    public void useProgram() {
        // Set the current OpenGL shader program to this program.
        GLES20.glUseProgram(program);
    }
}
