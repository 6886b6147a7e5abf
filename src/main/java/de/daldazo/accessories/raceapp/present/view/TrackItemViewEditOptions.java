package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.TrackCatalogFragment;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

/**
 * Dieses ViewElement liefert uns klickbare Edit Optionen.
 */
public class TrackItemViewEditOptions  extends LinearLayout {

    /**
     * Das Hauptlayout des TrackItemViewEditOptions Element.
     */
    private RelativeLayout itemLayout;

    /**
     * Das Textfeld fuer den Namen.
     */
    private TextView nameDisplay;

    /**
     * Das Textfeld fuer die Distanz.
     */
    private TextView distanceDisplay;

    /**
     * Das Textfeld fuer die Anzahl an Aufzeichnungen.
     */
    private TextView recordingAmountDisplay;

    /**
     * Der Button zum Bearbeiten des Tracks.
     */
    private ImageButton editButton;

    /**
     * Der Button zum Loeschen des Tracks.
     */
    private ImageButton deleteButton;

    /**
     * Das dazu gehoerige Track Model.
     */
    private Track track;

    /**
     * Das dazu gehoerige Fragment.
     */
    private TrackCatalogFragment fragment;

    /**
     * Simple Standard Constructor Chain.
     * @param context
     */
    public TrackItemViewEditOptions(Context context) {
        super(context);
    }

    /**
     * Simple Standard Constructor Chain.
     * @param context
     */
    public TrackItemViewEditOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Simple Standard Constructor Chain.
     * @param context
     */
    public TrackItemViewEditOptions(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);
    }

    /**
     * Die UI Elemente werden unter Bezug auf das Model Track mit Werten besetzt.
     */
    public void updateViewsBasedOnTrack() {
        // Views are looked up on every call. The layout must be inflated and setTrack called
        // first, or track and the fields are null.
        nameDisplay = (TextView) findViewById(R.id.tv_track_name_display);
        distanceDisplay = (TextView) findViewById(R.id.tv_track_distance);
        recordingAmountDisplay = (TextView) findViewById(R.id.tv_track_recordingAmount);
        editButton = (ImageButton) findViewById(R.id.btn_edit);
        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        itemLayout = (RelativeLayout) findViewById(R.id.item_layout);

        nameDisplay.setText(track.getName());
        //Show the amount of recordings for a track as a string, if larger than 1, pluralise
        recordingAmountDisplay.setText(getContext().getResources().getQuantityString(R.plurals.Aufzeichungen, track.getRecList().size(), track.getRecList().size()));
        // The distance is divided by 1000 and shown with two decimals. Example: 12345.0 gives
        // 12.35 followed by the km string. The default locale sets the decimal separator. A null
        // distance leaves whatever text the field already had.
        Double distance = track.getDistance();
        if (distance != null) {
            distanceDisplay.setText(String.format("%.2f %s", distance / 1000.0, getContext().getString(R.string.km)));
        }


        // Runs after all texts are set, over every child of this layout.
        FontUtils.processViewGroup(this, getContext());

        ViewUtils.generateStateSelectors("image", editButton, deleteButton);
    }

    /**
     * The view getters below return null until updateViewsBasedOnTrack has run.
     */
    public RelativeLayout getItemLayout() {
        return itemLayout;
    }

    public void setItemLayout(RelativeLayout itemLayout) {
        this.itemLayout = itemLayout;
    }

    /**
     * Getter fuer das Namensfeld.
     * @return nameDisplay
     */
    public TextView getNameDisplay() {
        return nameDisplay;
    }

    /**
     * Setter fuer das Namensfeld.
     * @param nameDisplay
     */
    public void setNameDisplay(TextView nameDisplay) {
        this.nameDisplay = nameDisplay;
    }

    /**
     * Getter fuer das Distanzfeld.
     * @return distanceDisplay
     */
    public TextView getDistanceDisplay() {
        return distanceDisplay;
    }

    /**
     * Setter fuer das Distanzfeld.
     * @param distanceDisplay
     */
    public void setDistanceDisplay(TextView distanceDisplay) {
        this.distanceDisplay = distanceDisplay;
    }

    /**
     * Getter fuer das Aufzeichnungsfeld.
     * @return recordingAmountDisplay
     */
    public TextView getRecordingAmountDisplay() {
        return recordingAmountDisplay;
    }

    /**
     * Setter fuer das Aufzeichnungsfeld.
     * @param recordingAmountDisplay
     */
    public void setRecordingAmountDisplay(TextView recordingAmountDisplay) {
        this.recordingAmountDisplay = recordingAmountDisplay;
    }

    /**
     * Getter fuer das Item Track.
     * @return track
     */
    public Track getTrack() {
        return track;
    }

    /**
     * Setter fuer das Item Track.
     * @param track
     */
    public void setTrack(Track track) {
        this.track = track;
    }

    public TrackCatalogFragment getFragment() {
        return fragment;
    }

    public void setFragment(TrackCatalogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Getter fuer den Edit Button
     * @return editButton
     */
    public ImageButton getEditButton() {
        return editButton;
    }

    /**
     * Setter fuer den Edit Button
     * @param editButton
     */
    public void setEditButton(ImageButton editButton) {
        this.editButton = editButton;
    }

    /**
     * Getter fuer den Delete Button
     * @return deleteButton
     */
    public ImageButton getDeleteButton() {
        return deleteButton;
    }

    /**
     * Setter fuer den Delete Button
     * @param deleteButton
     */
    public void setDeleteButton(ImageButton deleteButton) {
        this.deleteButton = deleteButton;
    }
}
