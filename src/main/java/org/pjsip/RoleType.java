/*
 * Int constants for UAC and UAS; getName hands the value and this class to EnumEquivalentType.
 */
package org.pjsip;

import org.pjsip.utils.EnumEquivalentType;

/**
 * Role of the local side in a dialog. Only static int fields, as EnumEquivalentType reads them.
 */
public class RoleType {

    public static final int UAC = 0;
    public static final int UAS = 1;

    public static String getName(int val) {
        return EnumEquivalentType.getName(val, RoleType.class);
    }
}
