/*
 * Draws up to four recorded signals as line charts on a shared time axis and keeps that axis in
 * step with the lap replay. The public renderGraph toggles a signal: if the signal is already
 * shown it is removed; otherwise its samples are loaded relative to the recording start, it gets a
 * y range and a legend slot from 1 to 4, and it is added to the graphical view. That view is built
 * lazily, the first time something is rendered, and released on pause or when the module moves to
 * the background. Replay time flows in through setCurrentTime, which recentres the chart on every
 * tenth call. Pan, zoom and touch flow the other way and seek the bottom bar. initChartModule must
 * run first, and setDataObjectUrls must be called before any signal is added.
 */
package de.daldazo.accessories.raceapp.module;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.BottomIndicatorBarFragment;
import de.daldazo.accessories.raceapp.present.fragment.TopIndicatorBarFragment;
import de.daldazo.accessories.raceapp.present.view.BasicInstrumentView;
import de.daldazo.accessories.raceapp.present.view.TimerView;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.volatiles.CCLRecording;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.DataObjectMap;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;
import de.daldazo.mobile.graphengine.compat.ChartFactory;
import de.daldazo.mobile.graphengine.compat.GraphicalView;
import de.daldazo.mobile.graphengine.compat.model.XYMultipleSeriesDataset;
import de.daldazo.mobile.graphengine.compat.model.XYSeries;
import de.daldazo.mobile.graphengine.compat.renderer.XYMultipleSeriesRenderer;
import de.daldazo.mobile.graphengine.compat.renderer.XYSeriesRenderer;
import de.daldazo.mobile.graphengine.compat.tools.PanListener;
import de.daldazo.mobile.graphengine.compat.tools.ZoomEvent;
import de.daldazo.mobile.graphengine.compat.tools.ZoomListener;
import de.daldazo.mobile.graphengine.model.ChartType;
import de.daldazo.mobile.graphengine.model.DataSeries;
import de.daldazo.mobile.graphengine.model.GraphDescription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ChartModule extends BasicModule implements BasicModuleInterface, PanListener, ZoomListener, View.OnTouchListener {
	private static final String TAG = ChartModule.class.getSimpleName();

	/**
	 * Seven horizontal grid lines give six intervals, which is why buildLegend divides the range
	 * by 6 and calcMax divides by dots minus 1.
	 */
	private static final int GRID_LINES_COUNT = 7;
	private static final float LINE_WIDTH = 2.0f;

	/**
	 * The three timers show the left edge, the centre and the right edge of the visible time
	 * window.
	 */
	private TimerView preTimer;
	private TimerView currentTimer;
	private TimerView postTimer;
	private Context context;
	private RelativeLayout chartView;
	private FrameLayout chartLayout;
	private LinearLayout chartLegendFirst;
	private LinearLayout chartLegendSecond;
	private LinearLayout chartLegendThird;
	private LinearLayout chartLegendFourth;

	/**
	 * Throttle counter for setCurrentTime: the work runs only when the counter has reached 10.
	 * Setting it to 10 forces the next call to run.
	 */
	private int displayDelay;
	/**
	 * Pixel spacing between grid lines, computed in generateGridBackground. buildLegend uses it as
	 * the height of each label so the labels sit on the grid lines; it stays 0 until the grid has
	 * been drawn.
	 */
	private int lineHeightDelta;

	private DataObjectMap<String,Integer,BasicInstrumentView> dataObjectUrls;

	/**
	 * Visible x window in milliseconds relative to the recording start. When both are 0 the window
	 * has not been set yet, and onGlobalLayout then derives it from the lap time.
	 */
	private Long minTime = 0L;
	private Long maxTime = 0L;
	private double calculatedMin = 0.0d;
	private boolean chartIsVisible;

	/**
	 * Set on ACTION_DOWN to whether playback was stopped. On ACTION_UP, playback resumes only if
	 * it was running when the touch began.
	 */
	private boolean ignorePlayMode=true;

	private final DecimalFormat df = new DecimalFormat("0.0");

	private final ViewUtils viewUtils = new ViewUtils();

	/**
	 * Signals currently charted, kept in step with graphList. The getter returns this live list.
	 */
	private final ArrayList<String> signalListForModule = new ArrayList<String>();

	/**
	 * Keyed by the wall-clock millisecond at which the signal was added. Insertion order keeps
	 * series in selection order, and a double tap uses the oldest entry.
	 */
	private final LinkedHashMap<Long, GraphInstance> graphList = new LinkedHashMap<Long, GraphInstance>();

	private long currentMin = 0;
	private long currentMax = 0;
	private long currentTime = 0;

	/**
	 * Maps each charted signal to its legend slot from 1 to 4. getNextFreeGraphPosition searches
	 * its values for the lowest free slot.
	 */
	private final HashMap<String, Integer> signalPosition = new HashMap<String, Integer>();

	/**
	 * Main-looper handler, so that changes to views and legends are posted to the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shared renderer of the combined view, created once and reused across rebuilds. Each graph's
	 * single series renderer is added to it.
	 */
	private XYMultipleSeriesRenderer renderer = null;
	private GraphicalView graphicalView = null;

	private GestureDetector gestureDetector = null;

	public ChartModule() {
	}

	@Override
	public void start() {
	}

	/**
	 * A seek lets the next setCurrentTime through the one-in-ten throttle, so the chart follows
	 * the seek bar at once.
	 */
	@Override
	public void seekTo(int msec) {
		displayDelay = 10;
	}

	@Override
	public void pause() {
	}


	/**
	 * Releases only the view: its rendering is paused, it is detached and the field is nulled, so
	 * the next renderGraph(null) builds a new view from graphList. The graphs and their data are
	 * kept.
	 */
	public void onPause(){
		AppLogger.d("CCC ","on pause");
		if (this.graphicalView!=null){
			this.graphicalView.onPause();
			chartLayout.removeView(this.graphicalView);
			this.graphicalView = null;
		}
	}

	@Override
	public void destroy() {
		AppLogger.d("CCC ","destroy");
		graphList.clear();
		signalPosition.clear();
		signalListForModule.clear();
		if (this.graphicalView!=null){
			this.graphicalView.onPause();
			this.graphicalView = null;
		}
		gestureDetector = null;
		minTime = 0L;
		maxTime = 0L;
	}

	public void onResume(){
		AppLogger.d("CCC ","on resume");
		// onPause removed the view; a chart still shown gets a new one.
		if (chartIsVisible && graphicalView == null) {
			renderGraph(null);
		}
	}

	public boolean isVisible() {
		return chartIsVisible;
	}

	/**
	 * renderGraph(null) builds the view synchronously if it is missing, so graphicalView is set
	 * when the visibility line runs. Attaching the view is posted, and setTimer centres the chart
	 * on the current replay time at once.
	 */
	public void bringToFront() {
		AppLogger.d(TAG, "bringToFront");
		chartIsVisible = true;
		chartView.setVisibility(View.VISIBLE);
		AppLogger.d(TAG, "graphList: " + graphList);
		renderGraph(null);
		if (graphicalView!=null)
			graphicalView.getGLView().setVisibility(View.VISIBLE);

		setTimer();
	}

	public void bringToBackground() {
		AppLogger.d(TAG, "bringToBackground");
		chartIsVisible = false;
		chartView.setVisibility(View.GONE);
		if (graphicalView!=null){
			graphicalView.getGLView().setVisibility(View.GONE);
		}
		// onPause detaches and drops the view, so the hidden module keeps no GL view while it is
		// in the background.
		onPause();
	}

	private void setTimer() {
		// Opens the throttle and reads the lap timer, so the chart and the timers jump to the
		// current replay time.
		displayDelay = 10;
		setCurrentTime(TimerTaskModule.getLapTimerTask().getCurrentMillis());
	}

	@Override
	public void setCurrentTime(long currentMillis) {
		// The time is stored on every call, even a throttled one, so a later forced refresh
		// (onGlobalLayout) uses the latest value.
		currentTime = currentMillis;
		// Example: entering with 10 does the work, resets to 0 and then increments to 1. The next
		// nine calls only count up to 10, and the tenth call does the work again.
		if (displayDelay >= 10) {
			if ((graphicalView != null) && (minTime  != null)) {
				// Centring on the time moves the window; left and right are read back, so minTime
				// and maxTime keep the zoomed width the chart currently shows.
				graphicalView.getGraphDescription().getXDescription().setCurrentXCenter(currentMillis);
				minTime = (long) graphicalView.getGraphDescription().getXDescription().getCurrentXLeft();
				maxTime  = (long) graphicalView.getGraphDescription().getXDescription().getCurrentXRight();

				graphicalView.refreshX();
				AppLogger.d(TAG, "setCurrentMillis: " + currentMillis + " minTime: " + minTime + " maxTime: " + maxTime);

			}
			if (minTime != null) {
				// The timers are looked up only after the first layout, so before that the labels
				// and currentMin/currentMax are not updated.
				if ((preTimer != null) && (currentTimer != null) && (postTimer != null)) {
					preTimer.setTime(minTime);
					currentTimer.setTime(currentMillis);
					postTimer.setTime(maxTime);
					currentMin = minTime;
					currentMax = maxTime;
				}
			}
			displayDelay = 0;
		}
		displayDelay++;
	}

	@Override
	public ArrayList<String> getSignalListForModule() {
		return signalListForModule;
	}

	/**
	 * Binds the chart layout and the four legend columns right away. The timers, the renderer, the
	 * grid and the initial window wait for the first global layout, because layout sizes are 0
	 * before it and generateGridBackground draws nothing at size 0.
	 */
	public void initChartModule(final Context context, final FragmentManager fragmentManager, final RelativeLayout chartView) {
		super.setFragmentManager(fragmentManager);
		this.context = context;
		this.chartView = chartView;
		chartLayout = (FrameLayout) chartView.findViewById(R.id.chartLayout);
		chartLegendFirst = (LinearLayout) chartView.findViewById(R.id.chartLegendFirst);
		chartLegendSecond = (LinearLayout) chartView.findViewById(R.id.chartLegendSecond);
		chartLegendThird = (LinearLayout) chartView.findViewById(R.id.chartLegendThird);
		chartLegendFourth = (LinearLayout) chartView.findViewById(R.id.chartLegendFourth);

		ViewTreeObserver vto = chartLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so this setup runs once per initChartModule call.
				chartLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				preTimer = (TimerView) chartView.findViewById(R.id.pre_timer);
				currentTimer = (TimerView) chartView.findViewById(R.id.current_timer);
				postTimer = (TimerView) chartView.findViewById(R.id.post_timer);
				createRenderer();
				generateGridBackground(chartLayout, GRID_LINES_COUNT, 0);
				BottomIndicatorBarFragment bottomIndicatorBarFragment = getBottomIndicatorFragment();
				// With no window yet, the window spans minus lap time to plus lap time. For
				// example, a lap of 90000 gives minTime -90000 and maxTime 90000.
				if ((maxTime==0L) && (minTime==0L)) {
					maxTime = bottomIndicatorBarFragment.getLap().getLapTime();
					minTime = Double.valueOf(0.0 - maxTime).longValue();
				}
				chartLayout.removeAllViews();
				// Forces the throttled update, so the timers show the stored currentTime as soon
				// as the layout is ready.
				displayDelay = 10;
				setCurrentTime(currentTime);
			}
		});
	}

	public synchronized void renderGraph(final int viewId, final String signal, final double min, final double max, final int graphColor) {
		AppLogger.d(TAG, "renderGraph: " + signal + " " + min + " " + max);

		// Icons are disabled while the toggle runs. They are enabled again after a removal, when
		// the limit is hit, or by renderYLabels once the legend is built.
		TopIndicatorBarFragment topIndicatorBarFragment = getTopIndicatorBarFragment();
		if (topIndicatorBarFragment!=null)
			topIndicatorBarFragment.enableIcons(false);

		Long key = null;
		// Linear search by signal name across at most four entries; a match means this call
		// deselects the signal.
		for (Long index : graphList.keySet()) {
			GraphInstance graphInstance = graphList.get(index);
			if (graphInstance.getSignal().equals(signal)) {
				key = index;
				break;
			}
		}
		if (key != null) {
			synchronized (graphList) {
				removeGraph(key);
				if (topIndicatorBarFragment!=null){
					topIndicatorBarFragment.setSelectionMode("multi");
					topIndicatorBarFragment.enableIcons(true);
				}
			}
		} else {
			// With four graphs already shown, a new signal is ignored apart from enabling the
			// icons again.
			if (graphList.size() == MAX_SELECTED_SIGNALS) {
				if (topIndicatorBarFragment!=null){
					topIndicatorBarFragment.enableIcons(true);
				}

			} else {
				synchronized (graphList) {
					// Order matters: putGraphSignal assigns the legend slot, addData loads the
					// points and replaces min and max with the computed axis range, and only then
					// does renderGraph draw the series and the legend using those values.
					final GraphInstance graphInstance = new GraphInstance();
					graphInstance.setSignal(signal);
					graphInstance.setGraphColor(graphColor);
					graphInstance.setViewId(viewId);
					graphInstance.setMin(min);
					graphInstance.setMax(max);
					putGraphSignal(graphInstance);

					graphList.put(new Date().getTime(), graphInstance);

					// When the fourth graph is added, the top bar switches to "deselection" mode;
					// a removal switches it back to "multi".
					if (graphList.size()==MAX_SELECTED_SIGNALS){
						if (topIndicatorBarFragment!=null)
							topIndicatorBarFragment.setSelectionMode("deselection");
					}
					addData(graphInstance);
					signalListForModule.add(signal);
					renderGraph(graphInstance);
				}
			}
		}
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector is created on the first touch, because the context is set only by
		// initChartModule. It handles double taps only.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					super.onDoubleTap(e);
					// A double tap resets the x scale to 1 and sets the window from the oldest
					// graph's x range. For example, minX 0 and maxX 85000 give minTime -85000 and
					// maxTime 85000.
					graphicalView.getGraphDescription().getXDescription().scale=1f;


					GraphInstance aGraphInstance;
					if (graphList.size()>0) {
						aGraphInstance = graphList.values().iterator().next();
						maxTime = Double.valueOf(aGraphInstance.dataSet.getSeriesAt(0).getMaxX()).longValue();
						minTime = Double.valueOf(aGraphInstance.dataSet.getSeriesAt(0).getMinX()).longValue();
						minTime = minTime-maxTime;
						AppLogger.d("NNN ", "onTouch setCurrentMillis: " + currentTime + " minTime: " + String.valueOf(minTime) + " maxTime: " + String.valueOf(maxTime));

					}
					graphicalView.refreshX();
					return true;

				}
			});
		}
		gestureDetector.onTouchEvent(event);

		BottomIndicatorBarFragment bottomIndicatorBarFragment = getBottomIndicatorFragment();

		// Pan and zoom pause playback to seek, so a drag that started during playback restarts it
		// when the finger lifts.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ignorePlayMode = !bottomIndicatorBarFragment.isPlayMode();
		}
		if (event.getAction() == MotionEvent.ACTION_UP &&
				!ignorePlayMode){
			bottomIndicatorBarFragment.play();
		}

		// Returns false so the chart's own touch handling still sees the event and can apply pan
		// and zoom.
		return false;
	}

	// creates the graphical view on first use, otherwise adds the instance's data series to it
	private void renderGraph(final GraphInstance graphInstance) {
		AppLogger.d(TAG, "graphicalView: " + ((graphicalView==null)?"null ":graphicalView));

		if (graphicalView==null) {
			createGraphicalView(context);
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (GraphInstance graphInstance : graphList.values()) {
						renderYLabels(graphInstance);
					}
					chartLayout.addView(graphicalView);
					// The module registers itself for pan, zoom and raw touches only after the
					// view is attached.
					graphicalView.addPanListener(ChartModule.this);
					graphicalView.addZoomListener(ChartModule.this, true, true);
					graphicalView.getTouchListener().onTouchListener = ChartModule.this;
					setTimer();
				}
			});
		}else if (graphInstance!=null){
			addDataSeries(graphInstance);
		}
			// Builds the passed graph's legend. For a newly built view this repeats the loop
			// above, and buildLegend clears its layout first, so the labels are not duplicated.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (graphInstance != null)
						renderYLabels(graphInstance);
				}
			});
	}

	private void renderYLabels(GraphInstance graphInstance) {
		// Position 0, which means no free slot, finds no legend layout, so no labels are drawn;
		// the chart is still refreshed.
		LinearLayout legendLayout = getLegendLayout(graphInstance.getGraphPosition());
		if (legendLayout!=null) {
			AppLogger.d(TAG, "build legend graphPosition: " + graphInstance.getGraphPosition() + " signal: " + graphInstance.getSignal());
			buildLegend(graphInstance.getSignal(), graphInstance.getGraphColor(), graphInstance.getMin(), graphInstance.getMax(), legendLayout);
		}
		TopIndicatorBarFragment topIndicatorBarFragment = getTopIndicatorBarFragment();
		if (topIndicatorBarFragment!=null)
			topIndicatorBarFragment.enableIcons(true);
		graphicalView.refreshAll();
	}

	/**
	 * Finds the view's series by comparing object identity with the graph's first series dataset.
	 * removeGraph calls this before removeData clears that dataset.
	 */
	private void removeDataSeries(GraphInstance aGraphInstance){
		if (graphicalView!=null) {
			GraphDescription graphDescription = graphicalView.getGraphDescription();

			DataSeries remDataSeries = null;
			for (DataSeries dataSeries : graphDescription.getDataSeriesList()) {
				if (dataSeries.dataset==aGraphInstance.getDataSet().getSeriesAt(0).dataset) {
					remDataSeries = dataSeries;
					break;
				}
			}
			if (remDataSeries!=null){
				graphDescription.getDataSeriesList().remove(remDataSeries);
			}
		}
	}

	private void addDataSeries(GraphInstance aGraphInstance){
		// The graph's series renderer joins the shared renderer, so the existing view draws the
		// new series next to the earlier ones.
		this.renderer.addSeriesRenderer(aGraphInstance.getRenderer().getSeriesRendererAt(0));

		//create data series
		XYMultipleSeriesRenderer rendererr = aGraphInstance.renderer;
		XYSeriesRenderer y1Renderer = rendererr.getSeriesRendererAt(0);
		XYSeries xys = aGraphInstance.getDataSet().getSeriesAt(0);
		DataSeries dataSeriesY1 = y1Renderer.dataSeries;
		// Links the view's series and the dataset in both directions, then copies the title,
		// colour and line width into the series description.
		dataSeriesY1.dataset = xys.dataset;
		dataSeriesY1.dataset.dataSeriesRef = dataSeriesY1;
		dataSeriesY1.yDescription.title = xys.getTitle();
		dataSeriesY1.yDescription.chartType = ChartType.LINE;

		dataSeriesY1.yDescription.paint.setColor(y1Renderer.getColor());
		dataSeriesY1.yDescription.titlePaint.setColor(y1Renderer.getColor());

		dataSeriesY1.yDescription.lineWidth = LINE_WIDTH;
		dataSeriesY1.yDescription.barSpacing = rendererr.getBarSpacing();
	}

	/**
	 * Order: detach from the view, clear the data, drop the entry from the map, mark the icon
	 * inactive by its viewId, and empty the legend slot. Only then is the slot freed, so
	 * getGraphPosition is still valid while the legend is cleared.
	 */
	private void removeGraph(final long key) {
		GraphInstance graphInstance = graphList.get(key);
		removeDataSeries(graphInstance);
		removeData(graphInstance);

		graphList.remove(key);

		TopIndicatorBarFragment topIndicatorBarFragment = getTopIndicatorBarFragment();
		topIndicatorBarFragment.setInActiveOverlay(graphInstance.getViewId());

		LinearLayout legendLayout = null;

		int graphPosition = graphInstance.getGraphPosition();
		legendLayout = getLegendLayout(graphPosition);
		if (legendLayout!=null){
			AppLogger.d(TAG, "remove graphPosition: " + graphPosition);
			legendLayout.removeAllViews();
		}
		signalListForModule.remove(graphInstance.getSignal());
		removeGraphSignal(graphInstance);
	}


	/**
	 * Maps slots 1 to 4 to the legend columns. Any other value, including 0 from
	 * getNextFreeGraphPosition when every slot is taken, returns null, and callers then skip the
	 * legend.
	 */
	private LinearLayout getLegendLayout(int graphPosition) {
		LinearLayout layout = null;
		AppLogger.d(TAG, "get Legend graphPosition: " + graphPosition);
		switch (graphPosition) {
		case 1:
			layout = chartLegendFirst;
			break;
		case 2:
			layout = chartLegendSecond;
			break;
		case 3:
			layout = chartLegendThird;
			break;
		case 4:
			layout = chartLegendFourth;
			break;
		}
		return layout;
	}

	private void removeData(final GraphInstance graphInstance) {
		graphInstance.getDataSet().clear();
		graphInstance.getRenderer().removeAllRenderers();

		// The refresh is posted, so the view redraws on the UI thread after the data has been
		// cleared.
		handler.post(new Runnable() {
			@Override
			public void run() {
				graphicalView.refreshAll();
			}
		});
	}


	private void addData(final GraphInstance graphInstance) {
		// Builds the graph's own one-series dataset and renderer, loads the signal's samples, then
		// computes the y-axis range from the loaded values.
		XYSeries series = new XYSeries(graphInstance.getSignal());
		XYSeriesRenderer xyRenderer = new XYSeriesRenderer();

		xyRenderer.setLineWidth(LINE_WIDTH);
		xyRenderer.setColor(graphInstance.getGraphColor());

		// Each graph gets a fresh renderer that carries its own y-axis range; only its series
		// renderer is moved into the shared one.
		XYMultipleSeriesRenderer multipleSeriesRenderer = createRenderer();

		multipleSeriesRenderer.addSeriesRenderer(xyRenderer);
		graphInstance.setRenderer(multipleSeriesRenderer);


		XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
		dataSet.addSeries(series);
		graphInstance.setDataSet(dataSet);

		CacheModule cacheModule = CacheModule.getInstance();
		CCLRecording cclRecording = cacheModule.getCclRecording();

		List<DataObject> signalDataObjects = DataObjDao.getDataObjectsForSignal(CacheModule.getInstance().getCurrentMappingId(), graphInstance.getSignal(), 1, false);

		DataObject lastBrakingPressure = null;
		DataObject lastBoostPressure = null;

		for (DataObject dataObject : signalDataObjects) {

			// Samples stamped after the recording's end (start plus duration) are skipped. The x
			// value is the time since the recording start.
			if (dataObject.getTimestamp() <= cclRecording.getStartTime()+cclRecording.getDuration()) {

				DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties viewProperties = dataObjectUrls.getViewProperties(graphInstance.getSignal());
				if (viewProperties!=null)
					viewUtils.format(viewProperties, dataObject, true);

				long elapsedTime = dataObject.getTimestamp() - cclRecording.getStartTime();
				if (graphInstance.getSignal().equals("BrakingPressure")){
					if (lastBrakingPressure!=null){
						// When a pressure signal has a gap of more than 150 ms, a point holding
						// the previous value is added 100 ms before the new sample, so the line
						// stays flat and then steps instead of sloping. Example: a value of 20 at
						// 1000 followed by 50 at 1400 also adds (1300, 20). The copy is stored in
						// the recording with the matching timestamp.
						if ((dataObject.getTimestamp() - lastBrakingPressure.getTimestamp()) > 150){
							series.add(elapsedTime - 100, lastBrakingPressure.getDoubleValue());
							try {
								DataObject duplicate = lastBrakingPressure.clone();
								duplicate.setTimestamp(cclRecording.getStartTime()+elapsedTime - 100);
								cclRecording.putDataObjectInMap(duplicate);
							} catch (CloneNotSupportedException e) {
								AppLogger.e(TAG, e.getMessage(), e);
							}
						}
					}
					lastBrakingPressure = dataObject;
				}
				if (graphInstance.getSignal().equals("BoostPressure")){
					if (lastBoostPressure!=null){
						if ((dataObject.getTimestamp() - lastBoostPressure.getTimestamp()) > 150){
							series.add(elapsedTime - 100, lastBoostPressure.getDoubleValue());
							try {
								DataObject duplicate = lastBoostPressure.clone();
								duplicate.setTimestamp(cclRecording.getStartTime()+elapsedTime - 100);
								cclRecording.putDataObjectInMap(duplicate);
							} catch (CloneNotSupportedException e) {
								AppLogger.e(TAG, e.getMessage(), e);
							}
						}
					}
					lastBoostPressure = dataObject;
				}
				series.add(elapsedTime, dataObject.getDoubleValue());

			}
		}

		double boundaryMin;
		double boundaryMax;

		boundaryMax = series.getMaxY();
		boundaryMin = series.getMinY();

		// The range is computed only when the series produced finite extremes.
		Double diff = boundaryMin - boundaryMax;
		if ((!diff.isInfinite()) && (!diff.isNaN())) { // an empty series yields an infinite range


			int divisor=1;

			// Boost pressure keeps the min and max passed in by the caller.
			if (graphInstance.getSignal().equals("BoostPressure")){
				boundaryMax=graphInstance.getMax();
				boundaryMin=graphInstance.getMin();
				calculatedMin = boundaryMin;

			}else if (graphInstance.getSignal().equals("BrakingPressure")){
				// Braking pressure starts at 0 with a rounded maximum. Data whose maximum rounds
				// to 0 gives calcMax a result of 0, so the fixed maximum of 70 is used instead.
				boundaryMin = 0.0d;
				boundaryMax = calcMax(boundaryMax,GRID_LINES_COUNT);
				if (boundaryMax==0.0d)
					boundaryMax=70;
				calculatedMin = boundaryMin;


			}else if ((graphInstance.getMax()<15) && (graphInstance.getSignal().equals("LateralAcceleration") || graphInstance.getSignal().equals("LongitudinalAcceleration"))){

				// Acceleration gets a symmetric range built on tenths. Example: min -1.3 and max
				// 0.8 round to -1 and 1. Multiplying by 10 gives 10, calcMax with 4 dots gives 12,
				// and the result is -12 to 12. Dividing by 10 below makes the axis -1.2 to 1.2. If
				// both values round to 0, the configured range is used.
				boundaryMin = Math.round(boundaryMin);
				boundaryMax = Math.round(boundaryMax);

				if (Math.abs(boundaryMin)>Math.abs(boundaryMax)){
					boundaryMax = Math.abs(boundaryMin);
				}
				if ((boundaryMin==0.0) && (boundaryMax==0.0)){
					boundaryMax=graphInstance.getMax();
					boundaryMin=graphInstance.getMin();

					calculatedMin = boundaryMin;

				}else{
					divisor=10;
					boundaryMax = boundaryMax*divisor;
					boundaryMax = calcMax(boundaryMax,4);

					boundaryMin = boundaryMax*-1;
				}

			}else {
				// For other signals, a negative minimum is kept and the rounding is applied to the
				// span. Example: min -20 and max 50 give a span of 70, calcMax gives 72, and the
				// range is -20 to 52. A non-negative minimum becomes 0.
				if (boundaryMin<0){
					boundaryMax = boundaryMax + ((-1*boundaryMin));
				}else {
					boundaryMin = 0;
				}
				boundaryMax = calcMax(boundaryMax, GRID_LINES_COUNT);
				if (boundaryMin<0){
					boundaryMax = boundaryMin + boundaryMax;
				}
			}
			// The divisor is 1 except in the scaled acceleration branch. The graph's min and max
			// are set to the axis range, so the legend labels match the drawn scale.
			multipleSeriesRenderer.setYAxisMin(boundaryMin / divisor);
			multipleSeriesRenderer.setYAxisMax(boundaryMax / divisor);

			graphInstance.setMin(boundaryMin / divisor);
			graphInstance.setMax(boundaryMax / divisor);
		}

	}

	/**
	 * Rounds maxY, then counts up until the value splits into dots minus 1 whole steps. It
	 * requires a step divisible by 10, 15, 5 or 4; otherwise it recurses from the next integer.
	 * Example: 33 with 7 dots gives 36 (step 6, rejected), then 42 (step 7, rejected), then 48
	 * (step 8, accepted). dots must be at least 2. The step is also stored in calculatedMin.
	 */
	private double calcMax(final double maxY, int dots) {
		double factor = 1;
		double newMaxX = Math.round(maxY);
		while (newMaxX % (dots-1) != 0) {
			newMaxX = newMaxX + factor;
		}
		double s = newMaxX / (dots-1);
		calculatedMin = s;
		if ((s % 10 != 0) && (s % 15 != 0) && (s % 5 != 0) && (s % 4 != 0)) {
			newMaxX = calcMax(newMaxX + factor,dots);
		}
		return newMaxX;
	}

	@Override
	public void panApplied() {
		BottomIndicatorBarFragment bottomIndicatorBarFragment = getBottomIndicatorFragment();
		long currentMillis = (long) graphicalView.getGraphDescription().getXDescription().getCurrentXCenter();
		currentMin = (long) graphicalView.getGraphDescription().getXDescription().getCurrentXLeft();
		currentMax = (long) graphicalView.getGraphDescription().getXDescription().getCurrentXRight();
		minTime = currentMin;
		maxTime = currentMax;

		boolean set=false;


		// The centre is clamped to between 0 and 100 ms before the lap's end. For example, with a
		// 60000 ms lap, a centre of 61000 moves to 59900 and the view is recentred to match.
		if (currentMillis<0){
			currentMillis=0;
			set=true;
		}
		if (currentMillis>= bottomIndicatorBarFragment.getLap().getLapTime()){
			currentMillis= bottomIndicatorBarFragment.getLap().getLapTime()-100;
			set=true;
		}
		if (set){
			graphicalView.getGraphDescription().getXDescription().setCurrentXCenter(currentMillis);
			graphicalView.refreshX();
		}

		if ((currentMillis >= 0) && (currentMillis < bottomIndicatorBarFragment.getLap().getLapTime())) {
			// pause is called on both sides of seekTo, then setTimer pushes the new position back
			// into the timers.
			bottomIndicatorBarFragment.pause();
			bottomIndicatorBarFragment.seekTo(currentMillis);
			bottomIndicatorBarFragment.pause();
			setTimer();
		}
	}

	@Override
	public void zoomApplied(ZoomEvent e) {
		currentMin = (long) graphicalView.getGraphDescription().getXDescription().getCurrentXLeft();
		currentMax = (long) graphicalView.getGraphDescription().getXDescription().getCurrentXRight();

		minTime = currentMin;
		maxTime = currentMax;

		long currentMillis = (long) graphicalView.getGraphDescription().getXDescription().getCurrentXCenter();
		BottomIndicatorBarFragment bottomIndicatorBarFragment = getBottomIndicatorFragment();
		AppLogger.d(TAG, "currentTime: " + currentMillis + " " + currentMin + " " + currentMax);
		if ((currentMillis >= 0) && (currentMillis < bottomIndicatorBarFragment.getLap().getLapTime())) {
			bottomIndicatorBarFragment.pause();
			bottomIndicatorBarFragment.seekTo(currentMillis);
			bottomIndicatorBarFragment.pause();
			setTimer();
		}
	}

	@Override
	public void zoomReset() {
	}

	private void generateGridBackground(FrameLayout chartLayout,int yLabelCount,int padding) {
		// Seven lines give six gaps. Example: a height of 600 and padding 0 give a spacing of 100
		// and lines at 0, 100, ... 500, then the last line at 600. With integer division, any
		// remainder is left below the last line.
		yLabelCount = yLabelCount-1;

		// Before layout the size is 0; returning early leaves lineHeightDelta unchanged.
		if (chartLayout.getWidth()==0 || chartLayout.getHeight()==0)
			return;

		Bitmap bitmap = Bitmap.createBitmap(chartLayout.getWidth(), chartLayout.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);

		lineHeightDelta = (chartLayout.getHeight()-(padding*2)) / yLabelCount;

		int y = padding;

		int i;
		for (i = 0; i < yLabelCount; i++) {
			canvas.drawLine(0, y, chartLayout.getWidth(), y, paint);
			y += lineHeightDelta;
		}

		canvas.drawLine(0, y, chartLayout.getWidth(), y, paint);

		chartLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}


	/*
			put legend into chart
		 */
	private void buildLegend(String signal, int color, double minLegend,
							 double maxLegend, LinearLayout legendLayout) {
		// Labels run from the maximum down to the minimum in steps of one sixth of the range, one
		// label per grid line, each lineHeightDelta tall. Example: 0 to 48 gives 48, 40, 32, 24,
		// 16, 8, 0. Values below the minimum are raised back to it.
		Double legendText = maxLegend;
		Double add = (maxLegend - minLegend) / 6;

		// The layout is cleared first, so calling this again for the same slot replaces the labels
		// instead of adding to them.
		legendLayout.removeAllViews();

		for (int i = 0; i < GRID_LINES_COUNT; i++) {
			TextView dataView = new TextView(context);
			dataView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					lineHeightDelta));

			DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties viewProperties = dataObjectUrls.getViewProperties(signal);

			// With view properties, the label is formatted the way that signal's instrument
			// formats values. Otherwise whole numbers lose their decimals and other values show
			// one decimal place.
			if (viewProperties!=null){
				DataObject dataObject = new DataObject(-1L,null,null,legendText.toString(),legendText,null);
				dataView.setText(viewUtils.format(viewProperties, dataObject, false));
			} else {
				if (legendText.longValue()==legendText.doubleValue())
					dataView.setText("" + legendText.longValue());
				else
					dataView.setText(df.format(legendText));
			}
			dataView.setTextColor(color);
			dataView.setTextSize(14);

			dataView.setTypeface(Typeface.DEFAULT_BOLD);

			legendText = legendText - add;
			if (legendText < minLegend)
				legendText = minLegend;
			legendLayout.addView(dataView);
		}
		FontUtils.processViewGroup(legendLayout, context);

	}

	public void setDataObjectUrls(DataObjectMap<String,Integer,BasicInstrumentView> dataObjectUrls) {
		this.dataObjectUrls = dataObjectUrls;
	}

	/**
	 * State of one selected signal: its icon viewId, colour and legend slot, and a dataset and
	 * renderer holding exactly one series. min and max start as the caller's values and are
	 * replaced by addData with the axis range.
	 */
	private class GraphInstance {
		private String signal;
		private int graphColor;
		private XYMultipleSeriesRenderer renderer;
		private XYMultipleSeriesDataset dataSet;
		private int viewId;
		private int graphPosition;
		private double min;
		private double max;


		public void setSignal(String signal) {
			this.signal = signal;
		}
		public String getSignal() {
			return signal;
		}
		public void setGraphColor(int graphColor) {
			this.graphColor = graphColor;
		}
		public int getGraphColor() {
			return graphColor;
		}
		public void setRenderer(XYMultipleSeriesRenderer renderer) {
			this.renderer = renderer;
		}
		public void setDataSet(XYMultipleSeriesDataset dataSet) {
			this.dataSet = dataSet;
		}
		public XYMultipleSeriesDataset getDataSet() {
			return dataSet;
		}
		public XYMultipleSeriesRenderer getRenderer() {
			return renderer;
		}
		public void setViewId(int viewId) {
			this.viewId = viewId;
		}
		public int getViewId() {
			return viewId;
		}
		public void setGraphPosition(int graphPosition) {
			this.graphPosition = graphPosition;
		}
		public int getGraphPosition() {
			return graphPosition;
		}
		public void setMin(double min) {
			this.min = min;
		}
		public double getMin() {
			return min;
		}
		public void setMax(double max) {
			this.max = max;
		}
		public double getMax() {
			return max;
		}

	}

	/**
	 * Cap on graphs shown at once; it equals the number of legend slots that getLegendLayout maps.
	 */
	private static final int MAX_SELECTED_SIGNALS = 4;

	/**
	 * Returns the lowest slot from 1 to 4 not used by any signal, or 0 when every slot is taken.
	 */
	private synchronized int getNextFreeGraphPosition(){
		int freeGraphPosition = 0;
		for (int i=1;i<=MAX_SELECTED_SIGNALS;i++){
			if (!signalPosition.containsValue(i)){
				freeGraphPosition=i;
				break;
			}
		}
		return freeGraphPosition;
	}

	private synchronized void removeGraphSignal(GraphInstance graphInstance){
		String signal = graphInstance.getSignal();

		signalPosition.remove(signal);
	}

	/**
	 * Records the slot on both the instance and the signal map, so removeGraphSignal can free it
	 * by signal name.
	 */
	private synchronized void putGraphSignal(GraphInstance graphInstance){
		String signal = graphInstance.getSignal();
		int freeGraphPosition = getNextFreeGraphPosition();
		graphInstance.setGraphPosition(freeGraphPosition);

		signalPosition.put(signal, freeGraphPosition);
	}

	/**
	 * The renderer hides its own axes, labels and legend; the grid comes from the bitmap in
	 * generateGridBackground and the y labels from buildLegend. The margin colour has alpha 0, so
	 * the grid shows through. Pan and zoom work on the x axis only.
	 */
	private XYMultipleSeriesRenderer createRenderer(){
		XYMultipleSeriesRenderer multipleSeriesRenderer = new XYMultipleSeriesRenderer();
		multipleSeriesRenderer.setMargins(new int[] { 0, 0, 0, 0 });
		multipleSeriesRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00));
		multipleSeriesRenderer.setYLabels(GRID_LINES_COUNT);


		multipleSeriesRenderer.setShowGridX(false);
		multipleSeriesRenderer.setShowLegend(false);
		multipleSeriesRenderer.setShowAxes(false);
		multipleSeriesRenderer.setShowLabels(false);
		multipleSeriesRenderer.setPanEnabled(true, false);
		multipleSeriesRenderer.setZoomEnabled(true, false);
		multipleSeriesRenderer.setPointSize(5);
		return multipleSeriesRenderer;
	}

	//creates the graphical view using compat library
	public GraphicalView createGraphicalView(Context context) {
		// Reuses the shared renderer but clears its series renderers, then refills them and a
		// fresh dataset from graphList in insertion order, so a rebuilt view shows exactly the
		// current graphs.
		if (renderer==null) {
			renderer = createRenderer();
		}

		renderer.graphDescription.gridCountY = GRID_LINES_COUNT;

		XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();

		renderer.removeAllRenderers();

		AppLogger.d(TAG, "createGraphicalView: "+graphList);
		for (Long index : graphList.keySet()) {
			GraphInstance aGraphInstance = graphList.get(index);
			renderer.addSeriesRenderer(aGraphInstance.getRenderer().getSeriesRendererAt(0));
			dataSet.addSeries(aGraphInstance.getDataSet().getSeriesAt(0));
		}
		// One type per possible series, matching MAX_SELECTED_SIGNALS.
		final String[] types = new String[] { "Line", "Line", "Line", "Line" };
		graphicalView = ChartFactory.getCombinedXYChartView(context, dataSet, renderer, types);

		//hide or show some views in graphical view
		GraphDescription graphDescription = graphicalView.getGraphDescription();
		graphDescription.xAxisVisible = false;
		graphDescription.yAxisRightVisible = false;
		graphDescription.yAxisLeftVisible = false;
		graphDescription.yAxisMiddleVisible = false;
		graphDescription.yAxisLeftVisible = false;
		graphDescription.xGridVisible = false;

		graphDescription.bgColor = Color.argb(255,25, 26, 29);
		graphDescription.bgColorG = Color.argb(255,8, 9, 12);

		// The GL view draws only when a render is requested, not continuously.
		graphicalView.setGLRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		return graphicalView;
	}
}
