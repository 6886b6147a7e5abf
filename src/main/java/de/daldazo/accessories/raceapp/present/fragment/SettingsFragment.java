/*
 * Runs the settings screen: it binds the settings layout's controls to SharedPreferences keys,
 * toggles the LogBox and GPS connections, and opens sub-screens by replacing the llMain container
 * with a back-stack entry. onCreateView looks up the widgets and registers this fragment as the
 * ConnectionManager callback, and onDestroyView unregisters it. onViewCreated reads the stored
 * values into the widgets and attaches the click listeners. The ConnectCallbacks methods come back
 * on the connection side and post button state changes through the shared handler. Database export
 * and import copy files through CopyFileTask, and a language or design change stores a preference
 * and then restarts the hosting activity.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.delegates.FileCopiedDelegate;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.FontSpinnerAdapter;
import de.daldazo.accessories.raceapp.present.ThemeUtilities;
import de.daldazo.accessories.raceapp.threading.CopyFileTask;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Suppresses the lint check about unfinished SharedPreferences editors; each editor in this class
 * is finished with commit() or apply() in the same statement or method.
 */
@SuppressLint("CommitPrefEdits")
public class SettingsFragment extends BasicFragment implements ConnectionManager.ConnectCallbacks {
    private final static String TAG = SettingsFragment.class.getSimpleName();

    private View view;

    /**
     * Static, so it is shared by every instance of the fragment; searchLogBox starts its
     * background lookup only while it is false, and logBoxConnected resets it to false.
     */
    private static boolean connectingLogbox = false;

    /**
     * Fetched once when the fragment is constructed; every preference read and write in this class
     * goes through this instance.
     */
    private final SharedPreferences settings = RApp.getSettings();

    /**
     * Bound to the Looper of the thread that constructs the fragment; the connection callbacks
     * post to it so that button changes run on that thread and not on the caller's.
     */
    private final Handler handler = new Handler();

    private final CarConnectManager carConnectManager = CarConnectManager.getInstance();

    private final ConnectionManager connectionManager = ConnectionManager.getInstance();

    /**
     * These widget fields are filled in onCreateView and never cleared; only the callbacks
     * null-check btnCargate and btnGps.
     */
    TextView btnSettings;

    ImageView btnCargate;

    ImageView btnGps;

    Switch btnSound;

    TextView txtResolution;

    TextView btnMetric;

    TextView btnExport;

    TextView btnImport;

    TextView btnTermOfUse;

    TextView btnImpressum;

    TextView btnLanguage;

    TextView btnDesign;

    Spinner spnDesign;

    TextView btnHiddenSettings;

    TextView txtVersionsNumber;

    /**
     * Plain factory with no arguments, so the fragment gets all of its state from preferences and
     * singletons.
     */
    public static SettingsFragment createNewInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The retained instance keeps the handler, the settings reference and the callback
        // registration across activity recreation, while the views are rebuilt.
        setRetainInstance(true);
        // Registered before any view exists; the callbacks guard against null buttons for that
        // reason, and onDestroyView clears this registration.
        connectionManager.setConnectCallbacks(this);
        carConnectManager.setConnectionMode(Constants.ConnectMode.MANUAL);

        view = inflater.inflate(R.layout.fragment_settings, container, false);
        btnSettings = (TextView) view.findViewById(R.id.btnSettings);
        btnCargate = (ImageView) view.findViewById(R.id.btnCargate);
        btnGps = (ImageView) view.findViewById(R.id.btnGps);
        btnSound = (Switch) view.findViewById(R.id.btnSound);
        txtResolution = (TextView) view.findViewById(R.id.txtResolution);
        btnMetric = (TextView) view.findViewById(R.id.btnMetric);
        btnExport = (TextView) view.findViewById(R.id.btnExport);
        btnImport = (TextView) view.findViewById(R.id.btnImport);
        btnTermOfUse = (TextView) view.findViewById(R.id.btnTermOfUse);
        btnImpressum = (TextView) view.findViewById(R.id.btnImpressum);
        btnLanguage = (TextView) view.findViewById(R.id.btnLanguage);
        btnDesign = (TextView) view.findViewById(R.id.btnDesign);
        // Left null, so the spinner branch in onViewCreated is skipped and the design is changed
        // only through btnDesign.
        spnDesign = null;
        btnHiddenSettings = (TextView) view.findViewById(R.id.btnHiddenSettings);
        txtVersionsNumber = (TextView) view.findViewById(R.id.txtVersionsNumber);

        // Applies the app fonts to the whole inflated tree before the view is handed back to the
        // framework.
        FontUtils.processViewGroup(view, getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNavigationText(getString(R.string.settings_title), getString(R.string.settings_title));

        ViewUtils.generateStateSelector(btnCargate);
        ViewUtils.generateStateSelector(btnGps);

        // The button is disabled while a connection attempt is running, and its activated flag
        // mirrors the connected state; the click listener later reads that flag to choose between
        // disconnect and connect.
        btnCargate.setEnabled(!connectionManager.isLogBoxConnecting());
        btnCargate.setActivated(connectionManager.isLogBoxConnected());

        btnGps.setActivated(connectionManager.isGpsConnected(false));

        // The stored value is a position in the resolution string array, not a resolution itself:
        // 0, the default, shows the first entry and 2 shows the third; an index beyond the array
        // length makes getItem throw.
        int videoResolutionValue = settings.getInt("videoResolution", 0);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.dialog_settings_resolution_array, android.R.layout.simple_spinner_item);
        CharSequence videoResolution = adapter.getItem(videoResolutionValue);
        txtResolution.setText(videoResolution);

        // The hidden connectivity screen is reachable only when AppLogger.DEBUG is set, and only
        // by a long press; returning false leaves the event unconsumed.
        if (AppLogger.DEBUG) {
            btnHiddenSettings.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ConnectivitySettingsFragment instance = ConnectivitySettingsFragment.getInstance();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.llMain, instance, ConnectivitySettingsFragment.class.getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return false;
                }
            });
        }

        // Toggles based on the button's activated flag; the flag itself changes later, when
        // ConnectionManager reports back through logBoxConnected.
        btnCargate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnCargate.isActivated()) {
                    connectionManager.disconnectLogBox(true);
                } else {
                    connect(true);
                }
            }
        });

        // Same toggle pattern for GPS; the new state arrives asynchronously through gpsConnected
        // instead of being set here.
        btnGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnGps.isActivated()) {
                    connectionManager.disconnectGps(true);
                } else {
                    connectionManager.connectGps(getActivity(), true);
                }
            }
        });

        // Opens the video settings as a back-stack entry, so pressing Back returns to this screen.
        txtResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.llMain, new VideoSettingsFragment(), VideoSettingsFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Sound defaults to enabled when the key has never been written.
        btnSound.setChecked(settings.getBoolean("isSoundEnabled", true));

        // A Switch toggles before its click listener fires, so isChecked already holds the new
        // state and commit stores it synchronously.
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnSound.isChecked()) {
                    settings.edit().putBoolean("isSoundEnabled", true).commit();
                } else {
                    settings.edit().putBoolean("isSoundEnabled", false).commit();
                }
            }
        });

        // Metric is the default when the isMetric key is absent.
        if (settings.getBoolean("isMetric", true)) {
            btnMetric.setText(getResources().getString(R.string.metric_unit));
        } else {
            btnMetric.setText(getResources().getString(R.string.imperial_unit));
        }

        // The current mode is decided by comparing the displayed label, not the preference, and
        // isMetric and metricModeForAcc are always written together: showing the metric label, a
        // click switches to the imperial label and stores false in both keys.
        btnMetric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = btnMetric.getText().toString();
                if (text.equals(getResources().getString(R.string.metric_unit))) {
                    btnMetric.setText(getResources().getString(R.string.imperial_unit));
                    settings.edit().putBoolean("isMetric", false).commit();
                    settings.edit().putBoolean("metricModeForAcc", false).commit();
                } else {
                    btnMetric.setText(getResources().getString(R.string.metric_unit));
                    settings.edit().putBoolean("isMetric", true).commit();
                    settings.edit().putBoolean("metricModeForAcc", true).commit();
                }
            }
        });

        // Both legal screens are created with an empty string argument and pushed onto the back
        // stack in the same way as the video settings.
        btnImpressum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.llMain, new LegalNoticeFragment(""), LegalNoticeFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        btnTermOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.llMain, new TermOfUseFragment(""), TermOfUseFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // The language is named in its own language; a German locale, for example, shows "Deutsch"
        // instead of "German".
        if (getResources().getConfiguration().locale != null) {
            btnLanguage.setText(getResources().getConfiguration().locale.getDisplayLanguage(getResources().getConfiguration().locale));
        }

        // Only German and English are toggled: a German locale switches to "en", and any other
        // locale, French for instance, switches to "de"; a null locale does nothing.
        btnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Locale locale = getResources().getConfiguration().locale;
                if (locale != null) {
                    if(locale.getLanguage().equals("de"))
                        setLocale("en");
                    else
                        setLocale("de");
                }
            }
        });

        // Design indexes 0 to 2 map to three labels; any other stored value falls through to the
        // same label as 0.
        int theme = settings.getInt("design", 0);
        switch (theme) {
            case 1:
                btnDesign.setText(getResources().getText(R.string.settings_design_gti));
                break;
            case 2:
                btnDesign.setText(getResources().getText(R.string.settings_design_vw));
                break;
            case 0:
            default:
                btnDesign.setText(getResources().getText(R.string.settings_design_vwr));
                break;
        }

        // Reads the current theme from ThemeUtilities and not from the design preference read
        // above, then cycles through three values: 0 becomes 1, 1 becomes 2, and 2 wraps to 0
        // through the modulo before the activity restarts.
        btnDesign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int theme = ThemeUtilities.getTheme();
                ThemeUtilities.changeToTheme((theme + 1) % 3);
                restartDueToDesignChange();
            }
        });

        if (spnDesign != null) {
            FontSpinnerAdapter adapter1 = new FontSpinnerAdapter(
                    getActivity(), android.R.layout.simple_spinner_item, getResources().getTextArray(R.array.themes_array));
            adapter1.setDropDownViewResource(R.layout.dropdown_item);
            spnDesign.setAdapter(adapter1);
            spnDesign.setSelection(theme);
        }

        // Import is wired only when a backup already exists and export only when the database file
        // exists; otherwise no listener is attached here, and exportBackup can attach the import
        // listener later.
        if (LocalStoreUtils.isDatabaseBackupAvailable()) {
            attachImportButtonListener();
        }

        if (LocalStoreUtils.getDatabase().exists()) {
            attachExportListener();
        }

        // Skipped when the fragment is detached; any failure while reading the package info is
        // logged and leaves the version text as inflated.
        if (getActivity() != null) {
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                PackageInfo pInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                txtVersionsNumber.setText(pInfo.versionName);
            } catch (Exception e) {
                AppLogger.e(TAG, "failed to get VersionName", e);
            }
        }
    }

    /**
     * Sets the designChanged flag with apply(), which updates the in-memory preferences at once
     * and writes to disk later, then finishes the activity and starts a new instance of the same
     * class so that the theme and locale are reloaded; setLocale reuses this restart as well.
     */
    private void restartDueToDesignChange() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("designChanged", true);
        editor.apply();

        getActivity().finish();
        getActivity().startActivity(new Intent(getActivity(), getActivity().getClass()));
    }

    /**
     * When no backup exists, the click exports straight away; otherwise a confirmation dialog
     * showing the backup path must be accepted before the existing backup is overwritten. The
     * first builder, dialogBuilder, is kept for the success dialog that exportBackup shows, while
     * a second builder carries the confirmation.
     */
    private void attachExportListener() {
        btnExport.setEnabled(true);

        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ExchangeManager exchangeManager = ExchangeManager.getInstance();
                final QustomDialogBuilder dialogBuilder = new QustomDialogBuilder(getActivity());

                if(!LocalStoreUtils.isDatabaseBackupAvailable()){
                    exportBackup(exchangeManager, dialogBuilder);
                }else {
                    QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(getActivity());
                    Date date = new Date(LocalStoreUtils.getDatabaseBackPath().lastModified());
                    DateFormat df = new SimpleDateFormat("E', den' dd.MM.yy 'um' HH:mm:ss");
                    qustomDialogBuilder.setTitle(getString(R.string.settings_export_database_dialog_title));
                    qustomDialogBuilder.setMessage(getString(R.string.settings_export_database_dialog_message, LocalStoreUtils.getDatabaseBackPath().getAbsolutePath()));
                    qustomDialogBuilder.setCancelable(false);
                    qustomDialogBuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            exportBackup(exchangeManager, dialogBuilder);
                        }
                    });
                    qustomDialogBuilder.setNegativeButtonDismiss();

                    qustomDialogBuilder.show();
                }
            }
        });
    }

    /**
     * Does nothing when a LogBox is already connected. With Bluetooth off, it asks the system to
     * enable it using request code 2, and onActivityResult resumes the search; with Bluetooth on,
     * it searches immediately.
     */
    private void connect(boolean showDialog){
        if(!ConnectionManager.getInstance().isLogBoxConnected()) {
            final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 2);
            } else {
                searchLogBox(mAdapter, showDialog);
            }
        }
    }

    /**
     * Changes the locale of the live resource configuration, persists the language code under
     * LOCALE, and restarts the activity so every screen is rebuilt in the new language; the
     * restart also sets designChanged.
     */
    void setLocale(String lang) {
        Locale currentDefault = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = currentDefault;
        res.updateConfiguration(conf, dm);
        SharedPreferences.Editor edit = RApp.getSettings().edit();
        edit.putString("LOCALE", lang);
        edit.apply();
        restartDueToDesignChange();
    }

    /**
     * Scans the already bonded devices on a separate thread and counts those whose name starts
     * with LogBox; the count matters only for whether it is above zero. When at least one is
     * found, automatic reconnecting is stopped so it cannot compete with the manual choice, and
     * the device dialog is posted to the main looper, because fragment transactions must run
     * there. When none is found, nothing is shown.
     */
    private void searchLogBox(final BluetoothAdapter mAdapter, final boolean showDialog) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
                // Discovery is cancelled before any connection is made, since a running discovery
                // scan slows Bluetooth connections.
                mAdapter.cancelDiscovery();

                if (bondedDevices != null) {
                    int logBoxCount = 0;
                    for (BluetoothDevice bondedDevice : bondedDevices) {
                        String deviceName = bondedDevice.getName();
                        if (deviceName != null && deviceName.startsWith("LogBox")) {
                            logBoxCount++;
                        }
                    }
                    if (logBoxCount > 0) {
                        AppLogger.i(TAG, "Logbox found, show Dialog and cancel reconnect task");
                        connectionManager.setTerminateReconnect(true);
                        connectionManager.stopReconnect();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showAvailableLogboxDialog(showDialog);
                            }
                        });
                    }
                }
                Looper.prepare();
            }
        };
        if(!connectingLogbox) {
            // A new single-thread executor is created for each search, and shutdown lets the
            // queued task finish before the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(runnable);
            executor.shutdown();
        }
    }

    private void showAvailableLogboxDialog(final boolean showDialog) {
        FragmentManager fm = getFragmentManager();
        BluetoothDeviceFragment btDeviceFragment = new BluetoothDeviceFragment(new BluetoothDeviceFragment.BluetoothDeviceSelectionListener() {

            @Override
            public void onDeviceSelected(BluetoothDevice device) {
                connectionManager.connectLogBox(getActivity(), "cargate://" + device.getAddress(), showDialog);
            }
        });
        btDeviceFragment.show(fm, BluetoothDeviceFragment.class.getSimpleName());
    }

    /**
     * Request code 2 matches the enable request made in connect; only RESULT_OK continues, and the
     * search then always runs with showDialog set to true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            searchLogBox(mAdapter, true);
        }
    }

    /**
     * Enables the button, then on each click builds a new copy task and asks for confirmation,
     * showing when the backup was last modified. Accepting the dialog copies the backup database
     * over the live database.
     */
    void attachImportButtonListener() {
        btnImport.setEnabled(true);
        btnImport.setClickable(true);

        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CopyFileTask copyFileTask = new CopyFileTask(getActivity(), getString(R.string.settings_import_database));

                QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(getActivity());
                Date date = new Date(LocalStoreUtils.getDatabaseBackPath().lastModified());
                // SimpleDateFormat without a locale uses the default locale for the abbreviated
                // day name, while the quoted words are copied literally.
                DateFormat df = new SimpleDateFormat("E', den' dd.MM.yy 'um' HH:mm:ss");
                qustomDialogBuilder.setTitle(R.string.settings_import_database_dialog_title);
                qustomDialogBuilder.setMessage(getString(R.string.settings_import_database_dialog_message, df.format(date)));
                qustomDialogBuilder.setCancelable(false);
                qustomDialogBuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        copyFileTask.execute(LocalStoreUtils.getBackupDatabase(), LocalStoreUtils.getDatabase());
                    }
                });
                qustomDialogBuilder.setNegativeButtonDismiss();

                qustomDialogBuilder.show();
            }
        });
    }

    /**
     * Copies the live database to the backup location. When the copy finishes, the delegate reuses
     * the caller's builder to show a success dialog with the backup path.
     */
    private void exportBackup(final ExchangeManager exchangeManager, final QustomDialogBuilder dialogBuilder) {
        FileCopiedDelegate fileCopiedDelegate = new FileCopiedDelegate() {
            @Override
            public void fileCopied() {
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle(R.string.settings_export_database_dialog_title_succ);
                dialogBuilder.setMessage(getString(R.string.settings_export_database_dialog_title_succ_show_help, LocalStoreUtils.getDatabaseBackPath()));
                // Dismissing the success dialog wires the import button if the new backup is now
                // present, so an import is possible without reopening the screen.
                dialogBuilder.setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (LocalStoreUtils.isDatabaseBackupAvailable()) {
                            attachImportButtonListener();
                        }
                        dialog.dismiss();
                    }
                }).setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.llMain,  HelpFragment.getNewInstance(
                                "Gruppierung_5", "Gruppierung_5_6" ), HelpFragment.class.getSimpleName());
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                        if(LocalStoreUtils.getDatabaseBackPath().exists()) {
                            attachImportButtonListener();
                            dialog.dismiss();
                        }
                    }
                });
                dialogBuilder.show();
            }
        };

        CopyFileTask copyFileTask = new CopyFileTask(getActivity(), getString(R.string.settings_export_database), fileCopiedDelegate);
        copyFileTask.execute(LocalStoreUtils.getDatabase(), LocalStoreUtils.getBackupDatabase());
    }

    /**
     * Unregisters from the singleton ConnectionManager so that it stops calling into this fragment
     * after its views are gone; only the root view reference is dropped here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.d(TAG, "onDestroyView");

        connectionManager.setConnectCallbacks(null);

        view = null;

    }

    /**
     * Dismisses any connection dialog owned by ConnectionManager when the screen pauses; an
     * IllegalArgumentException, which Android throws when the dialog's window is no longer
     * attached, is logged instead of crashing.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            Dialog dialog = connectionManager.getDialog();
            if(dialog != null) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            AppLogger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * May be called from a connection thread, so the view changes are posted to the handler; the
     * button is re-enabled and its activated flag takes the reported state, which the next click
     * then reads.
     */
    @Override
    public void logBoxConnected(final boolean connected) {
        connectingLogbox = false;
        AppLogger.d(TAG, "logBoxConnected: " + connected);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(btnCargate != null) {
                    btnCargate.setEnabled(true);
                    btnCargate.setActivated(connected);
                    connectingLogbox = false;
                }
            }
        });
    }

    /**
     * Only the activated flag changes for GPS, since no disabled connecting state is shown for it.
     */
    @Override
    public void gpsConnected(final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(btnGps != null) {
                    btnGps.setActivated(connected);
                }
            }
        });
    }

    /**
     * Disables the LogBox button while a connection attempt runs, so repeated taps cannot start
     * another attempt; logBoxConnected enables it again.
     */
    @Override
    public void logBoxConnecting() {
        AppLogger.d(TAG, "logBoxConnecting");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(btnCargate != null) {
                    btnCargate.setEnabled(false);
                }
            }
        });
    }
}
