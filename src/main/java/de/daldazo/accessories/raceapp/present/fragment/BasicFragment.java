/*
 * Base fragment that hands itself to the running lap-timer task each time it resumes, with a
 * display callback that does nothing unless a subclass overrides it. It also provides helpers that
 * set the top navigation title by orientation, decide landscape from display rotation, and post a
 * serializable value to a Handler.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import de.daldazo.accessories.raceapp.module.TimerTaskModule;

import java.io.Serializable;

public class BasicFragment extends Fragment implements TimerTaskModule.Display {

    // ================================================================
    // METHODS
    // ================================================================

    @Override
    public void display(long currentMillis, boolean testInstrument) {
        // do nothing
    }

    @Override
    public void onResume() {
        super.onResume();
        // getLapTimerTask can return null when no task exists; then nothing is registered.
        TimerTaskModule.LapTimerTask t = TimerTaskModule.getLapTimerTask();
        if (t != null)
            t.setDisplayedFragment(this);
    }

    /**
     * Portrait subtitle is null in this overload.
     */
    void setNavigationText(CharSequence landscape, CharSequence portUp) {
        setNavigationText(landscape, portUp, null, getFragmentManager());
    }

    void setNavigationText(CharSequence landscape, CharSequence portUp, CharSequence portDown) {
        setNavigationText(landscape, portUp, portDown, getFragmentManager());
    }

    /**
     * The navigation fragment is found by the tag equal to its class's simple name; if none is
     * attached, the call does nothing. In landscape only the landscape text is used, otherwise
     * portUp becomes the title and portDown the subtitle.
     */
    public static void setNavigationText(CharSequence landscape, CharSequence portUp, CharSequence portDown,
            FragmentManager fragmentManager) {

        TopNavigationFragment navFragment = (TopNavigationFragment) fragmentManager.findFragmentByTag(TopNavigationFragment.class
                .getSimpleName());

        if (navFragment != null) {
            navFragment.showBackBtn();
            if (navFragment.isLandscape()) {
                navFragment.setTitleText(landscape);
            } else {
                navFragment.setTitleText(portUp);
                navFragment.setSubtitle(portDown);
            }
            // Refresh runs after both texts are set so they appear together.
            navFragment.refresh();
        }
    }

    public boolean isLandscape() {
        return isLandscape(getActivity());
    }

    /**
     * Rotation is measured from the display's natural orientation, so a quarter turn (90 or 270)
     * counts as landscape.
     */
    public static boolean isLandscape(Activity activity) {
        // The activity must be non-null; isLandscape() passes getActivity(), which is null while
        // the fragment is detached.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Send message to the parent UI thread
     * 
     * @param key
     *            the serialiazed value key
     * @param what
     *            the message
     * @param serializable
     *            the value
     */
    void sendMessage(Handler handler, String key, char what, Serializable serializable) {
        // The char becomes the int message code, e.g. 'a' gives 97, and the value travels in the
        // Bundle under key to the handler's thread.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putSerializable(key, serializable);
        msg.setData(b);
        msg.what = what;
        handler.sendMessage(msg);

    }

}
