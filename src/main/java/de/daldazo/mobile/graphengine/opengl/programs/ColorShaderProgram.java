package de.daldazo.mobile.graphengine.opengl.programs;

import android.content.Context;
import android.opengl.GLES20;

import de.daldazo.mobile.graphengine.R;
import de.daldazo.mobile.graphengine.opengl.util.ResourceHelper;
import de.daldazo.mobile.graphengine.opengl.util.ShaderHelper;

/**
 * Colour shader with projection, scale and translate uniforms, one uniform colour and one position
 * attribute. Locations are looked up once, after linking.
 */
public class ColorShaderProgram {
    private static final String TAG = ColorShaderProgram.class.getSimpleName();

    /**
     * These names must match the identifiers in the shader sources. A name the linked program does
     * not use yields location -1, and GL ignores uniform calls on -1.
     */
    protected static final String U_Scale = "uScale";
    protected static final String U_TRANSLATE = "uTranslate";
    protected static final String U_PROJECTION = "uProjection";
    protected static final String A_POSITION = "aPosition";
    protected static final String U_COLOR = "uColor";

    // Shader program
    protected final int program;
    private final int uColorLocation;
    private final int uProjection;
    private final int uScale;
    private final int uTranslate;
    private final int aPositionLocation;

    public ColorShaderProgram(Context context) {
        // Compile the shaders and link the program.
        program = ShaderHelper.buildProgram(
                ResourceHelper.readTextFileFromResource(context, R.raw.color_vertex_shader),
                ResourceHelper.readTextFileFromResource(context, R.raw.color_fragment_shader));

        // Get the location of our uniforms and attributes
        uColorLocation = GLES20.glGetUniformLocation(program, U_COLOR);
        uProjection = GLES20.glGetUniformLocation(program, U_PROJECTION);
        uScale = GLES20.glGetUniformLocation(program, U_Scale);
        uTranslate = GLES20.glGetUniformLocation(program, U_TRANSLATE);
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
    }

    /**
    * Location of the projection uniform
    * */
    public int getProjectionAttributeLocation() {
        return uProjection;
    }

    /**
    * Location of the scale uniform
    * */
    public int getScaleAttributeLocation() {
        return uScale;
    }

    /**
    * Location of the translate uniform
    * */
    public int getTranslateAttributeLocation() {
        return uTranslate;
    }

    /**
     * Location of the position attribute
     * */
    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    /**
    * Location of the color uniform
    * */
    public int getColorAttributeLocation() {
        return uColorLocation;
    }


    /**
     * Must be current before its uniforms are set, since glUniform calls act on the program in
     * use.
     */
    public void useProgram() {
        // Set the current OpenGL shader program to this program.
        GLES20.glUseProgram(program);
    }
}
