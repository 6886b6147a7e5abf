/*
 * For each language, the locale is written to the settings and the application start-up is run
 * again before any screen is built. A long press on the logo must open help at a language-specific
 * asset page that holds the layer script and the first group. Finishing that page must run a
 * script call that opens the group. In settings, the terms of use and legal notice buttons must
 * each load an asset ending in the locale code, and the asset itself must exist.
 */
package de.daldazo.accessories.raceapp.present;

import android.app.Activity;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /** Help opens at the logo's anchor, terms of use and legal notice load, each in the stored language. */
    @Test
    public void pagesOpenInTheStoredLanguage() throws IOException {
        // Each row pairs the stored locale code with the suffix of the help asset folder for that
        // language.
        String[][] table = {{"de", "deutsch"}, {"en", "englisch"}};
        for (String[] row : table) {
            RApp.getSettings().edit().putString("LOCALE", row[0]).commit();
            // Runs the application's onCreate again so that activities built afterwards use the
            // new locale.
            RuntimeEnvironment.getApplication().onCreate();
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.logo).performLongClick();
            Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            WebView web = (WebView) help.findViewById(R.id.help_fragment);
            ShadowWebView shadow = shadowOf(web);
            String page = page(help, shadow.getLastLoadedUrl());
            assertEquals("file:///android_asset/Onlinehilfe_R_App_" + row[1] + "/Race_App_Android_Hilfe_hoch.html", shadow.getLastLoadedUrl());
            assertTrue(page.contains("function showHideLayer") && page.contains("id=\"Gruppierung_0\""));
            // The shadow does not call the client itself; the call here makes help load its
            // javascript URL, which the shadow then records as the last loaded URL.
            shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
            assertEquals("javascript:showHideLayer('Gruppierung_0')", shadow.getLastLoadedUrl());

            Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            for (int button : new int[]{R.id.btnTermOfUse, R.id.btnImpressum}) {
                settings.findViewById(button).performClick();
                // Runs the fragment transaction at once so that its WebView exists for the lookup.
                settings.getFragmentManager().executePendingTransactions();
                String url = shadowOf((WebView) settings.getFragmentManager().findFragmentById(R.id.llMain).getView()).getLastLoadedUrl();
                assertTrue(url, url.endsWith("_" + row[0] + ".html"));
                page(settings, url);
                // Goes back to the settings screen before the next button is tried.
                settings.getFragmentManager().popBackStackImmediate();
            }
        }
    }

    /** The page behind an android_asset URL; fails if the asset is missing. */
    private static String page(Activity activity, String url) throws IOException {
        // Drops the asset prefix to get the asset path; open throws an IOException if no such
        // asset exists.
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty asset makes next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
