/*
 * Shows SettingsFragment and decides how the user leaves it. Both a click on the logo and a back
 * press with an empty back stack check the "designChanged" preference. If it is set, it is reset
 * to false and ViewUtils.backToHome is called with true. Otherwise the plain route is taken:
 * backToHome for the logo, the default back handling for the key. A long press on the logo opens
 * help at the settings anchor.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.present.fragment.SettingsFragment;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

/**
 * Activity for managing settings
 */
public class SettingsActivity extends ConnectionActivity {

    ImageView logo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.d(SettingsActivity.class.getSimpleName(), "onCreate");
        setContentView(R.layout.main);

        logo = (ImageView) findViewById(R.id.logo);

        // The fragment is replaced on every onCreate, including after recreation, so a restored
        // SettingsFragment is swapped for a new instance.
        FragmentManager supportFragmentManager = getFragmentManager();
        FragmentTransaction supportFragmentTransaction = supportFragmentManager
                .beginTransaction();
        SettingsFragment settingsFragment = SettingsFragment
                .createNewInstance();
        supportFragmentTransaction.replace(R.id.llMain, settingsFragment,
                SettingsFragment.class.getSimpleName());
        supportFragmentTransaction.commit();

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = RApp.getSettings();
                // The flag is cleared before the restart, so the next exit takes the plain route
                // unless the flag is set again.
                boolean isActivityRestartRequired = preferences.getBoolean(
                        "designChanged", false);
                if (isActivityRestartRequired) {
                    AppLogger.d(SettingsActivity.class.getSimpleName(),
                            "onBackPressed: theme changed, restarting activity stack");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("designChanged", false);
                    editor.apply();

                    ViewUtils.backToHome(SettingsActivity.this, true);
                } else {
                    backToHome();
                }
            }
        });

        logo.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Intent help = new Intent(SettingsActivity.this,
                        HelpActivity.class);
                // Help opens at the anchor named here.
                help.putExtra("anchor", "Gruppierung_5");
                startActivity(help);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        FragmentManager supportFragmentManager = getFragmentManager();
        int backStackEntryCount = supportFragmentManager.getBackStackEntryCount();
        // With entries on the back stack, the press goes straight to the default handling; the
        // "designChanged" check applies only when the stack is empty.
        if (backStackEntryCount == 0) {
            AppLogger.d(SettingsActivity.class.getSimpleName(),
                    "onBackPressed: entry count 0");
            SharedPreferences preferences = RApp.getSettings();
            boolean isActivityRestartRequired = preferences.getBoolean("designChanged", false);
            if (isActivityRestartRequired) {
                AppLogger.d(SettingsActivity.class.getSimpleName(),
                        "onBackPressed: theme changed, restarting activity stack");
                // Same reset as for the logo click, so either way of leaving triggers the restart
                // only once per change.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("designChanged", false);
                editor.apply();

                ViewUtils.backToHome(this, true);
            } else {
                AppLogger.d(SettingsActivity.class.getSimpleName(),
                        "onBackPressed: theme hasn't changed, just doing back action");
                super.onBackPressed();
            }
        } else {
            AppLogger.d(SettingsActivity.class.getSimpleName(),
                    "onBackPressed: entry count > 0, just doing back action");
            super.onBackPressed();
        }

    }
}
