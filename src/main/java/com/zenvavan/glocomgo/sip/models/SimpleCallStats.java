/*
 * Each call gets one instance, named by its remote contact. It holds the codec once set and a
 * growing list of SimpleCallStatsEntry samples, which callers append to through getStatsEntries.
 */
package com.zenvavan.glocomgo.sip.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples of one call's statistics, one entry per tick of the service's stats timer.
 */
public class SimpleCallStats {

    private String remoteContact;
    private String codec;
    // appended from the stats timer thread while a screen may read it
    private List<SimpleCallStatsEntry> statsEntries = new CopyOnWriteArrayList<>();

    public SimpleCallStats(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    /**
     * This returns the live list, not a copy, so appends go straight into it. An iterator on the
     * list sees a snapshot taken when the iteration began.
     */
    public List<SimpleCallStatsEntry> getStatsEntries() {
        return statsEntries;
    }

    /**
     * Jitter in ms, bit rates in kbit/s, loss in percent.
     */
    public static class SimpleCallStatsEntry {
        private float txJitterMax;
        private float rxJitterMax;
        private float txKbps;
        private float rxKbps;
        private float txLossPct;
        private float rxLossPct;
        /**
         * A separate rate for the Opus codec, in kbit/s like the other rates.
         */
        private float opusKbps;

        public SimpleCallStatsEntry(float txJitterMax, float rxJitterMax, float txKbps, float rxKbps,
                                    float txLossPct, float rxLossPct, float opusKbps) {
            this.txJitterMax = txJitterMax;
            this.rxJitterMax = rxJitterMax;
            this.txKbps = txKbps;
            this.rxKbps = rxKbps;
            this.txLossPct = txLossPct;
            this.rxLossPct = rxLossPct;
            this.opusKbps = opusKbps;
        }
    }
}
