attribute vec4 aPosition;
attribute vec3 aColor;

varying vec3 vColor;

void main()
{
    vColor = aColor;
    gl_Position = aPosition;
}
