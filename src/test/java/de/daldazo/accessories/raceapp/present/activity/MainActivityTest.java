/*
 * Starts MainActivity and checks that the start dialog appears and that its do-not-show-again box
 * is stored and suppresses the dialog on the next start. It also checks that each of the six menu
 * buttons starts the expected activity with its Fragment and State extras. A second test checks
 * that a track without a distance is deleted during startup.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.present.fragment.TrackCatalogFragment;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app starts into its main menu, with the start dialog, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void newProcess() throws Exception {
        // Puts the static flag back to true, the value the next start is expected to find; static
        // fields otherwise keep their value across activities in one test.
        ReflectionHelpers.setStaticField(MainActivity.class, "showDialogAgain", true);
    }

    @Test
    public void startShowsMenuAndDialogAndButtonsStartTheirActivities() throws Exception {
        newProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        int[] buttons = {R.id.btn_analysis, R.id.btn_cockpit, R.id.btn_acceleration,
                R.id.btn_track_recorder, R.id.btn_settings, R.id.btn_info};
        for (int id : buttons) {
            // isShown is true only if the view and all its ancestors are visible.
            assertTrue(activity.findViewById(id).isShown());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.doNotShowAgain)).setChecked(true);
        dialog.findViewById(R.id.dialog_accept).performClick();
        assertFalse(dialog.isShowing());
        // Accepting with the box ticked stores doNotShowAgain as true.
        assertTrue(RApp.getSettings().getBoolean("doNotShowAgain", false));

        // Each row holds the button, the expected activity class, the Fragment extra and the State
        // extra; null means the extra is absent.
        Object[][] expected = {
                {R.id.btn_analysis, ProgressActivity.class, "TrackCatalogFragment", "TrackCatalogAnalysisState"},
                {R.id.btn_cockpit, CockpitDashboardActivity.class, "CockpitFragment", null},
                {R.id.btn_acceleration, ProgressActivity.class, "AccelerationFragment", null},
                {R.id.btn_track_recorder, ProgressActivity.class, "TrackCatalogFragment", "TrackCatalogRecorderState"},
                {R.id.btn_settings, SettingsActivity.class, null, null},
                {R.id.btn_info, HelpActivity.class, null, null}};
        for (Object[] row : expected) {
            activity.findViewById((Integer) row[0]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The started intent is checked by its component's class name.
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            assertEquals(row[2], started.getStringExtra("Fragment"));
            assertEquals(row[3], started.getStringExtra("State"));
            // Pausing and resuming brings the menu back to the foreground before the next click,
            // as after returning from the started screen.
            controller.pause().resume();
        }

        newProcess();
        // Clearing the recorded dialogs means any dialog found next must come from the new start.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With doNotShowAgain stored, the new start shows no dialog even though the static flag
        // was set back to true.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void invalidTracksAreDeletedAtStart() throws Exception {
        newProcess();
        DatabaseManager.getInstance();
        Track invalid = new Track();
        invalid.setName("no distance");
        // Without setDistance this track has no distance, the case the startup cleanup removes.
        Long invalidId = TrackDao.insertOrUpdateTrack(invalid);
        Track valid = new Track();
        valid.setName("circuit");
        valid.setDistance(1200.0);
        Long validId = TrackDao.insertOrUpdateTrack(valid);
        // Building MainActivity runs the startup that deletes the invalid track.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(TrackDao.loadTrackById(invalidId));
        assertEquals("circuit", TrackDao.loadTrackById(validId).getName());
    }
}
