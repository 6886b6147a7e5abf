/*
 * Turns DataObject values into display text and shows them in a view. It also shows toasts, builds
 * pressed, active and disabled drawables from a view's tag, locks and releases screen orientation,
 * and returns to MainActivity. display calls format with scaling on, and format calls
 * getDataObjectWithFactor, which changes the passed DataObject itself. The orientation lock relies
 * on getDeviceDefaultOrientation to interpret the display rotation.
 */
package de.daldazo.accessories.raceapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.present.ThemeUtilities;
import de.daldazo.accessories.raceapp.present.activity.MainActivity;
import de.daldazo.accessories.raceapp.present.view.BasicInstrumentView;
import de.daldazo.accessories.raceapp.present.view.ImageToggleButton;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

public class ViewUtils {
    /**
     * IMAGE and the private BACKGROUND name the two modes that generateStateSelector acts on.
     * BACKGROUND is the mode used by the one-argument overload.
     */
    public final static String IMAGE = "image";
    private static final String TAG = ViewUtils.class.getSimpleName();
    private static final String BACKGROUND = "background";

    /**
     * Returns null when no view properties are given. With withFactor set, the DataObject passed
     * in is rescaled in place before formatting.
     */
    public String format(DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties viewProperties, DataObject dataObject, boolean withFactor) {
        if (viewProperties == null)
            return null;

        if (withFactor) {
            dataObject = getDataObjectWithFactor(dataObject, viewProperties.getFactor(), viewProperties.getMode());
        }

        Class presenterClass = viewProperties.getPresenter();
        String displayedValue;

        // The presenter class is matched by simple name. Integer truncates, so 12.9 gives "12".
        // Float and Double use the precision when it is 0 or more, so precision 1 turns 3.14159
        // into "3.1", using the default locale's decimal separator. Any other class falls back to
        // the string value.
        if (presenterClass.getSimpleName().equals(Integer.class.getSimpleName())) {
            displayedValue = String.valueOf(dataObject.getDoubleValue().intValue());
        } else if (presenterClass.getSimpleName().equals(Float.class.getSimpleName())) {
            if (viewProperties.getPrecision() > -1)
                displayedValue = String.format("%." + viewProperties.getPrecision() + "f", (dataObject.getDoubleValue().floatValue()));
            else
                displayedValue = String.valueOf(dataObject.getDoubleValue().floatValue());
        } else if (presenterClass.getSimpleName().equals(Double.class.getSimpleName())) {
            if (viewProperties.getPrecision() > -1)
                displayedValue = String.format("%." + viewProperties.getPrecision() + "f", (dataObject.getDoubleValue()));
            else
                displayedValue = String.valueOf(dataObject.getDoubleValue());
        } else if (presenterClass.getSimpleName().equals(String.class.getSimpleName())) {
            displayedValue = String.valueOf(dataObject.getStringValue());
        } else {
            displayedValue = String.valueOf(dataObject.getStringValue());
        }
        return displayedValue;
    }

    /**
     * NOTE: Do never call this inside a background thread or it might crash app!
     *
     * @param viewProperties
     * @param dataObject
     */
    public void display(DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties viewProperties, DataObject dataObject) {

        // Because scaling changes the DataObject itself, passing the same object here again
        // divides it again.
        String displayedValue = format(viewProperties, dataObject, true);

        TextView textView = viewProperties.getTextView();

        // A TextView takes precedence. The instrument view is used only when no TextView is set,
        // and if neither is set nothing is shown.
        if (textView != null) {
            textView.setText(displayedValue);
        } else {
            BasicInstrumentView basicInstrumentView = viewProperties.getBasicInstrumentView();
            if (basicInstrumentView != null)
                basicInstrumentView.setInstrumentValue(displayedValue);
        }
    }

    public static DataObject getDataObjectWithFactor(DataObject dataObject, float factor, String mode) {
        // A factor of exactly 1.0 skips the division. Otherwise 250 with factor 10 becomes 25, and
        // in "unsigned" mode -25 becomes 25. A factor of 0 yields infinity or NaN from double
        // division.
        if (factor != 1.0f) {
            Double doubleValue = dataObject.getDoubleValue() / factor;
            if (mode != null && mode.equals("unsigned") && doubleValue < 0) {
                doubleValue = doubleValue * -1;
            }
            dataObject.setDoubleValue(doubleValue);
        }
        return dataObject;
    }

    public static void displayToast(final Context context, int number) {
        displayToast(context, "" + number);
    }

    public static void displayToast(final Context context, final String text) {
        // From an Activity the toast is posted to its UI thread, so a background caller is
        // handled. Other contexts show the toast on the calling thread.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the same mode to each view; null entries are skipped by generateStateSelector.
     */
    public static void generateStateSelectors(String mode, View... views) {
        for (View view : views) {
            generateStateSelector(view, mode);
        }
    }

    public static void generateStateSelector(View view) {
        generateStateSelector(view, BACKGROUND);
    }

    /**
     * Builds a state list drawable from the drawables named by the view's tag
     * (normal, "_a" + theme postfix for active, "_na" for disabled).
     */
    public static void generateStateSelector(View view, String mode) {
        if (view == null) {
            return;
        }
        // The cast requires the tag to be a String or null; any other tag type throws
        // ClassCastException.
        String tag = (String) view.getTag();
        String theme = ThemeUtilities.getThemePostfix();
        // A missing tag is logged and the view is skipped.
        if (tag == null) {
            AppLogger.e(TAG, "generateStateSelectors called with View without tag information!");
        } else {
            // For tag "btn" the lookups are "btn", "btn_a" plus the theme postfix, and "btn_na".
            // Only the first two are required, and getIdentifier returns 0 for a missing name.
            final int resId = view.getResources().getIdentifier(tag, "drawable", RApp.getInstance().getPackageName());
            final int resIdActive = view.getResources().getIdentifier(tag + "_a" + theme, "drawable", RApp.getInstance().getPackageName());
            if (resId != 0 && resIdActive != 0) {
                final int resIdNA = view.getResources().getIdentifier(tag + "_na", "drawable", RApp.getInstance().getPackageName());
                StateListDrawable states = new StateListDrawable();
                // StateListDrawable uses the first state set that matches, in the order added, so
                // these active states win over the checked, unchecked and disabled ones. A pressed
                // but disabled view shows the active drawable, and a disabled unchecked
                // ToggleButton shows the normal one.
                states.addState(new int[]{android.R.attr.state_pressed}, view.getResources().getDrawable(resIdActive));
                states.addState(new int[]{android.R.attr.state_selected}, view.getResources().getDrawable(resIdActive));
                states.addState(new int[]{android.R.attr.state_focused}, view.getResources().getDrawable(resIdActive));
                states.addState(new int[]{android.R.attr.state_activated}, view.getResources().getDrawable(resIdActive));
                states.addState(new int[]{android.R.attr.state_active}, view.getResources().getDrawable(resIdActive));

                if (view instanceof android.widget.ToggleButton) {
                    states.addState(new int[]{android.R.attr.state_checked}, view.getResources().getDrawable(resIdActive));
                    states.addState(new int[]{-android.R.attr.state_checked}, view.getResources().getDrawable(resId));
                }
                if (resIdNA != 0) {
                    states.addState(new int[]{-android.R.attr.state_enabled}, view.getResources().getDrawable(resIdNA));
                }

                // The empty state set matches every state, so it must stay last as the fallback;
                // anything added after it would never be chosen.
                states.addState(new int[]{}, view.getResources().getDrawable(resId));

                // Only the "background" and "image" modes apply the drawable; any other mode
                // builds it and discards it. A null mode throws here.
                if (mode.equals(BACKGROUND)) {
                    view.setBackground(states);
                }
                if (mode.equals(IMAGE)) {
                    // ImageButton is an ImageView subclass, so either branch sets the drawable
                    // through setImageDrawable.
                    if (view instanceof ImageButton) {
                        ((ImageButton) view).setImageDrawable(states);
                    } else if (view instanceof ImageView) {
                        ((ImageView) view).setImageDrawable(states);
                    } else if (view instanceof ToggleButton) {
                        ((ToggleButton) view).setButtonDrawable(states);
                    } else if (view instanceof ImageToggleButton) {
                        ((ImageToggleButton) view).setImageDrawable(states);
                    } else {
                        AppLogger.e(TAG, "generateStateSelectors called in mode IMAGE without instance of ImageButton/ImageView");
                    }
                }
            } else {
                AppLogger.e(TAG, "Image: " + tag + " or " + tag + "_a" + theme + " not found");
            }
        }
    }

    /**
     * Locks the orientation of the app to the current orientation (*not* the platform's default orientation).
     *
     * @param context activity whose orientation should be locked (to the current orientation)
     */
    public static void lockOrientation(Activity context) {
        if (context != null) {
            final int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
            // If device is in portrait mode by default rotation == 0 means portrait, 1 means landscape.
            if (getDeviceDefaultOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    // An unknown rotation value locks to portrait here and is logged; the
                    // landscape branch below does the same with landscape.
                    default:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        AppLogger.e(TAG, String.format("lockOrientation: Unhandled rotation of %d", rotation));
                        break;
                }
            }
            // if the device's natural orientation is landscape rotation == 0 means landscape.
            else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    // On a display whose natural orientation is landscape, 90 degrees maps to
                    // reverse portrait and 270 degrees to portrait.
                    case Surface.ROTATION_90:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    default:
                        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        AppLogger.e(TAG, String.format("lockOrientation: Unhandled rotation of %d", rotation));
                        break;
                }
            }
        }
    }

    /**
     * Gets default device orientation (either portrait or landscape) regardless of current orientation.
     *
     * @param context activity whose default orientation to get
     * @return int of either Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE
     */
    private static int getDeviceDefaultOrientation(Activity context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // The natural orientation is landscape when a 0 or 180 degree display shows landscape, or
        // a 90 or 270 degree display shows portrait. A phone turned to 90 degrees and showing
        // landscape therefore yields portrait. Every other combination, including an undefined
        // configuration orientation, yields portrait.
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public static void releaseOrientationLock(Activity context) {
        if (context != null) {
            // UNSPECIFIED hands orientation back to the system, undoing lockOrientation; a null
            // activity is ignored.
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            // Masking with FLAG_DEBUGGABLE leaves a nonzero value only when that flag is set. The
            // &= also writes the masked flags back into appinfo.
            debuggable = (0 != ((appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE)));
        } catch (PackageManager.NameNotFoundException e) {
            /*debuggable variable will remain false*/
        }

        return debuggable;
    }

    public static void backToHome(Activity activity, Boolean restart) {
        // Fragments are cleared before the intent starts. CLEAR_TOP finishes any activities above
        // an existing MainActivity in the task, and this activity is finished afterwards as well.
        final Intent mainIntent = new Intent(activity, MainActivity.class);
        AppLogger.d(TAG, "backToHome: " + activity.toString());
        RApp.clearFragmentStack(activity.getFragmentManager());
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // restart is unboxed here, so it must not be null. The "restart" extra is added only when
        // restart is true.
        if (restart)
            mainIntent.putExtra("restart", true);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    public static void backToHome(Activity activity) {
        ViewUtils.backToHome(activity, false);
    }
}
