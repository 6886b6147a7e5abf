/*
 * Home screen: it hosts MainFragment in the llMain container, clears the top navigation title
 * whenever the back stack empties, and shows a start dialog until the user opts out. A click on
 * the logo resets the fragment stack to a fresh MainFragment, except while a lap recording runs,
 * when LapRecorderFragment handles the click instead; a long press opens help. onCreate also makes
 * sure DatabaseManager exists, gives carConnectManager the application context and deletes invalid
 * tracks. Static flags keep the start dialog's state across activity instances for as long as the
 * process lives.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.present.fragment.LapRecorderFragment;
import de.daldazo.accessories.raceapp.present.fragment.MainFragment;
import de.daldazo.accessories.raceapp.present.fragment.TopNavigationFragment;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.EyeCandyProvider;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

/**
 * This class represents the main activity of the application.
 */
public class MainActivity extends ConnectionActivity implements Thread.UncaughtExceptionHandler,
        QustomDialogBuilder.CustomViewCreatedDelegate {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Last state of the checkbox, kept static so that a newly created start dialog starts with the
     * same tick.
     */
    private static boolean doNotShowAgainValue = false;
    /**
     * Set to false once the start dialog is confirmed, so the dialog is not shown again in this
     * process even when the preference was not stored.
     */
    private static boolean showDialogAgain = true;

    /**
     * Builder of the start dialog, kept so that onPause can dismiss it.
     */
    private QustomDialogBuilder startDialog;
    /**
     * Assigned in onCustomViewCreated; it stays null if the custom view has no such checkbox.
     */
    private CheckBox doNotShowAgain;

    private ImageView logo;

    @Override
    public void onNewIntent(Intent intent) {
        AppLogger.d(TAG, "onNewIntent");
        super.onNewIntent(intent);

        Bundle ex = intent.getExtras();
        if (ex != null) {
            // An extra with the key "restart", whatever its value, makes this activity finish and
            // go back to home.
            if (ex.containsKey("restart")) {
                // if it was tried to resume any later activity, restart from home
                finish();
                ViewUtils.backToHome(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.d(TAG, "onCreate");
        setContentView(R.layout.main);

        logo = (ImageView) findViewById(R.id.logo);

        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setNavigationInfo("", "");

        // init database
        DatabaseManager.getInstance();

        final FragmentManager supportFragmentManager = getFragmentManager();
        // When a pop empties the stack, for example through the logo or the back key, the title
        // and subtitle are reset to empty strings.
        supportFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // reset the navigation info once the back stack is empty
                FragmentManager fm = MainActivity.this.getFragmentManager();
                int backStackEntryCount = fm.getBackStackEntryCount();
                if (backStackEntryCount == 0) {
                    setNavigationInfo("", "");
                }
            }
        });
        carConnectManager.setContext(getApplicationContext());
        // Only on first creation; after recreation the fragment manager restores the existing
        // MainFragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            MainFragment mainFragment = (MainFragment) MainFragment.getInstance();
            FragmentTransaction supportFragmentTransaction = supportFragmentManager.beginTransaction();
            supportFragmentTransaction.replace(R.id.llMain, mainFragment, MainFragment.class.getSimpleName());
            supportFragmentTransaction.commit();
        }

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                LapRecorderFragment lapRecorderFragment = (LapRecorderFragment) fragmentManager
                        .findFragmentByTag(LapRecorderFragment.class.getSimpleName());

                // While a lap recording runs, the recorder fragment handles the click with the
                // flag true, and the stack is left as it is.
                if (lapRecorderFragment != null && lapRecorderFragment.hasStartedRecording()) {
                    lapRecorderFragment.onBackPressed(true);
                } else {
                    // With an empty stack nothing changes. Otherwise RApp.clearFragmentStack runs
                    // before the inclusive pop of every entry, and then a MainFragment from
                    // getInstance replaces the container content.
                    if (supportFragmentManager.getBackStackEntryCount() > 0) {
                        RApp.clearFragmentStack(supportFragmentManager);
                        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        FragmentTransaction supportFragmentTransaction = supportFragmentManager
                                .beginTransaction();
                        supportFragmentTransaction.replace(R.id.llMain, MainFragment.getInstance(),
                                MainFragment.class.getSimpleName());
                        supportFragmentTransaction.commit();
                    }
                }
                // The alpha change gives click feedback in every case, whichever branch ran.
                EyeCandyProvider eye = new EyeCandyProvider();
                eye.changeAlphaOnClick(logo);
            }
        });

        logo.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Intent help = new Intent(MainActivity.this, HelpActivity.class);
                // Help opens at the anchor named here.
                help.putExtra("anchor", "Gruppierung_0");
                startActivity(help);
                return true;
            }
        });

        // Shown only while the stored "doNotShowAgain" preference is false and the dialog has not
        // been confirmed during this process.
        if (!RApp.getSettings().getBoolean("doNotShowAgain", false) && showDialogAgain) {
            startDialog = new QustomDialogBuilder(MainActivity.this)
                    .setTitle(R.string.app_start_dialog_title).setMessage(getText(R.string.app_start_dialog_text))
                    .setCustomView(R.layout.view_app_start, this).setOnCustomViewCreatedDelegate(this)
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The preference is written only if the box is ticked when the dialog
                            // is confirmed. Nothing here ever sets it back to false, so once
                            // stored the dialog stays off.
                            if (doNotShowAgain != null && doNotShowAgain.isChecked()) {
                                SharedPreferences.Editor editor = RApp.getSettings().edit();
                                editor.putBoolean("doNotShowAgain", true);
                                editor.apply();
                            }
                            dialog.dismiss();
                            showDialogAgain = false;
                        }
                    });
            startDialog.show().setCancelable(false);
            // The message TextView is taken from the builder after show(), and links in it are
            // then made clickable.
            TextView msg = startDialog.getMessage();
            msg.setLinksClickable(true);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // delete no longer valid tracks
        boolean foundInvalidTracks = TrackDao.deleteInvalidTracks();
        // Logs whether deleteInvalidTracks reported finding invalid tracks.
        AppLogger.d(TAG, "found invalid Tracks " + foundInvalidTracks);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The start dialog is dismissed whenever the activity pauses; a new one is built only in
        // onCreate, and only while the conditions there still hold.
        if (startDialog != null) {
            startDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // Back first clears RApp's fragment stack and pops every back stack entry, so the default
        // back handling that follows acts on an empty stack and does not step through fragments.
        RApp.clearFragmentStack(fragmentManager);
        setNavigationInfo("", "");
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        super.onBackPressed();
    }

    /**
     * Does nothing while no navigation fragment is found under its class-name tag; otherwise it
     * sets both texts and hides the back button.
     */
    private void setNavigationInfo(String titleText, String subTitleText) {
        TopNavigationFragment navigationFragment = (TopNavigationFragment) getFragmentManager().findFragmentByTag(TopNavigationFragment.class.getSimpleName());
        if (navigationFragment != null) {
            navigationFragment.setTitleText(titleText);
            navigationFragment.setSubtitle(subTitleText);
            navigationFragment.hideBackBtn();
        }
    }


    @Override
    public void onCustomViewCreated(View inflatedCustomView, Dialog dialog) {
        // Called by QustomDialogBuilder with the inflated custom view of the start dialog.
        doNotShowAgain = (CheckBox) inflatedCustomView.findViewById(R.id.doNotShowAgain);
        if (doNotShowAgain != null) {
            doNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Mirrored into the static field so the next dialog instance starts with the
                    // same state.
                    doNotShowAgainValue = isChecked;
                }
            });
            // Set after the listener is attached, so the restored value is also written back into
            // the field, with the same value.
            doNotShowAgain.setChecked(doNotShowAgainValue);
        }
    }

}
