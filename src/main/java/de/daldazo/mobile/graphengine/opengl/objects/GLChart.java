/*
 * Turns one data series into GPU vertex data and draws it as a line, a filled area with an
 * outline, or bars. The constructor lays out the vertices once for the series' chart type.
 * prepareScalePanIfNeeded writes the x scale and translation into the shared XDescription, and
 * updateScalePanIfNeeded reads them to build the scale matrix and y translation. bindData uploads
 * those values and stores the shader program. draw does nothing until bindData has stored a
 * program.
 */
package de.daldazo.mobile.graphengine.opengl.objects;

import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;

import de.daldazo.mobile.graphengine.model.ChartType;
import de.daldazo.mobile.graphengine.model.DataSeries;
import de.daldazo.mobile.graphengine.model.Dataset;
import de.daldazo.mobile.graphengine.model.XDescription;
import de.daldazo.mobile.graphengine.model.YDescription;
import de.daldazo.mobile.graphengine.opengl.GraphEngineRenderer;
import de.daldazo.mobile.graphengine.opengl.data.IndexDataBuffer;
import de.daldazo.mobile.graphengine.opengl.data.VertexDataBuffer;
import de.daldazo.mobile.graphengine.opengl.programs.ColorShaderProgram;
import de.daldazo.mobile.graphengine.opengl.util.OpenGLHelper;
import de.daldazo.mobile.graphengine.update.RenderAction;

import java.util.List;

import static android.opengl.GLES10.GL_LINE_SMOOTH;
import static android.opengl.GLES10.GL_LINE_SMOOTH_HINT;
import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_LINE_STRIP;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_TRIANGLE_STRIP;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glDrawElements;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glLineWidth;
import static android.opengl.GLES20.glUniform4f;
import static android.opengl.GLES20.glUniformMatrix4fv;

public class GLChart {
    /**
     * With two floats per vertex, STRIDE is the byte size of one x/y pair.
     */
    private static final int POSITION_COMPONENT_COUNT = 2; // Number of coordinates per vertex
    private static final int STRIDE = POSITION_COMPONENT_COUNT * OpenGLHelper.BYTES_PER_FLOAT;

    private final DataSeries dataSeries;
    private final XDescription xDescription;
    private final YDescription yDescription;

    /**
     * Count of points in the dataset; every vertex count passed to the draw calls is derived from
     * it.
     */
    private int dataPoints = 0;

    private VertexDataBuffer vertexDataBuffer;
    private IndexDataBuffer indexDataBuffer;

    /**
     * Non-null only for a filled line with at most 32767 points; bindData and draw use it to
     * choose between the indexed and the appended-outline layout.
     */
    private short[] indexData;

    /**
     * Set by updateScalePanIfNeeded and sent by bindData as the y component of the translate
     * uniform.
     */
    public float translateY = 0f;
    /**
     * A new Java array is all zeros, so the matrix stays zero until updateScalePanIfNeeded fills
     * it.
     */
    private float [] scaleMatrix = new float[16];

    private boolean scalePanPrepareNeeded = true;

    private ColorShaderProgram colorShaderProgram;

    public GLChart(DataSeries dataSeries) {
        this.dataSeries = dataSeries;
        xDescription = dataSeries.graphDescriptionRef.getXDescription();
        yDescription = dataSeries.yDescription;

        Dataset dataset = dataSeries.dataset;

        dataPoints = dataset.getSize();

        List<Float> dataX = dataset.dataX;
        List<Float> dataY = dataset.dataY;


        if(dataSeries.yDescription.chartType == ChartType.LINE) {

            // One vertex per point, interleaved as x, y.
            float vertexData[] = new float[dataPoints * 2];

            for (int i = 0; i < dataPoints; i++) {
                vertexData[i * 2 + 0] = dataX.get(i);
                vertexData[i * 2 + 1] = dataY.get(i);
            }

            vertexDataBuffer = new VertexDataBuffer(vertexData);

        } else if(dataSeries.yDescription.chartType == ChartType.FILLED_LINE) {

            // Indices are i * 2, so 32767 points give a largest index of 65532. The short cast
            // wraps it to a negative value, but the same bits read back as 65532 under
            // GL_UNSIGNED_SHORT.
            if(dataPoints <= 32767) {
                // Each point becomes a top vertex (x, y) and a bottom vertex (x, 0), so a triangle
                // strip fills down to y = 0. For example, points (0,3) and (1,5) give the vertices
                // (0,3), (0,0), (1,5), (1,0).
                float vertexData[] = new float[dataPoints * 2 * 2];
                indexData = new short[dataPoints];

                for (int i = 0; i < dataPoints; i++) {
                    vertexData[i * 4 + 0] = dataX.get(i);
                    vertexData[i * 4 + 1] = dataY.get(i);
                    vertexData[i * 4 + 2] = dataX.get(i);
                    vertexData[i * 4 + 3] = 0;

                    // Picks only the even (top) vertices, so the indexed outline traces the data
                    // points and skips the baseline.
                    indexData[i] = (short) (i * 2);
                }

                vertexDataBuffer = new VertexDataBuffer(vertexData);
                indexDataBuffer = new IndexDataBuffer(indexData);
            } else {
                // Fallback without an index buffer: the outline vertices are appended after the fill strip
                float vertexData[] = new float[dataPoints * 2 * 3];
                indexData = null;

                for (int i = 0; i < dataPoints; i++) {
                    vertexData[i * 4 + 0] = dataX.get(i);
                    vertexData[i * 4 + 1] = dataY.get(i);
                    vertexData[i * 4 + 2] = dataX.get(i);
                    vertexData[i * 4 + 3] = 0;

                    // The copies start at float offset dataPoints * 4, which is vertex dataPoints
                    // * 2. That matches the first vertex of the fallback outline draw; with 3
                    // points the strip uses floats 0 to 11 and the outline uses floats 12 to 17.
                    vertexData[(dataPoints * 4) + (i * 2) + 0] = dataX.get(i);
                    vertexData[(dataPoints * 4) + (i * 2) + 1] = dataY.get(i);
                }

                vertexDataBuffer = new VertexDataBuffer(vertexData);
            }

        } else if(dataSeries.yDescription.chartType == ChartType.BAR) {
            // Two triangles per point give six vertices, or 12 floats.
            float vertexData[] = new float[dataPoints * 2 * 6];
            // Half of a bar's width; with barSpacing 1 it is 0.25, so a centred bar spans x - 0.25
            // to x + 0.25.
            float plusW = 0.5f / (dataSeries.yDescription.barSpacing + 1f);
            // minusW must be read from plusW before the next line may zero plusW. RIGHT gives a
            // bar spanning [x, x + plusW] and LEFT gives [x - minusW, x].
            float minusW = dataSeries.yDescription.barAlign == Paint.Align.RIGHT ? 0f : plusW;
            plusW = dataSeries.yDescription.barAlign == Paint.Align.LEFT ? 0f : plusW;

            for (int i = 0; i < dataPoints; i++) {

                // Bottom Left
                vertexData[(i * 12) + 0] = dataX.get(i) - minusW;
                // The bottom edges sit at y = 0, so a negative value draws its bar below the
                // baseline.
                vertexData[(i * 12) + 1] = 0;

                // Top Right
                vertexData[(i * 12) + 2] = dataX.get(i) + plusW;
                vertexData[(i * 12) + 3] = dataY.get(i);

                // Top Left
                vertexData[(i * 12) + 4] = dataX.get(i) - minusW;
                vertexData[(i * 12) + 5] = dataY.get(i);

                // First Triangle Done


                // Bottom Left
                vertexData[(i * 12) + 6] = dataX.get(i) - minusW;
                vertexData[(i * 12) + 7] = 0;

                // Bottom Right
                vertexData[(i * 12) + 8] = dataX.get(i) + plusW;
                vertexData[(i * 12) + 9] = 0;

                // Top Right
                vertexData[(i * 12) + 10] = dataX.get(i) + plusW;
                vertexData[(i * 12) + 11] = dataY.get(i);
            }

            vertexDataBuffer = new VertexDataBuffer(vertexData);
        }

    }

    /**
     * Stores the program for draw, points the position attribute at this series' buffer and
     * uploads the projection, scale and translate uniforms. The uploaded values are whatever the
     * scale/pan methods last computed.
     */
    public void bindData(ColorShaderProgram colorProgram) {
        colorShaderProgram = colorProgram;

        if(dataSeries.yDescription.chartType == ChartType.LINE) {
            vertexDataBuffer.setVertexAttribPointer(
                    0,
                    colorProgram.getPositionAttributeLocation(),
                    POSITION_COMPONENT_COUNT,
                    STRIDE);

        } else if(dataSeries.yDescription.chartType == ChartType.FILLED_LINE) {
            if(indexData != null) {
                // Passes a stride of 0 where the other branches pass STRIDE.
                vertexDataBuffer.setVertexAttribPointer(
                        0,
                        colorProgram.getPositionAttributeLocation(),
                        POSITION_COMPONENT_COUNT,
                        0);
            } else {
                vertexDataBuffer.setVertexAttribPointer(
                        0,
                        colorProgram.getPositionAttributeLocation(),
                        POSITION_COMPONENT_COUNT,
                        STRIDE);
            }

        } else if(dataSeries.yDescription.chartType == ChartType.BAR) {
            vertexDataBuffer.setVertexAttribPointer(
                    0,
                    colorProgram.getPositionAttributeLocation(),
                    POSITION_COMPONENT_COUNT,
                    STRIDE);
        }

        // The projection matrix is a static field of the renderer.
        glUniformMatrix4fv(colorProgram.getProjectionAttributeLocation(),
                1, false, GraphEngineRenderer.projectionMatrix, 0);
        glUniformMatrix4fv(colorProgram.getScaleAttributeLocation(),
                1, false, scaleMatrix, 0);
        // The x translation comes from the XDescription, which prepareScalePanIfNeeded writes; the
        // y translation is this series' own value.
        glUniform4f(colorProgram.getTranslateAttributeLocation(),
                xDescription.chTranslateX, translateY, 0f, 0f);


    }


    /**
     * Runs only when the render action carries the X flag. It maps the visible x range onto a span
     * of 2 units. For example, left = 10 and right = 30 give a range of 20, a scale of 0.1 and a
     * translation of -20 + offset, which moves the centre, 20, to 0.
     */
    public void prepareScalePanIfNeeded(){
        if(dataSeries.graphDescriptionRef.renderAction.check(RenderAction.X)) {
            xDescription.chRangeX = xDescription.right - xDescription.left;
            xDescription.chScaleX = 2f / xDescription.chRangeX;

            xDescription.chTranslateX = - xDescription.left - (xDescription.chRangeX / 2f) + xDescription.offset;

            scalePanPrepareNeeded = false;
        }
    }

    public void updateScalePanIfNeeded(){
        // Needs the X flag and at least one y label. The x scale it uses is chScaleX, which is set
        // in prepareScalePanIfNeeded.
        if(dataSeries.graphDescriptionRef.renderAction.check(RenderAction.X) && yDescription.labels.size() != 0) {
            // Matrix.scaleM scales in place, so the reset keeps scales from compounding across
            // calls.
            Matrix.setIdentityM(scaleMatrix, 0);

            // The y range runs from the first label to the last. Labels 0 to 100 give a range of
            // 100, a scaleY of 0.02 and a translateY of -50 + offset.
            float yRange = yDescription.labels.get(yDescription.labels.size() - 1) - yDescription.labels.get(0);
            float scaleY = 2f / yRange;

            Matrix.scaleM(scaleMatrix, 0, xDescription.chScaleX * xDescription.scale, yDescription.scale * scaleY, 1f);
            translateY = - yDescription.labels.get(0) - (yRange / 2f) + yDescription.offset;
        }
    }

    public void draw() {
        if(colorShaderProgram != null) {
            float realLineWidth = 0f;

            // Widens the configured line width by half a pixel.
            realLineWidth = (dataSeries.yDescription.lineWidth + 0.5f);
            glLineWidth(realLineWidth);

            // The paint's colour channels are divided by 255 to get the 0 to 1 values the colour
            // uniform takes. Alpha is scaled to 0.9 for lines and bars, a third for the fill and
            // the full value for the outline.
            int color = dataSeries.yDescription.paint.getColor();

            // Activate Blending for Alpha
            glEnable(GL_BLEND);
            // Standard source-over blending, so the reduced alpha values show through.
            glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Activate antialias on lines
            glEnable(GL_LINE_SMOOTH);
            GLES20.glHint(GL_LINE_SMOOTH_HINT, GLES20.GL_NICEST);

            if(dataSeries.yDescription.chartType == ChartType.LINE) {
                glUniform4f(colorShaderProgram.getColorAttributeLocation(),
                        Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                        (Color.alpha(color) / 255f) * 0.9f);

                GLES20.glBindBuffer(GL_ARRAY_BUFFER, vertexDataBuffer.getBufferId());
                // Draws one connected polyline through all dataPoints vertices.
                GLES20.glDrawArrays(GL_LINE_STRIP, 0, dataPoints);
                GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0);

            } else if(dataSeries.yDescription.chartType == ChartType.FILLED_LINE) {
                // Draw Opacity Field First
                glUniform4f(colorShaderProgram.getColorAttributeLocation(),
                        Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                        (Color.alpha(color) / 255f) / 3.0f);

                GLES20.glBindBuffer(GL_ARRAY_BUFFER, vertexDataBuffer.getBufferId());
                // The strip occupies the first 2 * dataPoints vertices in both layouts, so this
                // call serves the indexed and the fallback case.
                GLES20.glDrawArrays(GL_TRIANGLE_STRIP, 0, dataPoints * 2);
                GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0);

                // Draw Outline Now
                glUniform4f(colorShaderProgram.getColorAttributeLocation(),
                        Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                        (Color.alpha(color) / 255f));

                if (indexData != null) {
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexDataBuffer.getBufferId());
                    // The index count equals dataPoints, one top vertex per point.
                    glDrawElements(GL_LINE_STRIP, indexData.length, GL_UNSIGNED_SHORT, 0);
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                } else {
                    GLES20.glBindBuffer(GL_ARRAY_BUFFER, vertexDataBuffer.getBufferId());
                    // Starts at vertex dataPoints * 2, where the constructor appended the outline
                    // copies.
                    GLES20.glDrawArrays(GL_LINE_STRIP, dataPoints * 2, dataPoints);
                    GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0);
                }

                GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0);
            } else if(dataSeries.yDescription.chartType == ChartType.BAR) {

                glUniform4f(colorShaderProgram.getColorAttributeLocation(),
                        Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                        (Color.alpha(color) / 255f) * 0.9f);

                GLES20.glBindBuffer(GL_ARRAY_BUFFER, vertexDataBuffer.getBufferId());
                // Six vertices per bar, as laid out in the constructor.
                GLES20.glDrawArrays(GL_TRIANGLES, 0, dataPoints * 6);
                GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0);

            }

            // Disable antialias and blending
            glDisable(GL_LINE_SMOOTH);
            // Turns smoothing and blending back off so later draws start without them.
            glDisable(GL_BLEND);
        }
    }
}
