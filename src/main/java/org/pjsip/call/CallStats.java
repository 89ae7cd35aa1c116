/*
 * Holds statistics for one call as a mutable value object: an int call id, three long timing
 * values, a codec name and clock rate, and two RtcpStreamStats objects kept as rxRtcpStreamStats
 * and txRtcpStreamStats. Nothing here computes, checks or relates values, so every field holds
 * exactly what its setter last stored, or Java's default (0, 0.0 or null) if that setter was never
 * called. Setters may be called in any order and any number of times. toString renders the whole
 * object, including both nested stats through their own toString.
 */
package org.pjsip.call;

/**
 * This class provide a way to access call statistics and codec information
 * such as codec name, clock rate and metrics for media streams and duration info.
 */
public class CallStats {


    /**
     * Stored as given; zero is both the default and a possible real id, so an unset id cannot be
     * detected.
     */
    private int callId;
    /**
     * The three timing values are plain longs with no unit fixed by this class, and no check that
     * they are non-negative or ordered.
     */
    private long responseDelay;
    private long connectionDelay;
    private long duration;
    /**
     * May be null; toString still wraps it in quotes and prints 'null'.
     */
    private String codecName;
    /**
     * A double, unlike the int clock rate in AudioFormatDetail, so code copying between the two
     * must convert it.
     */
    private double codecClockRate;
    /**
     * Both stream stats start as null and stay null until their setter is called, so readers must
     * handle a missing direction.
     */
    private RtcpStreamStats rxRtcpStreamStats;
    private RtcpStreamStats txRtcpStreamStats;


    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public double getCodecClockRate() {
        return codecClockRate;
    }

    public void setCodecClockRate(double codecClockRate) {
        this.codecClockRate = codecClockRate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getConnectionDelay() {
        return connectionDelay;
    }

    public void setConnectionDelay(long connectionDelay) {
        this.connectionDelay = connectionDelay;
    }

    public long getResponseDelay() {
        return responseDelay;
    }

    public void setResponseDelay(long responseDelay) {
        this.responseDelay = responseDelay;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    /**
     * Returns the stored object itself, so changes made through it are seen by this CallStats and
     * by anyone else holding it.
     */
    public RtcpStreamStats getRxRtcpStreamStats() {
        return rxRtcpStreamStats;
    }

    /**
     * Keeps the reference it is given; null is accepted and simply clears the stats for this
     * direction.
     */
    public void setRxRtcpStreamStats(RtcpStreamStats rxRtcpStreamStats) {
        this.rxRtcpStreamStats = rxRtcpStreamStats;
    }

    public RtcpStreamStats getTxRtcpStreamStats() {
        return txRtcpStreamStats;
    }

    public void setTxRtcpStreamStats(RtcpStreamStats txRtcpStreamStats) {
        this.txRtcpStreamStats = txRtcpStreamStats;
    }

    @Override
    public String toString() {
        // With only callId 3 set this yields CallStats{callId=3, responseDelay=0,
        // connectionDelay=0, duration=0, codecName='null', codecClockRate=0.0,
        // rxRtcpStreamStats=null, txRtcpStreamStats=null}.
        return "CallStats{" +
                "callId=" + callId +
                ", responseDelay=" + responseDelay +
                ", connectionDelay=" + connectionDelay +
                ", duration=" + duration +
                ", codecName='" + codecName + '\'' +
                ", codecClockRate=" + codecClockRate +
                ", rxRtcpStreamStats=" + rxRtcpStreamStats +
                ", txRtcpStreamStats=" + txRtcpStreamStats +
                '}';
    }


    /**
     * Static, so it can be created and filled without any CallStats, then attached with either
     * setter. It holds counters, rates and four groups of summary numbers, each stored
     * independently with no derived fields.
     */
    public static class RtcpStreamStats {

        /**
         * An int, while the byte counts are longs, so a caller holding a long packet count must
         * narrow it to at most 2,147,483,647 before calling setTotalPackets.
         */
        private int totalPackets;
        private long totalBytes;
        private long totalIpBytes;
        /**
         * Both bit-rate fields are ints and are not derived from the byte totals or from any
         * duration.
         */
        private int avgBps;
        private int avgIpBps;
        /**
         * Each count below has a separate percentage field; neither is computed from the other or
         * from totalPackets.
         */
        private long packetLoss;
        private double packetLossPercentage;
        private long discardedPackets;
        private double discardedPacketsPercentage;
        private long duplicatePackets;
        private double duplicatePacketsPercentage;
        private long reorderedPackets;
        private double reorderedPacketsPercentage;

        //Packet Loss Information
        private double lossPeriodMin;
        /**
         * Each group below stores five doubles set one by one; nothing enforces that min, avg and
         * max are ordered or that they come from the same samples.
         */
        private double lossPeriodAvg;
        private double lossPeriodMax;
        private double lossPeriodLast;
        private double lossPeriodStdDev;

        //Jitter Information
        private double jitterMin;
        private double jitterAvg;
        private double jitterMax;
        private double jitterLast;
        private double jitterStdDev;

        //Raw Jitter Information
        private double rawJitterMin;
        private double rawJitterAvg;
        private double rawJitterMax;
        private double rawJitterLast;
        private double rawJitterStdDev;

        //IPDV (interpacket delay variation)
        private double ipdvMin;
        private double ipdvAvg;
        private double ipdvMax;
        private double ipdvLast;
        private double ipdvStdDev;

        public int getTotalPackets() {
            return totalPackets;
        }

        public void setTotalPackets(int totalPackets) {
            this.totalPackets = totalPackets;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        public long getTotalIpBytes() {
            return totalIpBytes;
        }

        public void setTotalIpBytes(long totalIpBytes) {
            this.totalIpBytes = totalIpBytes;
        }

        public int getAvgBps() {
            return avgBps;
        }

        public void setAvgBps(int avgBps) {
            this.avgBps = avgBps;
        }

        public int getAvgIpBps() {
            return avgIpBps;
        }

        public void setAvgIpBps(int avgIpBps) {
            this.avgIpBps = avgIpBps;
        }

        public long getPacketLoss() {
            return packetLoss;
        }

        /**
         * Does not update packetLossPercentage: with totalPackets 100, setting packetLoss to 5
         * leaves the percentage at 0.0 until setPacketLossPercentage is also called.
         */
        public void setPacketLoss(long packetLoss) {
            this.packetLoss = packetLoss;
        }

        public double getPacketLossPercentage() {
            return packetLossPercentage;
        }

        /**
         * Accepts any double, including negatives and values outside any percentage range; no
         * scale is checked.
         */
        public void setPacketLossPercentage(double packetLossPercentage) {
            this.packetLossPercentage = packetLossPercentage;
        }

        public long getDiscardedPackets() {
            return discardedPackets;
        }

        public void setDiscardedPackets(long discardedPackets) {
            this.discardedPackets = discardedPackets;
        }

        public double getDiscardedPacketsPercentage() {
            return discardedPacketsPercentage;
        }

        public void setDiscardedPacketsPercentage(double discardedPacketsPercentage) {
            this.discardedPacketsPercentage = discardedPacketsPercentage;
        }

        public long getDuplicatePackets() {
            return duplicatePackets;
        }

        public void setDuplicatePackets(long duplicatePackets) {
            this.duplicatePackets = duplicatePackets;
        }

        public double getDuplicatePacketsPercentage() {
            return duplicatePacketsPercentage;
        }

        public void setDuplicatePacketsPercentage(double duplicatePacketsPercentage) {
            this.duplicatePacketsPercentage = duplicatePacketsPercentage;
        }

        public long getReorderedPackets() {
            return reorderedPackets;
        }

        /**
         * Like the other count setters, this takes a long although totalPackets is an int.
         */
        public void setReorderedPackets(long reorderedPackets) {
            this.reorderedPackets = reorderedPackets;
        }

        public double getReorderedPacketsPercentage() {
            return reorderedPacketsPercentage;
        }

        public void setReorderedPacketsPercentage(double reorderedPacketsPercentage) {
            this.reorderedPacketsPercentage = reorderedPacketsPercentage;
        }

        public double getLossPeriodMin() {
            return lossPeriodMin;
        }

        public void setLossPeriodMin(double lossPeriodMin) {
            this.lossPeriodMin = lossPeriodMin;
        }

        public double getLossPeriodAvg() {
            return lossPeriodAvg;
        }

        public void setLossPeriodAvg(double lossPeriodAvg) {
            this.lossPeriodAvg = lossPeriodAvg;
        }

        public double getLossPeriodMax() {
            return lossPeriodMax;
        }

        public void setLossPeriodMax(double lossPeriodMax) {
            this.lossPeriodMax = lossPeriodMax;
        }

        public double getLossPeriodLast() {
            return lossPeriodLast;
        }

        public void setLossPeriodLast(double lossPeriodLast) {
            this.lossPeriodLast = lossPeriodLast;
        }

        public double getLossPeriodStdDev() {
            return lossPeriodStdDev;
        }

        public void setLossPeriodStdDev(double lossPeriodStdDev) {
            this.lossPeriodStdDev = lossPeriodStdDev;
        }

        public double getJitterMin() {
            return jitterMin;
        }

        public void setJitterMin(double jitterMin) {
            this.jitterMin = jitterMin;
        }

        public double getJitterAvg() {
            return jitterAvg;
        }

        public void setJitterAvg(double jitterAvg) {
            this.jitterAvg = jitterAvg;
        }

        public double getJitterMax() {
            return jitterMax;
        }

        public void setJitterMax(double jitterMax) {
            this.jitterMax = jitterMax;
        }

        public double getJitterLast() {
            return jitterLast;
        }

        public void setJitterLast(double jitterLast) {
            this.jitterLast = jitterLast;
        }

        public double getJitterStdDev() {
            return jitterStdDev;
        }

        public void setJitterStdDev(double jitterStdDev) {
            this.jitterStdDev = jitterStdDev;
        }

        public double getRawJitterMin() {
            return rawJitterMin;
        }

        public void setRawJitterMin(double rawJitterMin) {
            this.rawJitterMin = rawJitterMin;
        }

        public double getRawJitterAvg() {
            return rawJitterAvg;
        }

        public void setRawJitterAvg(double rawJitterAvg) {
            this.rawJitterAvg = rawJitterAvg;
        }

        public double getRawJitterMax() {
            return rawJitterMax;
        }

        public void setRawJitterMax(double rawJitterMax) {
            this.rawJitterMax = rawJitterMax;
        }

        public double getRawJitterLast() {
            return rawJitterLast;
        }

        public void setRawJitterLast(double rawJitterLast) {
            this.rawJitterLast = rawJitterLast;
        }

        public double getRawJitterStdDev() {
            return rawJitterStdDev;
        }

        public void setRawJitterStdDev(double rawJitterStdDev) {
            this.rawJitterStdDev = rawJitterStdDev;
        }

        public double getIpdvMin() {
            return ipdvMin;
        }

        public void setIpdvMin(double ipdvMin) {
            this.ipdvMin = ipdvMin;
        }

        public double getIpdvAvg() {
            return ipdvAvg;
        }

        public void setIpdvAvg(double ipdvAvg) {
            this.ipdvAvg = ipdvAvg;
        }

        public double getIpdvMax() {
            return ipdvMax;
        }

        public void setIpdvMax(double ipdvMax) {
            this.ipdvMax = ipdvMax;
        }

        /**
         * Last values are whatever the caller stores, not the newest sample tracked here.
         */
        public double getIpdvLast() {
            return ipdvLast;
        }

        public void setIpdvLast(double ipdvLast) {
            this.ipdvLast = ipdvLast;
        }

        public double getIpdvStdDev() {
            return ipdvStdDev;
        }

        public void setIpdvStdDev(double ipdvStdDev) {
            this.ipdvStdDev = ipdvStdDev;
        }

        @Override
        public String toString() {
            // Lists every field in declaration order; an instance with only totalPackets 100 set
            // prints totalPackets=100, zeros for the other counts and 0.0 for every double.
            return "RtcpStreamStats{" +
                    "totalPackets=" + totalPackets +
                    ", totalBytes=" + totalBytes +
                    ", totalIpBytes=" + totalIpBytes +
                    ", avgBps=" + avgBps +
                    ", avgIpBps=" + avgIpBps +
                    ", packetLoss=" + packetLoss +
                    ", packetLossPercentage=" + packetLossPercentage +
                    ", discardedPackets=" + discardedPackets +
                    ", discardedPacketsPercentage=" + discardedPacketsPercentage +
                    ", duplicatePackets=" + duplicatePackets +
                    ", duplicatePacketsPercentage=" + duplicatePacketsPercentage +
                    ", reorderedPackets=" + reorderedPackets +
                    ", reorderedPacketsPercentage=" + reorderedPacketsPercentage +
                    ", lossPeriodMin=" + lossPeriodMin +
                    ", lossPeriodAvg=" + lossPeriodAvg +
                    ", lossPeriodMax=" + lossPeriodMax +
                    ", lossPeriodLast=" + lossPeriodLast +
                    ", lossPeriodStdDev=" + lossPeriodStdDev +
                    ", jitterMin=" + jitterMin +
                    ", jitterAvg=" + jitterAvg +
                    ", jitterMax=" + jitterMax +
                    ", jitterLast=" + jitterLast +
                    ", jitterStdDev=" + jitterStdDev +
                    ", rawJitterMin=" + rawJitterMin +
                    ", rawJitterAvg=" + rawJitterAvg +
                    ", rawJitterMax=" + rawJitterMax +
                    ", rawJitterLast=" + rawJitterLast +
                    ", rawJitterStdDev=" + rawJitterStdDev +
                    ", ipdvMin=" + ipdvMin +
                    ", ipdvAvg=" + ipdvAvg +
                    ", ipdvMax=" + ipdvMax +
                    ", ipdvLast=" + ipdvLast +
                    ", ipdvStdDev=" + ipdvStdDev +
                    '}';
        }
    }


}
