/*
 * Base for fragments that receive live car data. When the view is created, it subscribes one
 * handler built on the main looper to CarConnectManager for every signal name the subclass
 * returns. In onDestroyView it unsubscribes the same names before the view goes away. Each
 * incoming data object updates a validity flag.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.threading.DataSubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;

import java.util.ArrayList;

public abstract class CarConnectivityFragment extends BasicFragment implements IDataSubscription {
	final CarConnectManager carConnectManager = CarConnectManager.getInstance();
	private final DataSubscriptionHandler dataListener = new DataSubscriptionHandler(Looper.getMainLooper(), this);
	/**
	 * True only if the latest received object was valid.
	 */
	public boolean isDataObjectValid = false;

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Falls back to the application context when the manager has none yet.
		if (carConnectManager.getContext() == null) {
			carConnectManager.setContext(RApp.getInstance().getApplicationContext());
		}

		final ArrayList<String> subscribeDataObjects = getSubscribedDataObjects();
		if (subscribeDataObjects != null) {
			for (String signal : subscribeDataObjects) {
				carConnectManager.subscribeDataListener(dataListener, signal);
			}
		}
	}

	@Override
	public void onDestroyView() {
		final ArrayList<String> subscribeDataObjects = getSubscribedDataObjects();
		if (subscribeDataObjects != null) {
			for (String signal : subscribeDataObjects) {
				carConnectManager.unsubscribeDataListener(dataListener, signal);
			}
		}

		super.onDestroyView();
	}

	@Override
	public void handleDataSubscription(final DataObject dataObject) {
		// Valid means a non-null object with a URL and either a double or a string value; an
		// object carrying only a string value still counts.
		isDataObjectValid = dataObject != null && dataObject.getUrl() != null && (dataObject.getDoubleValue() != null || dataObject.getStringValue() != null);
	}

	/**
	 * May return null for no subscriptions. It should return the same names on each call, so
	 * unsubscribing matches subscribing.
	 */
	protected abstract ArrayList<String> getSubscribedDataObjects();
}
