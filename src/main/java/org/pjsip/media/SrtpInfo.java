/*
 * Holds the SRTP state of a media transport: an active flag, separate receive and transmit crypto
 * policies, and the local and negotiated peer usage codes. Each policy is a SrtpCrypto holding a
 * key string, a suite name and an int flag set. All members are plain getters and setters with no
 * checks, and toString nests each policy's own toString.
 */
package org.pjsip.media;

/**
 * SrtpInfo mapping for native pjmedia_srtp_info
 */
public class SrtpInfo {

    // is enabled
    private boolean active;

    // receiver policy
    private SrtpCrypto rxPolicy;

    // transmitter policy
    private SrtpCrypto txPolicy;

    // use srtp?
    private int srtpUse;

    // peer's use setting. This will be set after negotiation. Only valid for SDES.
    private int peerSrtpUse;

    @Override
    public String toString() {
        // A policy left unset prints as "null" here, because string concatenation does not call
        // toString on a null reference.
        return "SrtpInfo{" +
                "active=" + active +
                ", rxPolicy=" + rxPolicy +
                ", txPolicy=" + txPolicy +
                ", srtpUse=" + srtpUse +
                ", peerSrtpUse=" + peerSrtpUse +
                '}';
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SrtpCrypto getRxPolicy() {
        return rxPolicy;
    }

    public void setRxPolicy(SrtpCrypto rxPolicy) {
        this.rxPolicy = rxPolicy;
    }

    public SrtpCrypto getTxPolicy() {
        return txPolicy;
    }

    public void setTxPolicy(SrtpCrypto txPolicy) {
        this.txPolicy = txPolicy;
    }


    public int getSrtpUse() {
        return srtpUse;
    }

    public void setSrtpUse(int srtpUse) {
        this.srtpUse = srtpUse;
    }

    /**
     * Holds whatever the peer's usage code was set to; until negotiation sets it, it reads as the
     * int default 0.
     */
    public int getPeerSrtpUse() {
        return peerSrtpUse;
    }

    public void setPeerSrtpUse(int peerSrtpUse) {
        this.peerSrtpUse = peerSrtpUse;
    }

    /**
     * Static nested, so instances need no enclosing SrtpInfo, and one object may be set as both
     * rxPolicy and txPolicy.
     */
    public static class SrtpCrypto {

        // base64 keys
        private String key;

        // name e.g: "AES_CM_128_HMAC_SHA1_80"
        private String name;

        // PJMEDIA_SRTP_NO_RTP_FLAG
        private int flags;

        @Override
        public String toString() {
            return "SrtpCrypto{" +
                    "key='" + key + '\'' +
                    ", name='" + name + '\'' +
                    ", flags=" + flags +
                    '}';
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getFlags() {
            return flags;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }
    }
}
