/*
 * INVITE states as ints ascending from NULL 0 to DISCONNECTED 6, in the order a session moves
 * through them; getName hands the value and this class to EnumEquivalentType.
 */
package org.pjsip.call;

import org.pjsip.utils.EnumEquivalentType;

/**
 * INVITE session states. Only static int fields, as EnumEquivalentType reads them.
 */
public class InvState {

    public static final int NULL = 0;
    public static final int CALLING = 1;
    public static final int INCOMING = 2;
    public static final int EARLY = 3;
    public static final int CONNECTING = 4;
    public static final int CONFIRMED = 5;
    public static final int DISCONNECTED = 6;

    public static String getName(int val) {
        return EnumEquivalentType.getName(val, InvState.class);
    }
}
