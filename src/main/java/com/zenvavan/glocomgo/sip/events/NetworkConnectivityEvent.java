/*
 * An immutable message that says whether the network is up, fixed when the event is built.
 */
package com.zenvavan.glocomgo.sip.events;

public class NetworkConnectivityEvent {

    private boolean connected;

    public NetworkConnectivityEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
