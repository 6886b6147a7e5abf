/*
 * Shared helper for modules: it holds a FragmentManager and looks up the top and bottom indicator
 * bar fragments by their layout ids. setFragmentManager must be called before either lookup, or
 * the lookup throws NullPointerException.
 */
package de.daldazo.accessories.raceapp.module;

import android.app.Activity;
import android.app.FragmentManager;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.BasicFragment;
import de.daldazo.accessories.raceapp.present.fragment.BottomIndicatorBarFragment;
import de.daldazo.accessories.raceapp.present.fragment.TopIndicatorBarFragment;

public class BasicModule {

    private FragmentManager fragmentManager;

    /**
     * Package-private, so only classes in this package construct it.
     */
    BasicModule() {
    }

    BottomIndicatorBarFragment getBottomIndicatorFragment() {
        // findFragmentById returns null when no fragment has that id, and the cast throws
        // ClassCastException if a fragment of another type sits there.
        BottomIndicatorBarFragment bottomIndicatorBarFragment = (BottomIndicatorBarFragment) fragmentManager
                .findFragmentById(R.id.bottom_indicator_bar);
        return bottomIndicatorBarFragment;
    }

    TopIndicatorBarFragment getTopIndicatorBarFragment() {
        TopIndicatorBarFragment topIndicatorBarFragment = (TopIndicatorBarFragment) fragmentManager
                .findFragmentById(R.id.top_indicator_bar);
        return topIndicatorBarFragment;
    }

    void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Simple method to be sure to know the orientation from the device.
     *
     * @return <code>true</code> in case of landscape mode, <code>false</code>
     * in case of portrait mode
     */
    protected boolean isLandscape(Activity context) {
        return BasicFragment.isLandscape(context);
    }
}
