/*
 * Fills one row of a track list from a Track: its name, its count of recordings and its distance
 * in kilometres, and wires up a statistics button. Callers set the track with setTrack and then
 * call updateViews. updateViews looks up the child views by id, writes the texts and attaches the
 * click handler, and keeps the looked-up views in fields exposed through getters and setters.
 * Tapping the button swaps the list for a statistics fragment, or shows a toast when the track has
 * no recordings.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.TrackCatalogFragment;
import de.daldazo.accessories.raceapp.present.fragment.TrackStatisticFragment;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

public class TrackItemViewInitial extends LinearLayout {

    private RelativeLayout itemLayout;
    private TextView nameDisplay, distanceDisplay, recordingAmountDisplay;
    private ImageButton statsButton;
    private Track track;
    private TrackCatalogFragment fragment;
    private final static String TAG = TrackItemViewInitial.class.getSimpleName();

    public TrackItemViewInitial(Context context) {
        super(context);
    }

    public TrackItemViewInitial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackItemViewInitial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads track without a null check, so setTrack must come first, and the row's inflated
     * children must carry these ids. Calling it again repeats the lookup and replaces the click
     * listener.
     */
    public void updateViews() {
        statsButton = (ImageButton) findViewById(R.id.btn_stats);
        nameDisplay = (TextView) findViewById(R.id.tv_track_name_display);
        distanceDisplay = (TextView) findViewById(R.id.tv_track_distance);
        recordingAmountDisplay = (TextView) findViewById(R.id.tv_track_recordingAmount);
        itemLayout = (RelativeLayout) findViewById(R.id.item_layout);

        nameDisplay.setText(track.getName());

        // The recording count is passed twice: once to choose the plural form and once as the
        // format argument.
        recordingAmountDisplay.setText(getContext().getResources().getQuantityString(R.plurals.Aufzeichungen, track.getRecList().size(), track.getRecList().size()));

        final Double distance = track.getDistance();
        // With no distance only a log entry is written, and the distance text, font processing,
        // selector and click listener are all skipped, so the button then does nothing.
        if (distance == null) {
            AppLogger.wtf(TAG, "track distance is null");
        } else {
            // Divides by 1000 before appending the km label, so 12345 becomes "12.35 km"; the
            // decimal separator follows the default locale.
            distanceDisplay.setText(String.format("%.2f %s", distance / 1000.0, getContext().getString(R.string.km)));

            FontUtils.processViewGroup(this, getContext());
            ViewUtils.generateStateSelectors("image", statsButton);
            statsButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (track.getRecList().size() > 0) {
                        // Assumes the view's context is an Activity. The statistics fragment
                        // replaces whatever is in llMain, and the back stack entry lets Back
                        // return to the list.
                        FragmentTransaction ft = ((Activity) getContext()).getFragmentManager().beginTransaction();
                        ft.replace(R.id.llMain, TrackStatisticFragment.getInstance(track), TrackStatisticFragment.class.getSimpleName());
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        ViewUtils.displayToast(getContext(), getContext().getString(R.string.noRecordedTracksFound));
                    }
                }
            });
        }

    }


    public RelativeLayout getItemLayout() {
        return itemLayout;
    }

    public void setItemLayout(RelativeLayout itemLayout) {
        this.itemLayout = itemLayout;
    }

    public TextView getNameDisplay() {
        return nameDisplay;
    }

    public void setNameDisplay(TextView nameDisplay) {
        this.nameDisplay = nameDisplay;
    }

    public TextView getDistanceDisplay() {
        return distanceDisplay;
    }

    public void setDistanceDisplay(TextView distanceDisplay) {
        this.distanceDisplay = distanceDisplay;
    }

    public TextView getRecordingAmountDisplay() {
        return recordingAmountDisplay;
    }

    public void setRecordingAmountDisplay(TextView recordingAmountDisplay) {
        this.recordingAmountDisplay = recordingAmountDisplay;
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public TrackCatalogFragment getFragment() {
        return fragment;
    }

    public void setFragment(TrackCatalogFragment fragment) {
        this.fragment = fragment;
    }


}
