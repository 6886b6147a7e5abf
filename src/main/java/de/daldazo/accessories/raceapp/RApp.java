/*
 * Keeps a static reference to the running application so that static helpers can reach resources,
 * preferences and system services without being passed a Context. Creation applies the stored
 * interface language, prepares local storage, starts logging with the installed version name and
 * gives the car connectivity manager a log handler. The language is applied again on every
 * configuration change. The remaining static helpers read settings, resolve strings, tear down a
 * fixed set of screen fragments and check whether an activity appears in any running task.
 */
package de.daldazo.accessories.raceapp;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import de.daldazo.accessories.raceapp.present.fragment.AccelerationFragment;
import de.daldazo.accessories.raceapp.present.fragment.AnalysisFragment;
import de.daldazo.accessories.raceapp.present.fragment.CockpitFragment;
import de.daldazo.accessories.raceapp.present.fragment.GMeterFragment;
import de.daldazo.accessories.raceapp.present.fragment.LapRecorderFragment;
import de.daldazo.accessories.raceapp.present.fragment.PositionFragment;
import de.daldazo.accessories.raceapp.present.fragment.SettingsFragment;
import de.daldazo.accessories.raceapp.present.fragment.TrackCatalogFragment;
import de.daldazo.accessories.raceapp.present.fragment.TrackStatisticFragment;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;
import de.daldazo.accessories.raceapp.utils.ccl.LogImpl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;

import java.util.List;
import java.util.Locale;

public class RApp extends Application {
	private static final String TAG = RApp.class.getSimpleName();
	/**
	 * Assigned in the constructor, so it is set before onCreate runs; getSettings and
	 * getStringText dereference it without a null check.
	 */
	private static Context instance;
	public static boolean legalNoteWasShownAndConfirmed = false;

	public RApp() {
		instance = this;
	}

	@Override
	public void onCreate() {
		// Runs before super.onCreate and reads preferences through the static instance, which the
		// constructor has already set.
		computeLocale();
		super.onCreate();
		LocalStoreUtils.initializeDirectoryStructure();
				
		// Stays empty when the package lookup throws, so AppLogger.init still runs, just with an
		// empty version.
		String versionNumber = "";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo pInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionNumber = pInfo.versionName;
		} catch (Exception e) {
			AppLogger.e(TAG, e.getMessage(), e);
		}
		AppLogger.init(versionNumber);

		CarConnectManager.getInstance().setLogHandler(new LogImpl());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		computeLocale();
	}

	private void computeLocale() {
		// "uninit" marks that no language has been stored yet, which sends the first launch into
		// the else branch.
		String locale = getSettings().getString(StaticValues.LOCALE, "uninit");
		if (!locale.equals("uninit")) {
			// A stored code such as "de" becomes a language-only Locale that replaces the locale
			// in the resources configuration.
			Locale currentDefault = new Locale(locale);

			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = currentDefault;
			res.updateConfiguration(conf, dm);
		} else {
			// First run: the device locale is applied as it is for this session, but only "de" or
			// "en" is saved, so a device set to French stores "en" and later calls apply English.
			Locale currentLocale = getInstance().getResources()
					.getConfiguration().locale;

			if (currentLocale.getLanguage().equals("de")) {
				RApp.getSettings().edit()
						.putString(StaticValues.LOCALE, "de").apply();
			} else {
				RApp.getSettings().edit()
						.putString(StaticValues.LOCALE, "en").apply();
			}

			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = currentLocale;
			res.updateConfiguration(conf, dm);
		}
	}

	public static Context getInstance() {
		return instance;
	}

	/**
	 * Each fragment is found by a tag equal to its class's simple name, so only fragments added
	 * under that tag are removed and absent ones are skipped. The analysis and position fragments
	 * get their own teardown call before removal.
	 */
	public static void clearFragmentStack(FragmentManager supportFragmentManager) {
		AnalysisFragment analysisFragment = (AnalysisFragment) supportFragmentManager.findFragmentByTag(AnalysisFragment.class.getSimpleName());
		if (analysisFragment != null) {
			analysisFragment.destroyOnFinished();
			removeFragment(supportFragmentManager, analysisFragment);
		}
		CockpitFragment cockpitFragment = (CockpitFragment) supportFragmentManager.findFragmentByTag(CockpitFragment.class.getSimpleName());
		if (cockpitFragment != null) {
			removeFragment(supportFragmentManager, cockpitFragment);
		}
		GMeterFragment gMeterFragment = (GMeterFragment) supportFragmentManager.findFragmentByTag(GMeterFragment.class.getSimpleName());
		if (gMeterFragment != null) {
			removeFragment(supportFragmentManager, gMeterFragment);
		}
		SettingsFragment settingsFragment = (SettingsFragment) supportFragmentManager.findFragmentByTag(SettingsFragment.class.getSimpleName());
		if (settingsFragment != null) {
			removeFragment(supportFragmentManager, settingsFragment);
		}
		AccelerationFragment accelerationFragment = (AccelerationFragment) supportFragmentManager.findFragmentByTag(AccelerationFragment.class.getSimpleName());
		if (accelerationFragment != null) {
			removeFragment(supportFragmentManager, accelerationFragment);
		}
		TrackCatalogFragment trackCatalogFragment = (TrackCatalogFragment) supportFragmentManager.findFragmentByTag(TrackCatalogFragment.class.getSimpleName());
		if (trackCatalogFragment != null) {
			removeFragment(supportFragmentManager, trackCatalogFragment);
		}
		LapRecorderFragment lapRecorderFragment = (LapRecorderFragment) supportFragmentManager.findFragmentByTag(LapRecorderFragment.class.getSimpleName());
		if (lapRecorderFragment != null) {
			removeFragment(supportFragmentManager, lapRecorderFragment);
		}
		
		PositionFragment positionFragment = (PositionFragment) supportFragmentManager.findFragmentByTag(PositionFragment.class.getSimpleName());
		if (positionFragment != null) {
			positionFragment.destroyOnFinish();
			removeFragment(supportFragmentManager, positionFragment);
		}
		TrackStatisticFragment trackStatisticFragment = (TrackStatisticFragment) supportFragmentManager.findFragmentByTag(TrackStatisticFragment.class.getSimpleName());
		if (trackStatisticFragment != null) {
			removeFragment(supportFragmentManager, trackStatisticFragment);
		}
		
		System.gc();
	}

	/**
	 * Each fragment is removed in its own transaction, so one failed commit does not affect the
	 * others.
	 */
	private static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(fragment);
		try {
		fragmentTransaction.commit();
		} catch (IllegalStateException e) {
			AppLogger.w(TAG, e.getMessage(), e);
			fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * All keys from StaticValues live in one private preferences file named "RApp", the class's
	 * simple name.
	 */
	public static SharedPreferences getSettings() {
		return instance.getSharedPreferences(RApp.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	public static String getStringText(int resId) {
		return instance.getString(resId);
	}

	/**
	 * The value is passed as the format argument of the resource string.
	 */
	public static String getStringText(int resId, long value) {
		return instance.getString(resId, value);
	}

	/**
	 * Asks for every running task, using Integer.MAX_VALUE as the limit, and compares the class's
	 * canonical name, ignoring case, with each task's base activity and then its top activity; it
	 * stops at the first match and returns false when no task matches or the list is empty.
	 */
	public static boolean isActivityRunning(Class activityClass) {
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) RApp.getInstance().getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = 	activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (activityClass.getCanonicalName().equalsIgnoreCase(
					task.baseActivity.getClassName())) {
				result = true;
				break;
			} else if (activityClass.getCanonicalName().equalsIgnoreCase(
					task.topActivity.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}
}
