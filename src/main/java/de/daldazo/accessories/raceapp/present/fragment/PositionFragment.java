/*
 * Shows the car's current position as a single marker on an embedded map view, with a button that
 * moves to the next screen. The fragment subscribes to the "GeoLocation" data object. Each update
 * that arrives while the map is visible is parsed into a LatLng, the map is cleared, a marker is
 * placed at the new point and the camera zooms there. The fragment's create, resume, pause and
 * destroy-view callbacks are passed on to the MapView. The button sends navigation through a
 * holder that keeps only a weak reference to the host activity.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LatLngUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PositionFragment extends CarConnectivityFragment implements
        FragmentNavigationEventSource, View.OnClickListener {
    private static final String TAG = PositionFragment.class.getSimpleName();

    MapView m_mapView;
    ImageButton changeFragment;
    /**
     * Static, so it is shared by every instance; it is only checked for null to decide whether the
     * map must be cleared before a new marker is added.
     */
    private static Marker marker;
    /**
     * Built once with the themed icon and then moved to each new position.
     */
    private MarkerOptions currentPositionMarker = null;
    private final NavigationEventSinkHolder navigator = new NavigationEventSinkHolder();
    /**
     * Fetched lazily from the map view on the first usable update and reset in onPause, so it is
     * fetched again after the fragment resumes.
     */
    private GoogleMap map;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the sink gets null, so navigation clicks are ignored.
        if (activity instanceof FragmentNavigationEventSink)
            setEventSink((FragmentNavigationEventSink) activity);
        else
            setEventSink(null);
    }

    @Override
    public void setEventSink(FragmentNavigationEventSink eventSink) {
        navigator.setEventSink(eventSink);
    }

    @Override
    protected ArrayList<String> getSubscribedDataObjects() {
        ArrayList<String> subscribedObjects = new ArrayList<>();
        // The only subscribed signal; handleDataSubscription compares against the same name.
        subscribedObjects.add("GeoLocation");
        return subscribedObjects;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_position,
                container, false);
        changeFragment = (ImageButton) rootView
                .findViewById(R.id.changeFragment);

        m_mapView = (MapView) rootView.findViewById(R.id.gMapsView);
        MapsInitializer.initialize(getActivity());
        // The saved state is handed to the map view so it can restore itself when the fragment is
        // recreated.
        m_mapView.onCreate(savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLogger.d("LifeCycle", this + " onViewCreated");
        changeFragment.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        m_mapView.onPause();
        map = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        m_mapView.onResume();
    }

    @Override
    public void onDestroyView() {
        // The map view is torn down before the fragment's own view teardown, while its view still
        // exists.
        m_mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the framework's private child fragment manager via reflection.
        try {
            Field mf = Fragment.class.getDeclaredField("mChildFragmentManager");
            mf.setAccessible(true);
            mf.set(this, null);
        } catch (NoSuchFieldException e) {
            // A missing or inaccessible field is only logged as a warning, so detaching still
            // completes.
            AppLogger.w(TAG, e.getMessage(), e);
        } catch (IllegalAccessException e) {
            AppLogger.w(TAG, e.getMessage(), e);
        }
    }

    public void destroyOnFinish() {
    }

    @Override
    public void handleDataSubscription(DataObject dataObject) {
        super.handleDataSubscription(dataObject);
        // Any exception from parsing or map calls is caught and logged below, so a bad update
        // never reaches the caller.
        try {
            // Updates are dropped unless the map view exists and is VISIBLE and the fragment
            // itself is visible, so a hidden fragment does no map work.
            final boolean mapFragmentIsValid = m_mapView != null && m_mapView.getVisibility() == View.VISIBLE && isVisible();
            final boolean isDataObjectValid = dataObject != null;
            // The null check comes first so getUrl is never called on a null object.
            final boolean isInterestedAtIt = isDataObjectValid && dataObject.getUrl().getSignal().equals("GeoLocation");
            if (isInterestedAtIt && mapFragmentIsValid) {
                LatLng newPosition = LatLngUtils.getInstance().parseLatLng(dataObject);
                // A null position leaves the map untouched.
                if (newPosition != null) {
                    if (map==null && m_mapView != null) {
                        // If no map is returned, this update shows nothing and the next update
                        // tries again.
                        map = m_mapView.getMap();
                        if (map != null) {
                            map.getUiSettings().setZoomControlsEnabled(false);
                        }
                    }

                    if (marker!=null && map!=null) {
                        // Clearing removes the previous marker along with anything else drawn on
                        // the map, so one position marker remains after the add below.
                        map.clear();
                    }

                    // The icon is read from the theme attribute icon_position, falling back to
                    // R.drawable.icon_position when the theme does not set it, and the TypedArray
                    // is recycled right away.
                    if (currentPositionMarker == null) {
						/*Reading the icon from the theme attribute*/
                        //TODO: StyleUtils or it will be not a huge overhead to create an instance of TypedArray?
						final TypedArray typedArray = getView().getContext().obtainStyledAttributes(new int[] {R.attr.icon_position});
                        currentPositionMarker = new MarkerOptions();
                        currentPositionMarker.icon(BitmapDescriptorFactory.fromResource(typedArray.getResourceId(0, R.drawable.icon_position)));
						typedArray.recycle();
                    }
                    if (map!=null) {
                        currentPositionMarker.position(newPosition);
                        marker = map.addMarker(currentPositionMarker);
                        // Zooms to level 15 over a 100 ms animation; the null callback means no
                        // completion notice.
                        map.animateCamera(CameraUpdateFactory
                                        .newLatLngZoom(newPosition, 15),
                                100, null);
                    }
                }
            }
        } catch (Throwable t) {
            AppLogger.e(TAG, t.getMessage(), t);
        }
    }

    public static BasicFragment createNewInstance() {
        return new PositionFragment();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.changeFragment) {
            // Does nothing if the sink was null or has already been garbage-collected.
            navigator.navigateForward();
        }
    }
}
