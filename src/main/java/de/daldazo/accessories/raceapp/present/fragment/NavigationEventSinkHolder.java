package de.daldazo.accessories.raceapp.present.fragment;

import java.lang.ref.WeakReference;

/**
 * Implements an event sink target for navigation events. Calls <code>navigateForward()</code> or
 * <code>navigateBackward()</code> on the event sink or does nothing.
 *
 */
public class NavigationEventSinkHolder implements FragmentNavigationEventSink {
	/**
	 * A weak reference, so holding the sink does not keep it alive. It stays null until
	 * setEventSink is called.
	 */
	private WeakReference<FragmentNavigationEventSink> reference = null;
	
	public NavigationEventSinkHolder() {
		super();
	}
	
	/**
	 * Passing null is allowed; it makes both navigation calls do nothing.
	 */
	public void setEventSink(FragmentNavigationEventSink eventSink) {
		reference = new WeakReference<FragmentNavigationEventSink>(eventSink);
	}
	
			
	@Override
	public void navigateForward() {
		// Does nothing if no sink was set or the sink has already been collected.
		if (reference != null && reference.get() != null)
			reference.get().navigateForward();		
	}
	
	@Override
	public void navigateBackward() {
		if (reference != null && reference.get() != null)
			reference.get().navigateBackward();		
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (reference != null)
			reference.clear();
	}
}
