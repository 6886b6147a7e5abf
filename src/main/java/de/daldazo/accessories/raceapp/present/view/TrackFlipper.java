package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ViewFlipper;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.delegates.OnClickInterfaceDelegate;

/**
 * Diese Klasse sorgt fuer die Flipperfunktionalitaet innerhalb der TrackCatalogItems.
 * Sie liefert EditOptions und EditModes der Items.
 */
public class TrackFlipper extends ViewFlipper {
    /**
     * Diese Variable hat den TrackItemState - welcher TrackItemView angezeigt werden soll.
     */
    private TrackItemState trackItemState;

    private OnClickInterfaceDelegate itemLayoutListener;
    /**
     * Stays -1 until setListPosition is called.
     */
    private int listPosition = -1;

    public TrackFlipper(Context context) {
        super(context);
    }

    public TrackFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Getter fuer den TrackItemState
     * @return trackItemState
     */
    public TrackItemState getTrackItemState() {
        return this.trackItemState;
    }

    /**
     * Getter fuer den TrackItemState
     * @return trackItemState
     */
    public TrackItemState getMode() {
        // Returns the same state as getTrackItemState.
        return this.trackItemState;
    }

    /**
     * Setter fuer den TrackItemState.
     * @param trackItemState
     */
    void setTrackItemState(TrackItemState trackItemState) {
        this.trackItemState = trackItemState;
    }

    /**
     * Liefert die TrackItemViewInitial des TrackFlippers
     * @return TrackItemViewInitial
     */
    public TrackItemViewInitial getInitialView(){
        // The child index is the enum ordinal, so children must sit in INITIAL, EDITOPTIONS,
        // EDITMODE order. Returns null when no child exists at that index.
        return (TrackItemViewInitial) this.getChildAt(TrackItemState.INITIAL.ordinal());
    }

    /**
     * Liefert die TrackItemViewEditOptions des TrackFlippers
     * @return TrackItemViewEditOptions
     */
    public TrackItemViewEditOptions getEditOptionsView(){
        TrackItemViewEditOptions result = (TrackItemViewEditOptions) this.getChildAt(TrackItemState.EDITOPTIONS.ordinal());

        // addView appends, so the new view gets index 1 only when exactly one child already
        // exists.
        if(result == null){
            result = (TrackItemViewEditOptions)((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_track_catalog_item_editoptions, null);
            this.addView(result);
        }

        return result;
    }

    /**
     * Liefert die TrackItemViewEditmode des TrackFlippers
     * @return TrackItemViewEditmode
     */
    public TrackItemViewEditmode getEditmodeView(){
        // Read before the EditOptions child is ensured. With a single child this is null, and the
        // view is created below at index 2.
        TrackItemViewEditmode result = (TrackItemViewEditmode) this.getChildAt(TrackItemState.EDITMODE.ordinal());

        // die EditOptions-View muss vor der Editmode-View existieren
        if(this.getChildCount() == 1){
            // Without this, the Editmode view would be appended at index 1 and be returned for the
            // EDITOPTIONS state.
            this.getEditOptionsView();
        }

        // bei Bedarf erstellen
        if(result == null){
            result = (TrackItemViewEditmode)((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_track_catalog_item_editmode, null);
            this.addView(result);
        }

        return result;
    }

    /**
     * Zeigt die TrackItemViewInitial an.
     */
    public void showInitialView(){
        // The state is updated before the child is checked, so it changes even if showing fails.
        this.setTrackItemState(TrackItemState.INITIAL);

        if(this.getChildAt(TrackItemState.INITIAL.ordinal()) == null){
            this.addView(((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_track_catalog_item_initial, null));
        }

        // Shows the child at the ordinal index, which is only correct if the children were added
        // in enum order.
        this.setDisplayedChild(TrackItemState.INITIAL.ordinal());
    }

    /**
     * Zeigt die TrackItemViewEditOptions an.
     */
    public void showEditOptionsView(){
        this.setTrackItemState(TrackItemState.EDITOPTIONS);

        if(this.getChildAt(TrackItemState.EDITOPTIONS.ordinal()) == null){
            this.getEditOptionsView();
        }

        this.setDisplayedChild(TrackItemState.EDITOPTIONS.ordinal());
    }

    /**
     * Zeigt die TrackItemViewEditmode an.
     */
    public void showEditmodeView(){
        this.setTrackItemState(TrackItemState.EDITMODE);

        if(this.getChildAt(TrackItemState.EDITMODE.ordinal()) == null){
            this.getEditmodeView();
        }

        this.setDisplayedChild(TrackItemState.EDITMODE.ordinal());
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }
}
