/*
 * Holds the set of response listeners and passes each JSON response to all of them in turn.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class PwResponsePipe implements ResponsePipe {

	private static final String TAG = PwResponsePipe.class.getSimpleName();
	/**
	 * A copy-on-write list lets listeners register or unregister while a notify loop is running.
	 */
	private CopyOnWriteArrayList<PwResponseListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void registerListener(PwResponseListener listener) {
		Logger.d(TAG, "registerListener");
		// The contains check keeps a listener from being added twice.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	@Override
	public void unregisterListener(PwResponseListener listener) {
		if (listeners.contains(listener)) listeners.remove(listener);
	}

	public void notifyListeners(JsonObject pwResponse) {
		Logger.d(TAG, "notifyListeners " + listeners.size());
		// Iterates over a snapshot, so a listener removed mid-loop still receives this response.
		for (PwResponseListener listener : listeners) {
			listener.onPwResponse(pwResponse);
		}
	}
}
