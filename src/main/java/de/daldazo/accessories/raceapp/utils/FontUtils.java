/*
 * Applies two typefaces loaded from the app's assets across a view tree. processViewGroup recurses
 * through nested ViewGroups and passes each leaf to processView, which styles Buttons and
 * TextViews. Both typefaces are created on first use and cached in static fields, so later calls
 * reuse them whatever Context is passed.
 */
package de.daldazo.accessories.raceapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FontUtils {

    /**
     * Once created, shared by all callers for the life of the process.
     */
    private static Typeface semiboldTypeface;

    private static Typeface regularTypeface;

    private static Typeface getSemiboldFont(final Context context) {
        if (semiboldTypeface == null) {
            semiboldTypeface = Typeface.createFromAsset(context.getAssets(), "VWHeadlineOT-Semibold.ttf");
        }
        return semiboldTypeface;
    }

    public static Typeface getRegularFont(final Context context) {
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "VWThesis_MQB_Regular_130605.ttf");
        }
        return regularTypeface;
    }

    public static void processViewGroup(final View view, final Context context) {
        // A ViewGroup is only descended into and never styled itself.
        if (view instanceof ViewGroup) {
            final ViewGroup v = (ViewGroup) view;
            final int count = v.getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = v.getChildAt(i);
                processViewGroup(child, context);
            }
        } else {
            processView(view, context);
        }
    }

    private static void processView(final View view, final Context context) {
        // Button extends TextView, so this check must come first; Buttons get the semibold face
        // even if a typeface is already set.
        if (view instanceof Button) {
            ((Button) view).setTypeface(getSemiboldFont(context));
        } else if (view instanceof TextView) {
            final TextView tv = (TextView) view;
            // Only TextViews with no typeface yet are changed; headlines get the semibold font and
            // the rest get the regular font.
            if (tv.getTypeface() == null) {
                if (tv.getTag() != null && tv.getTag()
                        .equals("headline")) {
                    tv.setTypeface(getSemiboldFont(context));
                } else {
                    tv.setTypeface(getRegularFont(context));
                }
            }
        }
    }

}
