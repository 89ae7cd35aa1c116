/*
 * Sends one JSON request through a PwRequestPipe and waits on a PwResponsePipe for the reply whose
 * action name and action id equal those in its PwCommandBody, then turns that reply into an object
 * of responseClass with Gson. execute blocks the calling thread in busy loops until the write
 * finishes and the reply arrives, while enqueue returns at once and reports the result or a write
 * error to a Callback posted on mainThreadHandler. Both register the command as a response
 * listener before writing, and onPwResponse fills resp and raises gotMatchingResponse. cancel,
 * callable from another thread, ends the waits and drops the callback.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class PwCommand<T> implements PwResponseListener, PwAction<T> {

    /**
     * Written by the write listener before it sets writeCompleted; execute reads it only after
     * seeing that flag, and the atomic flag's ordering makes this write visible without volatile.
     */
    protected Throwable throwable;
    protected T resp;
    /**
     * Volatile because the pipe thread sets it while execute polls it; resp is assigned first, so
     * once the poller sees true it also sees resp.
     */
    protected volatile boolean gotMatchingResponse;
    protected Callback<T> callback;
    protected Handler mainThreadHandler;
    protected PwResponsePipe pwResponsePipe;
    protected Class<T> responseClass;
    protected volatile boolean canceled;

    private PwRequestPipe pwRequestPipe;
    private PwCommandBody pwCommandBody;

    public static final String TAG = PwCommand.class.getSimpleName();

    public PwCommand(PwRequestPipe pwRequestPipe, PwResponsePipe pwResponsePipe,
                     PwCommandBody pwCommandBody, Class<T> responseClass, Handler mainThreadHandler) {
        this.pwRequestPipe = pwRequestPipe;
        this.pwResponsePipe = pwResponsePipe;
        this.pwCommandBody = pwCommandBody;
        this.mainThreadHandler = mainThreadHandler;
        this.responseClass = responseClass;
    }

    @Override
    public T execute() throws Exception {
        // A command cancelled before it starts sends nothing and returns resp, which is null
        // unless set earlier.
        if (canceled) {
            return resp;
        }
        // Registering before writing means a reply that arrives before write returns is still
        // seen.
        pwResponsePipe.registerListener(this);
        final AtomicBoolean writeCompleted = new AtomicBoolean(false);
        pwRequestPipe.write(pwCommandBody.getAction().toString(), new PwRequestPipe.PwRequestListener() {
            @Override
            public void onDone() {
                Logger.d(TAG, "PwRequestPipe.PwRequestListener onDone");
                writeCompleted.set(true);
            }

            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "PwRequestPipe.PwRequestListener onError");
                writeCompleted.set(true);
                throwable = t;
            }
        });
        // Spins without sleeping or timing out; only a listener callback or cancel ends it.
        while (!canceled && !writeCompleted.get()){}
        if (throwable != null) {
            throw new Exception(throwable);
        }
        // Second spin, for the reply; after cancel it exits with resp possibly still null.
        while (!canceled && !gotMatchingResponse) {}
        pwResponsePipe.unregisterListener(this);
        return resp;
    }

    @Override
    public void enqueue(Callback<T> callback) {
        this.callback = callback;
        try {
            pwResponsePipe.registerListener(this);
            pwRequestPipe.write(pwCommandBody.getAction().toString(), new PwRequestPipe.PwRequestListener() {
                @Override
                public void onDone() {
                    Logger.d(TAG, "PwRequestPipe.PwRequestListener onDone");
                }

                @Override
                public void onError(final Throwable t) {
                    pwResponsePipe.unregisterListener(PwCommand.this);
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (PwCommand.this.callback != null)
                                PwCommand.this.callback.onError(t);
                        }
                    });
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "PwCommand requestPipe: " + pwRequestPipe);
            Logger.d(TAG, "PwCommand responsePipe: " + pwResponsePipe);
            if (callback != null) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PwCommand.this.callback != null)
                            PwCommand.this.callback.onError(e);
                        pwResponsePipe.unregisterListener(PwCommand.this);
                    }
                });
            }
        }
    }

    @Override
    public void onPwResponse(JsonObject response) {
        Logger.d(TAG, "onPwResponse: " + response);
        if (canceled) {
            return;
        }
        if (response.has("type") && response.get("type").getAsString().equals(PwApi.JSON_TYPE_RESPONSE)) {
            String actionName = response.get(PwApi.JSON_FIELD_ACTION).getAsString();
            String actionId = "";
            if (response.has(PwApi.JSON_FIELD_ACTION_ID)) {
                actionId = response.get(PwApi.JSON_FIELD_ACTION_ID).getAsString();
            } else {
                // A reply without an id matches on the action name alone; the body keeps its id.
                actionId = pwCommandBody.getActionId();
            }

            Logger.d(TAG, "actionName=" + actionName + " actionId=" + actionId);
            Logger.d(TAG, "pwCommandBody: actionName=" + pwCommandBody.getActionName() + " actionId=" + pwCommandBody.getActionId());

            if (actionName.equals(pwCommandBody.getActionName()) &&
                    actionId.equals(pwCommandBody.getActionId())) {
                resp = new Gson().fromJson(response, responseClass);
                // Set after resp so a thread spinning in execute reads a filled resp.
                gotMatchingResponse = true;
                pwResponsePipe.unregisterListener(this);
            }
        }
        // Posting runs onCompleted on the handler's thread rather than the pipe thread that
        // delivered the reply.
        if (gotMatchingResponse && callback != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // cancel may have cleared the callback after this was posted.
                    if (PwCommand.this.callback != null)
                        PwCommand.this.callback.onCompleted(resp);
                }
            });
        }
    }

    /**
     * Both spin loops in execute see canceled and exit, onPwResponse drops later messages, and
     * runnables already posted find a null callback and do nothing.
     */
    public void cancel() {
        canceled = true;
        callback = null;
    }

    public interface Callback<T> {
        void onError(Throwable e);
        void onCompleted(T response);
    }

}
