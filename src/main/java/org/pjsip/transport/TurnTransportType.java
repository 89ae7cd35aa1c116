/*
 * Int codes for the transport used to reach the TURN server; getName turns a code back into its
 * constant's name through EnumEquivalentType.
 */
package org.pjsip.transport;

import org.pjsip.utils.EnumEquivalentType;

/**
 * Transport to the TURN server. Only static int fields, as EnumEquivalentType reads them.
 */
public class TurnTransportType {

    public static final int UDP = 0;
    public static final int TCP = 1;
    public static final int TLS = 2;

    public static String getName(int val) {
        return EnumEquivalentType.getName(val, TurnTransportType.class);
    }
}
