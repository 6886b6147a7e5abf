package de.daldazo.mobile.graphengine.opengl.programs;

import android.content.Context;
import android.opengl.GLES20;

import de.daldazo.mobile.graphengine.R;
import de.daldazo.mobile.graphengine.opengl.util.ResourceHelper;
import de.daldazo.mobile.graphengine.opengl.util.ShaderHelper;

/**
 * Shader for textured geometry: position and texture coordinates per vertex, plus one sampler
 * uniform.
 */
public class TextureShaderProgram {
    private static final String TAG = TextureShaderProgram.class.getSimpleName();

    /**
     * Must match the names in the texture shaders. An unused name gives location -1.
     */
    protected static final String U_TEXTURE_UNIT = "uTextureUnit";
    protected static final String A_TEXTURE_COORDINATES = "aTextureCoordinates";
    protected static final String A_POSITION = "aPosition";

    // Shader program
    protected final int program;
    private final int uTextureUnitLocation;
    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    public TextureShaderProgram(Context context) {
        // Compile the shaders and link the program.
        program = ShaderHelper.buildProgram(
                ResourceHelper.readTextFileFromResource(context, R.raw.texture_vertex_shader),
                ResourceHelper.readTextFileFromResource(context, R.raw.texture_fragment_shader));

        // Get the location of our uniforms and attributes
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, U_TEXTURE_UNIT);
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDINATES);
    }

    /**
     * Binds the texture to unit 0 and points the sampler at that unit. The sampler takes the unit
     * index, not the texture id. Call after useProgram(), since glUniform1i acts on the current
     * program. The texture stays bound to unit 0 afterwards.
     */
    public void setUniforms(int textureId) {
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Tell the texture uniform sampler to use this texture in the shader by
        // binding to texture unit 0.
        GLES20.glUniform1i(uTextureUnitLocation, 0);
    }

    /**
    * Location of the position attribute
    * */
    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    /**
    * Location of the texture coordinate attribute
    * */
    public int getTextureCoordinatesAttributeLocation() {
        return aTextureCoordinatesLocation;
    }

    public void useProgram() {
        // Set the current OpenGL shader program to this program.
        GLES20.glUseProgram(program);
    }
}
