package de.daldazo.accessories.raceapp.present.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.FontUtils;

/**
 * Specialized Fragment to display help.
 *
 */
public class InfoFragment extends BasicFragment {

	private static final String TAG = InfoFragment.class.getName();

	WebView webViewHelp;

	/**
	 * The URL already ends in a fragment, so an anchor is appended to it directly. With "x", the
	 * page loaded is "help.html#header3x".
	 */
	private static final String helpContent = "file:///android_asset/help.html#header3";

	private static final String ANCHOR = "anchor";

	/**
	 * Constructor with an empty anchor name, also used when the fragment is recreated.
	 */
	public InfoFragment() {
	}

	/**
	 * Constructor. Sets the anchor name to jump into; it is kept in the arguments, so it survives
	 * recreation.
	 * 
	 * @param anchor
	 */
	public InfoFragment(final String anchor) {
		Bundle arguments = new Bundle();
		arguments.putString(ANCHOR, anchor);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_help, container, false);
		webViewHelp = (WebView) view.findViewById(R.id.webView);
		FontUtils.processViewGroup(view, getActivity());
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setNavigationText(getString(R.string.info), getString(R.string.info));
		webViewHelp.loadUrl(helpContent + (getArguments() == null ? "" : getArguments().getString(ANCHOR))); // Absoluter Pfad zur lokalen Datei
	}

}
