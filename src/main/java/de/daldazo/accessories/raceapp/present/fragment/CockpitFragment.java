/*
 * Shows live car sensor readings on gauge views arranged in three frames (left, center, right).
 * Each incoming DataObject is routed by signal name, either to a gauge through dataObjectUrls and
 * viewUtils or to the acceleration, gear and bar views. Tapping a side frame swaps its gauge with
 * the center one, saves the arrangement to shared preferences and plays a sweep animation. While
 * the sweep runs, readings are dropped. onResume restores the saved arrangement and queues handler
 * messages that replay cached readings on a single-thread executor, which exists from onCreate
 * until onDestroy. The presence of a boost pressure reading decides whether the bar gauge or the
 * oil gauge fills their shared slot.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.module.TimerTaskModule;
import de.daldazo.accessories.raceapp.present.view.AccelerationView;
import de.daldazo.accessories.raceapp.present.view.BarView;
import de.daldazo.accessories.raceapp.present.view.BasicInstrumentView;
import de.daldazo.accessories.raceapp.present.view.CurrentGearView;
import de.daldazo.accessories.raceapp.present.view.KwView;
import de.daldazo.accessories.raceapp.present.view.NmView;
import de.daldazo.accessories.raceapp.present.view.OilView;
import de.daldazo.accessories.raceapp.present.view.TimerView;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.DataObjectMap;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Cockpit Fragment uses the Carconnect Api, provide provision fetching Sensor Values
 * and displaying them in their respective views
 *
 * @see BasicFragment
 */
@SuppressLint("CommitPrefEdits")
public class CockpitFragment extends CarConnectivityFragment implements FragmentNavigationEventSource, IDataSubscription {

	private static final String TAG = CockpitFragment.class.getSimpleName();

    /**
     * Message codes for animHandler, one per case in its handleMessage; they only need to be
     * distinct.
     */
    private static final int INIT_VIEWS = 0xF04E;
    private static final int SHOW_ANIM = 0xE440;
    private static final int ANIM_START = 0xC0FF3;
    private static final int ANIM_STOP = 0xDEAD;
    /**
     * Milliseconds for each half of the sweep: ANIM_START follows after one duration and ANIM_STOP
     * after two, so a full sweep lasts 2000 ms.
     */
    private static final int ANIMATION_DURATION = 1000;

    /**
     * Scale names passed to the instrument views' setScale; handleEnginePower picks one from the
     * engine power reading.
     */
    public static final String LOW = "low";
	public static final String MIDDLE = "middle";
	public static final String HIGH = "high";

	/**
	 * Holds the three instrument positions and the last VIN, written by storeInstrumentPosition
	 * and read by loadInstrumentPosition.
	 */
	private final SharedPreferences settings = RApp.getSettings();
	/**
	 * Used only to offset the lapDiff time in display.
	 */
	private final Random random = new Random();
	private final ViewUtils viewUtils = new ViewUtils();
	/**
	 * Created in onCreate and shut down in onDestroy; initViews returns early once it is shut
	 * down.
	 */
	private ExecutorService executor;
	/**
	 * Set to false by showAnimation and back to true by ANIM_STOP; handleDataSubscription ignores
	 * readings while it is false, so pointers are not moved during a sweep.
	 */
	private boolean animationNotActive = true;
	/**
	 * Without an explicit Looper this handler runs on the looper of the thread that constructs the
	 * fragment. SHOW_ANIM starts the sweep, which posts ANIM_START and ANIM_STOP itself.
	 */
	private final Handler animHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			// Ends the sweep: readings are accepted again, cached values are replayed so the
			// gauges return to current readings, the side frames become clickable, and the
			// orientation lock from showAnimation is released.
			case ANIM_STOP:
				animationNotActive = true;
				initViews();
				if(leftViewChild != null && rightViewChild != null) {
					leftViewChild.setClickable(true);
					rightViewChild.setClickable(true);
				}
                ViewUtils.releaseOrientationLock(getActivity());
                return true;
			case SHOW_ANIM:
				showAnimation();
				return true;
			// Second half of the sweep: the side frames stop taking clicks so no new swap starts,
			// the acceleration bars are zeroed, and the max-to-min animations built by
			// showAnimation are played. Those animation fields are set only in showAnimation, so
			// this case depends on it having run first.
			case ANIM_START:
				if(leftViewChild != null && rightViewChild != null) {
					leftViewChild.setClickable(false);
					rightViewChild.setClickable(false);
				}
				if (accelerationView != null) {
					accelerationView.setAccelerationValue(0);
					accelerationView.setDeAccelerationValue(0);
				}
				if (nmView != null)
					nmView.getPointer().startAnimation(toNmViewAnim);
				if (kwView != null)
					kwView.getPointer().startAnimation(toKwViewAnim);
				if (barView != null)
					barView.getPointer().startAnimation(toBarViewAnim);
				if (oilView != null)
					oilView.getPointer().startAnimation(toOilViewAnim);
				return true;
			case INIT_VIEWS:
				initViews();
				return true;
			default:
				break;
			}
			// Returning false for unknown codes leaves them to Handler.handleMessage.
			return false;
		}
	});

	private View view;

	/**
	 * Set in onCreateView and nulled in onDestroyView, which is why the callbacks check them for
	 * null.
	 */
	NmView nmView;
	KwView kwView;
	OilView oilView;
	BarView barView;
	RelativeLayout mainView;
	FrameLayout leftViewChild;
	FrameLayout rightViewChild;
	FrameLayout centerViewChild;
	AccelerationView accelerationView;
	CurrentGearView currentGearView;
	TimerView lapTimer;
	TimerView lapDiff;
	ImageButton goToGMeterBtn;

	/**
	 * Links signal names to gauge views; built in onViewCreated.
	 */
	private DataObjectMap<String, Integer, BasicInstrumentView> dataObjectUrls;
	/**
	 * Last scale chosen by handleEnginePower; it is kept when a reading is null, and HIGH is used
	 * when none has been chosen.
	 */
	private String scale;
	/**
	 * Return animations built by showAnimation and played by the ANIM_START case.
	 */
	private RotateAnimation toOilViewAnim;
	private RotateAnimation toBarViewAnim;
	private RotateAnimation toKwViewAnim;
	private RotateAnimation toNmViewAnim;

	/**
	 * Holds the navigation sink set in onAttach; the G-meter button navigates forward through it.
	 */
	private final NavigationEventSinkHolder navigator = new NavigationEventSinkHolder();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The sink is set only when the activity implements the interface; otherwise it is set to
		// null, which clears any sink from an earlier attach.
		if (activity instanceof FragmentNavigationEventSink) {
			this.setEventSink((FragmentNavigationEventSink) activity);
		} else {
			this.setEventSink(null);
		}
	}

	@Override
	protected ArrayList<String> getSubscribedDataObjects() {
		ArrayList<String> subscribeDataObjects = new ArrayList<String>();
		subscribeDataObjects.add("PowerOutput");
		subscribeDataObjects.add("EngineTorque");
		subscribeDataObjects.add("BoostPressure");
		subscribeDataObjects.add("OilTemperature");
		subscribeDataObjects.add("BrakingPressure");
		subscribeDataObjects.add("PedalForce");
		// Try get data for these signals
		subscribeDataObjects.add("CurrentGear");
		subscribeDataObjects.add("GearSelection");
		subscribeDataObjects.add("TypeOfDrive");
		subscribeDataObjects.add("EnginePower");
		// Just try to get a reading
		subscribeDataObjects.add("VehicleIdentificationNumber");
		return subscribeDataObjects;
	}

	/**
	 * The pivot is the view's own center (0.5, 0.5). Fill-after keeps the pointer at the end
	 * angle, so the reverse animation starts where the forward one stopped. The pointer argument
	 * is used only to enable its drawing cache.
	 */
	private RotateAnimation getAnimation(ImageView pointer, float fromDeg, float toDeg, int duration) {
		RotateAnimation rAnim = new RotateAnimation(fromDeg, toDeg, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rAnim.setDuration(duration);
		rAnim.setFillAfter(true);
		rAnim.setFillEnabled(true);
		pointer.setDrawingCacheEnabled(true);
		return rAnim;
	}

	private void showAnimation() {
		// All four gauges are required; if any is null the method does nothing and posts no
		// messages.
		if (nmView != null && kwView != null && barView != null && oilView != null) {
            // Orientation stays locked until the ANIM_STOP case releases it.
            ViewUtils.lockOrientation(getActivity());
            animationNotActive = false;

			// For each gauge, the min-to-max animation starts now and the max-to-min animation is
			// stored for ANIM_START.
			ImageView nmViewPointer = nmView.getPointer();
			RotateAnimation fromNmViewAnim = getAnimation(nmViewPointer, nmView.getMin(), nmView.getMax(), ANIMATION_DURATION);
			toNmViewAnim = getAnimation(nmViewPointer, nmView.getMax(), nmView.getMin(), ANIMATION_DURATION);

			ImageView kwViewPointer = kwView.getPointer();
			RotateAnimation fromKwViewAnim = getAnimation(kwViewPointer, kwView.getMin(), kwView.getMax(), ANIMATION_DURATION);
			toKwViewAnim = getAnimation(kwViewPointer, kwView.getMax(), kwView.getMin(), ANIMATION_DURATION);

			ImageView barViewPointer = barView.getPointer();
			RotateAnimation fromBarViewAnim = getAnimation(barViewPointer, barView.getMin(), barView.getMax(), ANIMATION_DURATION);
			toBarViewAnim = getAnimation(barViewPointer, barView.getMax(), barView.getMin(), ANIMATION_DURATION);

			ImageView oilViewPointer = oilView.getPointer();
			RotateAnimation fromOilViewAnim = getAnimation(oilViewPointer, oilView.getMin(), oilView.getMax(), ANIMATION_DURATION);
			toOilViewAnim = getAnimation(oilViewPointer, oilView.getMax(), oilView.getMin(), ANIMATION_DURATION);

			nmViewPointer.startAnimation(fromNmViewAnim);
			kwViewPointer.startAnimation(fromKwViewAnim);
			barViewPointer.startAnimation(fromBarViewAnim);
			oilViewPointer.startAnimation(fromOilViewAnim);

			// Timeline: at 0 ms the pointers sweep up, at 1000 ms ANIM_START sweeps them down, and
			// at 2000 ms ANIM_STOP ends the sweep.
			animHandler.sendEmptyMessageDelayed(ANIM_START, ANIMATION_DURATION);
			animHandler.sendEmptyMessageDelayed(ANIM_STOP, 2 * ANIMATION_DURATION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_cockpit, container, false);
		// Fonts are applied to the whole inflated tree before the views are looked up.
		FontUtils.processViewGroup(view, getActivity());
		leftViewChild = (FrameLayout) view.findViewById(R.id.left_view_child);
		rightViewChild = (FrameLayout) view.findViewById(R.id.right_view_child);
		centerViewChild = (FrameLayout) view.findViewById(R.id.center_view_child);
		mainView = (RelativeLayout) view.findViewById(R.id.rlMain);

		lapTimer = (TimerView) view.findViewById(R.id.lap_timer);
		lapDiff = (TimerView) view.findViewById(R.id.lap_diff);

		accelerationView = (AccelerationView) view.findViewById(R.id.acceleration);

		kwView = (KwView) view.findViewById(R.id.kw);
		nmView = (NmView) view.findViewById(R.id.nm);
		oilView = (OilView) view.findViewById(R.id.oil);
		barView = (BarView) view.findViewById(R.id.bar);
		currentGearView = (CurrentGearView) view.findViewById(R.id.currentGearView);
		
		goToGMeterBtn = (ImageButton) view.findViewById(R.id.imgGoToGMeterBtn);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The double-brace subclass runs these puts when it is constructed, capturing the gauge
		// references already set by onCreateView. Only the four gauge signals are given a view
		// here.
		dataObjectUrls = new DataObjectMap<String, Integer, BasicInstrumentView>() {
			{
				put("PowerOutput", -1, kwView, Integer.class, 0, 1000.0f, "unsigned");
				put("EngineTorque", -1, nmView);
				put("BoostPressure", -1, barView);
				put("OilTemperature", -1, oilView);
				put("BrakingPressure", -1);
				put("PedalForce", -1);
				put("CurrentGear", -1);
				put("GearSelection", -1);
				put("TypeOfDrive", -1);
				put("EnginePower", -1);
			};
		};
		// Swaps the visible left gauge with the center gauge. The frame disables itself until
		// ANIM_STOP re-enables it, so repeated taps during the sweep are ignored. The new layout
		// is saved before the sweep starts.
		leftViewChild.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				leftViewChild.setClickable(false);
				// Swap center and left child
				BasicInstrumentView childLeft = getChild(leftViewChild);
				BasicInstrumentView childCenter = getChild(centerViewChild);
				// Both children are removed before either is added, because a view can have only
				// one parent at a time.
				centerViewChild.removeView(childCenter);
				leftViewChild.removeView(childLeft);
				centerViewChild.addView(childLeft);
				leftViewChild.addView(childCenter);
				storeInstrumentPosition();
				showAnimation();
			}
		});

		// Same swap as the left frame, using the right frame.
		rightViewChild.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rightViewChild.setClickable(false);
                // Swap center and right child
				BasicInstrumentView childRight = getChild(rightViewChild);
				BasicInstrumentView childCenter = getChild(centerViewChild);
				centerViewChild.removeView(childCenter);
				rightViewChild.removeView(childRight);
				centerViewChild.addView(childRight);
				rightViewChild.addView(childCenter);
				storeInstrumentPosition();
				showAnimation();
			}
		});

		goToGMeterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				navigator.navigateForward();
			}
		});
	}

	/**
	 * Looks up the position fragment by its simple class name as tag, calls destroyOnFinish on it,
	 * then removes it. The transaction is committed asynchronously. Called from onResume.
	 */
	private void removeFragmentsFromStack() {
		// remove position fragment
		FragmentManager fm = getActivity().getFragmentManager();
		PositionFragment fragmentPosition = (PositionFragment) fm.findFragmentByTag(PositionFragment.class.getSimpleName());
		if (null != fragmentPosition) {
			fragmentPosition.destroyOnFinish();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.remove(fragmentPosition);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Replays cached values through the same handlers as live readings, on the executor thread.
	 * This is why switchOilInstrument posts its work to the UI thread. A NullPointerException
	 * stops the remaining reads and is only logged.
	 */
	private void initViews() {
		if (executor.isShutdown()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A null result leaves scale unchanged, so the last non-null of the three
					// engine variants decides it.
					DataObject dO = CarConnectManager.getInstance().getCachedDataObject("EnginePower", "Otto");
					handleEnginePower(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("EnginePower", "Diesel");
					handleEnginePower(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("EnginePower", "Electric");
					handleEnginePower(dO);

					dO = CarConnectManager.getInstance().getCachedDataObject("PowerOutput", null);
					handleDataSubscription(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("EngineTorque", null);
					handleDataSubscription(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("OilTemperature", null);
					handleDataSubscription(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("CurrentGear", null);
					handleDataSubscription(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("GearSelection", null);
					handleDataSubscription(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("BoostPressure", null);
					handleDataSubscription(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("PedalForce", null);
					handleDataSubscription(dO);
					dO = CarConnectManager.getInstance().getCachedDataObject("BrakingPressure", null);
					handleDataSubscription(dO);
				} catch (NullPointerException e) {
                    AppLogger.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Saves the simple class name of each frame's visible gauge, or an empty string when a frame
	 * is empty or holds an unknown view. The cached VIN is saved with them so
	 * loadInstrumentPosition can detect another vehicle. commit writes synchronously.
	 */
	private void storeInstrumentPosition() {
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("InstrumentPositionCenter", getInstrumentName(getChild(centerViewChild)));
		edit.putString("InstrumentPositionLeft", getInstrumentName(getChild(leftViewChild)));
		edit.putString("InstrumentPositionRight", getInstrumentName(getChild(rightViewChild)));

		DataObject vinObject = carConnectManager.getCachedDataObject("VehicleIdentificationNumber", null);
		if (vinObject != null) {
			AppLogger.d(TAG, String.format("Storing VIN %s", vinObject.getStringValue()));
			edit.putString("vin", vinObject.getStringValue());
		} else {
			AppLogger.d(TAG, "VIN is null, not storing");
		}
		edit.commit();
	}

	/**
	 * The defaults are the names of the gauges currently in the frames, so with nothing stored the
	 * inflated layout is kept. With switchOilInstrument true, a stored oil slot gets the bar gauge
	 * and the result is saved.
	 */
	private void loadInstrumentPosition(boolean switchOilInstrument) {
		String center = settings.getString("InstrumentPositionCenter", getInstrumentName(getChild(centerViewChild)));
		String left = settings.getString("InstrumentPositionLeft", getInstrumentName(getChild(leftViewChild)));
		String right = settings.getString("InstrumentPositionRight", getInstrumentName(getChild(rightViewChild)));
		String vin = settings.getString("vin", "unknown");
		if (center != null && left != null && right != null) {
			if (centerViewChild != null) {
				// Every frame is emptied before any is filled, since a gauge may move to a
				// different frame and must be detached first.
				centerViewChild.removeAllViews();
			}
			if (leftViewChild != null) {
				leftViewChild.removeAllViews();
			}
			if (rightViewChild != null) {
				rightViewChild.removeAllViews();
			}

			if (centerViewChild != null) {
				BasicInstrumentView centerInstrument = getInstrument(center, switchOilInstrument);
				centerViewChild.addView(centerInstrument);
			}

			if (leftViewChild != null) {
				BasicInstrumentView leftInstrument = getInstrument(left, switchOilInstrument);
				leftViewChild.addView(leftInstrument);
			}

			if (rightViewChild != null) {
				BasicInstrumentView rightInstrument = getInstrument(right, switchOilInstrument);
				rightViewChild.addView(rightInstrument);
			}

			DataObject vinObject = carConnectManager.getCachedDataObject("VehicleIdentificationNumber", null);
			DataObject boostPressureObject = carConnectManager.getCachedDataObject("BoostPressure", null);
			// Switch in the Oil Instrument instead of the visible Bar Instrument if
			// the cached VIN differs from the stored one, or if no BoostPressure
			// reading is cached.
			AppLogger.d(TAG, String.format("VIN = %s", vinObject == null ? "NULL" : vinObject.getStringValue()));
			// Example: with no VIN stored, vin is "unknown"; once a VIN is cached it differs, so a
			// visible bar gauge is replaced by the oil gauge. A missing BoostPressure reading has
			// the same effect.
			if (((vinObject != null && !vin.equals(vinObject.getStringValue())) || boostPressureObject == null) && (barView != null && barView.getVisibility() == View.VISIBLE)) {
				FrameLayout oldLayout = null;
				// The stored names were written with getSimpleName, so comparing against it finds
				// the frame that holds the bar gauge.
				if (left.equals(BarView.class.getSimpleName())) {
					oldLayout = leftViewChild;
				} else if (right.equals(BarView.class.getSimpleName())) {
					oldLayout = rightViewChild;
				} else if (center.equals(BarView.class.getSimpleName())) {
					oldLayout = centerViewChild;
				}
				if (oldLayout != null && barView != null && oilView != null) {
					oldLayout.removeAllViews();
					barView.setVisibility(View.GONE);
					oilView.setVisibility(View.VISIBLE);
					oldLayout.addView(oilView);
				}
			}
		}
		// After a forced switch to the bar gauge, the new arrangement is saved.
		if (switchOilInstrument)
			storeInstrumentPosition();
	}

	/**
	 * Maps a gauge to the name used in preferences. An empty string later makes getInstrument
	 * return null.
	 */
	private String getInstrumentName(View v) {
		if (v != null) {
			if (v instanceof NmView) {
				return NmView.class.getSimpleName();
			}
			if (v instanceof KwView) {
				return KwView.class.getSimpleName();
			}
			if (v instanceof BarView) {
				return BarView.class.getSimpleName();
			}
			if (v instanceof OilView) {
				return OilView.class.getSimpleName();
			}
		}
		// store empty string if v is null or no known instrument
		return "";
	}

	/**
	 * The bar and oil gauges share one slot: choosing one sets the other GONE. With
	 * switchOilInstrument true, a stored OilView yields the bar gauge. Unknown names, including
	 * the empty string, give null.
	 */
	private BasicInstrumentView getInstrument(String name, boolean switchOilInstrument) {
		BasicInstrumentView view = null;
		if (name.equals(NmView.class.getSimpleName())) {
			view = this.nmView;
		} else if (name.equals(KwView.class.getSimpleName())) {
			view = this.kwView;
		} else if (name.equals(BarView.class.getSimpleName())) {
			barView.setVisibility(View.VISIBLE);
			oilView.setVisibility(View.GONE);
			view = this.barView;
		} else if (name.equals(OilView.class.getSimpleName())) {
			if (switchOilInstrument) {
				barView.setVisibility(View.VISIBLE);
				oilView.setVisibility(View.GONE);
				view = this.barView;
			} else {
				view = this.oilView;
			}
		}
		return view;
	}

	/**
	 * Returns the first VISIBLE child. If none is visible it returns the child at index 0, which
	 * is null for an empty frame. The cast assumes frames hold only instrument views.
	 */
	private BasicInstrumentView getChild(FrameLayout f) {
		if (f != null) {
			for (int i = 0; i < f.getChildCount(); i++) {
				View view = f.getChildAt(i);
				if (view.getVisibility() == View.VISIBLE) {
					return (BasicInstrumentView) view;
				}
			}
			return (BasicInstrumentView) f.getChildAt(0);
		} else {
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// HIGH is the starting scale until handleEnginePower picks another.
		setScale(HIGH);

		removeFragmentsFromStack();
		loadInstrumentPosition(false);

		accelerationView.setDeAccelerationValue(0);
		accelerationView.setAccelerationValue(0);

		// Starts the sweep 500 ms after resume, once loadInstrumentPosition has placed the gauges.
		animHandler.sendEmptyMessageDelayed(SHOW_ANIM, 500);
		animHandler.sendEmptyMessageAtTime(INIT_VIEWS, 1000);

		new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						nmView.testUi();
						barView.testUi();
						kwView.testUi();
						oilView.testUi();
						accelerationView.testUi(CockpitFragment.this);
					}
				});
			}
		};
	}

	@Override
	public void handleDataSubscription(final DataObject dataObject) {
		super.handleDataSubscription(dataObject);
		if (isDataObjectValid && animationNotActive) {

			// A positive boost pressure while the bar gauge is hidden rebuilds the layout with the
			// bar gauge in place of the oil gauge.
			if (dataObject.getUrl().getSignal().equals("BoostPressure") && dataObject.getDoubleValue() > 0) {
				if (barView != null && (barView.getVisibility() == View.GONE)) {
					switchOilInstrument();
				}
			}

			// Signals with view properties go to viewUtils.display; the others are matched by name
			// below. BrakingPressure is truncated to an int, while PedalForce is passed as a
			// float.
			final DataObjectMap<String, Integer, BasicInstrumentView>.ViewProperties viewProperties = dataObjectUrls.getViewProperties(dataObject.getUrl().getSignal());
			if (viewProperties != null) {
				viewUtils.display(viewProperties, dataObject);
			} else if (dataObject.getUrl().getSignal().equals("BrakingPressure")) {
				if (accelerationView != null) {
					accelerationView.setDeAccelerationValue(dataObject.getDoubleValue().intValue());
				}
			} else if (dataObject.getUrl().getSignal().equals("PedalForce")) {
				if (accelerationView != null) {
					accelerationView.setAccelerationValue(dataObject.getDoubleValue().floatValue());
				}
			} else if (dataObject.getUrl().getSignal().equals("EnginePower")) {
				handleEnginePower(dataObject);
			} else if (dataObject.getUrl().getSignal().equals("GearSelection")) {
				if (currentGearView != null) {
					currentGearView.setGearSelection(dataObject.getStringValue());
				}
			} else if (dataObject.getUrl().getSignal().equals("CurrentGear")) {
				if (currentGearView != null) {
					currentGearView.setCurrentGear(dataObject.getStringValue());
				}
			} else if (dataObject.getUrl().getSignal().equals("VehicleIdentificationNumber")) {
				// The VIN is handed to the bar gauge, which then recomputes its display scale.
				AppLogger.d(TAG, String.format("Received VIN %s", dataObject.getStringValue()));
				if (barView != null) {
					barView.receivedVin(dataObject.getStringValue());
					barView.setDisplayScale();
				}
			}
		}
	}

	/**
	 * Posts to the UI thread because handleDataSubscription can run on the executor thread.
	 * Nothing happens when the fragment has no activity.
	 */
	private void switchOilInstrument() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadInstrumentPosition(true);
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		if (nmView != null) {
			nmView.destroy();
		}
		if (kwView != null) {
			kwView.destroy();
		}
		if (oilView != null) {
			oilView.destroy();
		}
		if (barView != null) {
			barView.destroy();
		}
		if (accelerationView != null) {
			accelerationView.destroy();
		}
		if (currentGearView != null) {
			currentGearView.destroy();
		}
		if (lapDiff != null) {
			lapDiff.destroy();
		}
		if (lapTimer != null) {
			lapTimer.destroy();
		}
		if (centerViewChild != null) {
			centerViewChild.removeAllViews();
		}
		if (leftViewChild != null) {
			leftViewChild.removeAllViews();
		}
		if (rightViewChild != null) {
			rightViewChild.removeAllViews();
		}
		if (mainView != null) {
			mainView.removeAllViews();
		}
		nmView = null;
		kwView = null;
		oilView = null;
		barView = null;
		centerViewChild = null;
		leftViewChild = null;
		rightViewChild = null;
		mainView = null;
		view = null;
		currentGearView = null;
		lapTimer = null;
		lapDiff = null;
		
		TimerTaskModule.getLapTimerTask().pause();
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dashboard pager re-adds this same instance after dropping it, so every creation gets
		// a new executor, which onDestroy shuts down.
		executor = Executors.newFixedThreadPool(1);
	}

	@Override
	public void onDestroy() {
		// shutdown still runs any task already queued. Later initViews calls see isShutdown and
		// return instead of submitting.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public void display(final long currentMillis, boolean testInstrument) {
		// lapDiff shows currentMillis plus a random 0 to 1999 ms.
		lapTimer.setTime(currentMillis);
		lapDiff.setTime(random.nextInt(2000) + currentMillis);
	}

	/**
	 * Examples: 60000 gives LOW; 77000 gives LOW because the first branch matches first; 100000
	 * gives MIDDLE; 200000 gives HIGH. Zero, negative values and a null object keep the previous
	 * scale. The chosen scale is then applied to the gauges.
	 */
	private void handleEnginePower(DataObject enginePower) {
		if (enginePower != null) {
			Double maxPower = enginePower.getDoubleValue();
			if (maxPower > 0 && maxPower <= 77000) {
				this.scale = LOW;
			} else if (maxPower >= 77000 && maxPower <= 147000) {
				this.scale = MIDDLE;
			} else if (maxPower >= 147001) {
				this.scale = HIGH;
			}
		}
		if (this.scale == null || this.scale.length() == 0) {
			this.scale = HIGH;
		}
		setScale(this.scale);
	}

	/**
	 * Applies the scale to the child at index 0 of each frame. After loadInstrumentPosition or a
	 * swap, that is each frame's only child.
	 */
	void setScale(String scale) {
		if (leftViewChild != null && leftViewChild.getChildAt(0) != null) {
			((BasicInstrumentView) leftViewChild.getChildAt(0)).setScale(scale);
		}
		if (rightViewChild != null && rightViewChild.getChildAt(0) != null) {
			((BasicInstrumentView) rightViewChild.getChildAt(0)).setScale(scale);
		}
		if (centerViewChild != null && centerViewChild.getChildAt(0) != null) {
			((BasicInstrumentView) centerViewChild.getChildAt(0)).setScale(scale);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Sets the framework Fragment's private mChildFragmentManager field to null by reflection
		// after detach. If the field is missing or inaccessible, only a warning is logged.
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
            AppLogger.w(TAG, e.getMessage(), e);
		} catch (IllegalAccessException e) {
            AppLogger.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Factory that returns a new cockpit typed as BasicFragment.
	 */
	public static BasicFragment createNewInstance() {
		return new CockpitFragment();
	}

    /**
     * Cleans up the acceleration view
     */
    public void clear() {
        if (this.accelerationView != null) {
            this.accelerationView.cleanUp();
        }
    }

	@Override
	public void setEventSink(FragmentNavigationEventSink eventSink) {
		// Forwards the sink to navigator, which the G-meter button uses.
		this.navigator.setEventSink(eventSink);
	}

}
