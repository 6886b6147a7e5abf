/*
 * Shows three dashboard pages (cockpit, g-meter, position) in a pager the user cannot swipe. Pages
 * change only through navigateForward, the FragmentNavigationEventSink callback, which cycles
 * 0→1→2→0. Each forward step saves the current page's fragment class name in the
 * "LastCockpitScreen" setting, and a fresh start uses it to choose the first page; a recreated
 * activity takes the index from its saved state instead. Every page change sets the title on the
 * TopNavigationFragment, which is found by its class-name tag. The nested adapter builds pages
 * lazily and caches them in a map until onDestroy clears it.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.present.fragment.BasicFragment;
import de.daldazo.accessories.raceapp.present.fragment.CockpitFragment;
import de.daldazo.accessories.raceapp.present.fragment.FragmentNavigationEventSink;
import de.daldazo.accessories.raceapp.present.fragment.GMeterFragment;
import de.daldazo.accessories.raceapp.present.fragment.PositionFragment;
import de.daldazo.accessories.raceapp.present.fragment.TopNavigationFragment;
import de.daldazo.accessories.raceapp.present.view.NoSwipeViewPager;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.util.HashMap;

public class CockpitDashboardActivity extends ConnectionActivity implements FragmentNavigationEventSink {
    private static final String TAG = CockpitDashboardActivity.class.getSimpleName();
    /**
     * Page indices; they must match the order in which getFragmentInstance creates pages and the
     * count of three in getCount.
     */
    private static final int COCKPIT_FRAGMENT = 0;
    private static final int GMETER_FRAGMENT = 1;
    private static final int MAP_FRAGMENT = 2;
    private NoSwipeViewPager mViewPager;
    private SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.d(TAG, "onCreate");

        /*************************
         * handle view components
         *************************/
        setContentView(R.layout.activity_cockpitdashboard);

        // Screen sperre
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // logo
        final ImageView logo = (ImageView) findViewById(R.id.logo);

        // view pager
        mViewPager = (NoSwipeViewPager) findViewById(R.id.vp_dashboard);
        mViewPager.setAdapter(new DashboardPager(getFragmentManager()));

        // hole  settings
        settings = RApp.getSettings();

        // don't keep 3 fragments alive
        mViewPager.setOffscreenPageLimit(1);

        // Swiping is off, so every page change passes through navigateForward, which keeps the
        // title and the stored setting in step.
        mViewPager.setPagingEnabled(false);

        /*************************
         * add event listener
         *************************/

        // header navigation event listeners
        logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clears the fragment back stack and finishes, returning to the activity below
                // instead of starting MainActivity as backToHome does.
                RApp.clearFragmentStack(getFragmentManager());
                finish();
            }
        });

        logo.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(CockpitDashboardActivity.this, HelpActivity.class);
                // Help anchors depend on the visible page; for an unknown index no extra is added,
                // so HelpActivity receives neither a list nor an anchor.
                switch (mViewPager.getCurrentItem()) {
                    case COCKPIT_FRAGMENT:
                        intent.putExtra(HelpActivity.ANCHOR_LIST, new String[]{"Gruppierung_1", "Gruppierung_1_1"});
                        break;
                    case GMETER_FRAGMENT:
                        intent.putExtra(HelpActivity.ANCHOR_LIST, new String[]{"Gruppierung_1", "Gruppierung_1_3"});
                        break;
                    case MAP_FRAGMENT:
                        intent.putExtra(HelpActivity.ANCHOR_LIST, new String[]{"Gruppierung_1", "Gruppierung_1_2"});
                        break;
                    default:
                        break;
                }
                startActivity(intent);
                return true;
            }
        });

        int startFrag;
        // first view - restore last fragment
        if (savedInstanceState == null) {
            // The stored value is a class simple name written by storeCurrentPageToSettings; a
            // missing or unknown name falls back to the cockpit page.
            String lastFrag = settings.getString("LastCockpitScreen", CockpitFragment.class.getSimpleName());
            if (GMeterFragment.class.getSimpleName().equals(lastFrag)) {
                startFrag = GMETER_FRAGMENT;
            } else if (PositionFragment.class.getSimpleName().equals(lastFrag)) {
                startFrag = MAP_FRAGMENT;
            } else {
                startFrag = COCKPIT_FRAGMENT;
            }
        } else {
            // on orientation change
            startFrag = savedInstanceState.getInt("lastFragment", COCKPIT_FRAGMENT);
        }

        // set start pager
        mViewPager.setCurrentItem(startFrag, false);
        // explicitly set navigation text
        setNavigationText();
    }

    @Override
    public void navigateForward() {
        int nextFrag;
        // Example: on MAP_FRAGMENT (2) the next page wraps to COCKPIT_FRAGMENT (0); an unknown
        // index logs an error and changes nothing.
        switch (mViewPager.getCurrentItem()) {
            case COCKPIT_FRAGMENT:
                nextFrag = GMETER_FRAGMENT;
                break;
            case GMETER_FRAGMENT:
                nextFrag = MAP_FRAGMENT;
                break;
            case MAP_FRAGMENT:
                nextFrag = COCKPIT_FRAGMENT;
                break;
            default:
                AppLogger.e(TAG, "unable to determine the next fragment :(");
                return;
        }
        // false switches pages without the scroll animation.
        mViewPager.setCurrentItem(nextFrag, false);
        setNavigationText();
        // Saved after each step, so a fresh start reopens this page.
        storeCurrentPageToSettings();
    }

    @Override
    public void navigateBackward() {
        // not used, ViewPages' PagingEnabled = false
        // used by parent fragment
    }

    private void storeCurrentPageToSettings() {
        int page = mViewPager.getCurrentItem();
        // getItem returns the cached fragment or creates it, and its simple class name is stored;
        // commit writes synchronously. Example: on index 1 it stores GMeterFragment's name, which
        // onCreate maps back to GMETER_FRAGMENT.
        settings.edit().putString("LastCockpitScreen", ((DashboardPager) mViewPager.getAdapter()).getItem(page).getClass().getSimpleName()).commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        /* NO Call to super */
    }

    /**
     * determine the current view, and set the navigations titles accordingly
     */
    private void setNavigationText() {
        String msg;
        switch (mViewPager.getCurrentItem()) {
            case COCKPIT_FRAGMENT:
                msg = getString(R.string.driversView);
                break;
            case GMETER_FRAGMENT:
                msg = getString(R.string.gmeterView);
                break;
            case MAP_FRAGMENT:
                msg = getString(R.string.positionFragmentTitleLandscape);
                break;
            default:
                AppLogger.e(TAG, String.format("unable to set title for view page %d", mViewPager.getCurrentItem()));
                return;
        }

        // If no navigation fragment carries this tag, the title is not set.
        TopNavigationFragment navigationFragment = (TopNavigationFragment) getFragmentManager().findFragmentByTag(TopNavigationFragment.class.getSimpleName());
        if (navigationFragment != null) {
            // set up top navigation
            navigationFragment.showBackBtn();
            navigationFragment.setTitleText(msg);

            // In portrait the subtitle is cleared; in landscape the existing subtitle stays.
            if (!navigationFragment.isLandscape()) {
                navigationFragment.setSubtitle("");
            }
            navigationFragment.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Reads the map directly instead of calling getItem, so no cockpit fragment is created
        // just to be cleared; the result is null if the page was never built.
        CockpitFragment cockpitFragment = (CockpitFragment) ((DashboardPager) mViewPager.getAdapter()).fragList.get(COCKPIT_FRAGMENT);
        if (cockpitFragment != null) {
            cockpitFragment.clear();
        }

        DashboardPager adapter = (DashboardPager) mViewPager.getAdapter();
        // Drops the cached fragment references before the pager reference is released.
        adapter.cleanUp();
        mViewPager = null;

        super.onDestroy();
        // This only asks for a garbage collection after the references are dropped; it does not
        // force one.
        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //on orientation change
        outState.putInt("lastFragment", mViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    /**
     * Caches fragments by page index in fragList, so getItem returns the same instance for an
     * index each time. The class is static and holds no reference to the activity.
     */
    private static class DashboardPager extends FragmentStatePagerAdapter {

        private final HashMap<Integer, BasicFragment> fragList;

        public DashboardPager(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragList = new HashMap<>(3);
        }

        @Override
        public Fragment getItem(int index) {
            BasicFragment fragInst = fragList.get(index);
            // For an index outside 0..2, getFragmentInstance gives null, so the entry stays null
            // and getItem returns null.
            if (fragInst == null) {
                fragInst = getFragmentInstance(index);
                fragList.put(index, fragInst);
            }
            return fragInst;
        }

        @Override
        public int getCount() {
            // three fragments: cockpit, g-meter and position
            return 3;
        }

        /**
         * Only builds the fragment; getItem stores it in the map.
         */
        private synchronized BasicFragment getFragmentInstance(int id) {
            BasicFragment fraginst;
            switch (id) {
                case COCKPIT_FRAGMENT:
                    fraginst = CockpitFragment.createNewInstance();
                    break;
                case GMETER_FRAGMENT:
                    fraginst = GMeterFragment.createNewInstance();
                    break;
                case MAP_FRAGMENT:
                    fraginst = PositionFragment.createNewInstance();
                    break;
                default:
                    fraginst = null;
                    break;
            }
            return fraginst;
        }

        public void cleanUp() {
            fragList.clear();
        }
    }
}
