/*
 * QoS traffic classes as ints from BEST_EFFORT 0 to SIGNALLING 5; getName hands a value and this
 * class to EnumEquivalentType to get its name.
 */
package org.pjsip.transport;

import org.pjsip.utils.EnumEquivalentType;

/**
 * Traffic types for QoS marking. Only static int fields, as EnumEquivalentType reads them.
 */
public class QosType {

    public static final int BEST_EFFORT = 0;
    public static final int BACKGROUND = 1;
    public static final int VIDEO = 2;
    public static final int VOICE = 3;
    public static final int CONTROL = 4;
    public static final int SIGNALLING = 5;

    public static String getName(int val) {
        return EnumEquivalentType.getName(val, QosType.class);
    }
}
