/*
 * Provides the top navigation bar: a title, an optional subtitle with its own background image,
 * and a back button. onCreateView binds these views and runs the shared font helper over them.
 * onViewCreated wires the back button so that a press dims it to half opacity, sends the activity
 * its back event, and posts a runnable that restores full opacity 150 ms later. The setters touch
 * the bound views directly, so they must only be called after onCreateView.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.FontUtils;

public class TopNavigationFragment extends BasicFragment
{
	/**
	 * Title TextView.
	 */
	TextView navigationTitle;

	/**
	 * Subtitle TextView.
	 */
	TextView navigationSubtitle;

	/**
	 * Background of Subtitle.
	 */
	ImageView navigationSubtitleBackground;

    /** Full opacity of the back button image. */
    private final int imageAlpha = 255;

    /**
     * Shared by the click listener and the action runnable, which both change its alpha.
     */
    ImageButton backButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_top_navigation, container, false);
		
		navigationTitle = (TextView) view.findViewById(R.id.navigation_title);
		navigationSubtitle = (TextView) view.findViewById(R.id.navigation_subtitle);
		backButton = (ImageButton) view.findViewById(R.id.btn_back);
		navigationSubtitleBackground = (ImageView) view.findViewById(R.id.navigation_subtitle_background);
		
		FontUtils.processViewGroup(view, getActivity());
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // getActivity returns null once the fragment is detached, so the press is ignored
                // in that state.
                if (backButton != null && getActivity() != null) {
                    // Integer division gives 255 / 2 = 127, about half opacity, as press feedback.
                    backButton.setImageAlpha(imageAlpha / 2);
					getActivity().onBackPressed();
					// After 150 ms the action runnable sets the alpha back to 255.
					backButton.postDelayed(action, 150);
				}
			}
		});
	}

	/**
	 * Sets new Text to title view.
	 * 
	 * @param titleText
	 *            Text to show.
	 */
	public void setTitleText(CharSequence titleText)
	{
		navigationTitle.setText(titleText);
	}

	/**
	 * Turn on the subtitle and sets Text to subtitle view.
	 * 
	 * @param text
	 *            Text to show.
	 */
	public void setSubtitle(CharSequence text)
	{
		// A null or empty text hides both the subtitle and its background, so no empty background
		// strip is left showing.
		if (text == null || text.length() == 0)
		{
			navigationSubtitle.setVisibility(View.GONE);
			navigationSubtitleBackground.setVisibility(View.GONE);
		}
		else
		{
			navigationSubtitle.setText(text);

			navigationSubtitle.setVisibility(View.VISIBLE);
			navigationSubtitleBackground.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hiding btn
	 */
	public void hideBackBtn()
	{
		backButton.setVisibility(View.GONE);
	}

	/**
	 * Showing btn
	 */
	public void showBackBtn()
	{
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Refresh this navigation - view invalidation.
	 */
	public void refresh() {
		// Requests a new measure and layout pass so a changed title or subtitle length is laid out
		// again.
		navigationTitle.requestLayout();
		navigationSubtitle.requestLayout();
	}

    /**
     * Runnable to set back active state of backButton.
     */
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            // The image is only reset while the button reference is still set.
            if (backButton != null) {
                backButton.setImageAlpha(imageAlpha);
            }
        }
    };
}
