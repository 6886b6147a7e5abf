uniform mat4 uProjection;
uniform mat4 uScale;
uniform vec4 uTranslate;

attribute vec4 aPosition;

void main()
{
    gl_Position = uProjection * uScale * (aPosition + uTranslate);
}
