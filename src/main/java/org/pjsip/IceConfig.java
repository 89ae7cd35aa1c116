/*
 * Mutable holder for ICE settings. It has an enable flag, two more flags, a host-candidate limit,
 * and a nested IceSessionOptions object that holds a nomination flag and two integer timings.
 * Getters return fields directly and setters store values as given, so whoever fetched or supplied
 * the nested options object shares it by reference.
 */
package org.pjsip;

public class IceConfig {

    private boolean enableIce;
    private boolean iceAlwaysUpdate = true;
    private boolean iceNoRtcp;
    private IceSessionOptions iceSessionOptions = new IceSessionOptions();
    private int maxHostCandidates = -1;

    /**
     * Reassigns the same values the field initializers already set, so a new instance starts with
     * iceAlwaysUpdate true and maxHostCandidates -1. If a default changes, change it in both
     * places.
     */
    public IceConfig() {
        iceAlwaysUpdate = true;
        maxHostCandidates = -1;
    }

    public boolean getEnableIce() {
        return enableIce;
    }

    public void setEnableIce(boolean enableIce) {
        this.enableIce = enableIce;
    }

    public boolean getIceAlwaysUpdate() {
        return iceAlwaysUpdate;
    }

    public void setIceAlwaysUpdate(boolean iceAlwaysUpdate) {
        this.iceAlwaysUpdate = iceAlwaysUpdate;
    }

    public boolean getIceNoRtcp() {
        return iceNoRtcp;
    }

    public void setIceNoRtcp(boolean iceNoRtcp) {
        this.iceNoRtcp = iceNoRtcp;
    }

    public IceSessionOptions getIceSessionOptions() {
        return iceSessionOptions;
    }

    /**
     * There is no null check here. Passing null makes getIceSessionOptions return null instead of
     * the fresh instance a new config starts with.
     */
    public void setIceSessionOptions(IceSessionOptions iceSessionOptions) {
        this.iceSessionOptions = iceSessionOptions;
    }

    public int getMaxHostCandidates() {
        return maxHostCandidates;
    }

    public void setMaxHostCandidates(int maxHostCandidates) {
        this.maxHostCandidates = maxHostCandidates;
    }

    public static class IceSessionOptions {

        /**
         * Whether ICE uses aggressive nomination.
         */
        private boolean aggressive;
        /**
         * Every new options object gets the defaults 400 and 10000, and the setters accept any int
         * without a range check.
         */
        private int nominatedCheckDelay = 400;
        private int controlledAgentWantNomTimeout = 10000;

        public boolean getAggressive() {
            return aggressive;
        }

        public void setAggressive(boolean aggressive) {
            this.aggressive = aggressive;
        }

        public int getNominatedCheckDelay() {
            return nominatedCheckDelay;
        }

        public void setNominatedCheckDelay(int nominatedCheckDelay) {
            this.nominatedCheckDelay = nominatedCheckDelay;
        }

        public int getControlledAgentWantNomTimeout() {
            return controlledAgentWantNomTimeout;
        }

        public void setControlledAgentWantNomTimeout(int controlledAgentWantNomTimeout) {
            this.controlledAgentWantNomTimeout = controlledAgentWantNomTimeout;
        }
    }

}
