/*
 * Shows the legal notice from an HTML asset in a transparent WebView. It picks the English file
 * for an English locale and keeps the German file for every other language.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.util.Locale;

/**
 * Fragment for show legal notice.
 */
public class LegalNoticeFragment extends BasicFragment {

    private static final String TAG = LegalNoticeFragment.class.getName();

    WebView legalNoticeWebView;

    /**
     * The German file is the default; onViewCreated replaces it only when the locale language is
     * English.
     */
    private String imprintContent = "file:///android_asset/legal_notice_de.html";

    public LegalNoticeFragment() {
    }

    public LegalNoticeFragment(final String title) {
        // The title is only logged and is not stored.
        AppLogger.d(TAG, "tag of fragment: " + title);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_legal_notice, container, false);
        legalNoticeWebView = (WebView) view.findViewById(R.id.webViewLegalNotice);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNavigationText(getString(R.string.settings_legal_information),
                getString(R.string.settings_legal_information));
        legalNoticeWebView.setBackgroundColor(Color.TRANSPARENT);

        // Sets UTF-8 as the default text encoding the WebView uses for the loaded page.
        legalNoticeWebView.getSettings().setDefaultTextEncodingName("utf-8");
        if (getResources().getConfiguration().locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            imprintContent = "file:///android_asset/legal_notice_en.html";
        }
        legalNoticeWebView.loadUrl(imprintContent);
    }
}
