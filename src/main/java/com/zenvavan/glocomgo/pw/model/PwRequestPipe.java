/*
 * Sends text commands over an SSL socket away from the caller's thread: write queues a task on the
 * executor that writes the data plus a newline, flushes, and then calls WriteCallback. The
 * executor and socket can both be replaced.
 */
package com.zenvavan.glocomgo.pw.model;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;

public class PwRequestPipe {

	private Executor executor;
	private SSLSocket socket;

	public PwRequestPipe(Executor executor, SSLSocket socket) {
		this.executor = executor;
		this.socket = socket;
	}

	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public SSLSocket getSocket() {
		return socket;
	}

	public void setSocket(SSLSocket socket) {
		this.socket = socket;
	}

	public void write(final String data, final WriteCallback writeCallback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The task reads the socket field when it runs, not when write is called. Only
					// an IOException reaches onError.
					socket.getOutputStream().write(data.concat("\n").getBytes());
					socket.getOutputStream().flush();
					writeCallback.onDone();
				} catch (IOException e) {
					e.printStackTrace();
					writeCallback.onError(e);
				}
			}
		});
	}

	public interface WriteCallback {
		public void onDone();

		public void onError(Throwable throwable);
	}
}
