/*
 * Holds the settings shared by both axis kinds: a label paint and a separate title paint, the
 * title, the label format, a label count limit and the offset and scale pair that XDescription
 * uses for panning and zooming. Both constructors set up the two paints the same way; the
 * no-argument one uses light grey, size 10 and the default typeface, the other takes font, size
 * and color from the caller. debugInfo reports the title and the RGB channels of both paints.
 */
package de.daldazo.mobile.graphengine.model;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Base class for each axis and the labels.
 */
public class AxisDescription {

    private static final boolean antiAliasFlag = true;
    public String title = "";
    public float ratio = 0f;
    public int maxLabelCount = 8;
    /**
     * Applied with String.format to each label value, for example when YDescription measures label
     * widths; "%.1f" turns 2.0 into "2.0".
     */
    public String labelFormat = "%.1f";
    /**
     * In XDescription this is the pan shift in data units, subtracted from the centered window
     * start, while scale is the zoom factor where 1 shows the whole range.
     */
    public float offset = 0f;
    public float scale = 1f;
    public Paint paint = new Paint();
    public Paint titlePaint;

    public AxisDescription() {
        paint.setColor(Color.argb(255, 192, 192, 192));
        paint.setStrokeWidth(1.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(antiAliasFlag);
        paint.setTextSize(10.0f);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);

        // The title paint gets text settings only; stroke width and cap are set on the label paint
        // alone.
        titlePaint = new Paint();
        titlePaint.setColor(Color.argb(255, 192, 192, 192));
        titlePaint.setAntiAlias(antiAliasFlag);
        titlePaint.setTextSize(10.0f);
        titlePaint.setTypeface(Typeface.DEFAULT);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public AxisDescription(final Typeface font, final int fontSize, final int fontColor, final String title) {

        paint.setColor(fontColor);
        paint.setStrokeWidth(1.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(antiAliasFlag);
        // The int font size is widened to the float that setTextSize takes.
        paint.setTextSize(fontSize);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);

        titlePaint = new Paint();
        titlePaint.setColor(fontColor);
        titlePaint.setAntiAlias(antiAliasFlag);
        titlePaint.setTextSize(fontSize);
        titlePaint.setTypeface(font);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        this.title = title;
    }

    public String debugInfo() {
        // Each channel is printed as unpadded hex, so a red of 192 prints as "c0" and 0 as "0".
        return String.format(
                "title:%s titlecolor:%x-%x-%x labelColor:%x-%x-%x",
                title,
                Color.red(titlePaint.getColor()), Color.green(titlePaint.getColor()), Color.blue(titlePaint.getColor()),
                Color.red(paint.getColor()), Color.green(paint.getColor()), Color.blue(paint.getColor())
        );
    }
}
