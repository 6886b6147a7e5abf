/*
 * Array adapter for a spinner that sets the app's regular typeface on the closed item view and on
 * each drop-down row. Both view methods take the view the superclass built and pass it through
 * applyFont.
 */
package de.daldazo.accessories.raceapp.present;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.utils.FontUtils;

/**
 * Spinner adapter whose item and drop-down texts use the app's regular font.
 */
public class FontSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public FontSpinnerAdapter(Context context, int resource, CharSequence[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getDropDownView(position, convertView, parent));
    }

    private View applyFont(View view) {
        // Views whose root is not a TextView are returned unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(FontUtils.getRegularFont(getContext()));
        }
        return view;
    }
}
