/*
 * Draws the decoration around a graph onto a transparent SurfaceView: x and y labels, tick dashes
 * and axis titles, positioned from the margins and axis descriptions in a GraphDescription.
 * setGraphDescription() must be called first; until then onDraw() only invalidates. onDraw() reads
 * the public renderAction flags to recompute layout fields and pixel-per-unit ratios (refreshAll)
 * or only the x mapping (refreshX), clears them, then draws with the cached values. When the
 * description carries an updateCallback, no decoration is drawn and the view just invalidates.
 */
package de.daldazo.mobile.graphengine.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import de.daldazo.mobile.graphengine.model.DataSeries;
import de.daldazo.mobile.graphengine.model.GraphDescription;
import de.daldazo.mobile.graphengine.model.XDescription;
import de.daldazo.mobile.graphengine.model.YDescription;
import de.daldazo.mobile.graphengine.update.RenderAction;

import java.util.ArrayList;
import java.util.List;

public class GraphEngineAxisView extends SurfaceView {
    private static final String TAG = GraphEngineAxisView.class.getSimpleName();

    /**
     * Pixel gap between the plot edge and the y label columns.
     */
    private static final int marginAxisLabels = 1;

    private GraphDescription graphDescription = null;

    private XDescription xDescription = null;

    /**
     * Starts as ALL so the first frame computes the layout before any draw method reads it;
     * callers set flags here to force a recompute on the next draw.
     */
    public final RenderAction renderAction = new RenderAction(RenderAction.ALL);

    /**
     * Size of the plotting area in pixels, the view size minus the description's margins; filled
     * in by refreshAll().
     */
    private int graphHeight = 0;
    private int graphWidth = 0;

    /**
     * Anchor points in view pixels cached by refreshAll(): the y label columns beside the plot,
     * the plot's vertical centre, and the baselines of the x labels and the x title.
     */
    private float yAxCenterY = 0;

    private float yAxLblLeftX = 0;
    private float yAxLblRightX = 0;

    private float xAxCenterX = 0;
    private float xAxLblY = 0;
    private float xAxLblX = 0;
    private float xAxLblY2 = 0;

    private Paint paintX = null;

    /**
     * X value of the first label candidate, the left edge truncated to a multiple of
     * labelInterval.
     */
    private float firstValueXLeft = 0;

    public GraphEngineAxisView(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public GraphEngineAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public GraphEngineAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Caches the x description; a bgColor of -1 leaves the current background, transparent from
     * the constructors, in place.
     */
    public void setGraphDescription(GraphDescription graphDescription) {
        this.graphDescription = graphDescription;
        this.xDescription = graphDescription.getXDescription();
        if (graphDescription.bgColor != -1) {
            this.setBackgroundColor(graphDescription.bgColor);
        }
    }

    /**
     * Recomputes every layout value from the current view size, for example height 400 with top
     * margin 20 and bottom margin 40 gives graphHeight 340, then refreshes the x mapping.
     */
    public void refreshAll(Canvas canvas) {
        if (graphDescription.bgColor != -1) {
            setBackgroundColor(graphDescription.bgColor);
        }
        
        paintX = graphDescription.getXDescription().paint;

        graphHeight = this.getHeight() - graphDescription.marginTop - graphDescription.marginBottom;
        graphWidth = this.getWidth() - graphDescription.marginLeft - graphDescription.marginRight;

        // The left label anchor sits two pixels left of the plot edge, the right one a single
        // pixel right of it.
        yAxLblLeftX = graphDescription.marginLeft - 1 - marginAxisLabels;
        yAxLblRightX = graphWidth + graphDescription.marginLeft + marginAxisLabels;
        yAxCenterY = graphDescription.marginTop + graphHeight / 2f;

        // ascent() is negative, so subtracting it puts the top of the x labels one pixel below the
        // plot bottom; the title baseline then sits below the labels' descent by the title's
        // ascent height.
        xAxLblY = graphDescription.marginTop + graphHeight + 1 - paintX.ascent();
        xAxLblX = graphDescription.marginLeft;
        xAxCenterX = xAxLblX + graphWidth / 2f;

        xAxLblY2 = xAxLblY + paintX.descent() - xDescription.titlePaint.ascent();

        // Each y axis maps its first label to the plot bottom and its last to the top: labels 0 to
        // 100 over 340 px give 3.4 px per unit. Series without labels keep their previous ratio.
        for (DataSeries ds : graphDescription.getDataSeriesList()) {
            if (ds.yDescription.labels.size() != 0) {
                ds.yDescription.ratio = graphHeight / (ds.yDescription.labels.get(ds.yDescription.labels.size() - 1) - ds.yDescription.labels.get(0));
            }
        }

        refreshX(canvas);
    }

    public void refreshX(Canvas canvas) {
        // The int cast truncates to a multiple of the interval: a left edge of 37.5 with interval
        // 10 gives 30, and the draw loop then skips candidates left of the visible range.
        firstValueXLeft = (int) (xDescription.getCurrentXLeft() / xDescription.labelInterval) * xDescription.labelInterval;

        // Pixels per x unit across the visible window, for example 500 px over 0 to 100 gives 5.
        xDescription.ratio = graphWidth / (graphDescription.getXDescription().getCurrentXRight() - graphDescription.getXDescription().getCurrentXLeft());
    }

    /**
     * Label positions are collected while drawing so that the dashes beneath them line up with the
     * text anchors.
     */
    public void drawLabelsAndDashesX(Canvas canvas) {
        if (graphDescription.xAxisVisible &&
                graphDescription.marginBottom != 0) {
            List<Float> labelXList = new ArrayList<Float>(32);
            for (float i = firstValueXLeft; i <= xDescription.getCurrentXRight(); i += xDescription.labelInterval) {
                if (i >= xDescription.getCurrentXLeft()) {
                    // With a left edge of 37.5 and a ratio of 5, the label for 40 lands 12.5 px
                    // right of the plot's left edge.
                    float labelX = xAxLblX + (i - xDescription.getCurrentXLeft()) * xDescription.ratio;
                    canvas.drawText(String.format(xDescription.labelFormat, i), labelX, xAxLblY, paintX);
                    if (graphDescription.xAxisVisible) {
                        labelXList.add(Float.valueOf(labelX));
                    }
                }
            }

            // dashes
            if (graphDescription.xAxisVisible) {
                // Each dash is a vertical segment from the plot bottom down by dashLength, stored
                // as x0, y0, x1, y1 for drawLines().
                float startY = graphDescription.marginTop + graphHeight;
                float stopY = startY + graphDescription.dashLength;
                float[] coords = new float[4 * labelXList.size()];
                for (int i = 0; i < labelXList.size(); i++) {
                    float lblX = labelXList.get(i).floatValue();
                    coords[i * 4 + 0] = lblX;
                    coords[i * 4 + 2] = lblX;
                    coords[i * 4 + 1] = startY;
                    coords[i * 4 + 3] = stopY;

                }
                canvas.drawLines(coords, graphDescription.getXDescription().paint);
            }
        }
    }

    /**
     * Anchored at the plot's horizontal centre on the baseline computed below the x labels.
     */
    public void drawTitleX(Canvas canvas) {
        if (graphDescription.xAxisVisible &&
                graphDescription.marginBottom != 0) {
            canvas.drawText(xDescription.title, xAxCenterX, xAxLblY2, xDescription.titlePaint);
        }
    }


    /**
     * Skips any axis whose side is hidden or has no margin. Axes on the same side stack outward:
     * each drawn column adds its labelWidth, its text height and one pixel to that side's offset,
     * index 0 for left and 1 for right.
     */
    public void drawLabelsY(Canvas canvas) {
        if (graphDescription.updateCallback == null) {
            float[] alignRightWidth = new float[2];
            for (DataSeries ds : graphDescription.getDataSeriesList()) {
                YDescription yAxis = ds.yDescription;

                if (!(yAxis.align == YDescription.LabelAlign.LEFT &&
                        (!graphDescription.yAxisLeftVisible ||
                                graphDescription.marginLeft == 0)) &&
                        !(yAxis.align == YDescription.LabelAlign.RIGHT &&
                                (!graphDescription.yAxisRightVisible ||
                                        graphDescription.marginRight == 0))) {
                    if (yAxis.labels.size() != 0) {
                        for (Float label : yAxis.labels) {
                            float lblX = yAxis.align == YDescription.LabelAlign.LEFT ? yAxLblLeftX - 1 - alignRightWidth[0] : yAxLblRightX + 1 + yAxis.labelWidth + alignRightWidth[1];
                            // The first label sits on the plot bottom; with ratio 3.4 and first
                            // label 0, label 50 is drawn 170 px higher.
                            float lblY = graphDescription.marginTop + graphHeight - (label - yAxis.labels.get(0)) * yAxis.ratio;

                            canvas.drawText(String.format(yAxis.labelFormat, label), lblX, lblY, yAxis.paint);
                        }
                        if (yAxis.align == YDescription.LabelAlign.LEFT) {
                            alignRightWidth[0] += yAxis.labelWidth - yAxis.paint.ascent() + yAxis.paint.descent() + 1;
                        } else {
                            alignRightWidth[1] += yAxis.labelWidth - yAxis.paint.ascent() + yAxis.paint.descent() + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws gridCount horizontal dashes per visible side, from the plot bottom upward, each
     * reaching dashLength outside the plot; the sign of gridCountY is ignored.
     */
    public void drawDashesY(Canvas canvas) {
        if (graphDescription.updateCallback == null) {
            int gridCount = Math.abs(graphDescription.gridCountY);
            float[] coords;

            int visibleLines =
                    (graphDescription.yAxisLeftVisible ? 1 : 0) +
                            (graphDescription.yAxisRightVisible ? 1 : 0);

            if (visibleLines != 0) {
                coords = new float[visibleLines * (gridCount + 1) * 4];

                float horDashTmpY;
                float stepY;

                // The spacing puts the first dash on the bottom and the last on the top; both
                // operands are ints, so 340 px with 4 dashes gives steps of 113.
                if (gridCount == 1) {
                    stepY = graphHeight;
                } else {
                    stepY = graphHeight / (gridCount - 1);
                }

                float yPos = graphDescription.marginTop + graphHeight;

                float xPos = xAxLblX;
                float xPos2 = xPos + graphWidth;

                // The right side's segments are written after the left side's; startIndex moves
                // past the left ones only when they were written.
                int startIndex = 0;

                if (graphDescription.yAxisLeftVisible) {
                    if (graphDescription.marginLeft > 0) {
                        for (int i = 0; i < gridCount; i++) {
                            coords[i * 4 + startIndex + 0] = xPos - graphDescription.dashLength;
                            coords[i * 4 + startIndex + 2] = xPos;

                            horDashTmpY = yPos - i * stepY;
                            coords[i * 4 + startIndex + 3] = horDashTmpY;
                            coords[i * 4 + startIndex + 1] = horDashTmpY;
                        }
                        startIndex += gridCount * 4;
                    }
                }

                if (graphDescription.yAxisRightVisible) {
                    if (graphDescription.marginRight > 0) {
                        for (int i = 0; i < gridCount; i++) {
                            coords[i * 4 + startIndex + 0] = xPos2 + graphDescription.dashLength;
                            coords[i * 4 + startIndex + 2] = xPos2;

                            horDashTmpY = yPos - i * stepY;
                            coords[i * 4 + startIndex + 3] = horDashTmpY;
                            coords[i * 4 + startIndex + 1] = horDashTmpY;
                        }
                    }
                }
                canvas.drawLines(coords, graphDescription.getXDescription().paint);
            }
        }
    }

    public void drawTitlesY(Canvas canvas) {
        if (graphDescription.updateCallback == null) {
            // Running offsets per side; the right side starts with a two-pixel gap.
            float[] alignRightWidth = new float[2];
            alignRightWidth[1] = 2;
            alignRightWidth[0] = 0;
            for (DataSeries ds : graphDescription.getDataSeriesList()) {
                YDescription yAxis = ds.yDescription;

                if (!(yAxis.align == YDescription.LabelAlign.LEFT &&
                        (!graphDescription.yAxisLeftVisible ||
                                graphDescription.marginLeft == 0)) &&
                        !(yAxis.align == YDescription.LabelAlign.RIGHT &&
                                (!graphDescription.yAxisRightVisible ||
                                        graphDescription.marginRight == 0))) {
                    // Each title goes beyond its series' label column, so the offset grows by the
                    // label width before drawing and by the title's text height afterwards,
                    // leaving room for the next axis on that side.
                    if (yAxis.align == YDescription.LabelAlign.LEFT) {
                        alignRightWidth[0] += yAxis.labelWidth;
                    } else {
                        alignRightWidth[1] += yAxis.labelWidth - yAxis.titlePaint.ascent();
                    }

                    float lblX = yAxis.align == YDescription.LabelAlign.LEFT ? yAxLblLeftX - alignRightWidth[0] : yAxLblRightX + alignRightWidth[1];
                    float lblY = yAxCenterY;

                    // lblX holds the horizontal anchor and lblY the vertical centre. Rotating
                    // about that point makes the title read bottom to top, and save/restore keeps
                    // the rotation off later drawing.
                    canvas.save();
                    canvas.rotate(-90, lblX, lblY);
                    canvas.drawText(yAxis.title, lblX, lblY, yAxis.titlePaint);
                    canvas.restore();

                    if (yAxis.align == YDescription.LabelAlign.LEFT) {
                        alignRightWidth[0] += (-yAxis.titlePaint.ascent() + yAxis.titlePaint.descent());
                    } else {
                        alignRightWidth[1] += yAxis.titlePaint.descent();
                    }
                }
            }
        }
    }

    /**
     * Layout is recomputed only when renderAction has flags; ALL covers x as well because
     * refreshAll() ends with refreshX(). The draw calls then reuse the cached values.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (graphDescription != null) {
            if (graphDescription.updateCallback != null) {
                invalidate();
            } else {
                if (renderAction.isSet()) {
                    if (renderAction.check(RenderAction.ALL)) {
                        refreshAll(canvas);
                    } else {
                        if (renderAction.check(RenderAction.X)) {
                            refreshX(canvas);
                        }
                    }
                    renderAction.clear();
                }
                drawDashesY(canvas);

                drawTitleX(canvas);

                drawTitlesY(canvas);

                drawLabelsAndDashesX(canvas);
                drawLabelsY(canvas);
            }
        } else {
            invalidate();
        }
    }
}
