/*
 * Models the x axis as a full data range left..right plus a visible window derived from scale
 * (zoom) and offset (pan). updateCurrentX recomputes the window: its width is the range divided by
 * scale, centered on the full range, then shifted by subtracting offset. changeOffset pans,
 * changeScale zooms around a focus point and the setCurrentX methods jump to a position; each
 * recomputes the window and calls forceBounds so the window never lies wholly outside left..right.
 * When left equals right the range is detected from the first and last x of every dataset.
 * updateLabels stores the first label value and step computed by LabelHelper.
 */
package de.daldazo.mobile.graphengine.model;

import android.graphics.Typeface;

import de.daldazo.mobile.graphengine.util.LabelHelper;

import java.util.List;

/**
 * XAxis description.
 */
@SuppressWarnings("unused")
public class XDescription extends AxisDescription {

    private static final String TAG = XDescription.class.getSimpleName();

    public float labelValue = 0f;
    public float labelInterval = 1f;
    public float left = 0f;
    public float right = 0f;
    /**
     * 1 for ascending x data, -1 for descending; set during auto range detection.
     */
    public int sortOrder = 1;

    // internal references
    public GraphDescription graphDescriptionRef;     // parent

    // internal values
    private float currentXLeft = 0f;
    private float currentXCenter = 0f;
    private float currentXRight = 0f;

    public float chTranslateX = 0f;
    public float chScaleX = 0f;
    public float chRangeX = 0f;

    public XDescription() {
    }

    public XDescription(final Typeface font, final int fontSize, final int fontColor, final String title, final float left, final float right, GraphDescription gdp) {
        super(font, fontSize, fontColor, title);

        // parent connection
        this.graphDescriptionRef = gdp;

        this.left = left;
        this.right = right;

        updateCurrentX();
    }

    public void changeOffset(final float offsetPart) {
        // offsetPart is a fraction of the visible width: with left 0, right 100, scale 2 and
        // offsetPart 0.1 the offset grows by 5, and since offset is subtracted the window moves
        // toward smaller x.
        offset += Math.abs(right - left) * offsetPart / scale;
        updateCurrentX();
        forceBounds();
    }

    public void changeScale(final float scalePart, final float focus) {

        // old range
        final float rangeOld = Math.abs(right - left) / scale;

        // scale
        scale += scale * scalePart / 2f;
        // Clamping at 1 keeps the window from ever growing wider than the full range.
        if (scale < 1f) scale = 1f;

        // offset
        final float range = Math.abs(right - left) / scale;
        final float diff = rangeOld - range;

        // focus is a 0..1 position in the window that stays in place: for a range of 100 zooming
        // from scale 1 to 2, diff is 50 and focus 1 lowers offset by 25, so the window becomes
        // 50..100 with its right edge kept.
        offset -= (focus - 0.5f) * diff;

        forceBounds();
        updateCurrentX();
        updateLabels();
    }


    private void updateCurrentX() {

        // check for auto detection
        if (left == right) {
            // With no series the range stays undetected and the current values keep their old
            // numbers.
            if (graphDescriptionRef.getDataSeriesList().size() == 0) return;

            // get first data set
            final List<Float> firstDataSetX = graphDescriptionRef.getDataSeriesList().get(0).dataset.dataX;
            // Reads the first and last entry of the first series' x list, so that list must be
            // non-empty.
            left = firstDataSetX.get(0);
            right = firstDataSetX.get(firstDataSetX.size() - 1);

            sortOrder = (right < left) ? -1 : 1;

            // get first and last x of all others
            // only working with same order data set, first[0] > first[1] and last[0] > last[1] (descending)
            for (final DataSeries ds : graphDescriptionRef.getDataSeriesList()) {
                // Identity comparison skips the first series, whose bounds are already taken.
                if (ds.dataset.dataX != firstDataSetX) {
                    final float vLeft = ds.dataset.dataX.get(0);
                    final float vRight = ds.dataset.dataX.get(ds.dataset.dataX.size() - 1);
                    // Widens the range: ascending data takes the smaller left and larger right,
                    // descending the reverse.
                    if ((sortOrder > 0 && vLeft < left) || (sortOrder < 0 && vLeft > left))
                        left = vLeft;
                    if ((sortOrder > 0 && vRight > right) || (sortOrder < 0 && vRight < right))
                        right = vRight;
                }
            }
        }

        final float range = Math.abs(right - left);
        final float rangeS = range / scale;
        // With left 0, right 100, scale 4 and offset 10: visible width 25, currentXLeft 0 + 37.5 -
        // 10 = 27.5, right 52.5, center 40.
        currentXLeft = (left + (range - rangeS) / 2f) - offset;
        currentXRight = (currentXLeft + rangeS);
        currentXCenter = (currentXLeft + rangeS / 2f);
    }

    public void updateLabels() {
        // A count of zero or less keeps the previous labelValue and labelInterval.
        if (this.maxLabelCount > 0) {
            final Float[] labels = LabelHelper.getLabelsX(getCurrentXLeft(), getCurrentXRight(), this.maxLabelCount, false);
            labelValue = labels[0];
            labelInterval = labels[1];
        }
    }

    @Override
    public String debugInfo() {
        return String.format("xAxis left:%f right:%f %s", left, right, super.debugInfo());
    }

    public void setCurrentXLeft(final float value) {

        final float range = Math.abs(right - left);
        final float rangeS = range / scale;
        // Inverts the window formula: with left 0, right 100, scale 4 and value 20, offset becomes
        // 37.5 - 20 = 17.5, which puts currentXLeft back at 20.
        offset = (left + (range - rangeS) / 2f) - value;

        forceBounds();
        updateCurrentX();
    }

    public void setCurrentXCenter(final float value) {
        // Moves the window so its left edge sits half the visible width before the requested
        // center.
        setCurrentXLeft(value - (Math.abs(right - left) / scale) / 2f);
    }

    public void setCurrentXRight(final float value) {
        final float range = Math.abs(right - left);
        final float rangeS = range / scale;
        setCurrentXLeft(value - rangeS);
    }

    public float getCurrentXLeft() {
        // Equal left and right window values, as at construction where both are 0, are taken as
        // not yet computed and trigger a recompute.
        if (currentXLeft == currentXRight) updateCurrentX();
        return currentXLeft;
    }

    public float getCurrentXCenter() {
        if (currentXLeft == currentXRight) updateCurrentX();
        return currentXCenter;
    }

    public float getCurrentXRight() {
        if (currentXLeft == currentXRight) updateCurrentX();
        return currentXRight;
    }

    /**
     * Get curernt x value for a linear ratio.
     *
     * @param ratio: 0.0 is currentXLeft and 1.0 means currentXRight
     * @return current x value
     */
    public float getCurrentValue(final float ratio) {
        if (currentXLeft == currentXRight) updateCurrentX();
        return currentXLeft + (currentXRight - currentXLeft) * ratio;
    }

    // clamp offset to bounds
    private void forceBounds() {

        final float range = right - left;
        final float rangeS = (range / scale);

        // The first branch sets the offset so the window ends exactly at left; the second sets it
        // so the window starts exactly at right, so a window may touch the range edge but not pass
        // it.
        if (getCurrentXRight() < left) {
            offset = rangeS + (range - rangeS) / 2f;
            updateCurrentX();
        }
        if (getCurrentXLeft() > right) {
            offset = (left + (range - rangeS) / 2f) - right;
            updateCurrentX();
        }
    }


}
