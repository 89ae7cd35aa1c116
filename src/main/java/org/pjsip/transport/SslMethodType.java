/*
 * Defines TLS/SSL protocol versions as int constants, and getName turns a value back into its
 * constant's name by passing this class to EnumEquivalentType.
 */
package org.pjsip.transport;

import org.pjsip.utils.EnumEquivalentType;

/**
 * TLS/SSL protocol versions. Only static int fields, as EnumEquivalentType reads them.
 */
public class SslMethodType {

    public static final int UNSPECIFIED = 0;
    public static final int TLSV1 = 1;
    public static final int TLSV1_1 = 2;
    public static final int TLSV1_2 = 3;
    public static final int TLSV1_3 = 4;
    public static final int SSLV2 = 5;
    public static final int SSLV3 = 6;
    public static final int SSLV23 = 7;

    public static String getName(int val) {
        return EnumEquivalentType.getName(val, SslMethodType.class);
    }
}
