package de.daldazo.accessories.raceapp.present.view.pedal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Base for arc gauges. Subclasses set angles, colors and gradientColors in init, and turn setValue
 * into maxAngle, the sweep in degrees drawn from startAngle.
 */
abstract class PedalView extends View {

    /**
     * Used color for cover
     */
    final int coverColor = Color.parseColor("#ff303134");
    /**
     * Minimum start angle
     */
    float minAngle = -90;
    /**
     * Actual angle for visualization
     */
    float maxAngle = 0;
    /**
     * Used gradient colors to fill progress
     */
    int[] gradientColors;
    /**
     * Start color of gradient
     */
    int startColor = Color.WHITE;
    /**
     * Center color of gradient
     */
    int midColor = Color.GRAY;
    /**
     * End color of gradient
     */
    int endColor = Color.YELLOW;
    /**
     * Global value of overdraw for start and end angle
     */
    static final float OVERDRAW = 20;
    protected Shader instrumentGradient;
    final private Paint gradientPaint = new Paint();
    float gradientStrokeWidth = OVERDRAW;
    final private Paint overdrawPaint = new Paint();
    protected float overdrawStrokeWidth = OVERDRAW;
    Paint arcPaint = new Paint();
    Paint debugPaint = new Paint();
    /**
     * Global start angle
     */
    float startAngle = 0;
    /**
     * Global end angle
     */
    float endAngle = 0;
    /**
     * When null, setValue uses the raw value as the angle.
     */
    private ValueConversionDelegate valueConverter = null;

    /**
     * View with constructor
     *
     * @param context
     * @param attrs
     */
    PedalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs here, before subclass field initializers. An init override must not rely on
        // values those initializers set, and any field it assigns that also has an initializer is
        // overwritten afterwards.
        init();
    }

    /**
     * View with constructor
     *
     * @param context
     */
    PedalView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("unused")
    public PedalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Set the measured size of the view
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final boolean inEditmode = isInEditMode();
        final float density = getResources().getDisplayMetrics().density;
        super.setMeasuredDimension(measureWidth(widthMeasureSpec, density, inEditmode),
                measureHeight(heightMeasureSpec, density, inEditmode));
    }

    /**
     * Measure width of progress; half the available size unless it is exact
     *
     * @param measureSpec
     * @param fontDensity
     * @param inEditMode
     */
    private int measureWidth(int measureSpec, float fontDensity, boolean inEditMode) {
        // AT_MOST and UNSPECIFIED get half the spec size, e.g. AT_MOST 600 gives 300. An
        // UNSPECIFIED spec with size 0 yields 0.
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                result = specSize / 2;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;

        }
        return result;
    }

    /**
     * Measure height of progress; half the available size unless it is exact
     *
     * @param measureSpec
     * @param fontDensity
     * @param inEditMode
     */
    private int measureHeight(int measureSpec, float fontDensity, boolean inEditMode) {
        // Same rule as measureWidth, applied to the height.
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                result = specSize / 2;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;

        }


        return result;
    }

    /**
     * Draw clip to cut arc out of spring content
     *
     * @param canvas
     */
    final protected void drawCover(Canvas canvas, RectF arcRect) {
        final int saveStateCount = canvas.getSaveCount();
        canvas.save();

        Path coverPath = new Path();
        // endAngle is passed as the sweep, not as an end position.
        coverPath.addArc(arcRect, startAngle, endAngle);

        // drawColor fills only the area inside the clip path, and the restore below removes the
        // clip again.
        canvas.clipPath(coverPath);
        canvas.drawColor(coverColor);

        canvas.restoreToCount(saveStateCount);
    }

    /**
     * Draw filled gradient
     *
     * @param canvas
     * @param instrumentGradient
     * @param arcRect            Size of the measured thrust
     * @param gradientRect       Size of painted gradient arc
     */

    final void drawGradient2(Canvas canvas, Shader instrumentGradient, RectF arcRect, RectF gradientRect) {
        final int saveStateCount = canvas.getSaveCount();
        canvas.save();

        Log.v("DRAW_Grad2", "mi=" + minAngle + " ma=" + maxAngle);

        gradientPaint.setShader(instrumentGradient);
        gradientPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setStrokeWidth(gradientStrokeWidth);
        gradientPaint.setAntiAlias(true);

        if (isInEditMode()) {
            // Layout editor preview shows the full arc
            canvas.drawArc(arcRect, startAngle, endAngle, false, gradientPaint);
        } else {
            // maxAngle is the sweep. Negative values run counterclockwise, and zero draws nothing.
            canvas.drawArc(arcRect, startAngle, maxAngle, false, gradientPaint);
        }

        float overdraw = calculateOverdraw();

        // Below OVERDRAW in magnitude the segment follows maxAngle. Above it, the segment is
        // OVERDRAW degrees in the direction of maxAngle, so it never runs past the value. At
        // exactly plus or minus OVERDRAW the subclass value is kept.
        if (Math.abs(maxAngle) < OVERDRAW) {
            overdraw = maxAngle;
        } else if (Math.abs(maxAngle) > OVERDRAW) {
            overdraw = Math.copySign(OVERDRAW, maxAngle);
        }
        // Needs gradientColors to be set by init. Its first entry paints the segment solid, on top
        // of the gradient arc just drawn.
        overdrawPaint.setColor(gradientColors[0]);
        overdrawPaint.setStyle(Paint.Style.STROKE);
        overdrawPaint.setStrokeWidth(gradientStrokeWidth);
        overdrawPaint.setAntiAlias(true);

        // Draw first part of arc (Pre-draw)
        canvas.drawArc(arcRect, startAngle, overdraw, false, overdrawPaint);

        canvas.restoreToCount(saveStateCount);
    }

    /**
     * Init main values for painting that are used in most cases
     */
    protected abstract void init();

    /**
     * Calculates overdraw that will be added to maximum angle
     *
     * @return Overdraw that will be added to maximum angle
     */
    protected abstract float calculateOverdraw();

    /**
     * Set value for visualization
     *
     * @param value Value for visualization
     */
    public abstract void setValue(float value);

    /**
     * An InvalidValueException from the converter propagates out of setValue, and maxAngle is left
     * unchanged.
     */
    float convertValue(final float value) {
        if (valueConverter != null) {
            return valueConverter.convert(value);
        } else {
            return value;
        }
    }

    /**
     * Takes effect at the next setValue; the current angle is not recomputed.
     */
    public void setValueConverter(ValueConversionDelegate valueConverter) {
        this.valueConverter = valueConverter;
    }
}
