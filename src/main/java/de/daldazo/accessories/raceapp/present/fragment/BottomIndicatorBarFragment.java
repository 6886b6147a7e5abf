/*
 * Drives the playback bar under the lap analysis: a seek bar, a play button, and buttons that pick
 * which of the chart, map and video modules is in front. Play, pause and seek go out to the shared
 * lap timer in TimerTaskModule, to the cached recording and to each module that has been set.
 * setCurrentTime feeds timer ticks back into the seek bar and the visible module. The host must
 * call initTopIndicatorBarFragment, setMainFragment, setLap and the module setters after the view
 * exists, because module switching, seeking and lap end use these without null checks.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.module.BasicModuleInterface;
import de.daldazo.accessories.raceapp.module.CacheModule;
import de.daldazo.accessories.raceapp.module.ChartModule;
import de.daldazo.accessories.raceapp.module.MapModule;
import de.daldazo.accessories.raceapp.module.TimerTaskModule;
import de.daldazo.accessories.raceapp.module.VideoModule;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.store.volatiles.CCLRecording;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.DisplayTimeUtils;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

import java.util.ArrayList;
import java.util.BitSet;

public class BottomIndicatorBarFragment extends Fragment {
	private static final String TAG = BottomIndicatorBarFragment.class.getSimpleName();

	private DisplayTimeUtils displayTimeUtils = new DisplayTimeUtils();
	/**
	 * Last time passed to setCurrentTime, shown by displayTime.
	 */
	private long currentTime;
	private Activity context;
	LinearLayout timeLayout;
	RelativeLayout scaleLayout;
	TextView textMin, textMax, textMid, mapNotAvailable;
	LinearLayout time;
	SeekBar seekBar;
	ImageButton btnPlay, btnVideo, btnMap, btnChart, btnExport, btnShare;

	private ChartModule chartModule;
	private MapModule mapModule;
	private VideoModule videoModule;

	private AnalysisFragment mainFragment;
	private TopIndicatorBarFragment topIndicatorBarFragment;

	private final DatabaseManager databaseManager = DatabaseManager
			.getInstance();

	/**
	 * Remembers whether playback was running when a drag began, so releasing the seek bar resumes
	 * only a lap that was playing.
	 */
	private boolean autoPlayAfterSeek = false;
	/**
	 * progressSeekBar compares against its lap time to detect the end of the lap, and export sends
	 * it with the recording data.
	 */
	private Lap lap;

	@Override
	public View onCreateView(final LayoutInflater inflater,
				 final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.context = getActivity();
		final View v = inflater.inflate(R.layout.fragment_bottom_indicator_bar, container, false);

		time = (LinearLayout) v.findViewById(R.id.time);
		timeLayout = (LinearLayout) v.findViewById(R.id.timeLayout);
		seekBar = (SeekBar) v.findViewById(R.id.seekBar);
		btnPlay = (ImageButton) v.findViewById(R.id.btn_play);
		btnVideo = (ImageButton) v.findViewById(R.id.btn_video);
		btnMap = (ImageButton) v.findViewById(R.id.btn_map);
		btnChart = (ImageButton) v.findViewById(R.id.btn_chart);
		btnExport = (ImageButton) v.findViewById(R.id.btn_export);
		btnShare = (ImageButton) v.findViewById(R.id.btn_share);
		textMin = (TextView) v.findViewById(R.id.min);
		textMax = (TextView) v.findViewById(R.id.max);
		textMid = (TextView) v.findViewById(R.id.mid);
		scaleLayout = (RelativeLayout) v.findViewById(R.id.scaleLayout);

		FontUtils.processViewGroup(v, context);

		return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Module buttons stay disabled until enableIcons(true) is called once the modules are
		// available.
		enableIcons(false);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (fromUser) {
					// Drags are acted on only below the secondary progress, so the user cannot
					// seek past the point the bar marks as reachable.
					if (progress < seekBar.getSecondaryProgress()) {
						seekTo(progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				// The timer's pause flag is read before pause() sets it, so this records the state
				// from before the drag.
				autoPlayAfterSeek = !TimerTaskModule.getLapTimerTask().isPause();
				pause();
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				if (autoPlayAfterSeek) {
					play();
				}
			}
		});
		// The activated state marks running playback, because play sets it and pause clears it, so
		// one button toggles both.
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// pause
				if (btnPlay.isActivated()) {
					pause();
				}
				// play
				else {
					play();
				}
			}
		});

		// setup state selectors
		ViewUtils.generateStateSelectors("image", btnVideo, btnMap, btnChart, btnExport, btnShare);

		View.OnClickListener moduleSelection = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchModules(view);
			}
		};
		btnVideo.setOnClickListener(moduleSelection);
		btnMap.setOnClickListener(moduleSelection);
		btnChart.setOnClickListener(moduleSelection);
		btnExport.setOnClickListener(moduleSelection);

		// disable share module
		btnShare.setEnabled(false);

		// initialize seek bar
		final CCLRecording cclRecording = CacheModule
				.getInstance().getCclRecording();

		// The seek bar range is the recording duration, and its progress is passed unchanged to
		// seekTo as milliseconds.
		if (cclRecording != null) {
			seekBar.setMax((int) cclRecording.getDuration());
		}
	}

	// public method to start playback of all modules
	public void play() {
		// Cleared first so the button shows playing only if both chart and map modules exist and
		// playback really starts below.
		btnPlay.post(new Runnable() {
			@Override
			public void run() {
				btnPlay.setActivated(false);
			}
		});

		if (chartModule != null && mapModule != null) {
			// A timer at zero means a fresh start or a finished lap, so every module is rewound
			// before it starts.
			if (TimerTaskModule.getLapTimerTask().getCurrentMillis() == 0) {
				chartModule.seekTo(0);
				mapModule.seekTo(0);
				if (videoModule != null) {
					videoModule.seekTo(0);
				}
			}

			/*
			 * start local timer
			 */
			TimerTaskModule.start();

			/*
			 * start chartModule
			 */
			chartModule.start();

			/*
			 * start mapModule
			 */
			mapModule.start();

			/*
			 * start videoModule (if present)
			 */
			if (videoModule != null) {
				videoModule.start();
			}

			// update UI
			btnPlay.post(new Runnable() {
				@Override
				public void run() {
					btnPlay.setActivated(true);
				}
			});
		}
	}

	// public method to pause playback of all modules
	public void pause() {
		// Each module is paused only if it has been set, so pause can run before the modules
		// arrive.
		TimerTaskModule.getLapTimerTask().pause();
		if (chartModule != null) {
			chartModule.pause();
		}

		if (mapModule != null) {
			mapModule.pause();
		}

		if (videoModule != null) {
			videoModule.pause();
		}

		// update UI
		if (context != null) {
			// The button reset goes through the UI thread, so pause can be called from timer
			// callbacks as well as from touches.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (btnPlay != null) {
						btnPlay.setActivated(false);
					}
				}
			});
		}
	}

	/**
	 * Moves every time source to the same position in order: cached recording, lap timer, then the
	 * modules. The main fragment redraws last, so it reads the updated state. The main fragment
	 * must already be set.
	 */
	public void seekTo(long progress) {
		// update local progress
		if (CacheModule
				.getInstance().getCclRecording() != null) {
			CacheModule
					.getInstance().getCclRecording().seekToTime(progress);
		}

		TimerTaskModule.getLapTimerTask().setCurrentMillis((int) progress);

		if (chartModule != null && mapModule != null) {
			chartModule.seekTo((int) progress);
			mapModule.seekTo((int) progress);

			if (videoModule != null) {
				videoModule.seekTo((int) progress);
			}
		}

		mainFragment.display(progress, false, true);
	}

	/**
	 * Map view shows the scale and time, enables the top bar icons and lets the top bar select one
	 * signal at a time from the map's signal list.
	 */
	public void switchToMapModule() {
		VideoModule videoModule = getVideoModule();
		MapModule mapModule = getMapModule();
		ChartModule chartModule = getChartModule();

		btnVideo.setActivated(false);
		btnMap.setActivated(true);
		btnChart.setActivated(false);

		scaleLayout.setVisibility(View.VISIBLE);
		timeLayout.setVisibility(View.VISIBLE);
		topIndicatorBarFragment.enableIcons(true);


		if (videoModule != null) {
			videoModule.bringToBackground();
		}

		if (chartModule != null && mapModule != null) {
			chartModule.bringToBackground();
			mapModule.bringToFront();

			topIndicatorBarFragment.setSelectionMode("single");
			topIndicatorBarFragment.setActiveSignals(mapModule.getSignalListForModule(), true);
		}
	}

	/**
	 * Switches only if all three modules exist, so without video the buttons keep their current
	 * state. The top bar gets no selection and disabled icons.
	 */
	public void switchToVideoModule() {
		VideoModule videoModule = getVideoModule();
		MapModule mapModule = getMapModule();
		ChartModule chartModule = getChartModule();

		if (videoModule != null && mapModule != null && chartModule != null) {
			btnVideo.setActivated(true);
			btnMap.setActivated(false);
			btnChart.setActivated(false);

			scaleLayout.setVisibility(View.GONE);
			timeLayout.setVisibility(View.VISIBLE);
			topIndicatorBarFragment.enableIcons(false);

			videoModule.bringToFront();
			mapModule.bringToBackground();
			chartModule.bringToBackground();

			topIndicatorBarFragment.setSelectionMode("none");
			topIndicatorBarFragment.setActiveSignals(videoModule.getSignalListForModule(), false);
		}
	}

	/**
	 * Chart view hides the scale and time rows and lets the top bar select several signals at
	 * once.
	 */
	public void switchToChartModule() {
		VideoModule videoModule = getVideoModule();
		MapModule mapModule = getMapModule();
		ChartModule chartModule = getChartModule();

		btnVideo.setActivated(false);
		btnMap.setActivated(false);
		btnChart.setActivated(true);

		scaleLayout.setVisibility(View.GONE);
		timeLayout.setVisibility(View.GONE);
		topIndicatorBarFragment.enableIcons(true);

		if (videoModule != null) {
			videoModule.bringToBackground();
		}

		if (chartModule != null && mapModule != null) {
			chartModule.bringToFront();
			mapModule.bringToBackground();

			topIndicatorBarFragment.setSelectionMode("multi");
			topIndicatorBarFragment.setActiveSignals(chartModule.getSignalListForModule(), false);
		}
	}


	/**
	 * The video button is reset to disabled each time and re-enabled only when a video module
	 * exists and enable is true. Map and chart simply follow enable.
	 */
	public void enableIcons(boolean enable) {
		if (btnVideo != null && btnMap != null && btnChart != null) {

			btnVideo.setEnabled(false);
			AppLogger.d(TAG, "videoModule: "
					+ (videoModule == null ? "null" : videoModule));
			if (videoModule != null && enable) {
				btnVideo.setEnabled(true);
			}
			btnMap.setEnabled(enable);
			btnChart.setEnabled(enable);
		}
	}

	// public method to set the chart as active
	public void switchToChart() {
		switchModules(btnChart);
	}

	/**
	 * Dispatches on the view id. A module switch happens only if that button is not already
	 * active, so a repeated tap does not rebuild the view.
	 */
	private void switchModules(View view) {
		int id = view.getId();
		if (id == R.id.btn_video) {
			if (!btnVideo.isActivated()) {
				switchToVideoModule();
			}
		}

		if (id == R.id.btn_map) {
			if (!btnMap.isActivated()) {
				switchToMapModule();
			}
		}

		if (id == R.id.btn_chart) {
			if (!btnChart.isActivated()) {
				switchToChartModule();
			}
		}

		// export
		if (id == R.id.btn_export) {
			try {
				// The four entries of the checked and items arrays share indices with the flag
				// checks below, so index 0 is VWLAP, 1 CSV, 2 GPX and 3 KML.
				final ArrayList<Boolean> _checked = new ArrayList<Boolean>() {{
					add(false);
					add(false);
					add(false);
					add(false);
				}};
				final ArrayList<CharSequence> _items = new ArrayList<CharSequence>() {{
					add("VWLAP - Volkswagen Lap Format");
					add("CSV - Comma separated values");
					add("GPX - GPS Exchange Format");
					add("KML - Keyhole Markup Language");
				}};

				final Boolean[] checked = _checked.toArray(new Boolean[_checked.size()]);
				final CharSequence[] items = _items.toArray(new CharSequence[_items.size()]);

				final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(context);

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						final ExchangeManager instance = ExchangeManager.getInstance();
						// bit flags of the selected export formats
						int filesToExport = 0;
						// Flags are OR-ed together. For example, CSV and KML checked gives
						// FLAG_EXPORT_TO_CSV | FLAG_EXPORT_TO_KML in one export call.
						if (checked[0]) {
							filesToExport |= ExchangeManager.FLAG_EXPORT_TO_VWLAP;
						}
						if (checked[1]) {
							filesToExport |= ExchangeManager.FLAG_EXPORT_TO_CSV;
						}
						if (checked[2]) {
							filesToExport |= ExchangeManager.FLAG_EXPORT_TO_GPX;
						}
						if (checked[3]) {
							filesToExport |= ExchangeManager.FLAG_EXPORT_TO_KML;
						}
						if (checked.length == 5 && checked[4]) {
							filesToExport |= ExchangeManager.FLAG_EXPORT_TO_SIMV3;
						}
						// Requires a cached recording; any exception thrown while building the
						// dialog is caught and logged below.
						instance.performExportAsync(filesToExport, lap, CacheModule.getInstance().getCclRecording().getDataObjects());
						dialog.dismiss();
					}
				};

				qustomDialogBuilder
						.setTitle("Export")
						.setMessage(getString(R.string.dialog_export_selection_msg))
						.setItems(items, checked, new QustomDialogBuilder.OnMultiChoiceClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which, final boolean isChecked, final Boolean[] checkedItems) {
								// Copies the toggled entry into the array that the export listener
								// reads when the positive button is pressed.
								checked[which] = checkedItems[which];
								// export is only possible if at least one format is selected
								boolean anyFormatChecked = false;
								// anyFormatChecked becomes true as soon as any format is
								// checked.
								for (Boolean b : checked) {
									if (b) {
										anyFormatChecked = true;
									}
								}

								// The positive button keeps the export listener only while at
								// least one format is checked; otherwise it is detached and shown
								// inactive.
								if (anyFormatChecked) {
									qustomDialogBuilder.setPositiveButtonActive();
									qustomDialogBuilder.setPositiveButton("", listener);
								} else {
									qustomDialogBuilder.setPositiveButton("", null);
									qustomDialogBuilder.setPositiveButtonInActive();
								}
							}
						})
						.setPositiveButton("", listener)
						.setNegativeButtonDismiss()
						.show();
			}
			catch (Exception e) {
				AppLogger.e(TAG, e.getMessage(), e);
			}
		}

		if (id == R.id.btn_share) {
			BitSet container = new BitSet();
		}
	}

	/**
	 * Called on each time update. At or past the lap time it stops playback, resets the timer to
	 * zero (so the next play rewinds all modules) and plays the map's finish animation.
	 */
	public void progressSeekBar(final long currentMillis) {
		// lap must be set before time updates start.
		if (currentMillis >= lap.getLapTime()) {
			pause();
			TimerTaskModule.getLapTimerTask().setCurrentMillis(0);
			getMapModule().showFinishAnimation();
		} else {
			// update UI on seek bar change
			if (context != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seekBar.setProgress((int) currentMillis);
						VideoModule videoModule = getVideoModule();
						if (videoModule != null) {
							if (!videoModule.isSeekProgress()) {
								int currentVideoPosition = videoModule
										.getCurrentPosition();
								long timeDiff = currentVideoPosition
										- currentMillis;
								// Video drives the timer when they drift more than 100 ms apart.
								// For example, video at 5250 and timer at 5100 differ by 150, so
								// the timer jumps to 5250; a difference of 80 is left alone.
								if (timeDiff > 100 || timeDiff < -100) {
									TimerTaskModule.getLapTimerTask().setCurrentMillis(
											currentVideoPosition);
								}
							} else {
								// While the video is still seeking, it is told the timer's time
								// rather than correcting the timer from it.
								videoModule.setCurrentTime(currentMillis);
							}
						}
					}
				});
			}
		}
	}

	// public method to display time
	public void displayTime() {
		if (context != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayTimeUtils.displayTime(time, currentTime);
				}
			});
		}
	}

	/**
	 * Returns a new fragment on each call; nothing is cached.
	 */
	public static BottomIndicatorBarFragment getInstance() {
		return new BottomIndicatorBarFragment();
	}

	// public method to set the video module
	public void setVideoModule(final VideoModule videoModule) {
		this.videoModule = videoModule;
	}

	// public method to set the map module
	public void setMapModule(final MapModule mapModule) {
		this.mapModule = mapModule;
		// Setting the map module also brings it to the front, which needs the view, the top bar
		// fragment and the chart module already in place for the full switch.
		switchModules(btnMap);
	}

	// public method to set the chart module
	public void setChartModule(final ChartModule chartModule) {
		this.chartModule = chartModule;
	}

	public void disableVideoButton() {
		AppLogger.d(TAG, "disableVideoButton");
		btnVideo.setEnabled(false);
	}

	// private method to get the video module
	private VideoModule getVideoModule() {
		return videoModule;
	}

	// private method to get the map module
	private MapModule getMapModule() {
		return mapModule;
	}

	// private method to get the chart module
	private ChartModule getChartModule() {
		return chartModule;
	}

	/**
	 * Checks visibility in the order map, video, chart and returns the first visible one, or null
	 * if none is visible.
	 */
	public String getCurrentModule() {
		String module = null;
		if (mapModule != null && mapModule.isVisible()) {
			module = "Map";
		} else if (videoModule != null && videoModule.isVisible()) {
			module = "Video";
		} else if (chartModule != null && chartModule.isVisible()) {
			module = "Chart";
		}
		return module;
	}

	/**
	 * Inverse of getCurrentModule. An unknown name gives null, and a null name throws.
	 */
	public BasicModuleInterface getModuleForString(String basicModule) {
		BasicModuleInterface ret = null;
		if (basicModule.equals("Map")) {
			ret = mapModule;
		} else if (basicModule.equals("Video")) {
			ret = videoModule;
		} else if (basicModule.equals("Chart")) {
			ret = chartModule;
		}
		return ret;
	}

	// public method to set the current time
	public void setCurrentTime(final long currentTime) {
		// The seek bar is advanced first, which may end the lap; then the time goes to whichever
		// module is visible.
		this.currentTime = currentTime;
		progressSeekBar(currentTime);
		String currentModule = getCurrentModule();
		if (currentModule != null) {
			BasicModuleInterface moduleForString = getModuleForString(currentModule);
			moduleForString.setCurrentTime(currentTime);
		}
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public boolean isPlayMode() {
		return !TimerTaskModule.getLapTimerTask().isPause();
	}

	/**
	 * Runs on the UI thread, so it can be called from any thread; min and max must be non-null.
	 */
	public void setScaleMinMax(final Double min, final Double max) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textMin.setText(format(min.toString()));
				textMax.setText(format(max.toString()));
				// Half the range is added to min. Min -10 and max 30 give a mid of 10; min 10 and
				// max 30 give 20.
				Double mid = min + (max - min) / 2;
				textMid.setText(format(mid.toString()));
			}
		});
	}

	private CharSequence format(final String s) {
		int i = s.indexOf(".");
		// Drops a trailing ".0" so whole numbers show without decimals: "30.0" becomes "30", while
		// "12.5" stays.
		if (s.substring(i, s.length()).equals(".0")) return s.substring(0, i);
		else return s;
	}

	public void initTopIndicatorBarFragment() {
		// Looks up the top bar by its layout id, so it must be called after that fragment has been
		// added.
		topIndicatorBarFragment = (TopIndicatorBarFragment) getFragmentManager().findFragmentById(R.id.top_indicator_bar);
	}

	/**
	 * Destroys each module that is set and clears the map and chart references, so later play and
	 * seek calls skip those modules.
	 */
	public void destroy() {
		if (mapModule != null) {
			mapModule.destroy();
		}
		mapModule = null;

		if (chartModule != null) {
			chartModule.destroy();
		}
		chartModule = null;

		if (videoModule != null) {
			videoModule.destroy();
		}
	}

	/**
	 * Only the chart module follows the fragment's pause and resume.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (chartModule != null) {
			chartModule.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (chartModule != null) {
			chartModule.onResume();
		}
	}

	public void setMainFragment(final AnalysisFragment mainFragment) {
		this.mainFragment = mainFragment;
	}

	public void setLap(final Lap lap) {
		this.lap = lap;
	}

	public Lap getLap() {
		return lap;
	}

	public void disablePlayButton() {
		btnPlay.setEnabled(false);
	}

	public void enablePlayButton() {
		btnPlay.setEnabled(true);
	}

	public void enableVideoButton() {
		if (videoModule != null) {
			btnVideo.setEnabled(true);
		}
	}
}
