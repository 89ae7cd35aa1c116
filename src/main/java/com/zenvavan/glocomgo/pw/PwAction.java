/*
 * Generic over the reply type T, so each command fixes what execute returns and what its callback
 * receives.
 */
package com.zenvavan.glocomgo.pw;

/**
 * One request/reply exchange with the server: execute blocks for the reply, enqueue reports it
 * through a callback.
 */
public interface PwAction<T> {
    /**
     * Can throw any exception raised by the exchange, and the caller has to handle it.
     */
    T execute() throws Exception;

    void enqueue(PwCommand.Callback<T> callback);
}
