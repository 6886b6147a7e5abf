/*
 * Shows the best lap time and the highest speed recorded on one track, each with its date and time
 * and a button that opens the analysis screen for the lap that set it. The fragment instance is
 * shared and reused, and the caller hands it the track through getInstance. Once the view exists,
 * onViewCreated queries the statistic elements on a single worker thread and posts each one to the
 * handler, which runs on the thread that created the fragment. The handler passes each element to
 * setBestTime or setHighestSpeed. Those methods fill the labels, remember the lap and enable the
 * matching button.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.modell.StatisticElement;
import de.daldazo.accessories.raceapp.present.activity.AnalysisActivity;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.UnitConversions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is used to visualize the track statistics.
 */
public class TrackStatisticFragment extends BasicFragment {

    private static final String TAG = TrackStatisticFragment.class.getSimpleName();

    /**
     * The two chars serve as Message.what codes, and each pairs with the bundle key below it: the
     * handler reads the element stored under BEST_TIME for 'b' and under HIGH_SPEED for 's'.
     */
    private static final char BEST_TIME_CHAR = 'b';
    private static final char HIGH_SPEED_CHAR = 's';
    private static final String BEST_TIME = "bestTime";
    private static final String HIGH_SPEED = "highSpeed";
    /**
     * A single shared instance, created on the first getInstance call and reused on every later
     * call, so it always holds the track from the most recent call.
     */
    private static TrackStatisticFragment trackStatisticFragment = null;
    private static final DatabaseManager databaseManager = DatabaseManager
            .getInstance();
    TextView tvBestTimeDate, tvBestTimeTime, tvHighestSpeedDate,
            tvHighestSpeedTime;
    TextView tvBestTimeMin, tvBestTimeSec, tvBestTimeMilSec, tvHighestSpeed;
    Button btnBestTimeAnalysis;
    Button btnHighestSpeedAnalysis;
    TextView suffix;
    private Track track;
    /**
     * Set only when a statistic element arrives, and stays null until then; the click listeners do
     * nothing while these are null.
     */
    private Lap bestTimeLap = null;
    private Lap highestSpeedLap = null;
    private final SharedPreferences settings = RApp.getSettings();

    /**
     * Created on the UI thread during fragment construction, so handleMessage runs there and may
     * touch views. Messages with any other what code are ignored. If several elements of the same
     * type arrive, they are applied in order and the last one wins.
     */
    private final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            StatisticElement statisticElement;
            switch (msg.what) {
                case BEST_TIME_CHAR:
                    statisticElement = (StatisticElement) msg.getData()
                            .getSerializable(BEST_TIME);
                    setBestTime(statisticElement);
                    break;
                case HIGH_SPEED_CHAR:
                    statisticElement = (StatisticElement) msg.getData()
                            .getSerializable(HIGH_SPEED);
                    setHighestSpeed(statisticElement);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every call replaces the track on the shared instance, including when the track passed in is
     * null.
     */
    public static TrackStatisticFragment getInstance(Track track) {
        if (trackStatisticFragment == null) {
            trackStatisticFragment = new TrackStatisticFragment();
        }

        trackStatisticFragment.setTrack(track);
        return trackStatisticFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_track_statistic,
                container, false);

        tvBestTimeDate = (TextView) view.findViewById(R.id.tvBestTimeDate);
        tvBestTimeTime = (TextView) view.findViewById(R.id.tvBestTimeTime);

        tvHighestSpeedDate = (TextView) view
                .findViewById(R.id.tvHighestSpeedDate);
        tvHighestSpeedTime = (TextView) view
                .findViewById(R.id.tvHighestSpeedTime);

        tvBestTimeMin = (TextView) view.findViewById(R.id.tvBestTimeMin);
        tvBestTimeSec = (TextView) view.findViewById(R.id.tvBestTimeSec);
        tvBestTimeMilSec = (TextView) view.findViewById(R.id.tvBestTimeMilSec);

        tvHighestSpeed = (TextView) view.findViewById(R.id.tvHighestSpeed);

        btnBestTimeAnalysis = (Button) view
                .findViewById(R.id.btnBestTimeAnalysis);
        btnHighestSpeedAnalysis = (Button) view
                .findViewById(R.id.btnHighestSpeedAnalysis);
        suffix = (TextView) view.findViewById(R.id.suffix);

        FontUtils.processViewGroup(view, getActivity());
        // The instance is kept across configuration changes, so the track and lap fields survive
        // an activity recreation.
        setRetainInstance(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets a generic title first, which is all the user sees when no track has been set; with
        // a track, the call below replaces it with a title that includes the track name.
        setNavigationText(getString(R.string.trackStatisticTitle),
                getString(R.string.trackStatisticTitle));

        // The buttons stay disabled until setBestTime or setHighestSpeed has a lap to open.
        btnBestTimeAnalysis.setEnabled(false);
        btnHighestSpeedAnalysis.setEnabled(false);

        ProgressDialog dialog = null;
        if (track != null) {
            setNavigationText(getString(R.string.trackStatisticTitle) + " "
                    + track.getName(), getString(R.string.trackStatisticTitle), track.getName());
            // The progress dialog is shown only for tracks with more than three entries in the
            // record list, for example four or more. With zero to three entries there is no
            // dialog, and the run below skips the dismiss.
            if (track.getRecList().size() > 3) {
                dialog = ProgressDialog.show(getActivity(), "", getResources()
                        .getString(R.string.load_statistic), false, true);
            }
        }

        // A final copy is needed so the anonymous Runnable can capture the dialog, which may be
        // null.
        final ProgressDialog finalDialog = dialog;
        Runnable loadStatics = new Runnable() {

            @Override
            public void run() {
                // Runs off the UI thread, so the database query does not block the screen; the
                // results reach the views only through the handler.
                List<StatisticElement> statisticElements = databaseManager
                        .queryStatisticElementForTrack(track);
                // Elements whose type is neither lap time nor speed are skipped without a message.
                for (StatisticElement statisticElement : statisticElements) {
                    if (statisticElement.getType() == StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_LAP_TIME.getType()) {
                        sendMessage(handler, BEST_TIME, BEST_TIME_CHAR,
                                statisticElement);

                    } else if (statisticElement.getType() == StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_SPEED.getType()) {
                        sendMessage(handler, HIGH_SPEED, HIGH_SPEED_CHAR,
                                statisticElement);
                    }
                }

                // Dismissed from the worker thread after all messages have been posted, not after
                // the handler has processed them.
                if (finalDialog != null) {
                    finalDialog.dismiss();
                }
            }
        };

        // A new one-thread pool is created on each onViewCreated. shutdown lets the submitted task
        // finish and then ends the thread, without waiting for it.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(loadStatics);
        executorService.shutdown();

        initButtonOnClickListeners();
    }

    /**
     * button listener
     */
    private void initButtonOnClickListeners() {
        // Both buttons open AnalysisActivity with the id of the stored lap under the "LAP_ID"
        // extra, and differ only in which lap they send.
        btnBestTimeAnalysis
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (bestTimeLap != null) {
                            Intent intent = new Intent(getActivity(),
                                    AnalysisActivity.class);
                            intent.putExtra("LAP_ID",
                                    bestTimeLap.getId());
                            startActivity(intent);
                        }
                    }
                });

        btnHighestSpeedAnalysis
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (highestSpeedLap != null) {
                            Intent intent = new Intent(getActivity(),
                                    AnalysisActivity.class);
                            intent.putExtra("LAP_ID",
                                    highestSpeedLap.getId());
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * When the "isMetric" setting has never been saved, it defaults to true, so speeds are shown
     * in km/h.
     */
    private boolean isInMetricMode() {
        return settings.getBoolean("isMetric", true);
    }

    /**
     * sets the best lap time
     */
    private void setBestTime(StatisticElement statisticElement) {
        // If the views have not been inflated, or the view is gone, the element is dropped,
        // bestTimeLap stays unset and the button stays disabled.
        if (tvBestTimeDate == null || tvBestTimeTime == null
                || tvBestTimeMin == null || tvBestTimeSec == null
                || tvBestTimeMilSec == null) {
            return;
        }
        tvBestTimeDate.setText(statisticElement.getRecordDate());
        tvBestTimeTime.setText(statisticElement.getRecordTime());
        // The value is expected as three colon-separated parts, minutes, seconds and milliseconds;
        // for example, "1:23:456" fills the labels with "1", "23" and "456". Any other number of
        // parts leaves the time labels unchanged, but the date, time and lap are still applied.
        String[] split = statisticElement.getValue().split(":");
        if (split.length == 3) {
            tvBestTimeMin.setText(split[0]);
            tvBestTimeSec.setText(split[1]);
            tvBestTimeMilSec.setText(split[2]);
        }
        bestTimeLap = statisticElement.getLap();
        if (btnBestTimeAnalysis != null) {
            btnBestTimeAnalysis.setEnabled(true);
        }
    }

    /**
     * sets the highest speed
     */
    private void setHighestSpeed(StatisticElement statisticElement) {
        // Unlike setBestTime, this guard also checks the button, so the lap is stored only when
        // every speed view exists.
        if (tvHighestSpeedDate == null || tvHighestSpeedTime == null
                || tvHighestSpeed == null || btnHighestSpeedAnalysis == null) {
            return;
        }
        tvHighestSpeedDate.setText(statisticElement.getRecordDate());
        tvHighestSpeedTime.setText(statisticElement.getRecordTime());

        // Speed value in kmh is stored in database

        Double speed = Double.parseDouble(statisticElement.getValue());

        // In metric mode the stored km/h value is shown as is, and the suffix keeps the text it
        // has in the layout; only the imperial branch converts the value and sets the suffix to
        // mph.
        if (!isInMetricMode()) {
            // Toggle to imperial system -> convert km/h to mph
            speed = UnitConversions.convertKmhToMph(speed);
            suffix.setText(RApp.getInstance().getString(R.string.mph));
        }

        DecimalFormatSymbols dfs = DecimalFormatSymbols
                .getInstance();
        // Forces a dot as the decimal separator whatever the device locale, which would otherwise
        // give a comma in some locales.
        dfs.setDecimalSeparator('.');

        // The pattern always prints two decimals and an optional integer part: 123.456 becomes
        // "123.46" and 0.5 becomes ".50".
        DecimalFormat decimalFormat = new DecimalFormat("#.00", dfs);

        tvHighestSpeed.setText(decimalFormat.format(speed));
        highestSpeedLap = statisticElement.getLap();
        if (btnHighestSpeedAnalysis != null) {
            btnHighestSpeedAnalysis.setEnabled(true);
        }
    }

    /**
     * Package-private; getInstance uses it to swap the track before the fragment is shown.
     */
    void setTrack(Track track) {
        this.track = track;
    }
}
