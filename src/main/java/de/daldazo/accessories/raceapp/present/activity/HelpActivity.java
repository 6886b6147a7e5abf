/*
 * Shows the HelpFragment declared in the layout and points it at the help sections named in the
 * caller's intent; clicking the logo returns to MainActivity.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.HelpFragment;
import de.daldazo.accessories.raceapp.utils.AppLogger;

public class HelpActivity extends FunctionActivity {
    public final static String ANCHOR = "anchor";
    public final static String ANCHOR_LIST = "anchorList";

    ImageView logo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.d(HelpActivity.class.getSimpleName(), "onCreate");

        setContentView(R.layout.activity_help);

        logo = (ImageView) findViewById(R.id.logo);

        // The fragment comes from the layout by id, so it exists once setContentView has run.
        HelpFragment helFragment = (HelpFragment) getFragmentManager().findFragmentById(R.id.help_fragment);
        // A string array under ANCHOR_LIST wins; otherwise the single ANCHOR string is passed,
        // which is null when the caller sent neither.
        final String[] anchors = getIntent().getStringArrayExtra(ANCHOR_LIST);
        if (anchors != null) {
            helFragment.setAnchor(anchors);
        } else {
            helFragment.setAnchor(getIntent().getStringExtra(ANCHOR));
        }

        // add event listener
        logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                HelpActivity.this.backToHome();
            }

        });

    }

}
