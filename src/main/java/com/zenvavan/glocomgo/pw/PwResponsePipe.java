/*
 * Passes each non-event JSON response to every registered listener. The copy-on-write list lets
 * listeners register or unregister while a notify is in progress, even from inside a callback.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class PwResponsePipe implements ResponsePipe {
    private static final String TAG = PwResponsePipe.class.getSimpleName();

    private CopyOnWriteArrayList<PwResponseListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerListener(PwResponseListener pwResponseListener) {
        Logger.d(TAG, "registerListener");
        // Duplicates are ignored, so a listener receives each response only once.
        if (!listeners.contains(pwResponseListener))
            listeners.add(pwResponseListener);
    }

    @Override
    public void unregisterListener(PwResponseListener pwResponseListener) {
        if (listeners.contains(pwResponseListener))
            listeners.remove(pwResponseListener);
    }

    /**
     * Runs on the caller's thread, which for PwConnection is the reading thread; every listener
     * sees every response, and a listener that throws stops the listeners after it.
     */
    public void notifyListeners(JsonObject jsonObject) {
        Logger.d(TAG, "notifyListeners " + listeners.size());
        for(PwResponseListener listener : listeners) {
            listener.onPwResponse(jsonObject);
        }
    }
}
