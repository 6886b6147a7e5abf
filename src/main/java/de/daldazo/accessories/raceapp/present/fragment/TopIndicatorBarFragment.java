package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.module.ChartModule;
import de.daldazo.accessories.raceapp.module.MapModule;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.OverlayMap;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Fragment with the TopIndicatorBar on the UI
 */
public class TopIndicatorBarFragment extends Fragment implements View.OnClickListener
{
	
	/** Max Boost value scale 2.5bar */
	public static final double MAX_BOOST_BAR = 2.5;
	/** Max Boost value scale 4.0bar */
	public static final double MAX_BOOST_BAR_HIGH = 4.0;
	/** Max Boost value scale 40psi */
	public static final double MAX_BOOST_PSI = 40;
	/** Max Boost value scale 60psi */
	public static final double MAX_BOOST_PSI_HIGH = 60;
	/** Max Speed value scale 270km/h */
	public static final int MAX_SPEED_KMH = 270;
	/** Max Speed value scale 170mph */
	public static final int MAX_SPEED_MPH = 170;
	/** Max BrakingForce value scale 160bar */
	public static final int MAX_BRAKING_FORCE_BAR = 160;
	/** Max BrakingForce value scale 1300psi */
	public static final int MAX_BRAKING_FORCE_PSI = 1300;
	
	/** Deselection behavior for the TopBar **/
	public static final String DESELECTION_CHOICE = "deselection";
	/** Singleselection behavior for the TopBar **/
	public static final String SINGLE_CHOICE = "single";
	/** Multiselection behavior for the TopBar **/
	public static final String MULTI_CHOICE = "multi";
	/** No selection behavior for the TopBar **/
	public static final String NONE_CHOICE = "none";
	
	/** App settings */
	private final SharedPreferences settings = RApp.getSettings();
	
	/** View for Vehicle Speed */
	TextView vehicleSpeedView;
	/** View for Lateral Acceleration */
	TextView lateralAccelerationView;
	/** View for Longitudinal Acceleration */
	TextView longitudinalAccelerationView;
	/** View for Engine Torque */
	TextView engineTorqueView;
	/** View for Braking Pressure */
	TextView brakingPressureView;
	/** View for Boost Pressure */
	TextView boostPressure;
	
	/** Units for Vehicle Speed */
	TextView vehicleSpeedUnitView;
	/** Units for Boost Pressure */
	TextView boostPressureUnitView;
	/** Units for Braking Pressure */
	TextView brakingPressureUnitView;
	
	/** Units for isMetric value **/
	boolean isMetricValue;
	
	/** Layout for Vehicle Speed */
	LinearLayout iconSpeedLayout;
	/** Layout for Lateral Acceleration */
	LinearLayout lateralAccelerationLayout;
	/** Layout for Longitudinal Acceleration */
	LinearLayout longitudinalAccelerationLayout;
	/** Layout for Engine Torque */
	LinearLayout torqueLayout;
	/** Layout for Braking Pressure */
	LinearLayout brakingForceLayout;
	/** Layout for Boost Pressure */
	LinearLayout boostLayout;
	
	/** View of this class **/
	private View view;
	
	/** Logger Tag */
	private static final String TAG = TopIndicatorBarFragment.class.getSimpleName();
	
	/** Bottom bar to set modes **/
	private BottomIndicatorBarFragment bottomIndicatorBarFragment;
	
	/** Map Module of application **/
	private MapModule mapModule;
	
	/** Chart Module of application **/
	private ChartModule chartModule;

    /** Map contains all overlays which can be used in connection with map or chart.**/
   private static OverlayMap overlayMap = new OverlayMap()
    {
        {
            // Entries are view id, signal name, scale min, scale max and graph colour. Only the
            // speed entry carries the extra "default" argument.
            put(R.id.icon_speed, "DisplayedVehicleSpeed", 0, MAX_SPEED_KMH,
                RApp.getInstance().getResources().getColor(R.color.diagram1), "default");
            // The lateral scale is symmetric (-12..12), while longitudinal (-12..6) allows
            // stronger braking than acceleration.
            put(R.id.lateral_acceleration, "LateralAcceleration", -12, 12,
                RApp.getInstance().getResources().getColor(R.color.diagram2));
            put(R.id.longitudinal_acceleration, "LongitudinalAcceleration", -12, 6,
                RApp.getInstance().getResources().getColor(R.color.diagram3));
            put(R.id.torque, "EngineTorque", 0, 380,
                RApp.getInstance().getResources().getColor(R.color.diagram4));
            put(R.id.braking_force, "BrakingPressure", 0, MAX_BRAKING_FORCE_BAR,
                RApp.getInstance().getResources().getColor(R.color.diagram5));
            put(R.id.boost, "BoostPressure", 0, MAX_BOOST_BAR,
                RApp.getInstance().getResources().getColor(R.color.diagram6));
        }

    };

    /** Active overlay **/
    private String activeOverlay;

    /** Last selection view*/
    private View lastView;

    /** activ signals in mode switch*/
    private ArrayList<String> activeSignals;

	/** Context of Activitiy */
	private Activity context;
	
	/** Selection Mode behavior **/
	private String selectionMode = SINGLE_CHOICE;

	private boolean speedIcon;
	
	/**
	 * Inflates the layout and binds its views
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_top_indicator_bar, container, false);

		vehicleSpeedView = (TextView) view.findViewById(R.id.vehicleSpeed);
		lateralAccelerationView = (TextView) view.findViewById(R.id.lateralAcceleration);
		longitudinalAccelerationView = (TextView) view.findViewById(R.id.longitudinalAcceleration);
		engineTorqueView = (TextView) view.findViewById(R.id.engineTorque);
		brakingPressureView = (TextView) view.findViewById(R.id.brakingPressure);
		boostPressure = (TextView) view.findViewById(R.id.boostPressure);

		iconSpeedLayout = (LinearLayout) view.findViewById(R.id.icon_speed);
		lateralAccelerationLayout = (LinearLayout) view.findViewById(R.id.lateral_acceleration);
		longitudinalAccelerationLayout = (LinearLayout) view.findViewById(R.id.longitudinal_acceleration);
		torqueLayout = (LinearLayout) view.findViewById(R.id.torque);
		brakingForceLayout = (LinearLayout) view.findViewById(R.id.braking_force);
		boostLayout = (LinearLayout) view.findViewById(R.id.boost);

		vehicleSpeedUnitView = (TextView) view.findViewById(R.id.vehicleSpeedUnit);
		boostPressureUnitView = (TextView) view.findViewById(R.id.boostPressureUnit);
		brakingPressureUnitView = (TextView) view.findViewById(R.id.brakingPressureUnit);

		FontUtils.processViewGroup(view, getActivity());

		context = getActivity();

		return view;
	}
	
	/**
	 * Generate Icons
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Kept before super so setActiveOverlay and setActiveSignals can look up the icon views
		// through it.
		this.view = view;
		super.onViewCreated(view, savedInstanceState);
		// generating stateselector for ImageViews
		ViewUtils.generateStateSelector(iconSpeedLayout.getChildAt(0), "image");
		ViewUtils.generateStateSelector(lateralAccelerationLayout.getChildAt(0), "image");
		ViewUtils.generateStateSelector(longitudinalAccelerationLayout.getChildAt(0), "image");
		ViewUtils.generateStateSelector(torqueLayout.getChildAt(0), "image");
		ViewUtils.generateStateSelector(brakingForceLayout.getChildAt(0), "image");
		ViewUtils.generateStateSelector(boostLayout.getChildAt(0), "image");

		iconSpeedLayout.setOnClickListener(this);
		lateralAccelerationLayout.setOnClickListener(this);
		longitudinalAccelerationLayout.setOnClickListener(this);
		longitudinalAccelerationLayout.setOnClickListener(this);
		torqueLayout.setOnClickListener(this);
		brakingForceLayout.setOnClickListener(this);
		boostLayout.setOnClickListener(this);
		
		// A missing setting counts as metric. The unit sets the shared scale maxima.
		isMetricValue = settings.getBoolean("isMetric", true);
		adjustScalaForCurrentUnit();
		
		// Icons start disabled and only accept clicks once a caller enables them.
		enableIcons(false);
	}

    /**
     * Adjust scala values corresponding to metric or imperial values
     */
    private void adjustScalaForCurrentUnit()
    {
        // overlayMap is static, so these maxima are set again for every instance of this
        // fragment.
        if (!isMetricValue)
        {
            overlayMap.get(R.id.icon_speed).setMax(MAX_SPEED_MPH);
            overlayMap.get(R.id.braking_force).setMax(MAX_BRAKING_FORCE_PSI);
            overlayMap.get(R.id.boost).setMax(MAX_BOOST_PSI);
        }
        else
        {
            overlayMap.get(R.id.icon_speed).setMax(MAX_SPEED_KMH);
            overlayMap.get(R.id.braking_force).setMax(MAX_BRAKING_FORCE_BAR);
            overlayMap.get(R.id.boost).setMax(MAX_BOOST_BAR);
        }
    }

	/**
	 * Returns instance of this class
	 * 
	 * @return
	 */
	public static TopIndicatorBarFragment getInstance() {
		return new TopIndicatorBarFragment();
	}

	/**
	 * Gets the view for value of Vehicle Speed
	 * 
	 * @return View
	 */
	public TextView getVehicleSpeedView() {
		return vehicleSpeedView;
	}

	/**
	 * Gets the view for value of Lateral Acceleration
	 * 
	 * @return View
	 */
	public TextView getLateralAccelerationView() {
		return lateralAccelerationView;
	}

	/**
	 * Gets the view for value of Longitudinal Acceleration
	 * 
	 * @return View
	 */
	public TextView getLongitudinalAccelerationView() {
		return longitudinalAccelerationView;
	}

	/**
	 * Gets the view for value of Engine Torque
	 * 
	 * @return View
	 */
	public TextView getEngineTorqueView() {
		return engineTorqueView;
	}

	/**
	 * Gets the view for value of Braking Pressure
	 * 
	 * @return View
	 */
	public TextView getBrakingPressureView() {
		return brakingPressureView;
	}

	/**
	 * Gets the view for value of Boost Pressure
	 * 
	 * @return View
	 */
	public TextView getBoostPressure() {
		return boostPressure;
	}

	/**
	 * Gets the view for unit of Boost Pressure
	 * 
	 * @return View
	 */
	public TextView getBoostPressureUnitView() {
		return boostPressureUnitView;
	}

	/**
	 * Gets the view for unit of Vehicle Speed
	 * 
	 * @return View
	 */
	public TextView getVehicleSpeedUnitView() {
		return vehicleSpeedUnitView;
	}

	/**
	 * Gets the view for unit of Braking Pressure
	 * 
	 * @return View
	 */
	public TextView getBrakingPressureUnitView() {
		return brakingPressureUnitView;
	}

	/**
	 * Triggers onClick-Events
	 */
	@Override
	public void onClick(View view) {
		setActiveOverlay(view.getId());
	}

	/**
	 * Method to set given MapModule
	 * 
	 * @param mapModule
	 */
	public void setMapModule(MapModule mapModule) {
		this.mapModule = mapModule;
	}

	public MapModule getMapModule() {
		return mapModule;
	}

	/**
	 * Method to set given ChartModule
	 * 
	 * @param chartModule
	 */
	public void setChartModule(ChartModule chartModule) {
		this.chartModule = chartModule;
	}

	/**
	 * enable clickable topIndicatorBar
	 * 
	 */
	public void enableIcons(boolean enable) {
        // Called before onCreateView has bound the layouts, this does nothing instead of throwing.
        if (iconSpeedLayout != null && lateralAccelerationLayout != null && longitudinalAccelerationLayout != null
                && torqueLayout != null && brakingForceLayout != null && boostLayout != null) {
            iconSpeedLayout.setEnabled(enable);
            lateralAccelerationLayout.setEnabled(enable);
            longitudinalAccelerationLayout.setEnabled(enable);
            torqueLayout.setEnabled(enable);
            brakingForceLayout.setEnabled(enable);
            boostLayout.setEnabled(enable);
		}
	}

    /**
     * @return the activeOverlay
     */
    public int getActiveOverlay() {
        // -1 means no icon has been selected yet.
        return lastView == null ? -1 : lastView.getId();
    }

    /**
     * Method to set given active overlay
     * 
     * @param viewId
     */
    public void setActiveOverlay(final int viewId) {
        // Prüfen ob selectionmode deselektiert das view bereits selektiert wurde
        if (selectionMode.equals(DESELECTION_CHOICE)) {
            // In deselection mode a click only goes on when its icon is already activated.
            // Otherwise nothing changes and nothing is rendered.
            View viewById = view.findViewById(viewId);
            if (!viewById.isActivated()) {
                return;
            }
        }
		if (context != null) {
			// Activation state is changed on the UI thread. The rendering below runs on the
			// calling thread right after the post, so it does not wait for this block.
			context.runOnUiThread(new Runnable() {
				public void run() {
                    // In multi choice, once the chart holds 4 signals the clicked icon is not
                    // activated. The rendering below still runs for it.
                    if (lastView != null && selectionMode.equals(SINGLE_CHOICE)) {
                        // only de-select last active view in case of singleselection
                        lastView.setActivated(false);
                    }
                    // in case of multiselection and 4 selected vals
                    if (!(selectionMode.equals(MULTI_CHOICE) && (chartModule.getSignalListForModule().size() == 4))) {
                        // Other Cases select this view
                        View viewById = view.findViewById(viewId);
                        viewById.setActivated(true);
                        lastView = viewById;
                    }
                }
			});
            // Ids without an overlay entry only change activation and render nothing.
            OverlayMap.Overlay overlay = overlayMap.get(viewId);
            if (overlay != null) {
                // Requires initBottomIndicatorBarFragment to have run. Without it, nothing is
                // rendered.
                if (bottomIndicatorBarFragment != null && bottomIndicatorBarFragment.getCurrentModule() != null) {
                    if (bottomIndicatorBarFragment.getCurrentModule().equals("Map")) {
                        // The map path and the bottom bar scale get the same min and max, so the
                        // colour legend matches the path.
                        mapModule.renderPath(overlay.getSignal(), overlay.getMin(), overlay.getMax());
                        bottomIndicatorBarFragment.setScaleMinMax(overlay.getMin(), overlay.getMax());
                    }

                    if (bottomIndicatorBarFragment.getCurrentModule().equals("Chart")) {
                        chartModule.renderGraph(viewId, overlay.getSignal(), overlay.getMin(), overlay.getMax(),
                            overlay.getGraphColor());
					}
				}
			}
		}
	}
	
	/**
     * Method to set given in active overlay
     * 
     * @param viewId
     */
	public void setInActiveOverlay(final int viewId)
	{
		if (context != null)
		{
			context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					View viewById = view.findViewById(viewId);
					viewById.setActivated(false);
				}
			});
		}
	}

    /**
     * Gets the default overlay.
     * 
     * @return OverlayMap.Overlay
     *         Overlay
     */
    public OverlayMap.Overlay getDefaultOverlay() {
        return overlayMap.getDefaultOverlay();
    }

    /**
     * Activates the default overlay.
     */
    public void activeDefaultOverlay() {
        OverlayMap.Overlay overlay = getDefaultOverlay();
        if (overlay != null) {
            setActiveOverlay(overlay.getViewId());

        }
    }

    /**
     * Looks up the bottomIndicatorBarFragment.
     */
    public void initBottomIndicatorBarFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // Only finds the bottom bar once it is attached under R.id.bottom_indicator_bar. Otherwise
        // the field becomes null.
        this.bottomIndicatorBarFragment = (BottomIndicatorBarFragment)fragmentManager.findFragmentById(R.id.bottom_indicator_bar);

    }
    
    public void setSelectionMode(String selectionMode)
	{
		this.selectionMode = selectionMode;
	}

    /**
     * @param activeSignals
     *            the activeSignals to set
     * @param initFragmentView
     */
    public void setActiveSignals(ArrayList<String> activeSignals, boolean initFragmentView) {
        // All icons are cleared first, so only the signals in the list end up activated.
        iconSpeedLayout.setActivated(false);
        lateralAccelerationLayout.setActivated(false);
        longitudinalAccelerationLayout.setActivated(false);
        torqueLayout.setActivated(false);
        brakingForceLayout.setActivated(false);
        boostLayout.setActivated(false);

        if (activeSignals != null) {
            try {
                // iterate displayed signals
                for (String activeSignal : activeSignals) {
                    // iterate all top bar views
                    for (OverlayMap.Overlay overlay : overlayMap.values()) {
                        if (overlay.getSignal().equals(activeSignal)) {
                            // check if view init should be done (fragment init case)
                            if (initFragmentView) {
                                // With initFragmentView the full selection path runs, which also
                                // renders. Otherwise only the icon state and lastView change.
                                setActiveOverlay(overlay.getViewId());

                            }
                            // do only activate top bar view
                            else {
                                View viewById = view.findViewById(overlay.getViewId());
                                viewById.setActivated(true);
                                lastView = viewById;
                            }
                        }
                    }
                }
            }
            catch (ConcurrentModificationException e) {
                // If the list changes during iteration, the remaining signals are skipped and the
                // icons stay partly set.
                AppLogger.w(TAG, e.getMessage(), e);
            }
        }
    }
    
    public void setMaxBoost(double maximumBoostValueOfLap)
    {
    	// The threshold is always MAX_BOOST_BAR whatever the unit. 2.0 gives 2.5 bar or 40 psi,
    	// and 3.1 gives 4.0 bar or 60 psi.
    	if(maximumBoostValueOfLap <= MAX_BOOST_BAR)
    	{
    		if(isMetricValue)
    		{
    		overlayMap.setMaximum(R.id.boost, MAX_BOOST_BAR);
    		}
    		else
    		{
    		overlayMap.setMaximum(R.id.boost, MAX_BOOST_PSI);
    		}
    	}
    	else
    	{
    		if(isMetricValue)
    		{
    		overlayMap.setMaximum(R.id.boost, MAX_BOOST_BAR_HIGH);
    		}
    		else
    		{
    		overlayMap.setMaximum(R.id.boost, MAX_BOOST_PSI_HIGH);
    		}
    	}
    }
}
