/*
 * Shows the terms of use as a local HTML asset in a WebView, picking the German or English page
 * from the device language. onCreateView inflates the layout, sets the title, makes the page
 * background transparent and sets UTF-8 as the default encoding. It then builds the asset path
 * with computeManualPath and loads it. onConfigurationChanged repeats the last two steps, so a
 * language change while the page is open reloads the matching file.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.util.Locale;

public class TermOfUseFragment extends BasicFragment
{
	/**
	 *  Logger Tag
	 */
	private static final String TAG = TermOfUseFragment.class.getName();

	/**
	 * Web view showing the terms of use
	 */
	WebView webView;

	/**
	 * Asset URL of the html file
	 */
	private String contentPath = "file:///android_asset/terms_of_use_de.html";

	/**
	 * Constructor - Initialize tag of fragment
	 */
	@SuppressLint("ValidFragment")
	public TermOfUseFragment(String tag)
	{
		super();
		// The tag is only written to the log and is not stored.
		AppLogger.d(TAG, "tag of fragment: " + tag);
	}

	/**
	 * Constructor
	 */
	public TermOfUseFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	/**
	 * Create View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_legal_notice, container, false);

		webView = (WebView) view.findViewById(R.id.webViewLegalNotice);

		setNavigationText(getString(R.string.settings_terms_of_use), getString(R.string.settings_terms_of_use));

		// An ARGB value of zero is fully transparent, so the layout behind the WebView shows
		// through the page.
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setDefaultTextEncodingName("utf-8");

		// This replaces the German path the field starts with; for a French locale it yields
		// terms_of_use_en.html.
		computeManualPath();

		webView.loadUrl(contentPath);

		return view;
	}

	/**
	 * On change Configuration method
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// This relies on onCreateView having run, since that is where webView is assigned.
		computeManualPath();
		webView.loadUrl(contentPath);
	}

	/**
	 * Compute path depending on language
	 */
	private void computeManualPath()
	{
		// Resetting the prefix on every call keeps suffixes from an earlier call from being
		// appended twice.
		contentPath = "file:///android_asset/terms_of_use_";

		// Only the language code is compared, so both Austrian and German German locales select
		// the de page.
		if (getResources().getConfiguration().locale.getLanguage().equals(Locale.GERMAN.getLanguage()))
		{
			contentPath += "de";
		}
		else if (getResources().getConfiguration().locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
		{
			contentPath += "en";
		}
		else
		{
			// Other languages fall back to the English page.
			contentPath += "en";
		}

		contentPath += ".html";
	}
}
