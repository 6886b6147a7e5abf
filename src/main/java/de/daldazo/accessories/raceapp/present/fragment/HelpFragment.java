/*
 * Loads a locale- and orientation-specific HTML help page from the app assets into a WebView with
 * JavaScript enabled. Once the page finishes loading, it asks the page's showHideLayer function to
 * open each requested anchor. Anchors may be set before the view exists; isLoaded keeps
 * jumpToAnchor idle until onPageFinished, which then replays them. A configuration change rebuilds
 * the path and reloads the page.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.FontUtils;

import java.util.Locale;

/**
 * Fragment to display the local help file in a WebView.
 */
public class HelpFragment extends BasicFragment {

    private static final String TAG = HelpFragment.class.getName();

    WebView webViewHelp;

    private String helpContent;

    /**
     * Anchor ids passed to showHideLayer in array order; null means no jump is made.
     */
    private String[] anchor;

    /**
     * Set when a page load finishes; until then jumpToAnchor does nothing, and the anchors are
     * only stored.
     */
    private boolean isLoaded = false;

    /**
     * returns instance for fragment
     *
     * @param values
     * @return
     */
    public static HelpFragment getNewInstance(final String... values) {
        HelpFragment helpFragment = new HelpFragment();
        // With no arguments the varargs array is empty, so no anchor is ever sent. At this point
        // the page is not loaded, so this call only stores the anchors.
        helpFragment.setAnchor(values);
        return helpFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_help, container, false);
        webViewHelp = (WebView) view.findViewById(R.id.webView);
        FontUtils.processViewGroup(view, getActivity());
        setNavigationText(getString(R.string.info), getString(R.string.info));
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is set only when a top navigation fragment is registered under its simple
        // class name.
        TopNavigationFragment topNavigationFragment = (TopNavigationFragment) getFragmentManager().findFragmentByTag(
                TopNavigationFragment.class.getSimpleName());
        if (topNavigationFragment != null) {
            topNavigationFragment.setTitleText(getString(R.string.help));
            topNavigationFragment.setSubtitle("");
        }
        computeManualPath();

        WebSettings webSettings = webViewHelp.getSettings();
        // JavaScript is needed because anchor jumps run as javascript: URLs that call a function
        // inside the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewHelp.loadUrl(helpContent); // Absoluter Pfad zur lokalen Datei

        webViewHelp.setWebViewClient(new WebViewClient() {
            // This runs after each load, including the reload after a configuration change, so the
            // anchors are applied again to the new page.
            public void onPageFinished(final WebView view, final String url) {
                isLoaded = true;
                jumpToAnchor();
            }
        });

        webViewHelp.setBackgroundColor(getResources().getColor(R.color.transparent));

        // software layer from sdk 11 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists from API level 11, so older devices skip this call.
            webViewHelp.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

    }

    private void jumpToAnchor() {
        if (isLoaded && anchor != null) {
            for (String actualAnchor : anchor) {
                if (webViewHelp != null && actualAnchor != null) {
                    // Each anchor becomes one JavaScript call; for example, the anchor x gives
                    // javascript:showHideLayer('x').
                    webViewHelp.loadUrl("javascript:showHideLayer('" + actualAnchor + "')"); // ruft showHideLayer mit der übergebenen ID auf
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        computeManualPath();
        // Reloads the page so the file for the new orientation is shown.
        webViewHelp.loadUrl(helpContent);
    }


    /**
     * Compute the path of the help file from the locale's language and the orientation.
     */
    private void computeManualPath() {
        // A language other than German falls back to the English folder. For an undefined
        // orientation, no file name follows the slash.
        helpContent = "file:///android_asset/Onlinehilfe_R_App_";
        if (getResources().getConfiguration().locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            helpContent += "deutsch";
        } else {
            helpContent += "englisch";
        }
        helpContent += "/";

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            helpContent += "Race_App_Android_Hilfe_quer.html";
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            helpContent += "Race_App_Android_Hilfe_hoch.html";
        }
    }

    /**
     * Set a list of html anchor.
     *
     * @param anchor
     */
    public void setAnchor(final String[] anchor) {
        this.anchor = anchor;
        jumpToAnchor();

    }

    /**
     * Set anchor to go to.
     *
     * @param anchor
     */
    public void setAnchor(final String anchor) {
        // Wraps the single anchor in a one-element array so that both setters go through
        // jumpToAnchor the same way.
        String[] anch = new String[1];
        anch[0] = anchor;
        this.anchor = anch;
        jumpToAnchor();
    }
}
