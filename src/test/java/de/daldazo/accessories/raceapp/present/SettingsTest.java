/*
 * Drives the settings screen from the main menu and checks that the sound, units, design and
 * language toggles are stored. After the application's onCreate runs again, the screen must come
 * up in German with the GTI colours. A second test switches through the three designs and checks
 * that each one gives a value for every attribute in the AppTheme styleable.
 */
package de.daldazo.accessories.raceapp.present;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.present.activity.HelpActivity;
import de.daldazo.accessories.raceapp.present.activity.MainActivity;
import de.daldazo.accessories.raceapp.present.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Settings changed on screen are stored and applied when the app starts again. */
    @Test
    public void changedSettingsTakeEffectOnNextStart() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_settings).performClick();
        // The settings button does not build the screen itself; the intent it recorded on the main
        // activity is replayed to build SettingsActivity.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // One click on each toggle: sound off, units from metric to imperial, and design to the
        // next one, which the later asserts expect to be GTI.
        settings.findViewById(R.id.btnSound).performClick();
        settings.findViewById(R.id.btnMetric).performClick();
        settings.findViewById(R.id.btnDesign).performClick();
        // the design change restarts the screen, where the language is switched
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.btnLanguage).performClick();
        // Read from the stored preferences with true as the fallback, so the assert only passes if
        // the key was written as false.
        assertFalse(RApp.getSettings().getBoolean("isSoundEnabled", true));

        // next start: the host's configuration is English again, RApp applies the stored language
        RuntimeEnvironment.setQualifiers("en");
        // Running onCreate again on the application acts as the restart; the activity built below
        // gets no intent and only reads what was stored.
        RuntimeEnvironment.getApplication().onCreate();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Einstellungen", text(settings, R.id.navigation_title));
        assertEquals("Imperial", text(settings, R.id.btnMetric));
        assertEquals("Design: GTI", text(settings, R.id.btnDesign));
        assertEquals("Deutsch", text(settings, R.id.btnLanguage)); // the language in its own name
        assertFalse(((android.widget.Switch) settings.findViewById(R.id.btnSound)).isChecked());
        TypedValue color = new TypedValue();
        // With the last argument true, references are followed, so data holds the final colour
        // value compared with the GTI colour resource.
        settings.getTheme().resolveAttribute(R.attr.color_text_active, color, true);
        assertEquals(settings.getResources().getColor(R.color.textActiveGti), color.data);
    }

    /** Every theme attribute resolves in each of the three designs. */
    @Test
    public void everyDesignResolvesTheThemeAttributes() {
        // changeToTheme is called before each activity is built, and the attributes are then read
        // from that new activity's theme.
        for (int design = 0; design < 3; design++) {
            ThemeUtilities.changeToTheme(design);
            Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
            // Obtaining the AppTheme styleable resolves each attribute against the activity's
            // current theme; hasValue is false for any attribute the design leaves out.
            TypedArray attrs = activity.obtainStyledAttributes(R.styleable.AppTheme);
            for (int i = 0; i < R.styleable.AppTheme.length; i++) {
                assertTrue("design " + design + " attr " + i, attrs.hasValue(i));
            }
            // The TypedArray is recycled before the next pass obtains another one.
            attrs.recycle();
        }
    }

    /**
     * Casts to TextView, so it also serves switches and buttons, whose labels are checked the same
     * way.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
