/*
 * An image button that flips a boolean on each click and shows it through its image state,
 * activated when on. The flag starts from the XML attribute clicked, can be set from code, and
 * survives state save and restore in a Bundle that wraps the parent's state.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import de.daldazo.accessories.raceapp.R;

public class ImageToggleButton extends ImageButton {

    //we need to remember the state of the image
    private boolean clicked = false;
    /**
     * Bundle key for the flag; the parent's state is stored under the key instanceState.
     */
    private final String BUNDLE_ITEM_ID_CLICKED = "clicked";

    /**
     * Without attributes the flag stays false and no image state is applied until the first toggle
     * or setClicked.
     */
    public ImageToggleButton(Context context) {
        super(context);
    }

    public ImageToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttrsXML(context, attrs);

    }

    public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttrsXML(context, attrs);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick lets click listeners read the new value through
        // isClicked.
        toggle();
        return super.performClick();
    }

    private void manageState() {
        int states[] = new int[1];
        // On uses state_activated; off uses the negated state_checked id, so no activated state is
        // reported.
        states[0] = clicked ? android.R.attr.state_activated : -android.R.attr.state_checked;
        setImageState(states, true);
    }

    void toggle() {
        clicked = !clicked;
        manageState();
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
        manageState();
    }

    public boolean isClicked() {
        return clicked;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean(BUNDLE_ITEM_ID_CLICKED, clicked);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            clicked = bundle.getBoolean(BUNDLE_ITEM_ID_CLICKED, false);
            // The parent's state is restored from the wrapped value first, then the image state is
            // applied again.
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            manageState();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private void initFromAttrsXML(final Context context, final AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ImageToggleButton);
        // The initial state, false if absent.
        clicked = arr.getBoolean(R.styleable.ImageToggleButton_clicked, false);
        arr.recycle();
        manageState();
    }
}
