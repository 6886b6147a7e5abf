package de.dravozo;

/**
 * Receives the result of an asynchronous command, identified by the id executeAsync returned.
 */
public interface AsyncCallback {

	public void onSuccess(Integer id, Object result);

	public void onFailure(Integer id, Throwable reason);
}
