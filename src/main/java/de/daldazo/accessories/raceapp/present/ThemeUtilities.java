/*
 * Stores the chosen theme number under the "design" preference and maps it back either to an
 * activity style or to a resource-name suffix, with every reader defaulting to 0 when nothing is
 * stored. changeToTheme only writes the preference, so a new style shows only in activities
 * created afterwards, because setTheme must run before super.onCreate, as FunctionActivity does.
 */
package de.daldazo.accessories.raceapp.present;

import android.app.Activity;
import android.content.SharedPreferences;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;

public class ThemeUtilities {

    public static void changeToTheme(int themeID) {
        SharedPreferences settings = RApp.getSettings();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("design", themeID);
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following getInt already sees the new number.
        editor.apply();
    }

    public static void setTheme(Activity activity) {
        int theme = RApp.getSettings().getInt("design", 0);
        // Any value other than 1 or 2, including the default 0, selects the base AppTheme.
        switch (theme) {
            case 1:
                activity.setTheme(R.style.AppTheme_gti);
                break;
            case 2:
                activity.setTheme(R.style.AppTheme_vw);
                break;
            default:
                activity.setTheme(R.style.AppTheme);
                break;
        }
    }

    public static int getTheme(){
        return RApp.getSettings().getInt("design", 0);
    }

    public static String getThemePostfix(){
        String postfix;
        int theme = RApp.getSettings().getInt("design", 0);
        // Follows the same mapping as setTheme: 1 gives "_gti", 2 gives "_vw", and any other value
        // gives no suffix.
        switch (theme) {
            case 1:
                postfix =  "_gti";
                break;
            case 2:
                postfix =  "_vw";
                break;
            default:
                postfix = "";
                break;
        }
        return postfix;
    }

}
