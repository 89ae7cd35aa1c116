/*
 * Carries a network type code for connectivity-change messages. A new instance holds
 * TYPE_UNSPECIFIED until the int constructor or one of the three setters replaces it with
 * unavailable, mobile or other.
 */
package com.zenvavan.glocomgo.service;

public class ConnectivityEvents {

    public static class ConnectivityChanged {

        public static final int TYPE_UNSPECIFIED = -2;
        public static final int TYPE_OTHER = 0;
        public static final int TYPE_MOBILE = 1;
        public static final int TYPE_UNAVAILABLE = -1;

        /**
         * The setters and the int constructor overwrite this. The int constructor accepts any
         * value, not only the four constants.
         */
        public int networkType = TYPE_UNSPECIFIED;

        public ConnectivityChanged() {
        }

        public ConnectivityChanged(int networkType) {
            this.networkType = networkType;
        }


        public void setNotConnected() {
            networkType = TYPE_UNAVAILABLE;
        }

        public void setMobileConnected() {
            networkType = TYPE_MOBILE;
        }

        public void setOtherConnected() {
            networkType = TYPE_OTHER;
        }

        @Override
        public String toString() {
            return "ConnectivityChanged{" +
                    "networkType=" + networkType +
                    '}';
        }
    }
}
