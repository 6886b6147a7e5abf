package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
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
 * Dieses ViewElement liefert den Bearbeitungsmodus eines Tracks.
 */
public class TrackItemViewEditmode extends LinearLayout {
    /**
     * Das Textfeld fuer den Namen.
     */
    private CustomEditText nameDisplay;

    /**
     * Das Textfeld fuer die Distanz.
     */
    private TextView distanceDisplay;

    /**
     * Das Textfeld fuer die Anzahl an Aufzeichnungen.
     */
    private TextView recordingAmountDisplay;

    /**
     * Der Umschalter fuer den Streckentyp Distanz.
     */
    private ImageToggleButton chooseDistance;
    /**
     * Der Umschalter fuer den Streckentyp Strecke.
     */
    private ImageToggleButton chooseTrack;

    /**
     * Der Button zum Loeschen des Tracks.
     */
    private ImageButton deleteButton;

    /**
     * Der Button zum Bestaetigen der Aenderungen.
     */
    private ImageButton acceptButton;

    /**
     * Das Hauptlayout des TrackItemView Element.
     */
    private RelativeLayout itemLayout;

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
     *
     * @param context
     */
    public TrackItemViewEditmode(Context context) {
        super(context);
    }

    /**
     * Simple Standard Constructor Chain.
     *
     * @param context
     */
    public TrackItemViewEditmode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Simple Standard Constructor Chain.
     *
     * @param context
     */
    public TrackItemViewEditmode(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Die UI Elemente werden unter Bezug auf das Model Track mit Werten besetzt.
     */
    public void updateViews() {
        // Views are looked up on every call. The layout must be inflated and setTrack called
        // first, or track and the fields are null.
        nameDisplay = (CustomEditText) findViewById(R.id.tv_track_name_display);
        distanceDisplay = (TextView) findViewById(R.id.tv_track_distance);
        recordingAmountDisplay = (TextView) findViewById(R.id.tv_track_recordingAmount);
        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        acceptButton = (ImageButton) findViewById(R.id.btn_accept);
        chooseDistance = (ImageToggleButton) findViewById(R.id.btn_choose_distance);
        chooseTrack = (ImageToggleButton) findViewById(R.id.btn_choose_track);
        itemLayout = (RelativeLayout) findViewById(R.id.item_layout);

        nameDisplay.setText(track.getName());
        //Show the amount of recordings for a track as a string, if larger than 1, pluralise
        recordingAmountDisplay.setText(getContext().getResources().getQuantityString(R.plurals.Aufzeichungen, track.getRecList().size(), track.getRecList().size()));
        // Same format as the options view: 12345.0 shows as 12.35 plus the km string. Null keeps
        // the previous text.
        Double distance = track.getDistance();
        if (distance != null) {
            distanceDisplay.setText(String.format("%.2f %s", distance / 1000.0, getContext().getString(R.string.km)));
        }

        // Both toggles are cleared before one is set, so exactly one is active afterwards.
        chooseDistance.setClicked(false);
        chooseTrack.setClicked(false);

        ImageToggleButton activeButton;

        // The lap type is stored as an int and compared with the ordinal. Any value other than
        // DISTANCE's ordinal selects chooseTrack.
        if (track.getLapType() == Track.TYPE.DISTANCE.ordinal()) {
            activeButton = chooseDistance;
        } else {
            activeButton = chooseTrack;
        }

        activeButton.setClicked(true);

        // Only the toggle state changes here. The track's lap type is not written, so the chosen
        // type has to be read back from the toggles.
        View.OnClickListener chooseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_choose_track:
                    case R.id.btn_choose_distance:
                        // Clearing both and then setting the clicked one keeps the pair mutually
                        // exclusive.
                        chooseDistance.setClicked(false);
                        chooseTrack.setClicked(false);

                        ((ImageToggleButton) v).setClicked(true);

                        break;
                }
            }
        };

        // Each call to updateViews replaces the listeners, so repeated calls do not stack them.
        chooseDistance.setOnClickListener(chooseClickListener);
        chooseTrack.setOnClickListener(chooseClickListener);

        FontUtils.processViewGroup(this, getContext());

        ViewUtils.generateStateSelectors("image", deleteButton, acceptButton, chooseDistance, chooseTrack);
    }

    /**
     * Getter fuer das Hauptlayout des TrackItemView Element.
     */
    public RelativeLayout getItemLayout() {
        return itemLayout;
    }

    /**
     * Setter fuer das Hauptlayout des TrackItemView Element.
     */
    public void setItemLayout(RelativeLayout itemLayout) {
        this.itemLayout = itemLayout;
    }

    /**
     * Getter fuer das Namensfeld.
     * @return nameDisplay
     */
    public TextView getNameDisplay() {
        // The stored CustomEditText is returned as a TextView.
        return nameDisplay;
    }

    /**
     * Setter fuer das Namensfeld.
     * @param nameDisplay
     */
    public void setNameDisplay(CustomEditText nameDisplay) {
        this.nameDisplay = nameDisplay;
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
    TextView getRecordingAmountDisplay() {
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

    /**
     * Getter fuer den Referenzen Fragment.
     * @return fragment
     */
    public TrackCatalogFragment getFragment() {
        return fragment;
    }

    /**
     * Setter fuer den Referenzen Fragment.
     * @param fragment
     */
    public void setFragment(TrackCatalogFragment fragment) {
        this.fragment = fragment;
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

    /**
     * Getter fuer den Accept Button.
     * @return acceptButton
     */
    public ImageButton getAcceptButton() {
        return acceptButton;
    }

    /**
     * Setter fuer den Accept Button
     * @param acceptButton
     */
    public void setAcceptButton(ImageButton acceptButton) {
        this.acceptButton = acceptButton;
    }

    TextView getDistanceDisplay() {
        return distanceDisplay;
    }

    public ImageToggleButton getChooseDistance() {
        return chooseDistance;
    }

    public void setChooseDistance(ImageToggleButton chooseDistance) {
        this.chooseDistance = chooseDistance;
    }

    public ImageToggleButton getChooseTrack() {
        return chooseTrack;
    }

    public void setChooseTrack(ImageToggleButton chooseTrack) {
        this.chooseTrack = chooseTrack;
    }

    /**
     * The getters used here are null until updateViews has run. When disabled, a fixed
     * R.color.text is used. When enabled, the theme's selector is used, which can react to the
     * enabled state set below.
     */
    public void setChildElementsClickability(boolean childElementsClickable) {
        if (!childElementsClickable) {
            this.getDistanceDisplay().setTextColor(this.getResources().getColor(R.color.text));
            this.getRecordingAmountDisplay().setTextColor(this.getResources().getColor(R.color.text));
        } else {
            // One TypedArray serves both lookups and is recycled only after both.
            TypedArray typedArray = this.getContext().obtainStyledAttributes(new int[]{R.attr.text_color_selector});
            this.getDistanceDisplay().setTextColor(this.getResources().getColorStateList(typedArray.getResourceId(0, R.color.text_color_selector)));
            this.getRecordingAmountDisplay().setTextColor(this.getResources().getColorStateList(typedArray.getResourceId(0, R.color.text_color_selector)));
            typedArray.recycle();
        }
        // Set after the colors, so a selector color list picks up the new enabled state.
        this.getDistanceDisplay().setEnabled(childElementsClickable);
        this.getRecordingAmountDisplay().setEnabled(childElementsClickable);
    }
}
