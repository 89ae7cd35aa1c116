/*
 * Writes newline-terminated strings to one SSLSocket on a single background thread, so requests go
 * out one at a time in the order they were submitted. Each write reports success or failure
 * through a PwRequestListener. PwConnection creates one of these for each new TLS socket.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.utils.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public class PwRequestPipe {
    private static final String TAG = PwRequestPipe.class.getSimpleName();

    private SSLSocket socket;
    private Executor executor = Executors.newSingleThreadExecutor();

    public PwRequestPipe(SSLSocket socket) {
        this.socket = socket;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Tasks already queued stay on the old executor, so submission order holds only within one
     * executor.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public SSLSocket getSocket() {
        return socket;
    }

    public void setSocket(SSLSocket socket) {
        this.socket = socket;
    }

    /**
     * The listener is called on the executor thread, not the main thread: onDone runs after the
     * flush, and any exception, including one from a null socket, goes to onError.
     */
    public void write(final String data, final PwRequestListener pwRequestListener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.getOutputStream().write(data.concat("\n").getBytes());
                    socket.getOutputStream().flush();
                    pwRequestListener.onDone();
                    Logger.d(TAG, "sent:\n" + data);
                } catch (Exception e) {
                    Logger.d(TAG, "failed to write to socket:\n" + socket);
                    e.printStackTrace();
                    pwRequestListener.onError(e);
                }
            }
        });
    }

    public interface PwRequestListener {
        void onDone();
        void onError(Throwable t);
    }
}
