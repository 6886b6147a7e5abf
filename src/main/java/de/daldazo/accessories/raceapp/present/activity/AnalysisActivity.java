/*
 * Hosts one AnalysisFragment for the lap whose id arrives in the "LAP_ID" extra, and shows a
 * non-cancelable progress dialog while ExchangeManager exports. The fragment is retained across
 * recreation and found again by its class-name tag, so the lap is loaded only when no fragment
 * exists yet. The activity is the export listener only between onResume and onPause. On resume it
 * rebuilds the dialog from ExchangeManager's outstanding and current export flags, because
 * callbacks fired while it was paused never reached it. When an export finishes, it hides the
 * dialog and has ExchangeManager start the sending intent with the files.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.present.fragment.AnalysisFragment;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;

public class AnalysisActivity extends ConnectionActivity implements ExchangeManager.ExportListener {
    public ImageView logo;
    private final DatabaseManager databaseManager = DatabaseManager.getInstance();
    private static final String TAG = AnalysisActivity.class.getSimpleName();
    private AnalysisFragment analysisFragment;
    private QustomDialogBuilder m_exportProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.d(TAG, "onCreate");

        setContentView(R.layout.main);

        // anfang logo
        logo = (ImageView) findViewById(R.id.logo);

        // Screen sperre
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // init
        analysisFragment = (AnalysisFragment) getFragmentManager().findFragmentByTag(AnalysisFragment.class.getSimpleName());
        // A non-null result means the retained fragment survived recreation, so the lap is not
        // loaded again.
        if (analysisFragment == null) {
            // -1 is passed when the extra is absent; what loadLapById returns for it is up to
            // LapDao.
            final long lapId = getIntent().getLongExtra("LAP_ID", -1L);
            final Lap lap = LapDao.loadLapById(lapId);

            analysisFragment = AnalysisFragment.createInstance(lap);
            analysisFragment.setRetainInstance(true);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // The tag must match the lookup above, or each recreation would add another fragment
            // instead of finding the retained one.
            fragmentTransaction.replace(R.id.llMain, analysisFragment, AnalysisFragment.class.getSimpleName());

            fragmentTransaction.commit();
        }

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });

        // A long press opens help at these two anchors; HelpActivity uses ANCHOR_LIST in
        // preference to ANCHOR.
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(AnalysisActivity.this, HelpActivity.class);
                intent.putExtra(HelpActivity.ANCHOR_LIST, new String[]{"Gruppierung_4", "Gruppierung_4_3"});
                startActivity(intent);
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLogger.d(TAG, "onResume");

        ExchangeManager exMan = ExchangeManager.getInstance();
        // Any value other than FLAG_NO_EXPORT means exports are pending, so the dialog is shown
        // again, and if one is running its type is written into the message.
        if (ExchangeManager.FLAG_NO_EXPORT != exMan.getOutStandingExports()) {
            showExportProgressDialog();
            if (ExchangeManager.FLAG_NO_EXPORT != exMan.getCurrentOngoingExport()) {
                updateExportDialog(exMan.getCurrentOngoingExport());
            }
        }
        // Registered only after the dialog state is restored; onPause clears it again so no
        // callbacks reach a paused activity.
        ExchangeManager.getInstance().setExportListener(this);
    }

    @Override
    protected void onPause() {

        ExchangeManager.getInstance().setExportListener(null);
        // The dialog is dismissed on every pause; onResume recreates it while exports are still
        // outstanding.
        hideExportProgressDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        AppLogger.d(TAG, "onDestroy");

        hideExportProgressDialog();

        analysisFragment = null; // needed, because Fragment is set to retainInstance true

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back cancels pending exports and tells the fragment to destroy itself when finished,
        // then removes it before the normal back handling finishes the activity.
        if (analysisFragment != null) {
            ExchangeManager.getInstance().cancelExports();
            analysisFragment.destroyOnFinished();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(analysisFragment);
            fragmentTransaction.commit();
        }
        super.onBackPressed();
    }


    @Override
    public void OnExportStarted() {
        showExportProgressDialog();
    }

    @Override
    public void OnCurrentExportChanged(int currentExportFlag) {
        updateExportDialog(currentExportFlag);
    }

    @Override
    public void OnExportFinished() {
        hideExportProgressDialog();
        // The dialog goes first, then ExchangeManager starts the sending intent with this activity
        // as context.
        ExchangeManager.getInstance().callSendingIntentAndAttachFiles(this);
    }

    private void showExportProgressDialog() {

        // Dismisses any earlier dialog first, so repeated OnExportStarted or onResume calls never
        // stack two dialogs.
        hideExportProgressDialog();

        m_exportProgressDialog = new QustomDialogBuilder(this);
        m_exportProgressDialog.setTitle("Export");
        // Not cancelable, so the only way out is the negative button, which also cancels the
        // exports.
        m_exportProgressDialog.setCancelable(false);
        m_exportProgressDialog.showProgressBar();
        m_exportProgressDialog.hidePositiveButton();
        m_exportProgressDialog.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_exportProgressDialog.dismiss();
                ExchangeManager.getInstance().cancelExports();

            }
        });
        m_exportProgressDialog.show();
    }

    private void updateExportDialog(int currentExportFlag) {

        // Updates that arrive while no dialog is shown are dropped.
        if (null != m_exportProgressDialog) {
            String exportingInfo = getResources().getString(R.string.exporting);
            String exportType = null;
            // export flags are bit values
            switch (currentExportFlag) {
                case ExchangeManager.FLAG_EXPORT_TO_GPX:
                    exportType = "GPX";
                    break;
                case ExchangeManager.FLAG_EXPORT_TO_VWLAP:
                    exportType = "VWLAP";
                    break;
                case ExchangeManager.FLAG_EXPORT_TO_KML:
                    exportType = "KML";
                    break;
                case ExchangeManager.FLAG_EXPORT_TO_CSV:
                    exportType = "CSV";
                    break;
                case ExchangeManager.FLAG_EXPORT_TO_SIMV3:
                    exportType = "SIMV3";
                    break;
                default:
                    break;
            }
            if (null != exportType) {
                m_exportProgressDialog.setMessage(exportingInfo + " " + exportType + "...");
            }
        }

    }

    /**
     * Safe to call repeatedly: the field is nulled after dismissing, so a second call does
     * nothing.
     */
    public void hideExportProgressDialog() {

        if (null != m_exportProgressDialog) {
            m_exportProgressDialog.dismiss();
            m_exportProgressDialog = null;
        }
    }

}
