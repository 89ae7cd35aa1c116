/*
 * An empty option set; toString always prints an empty SockOptParams.
 */
package org.pjsip.transport;

/**
 * Socket options applied to a transport's socket. None are set by default.
 */
public class SockOptParams {

    @Override
    public String toString() {
        return "SockOptParams{}";
    }
}
