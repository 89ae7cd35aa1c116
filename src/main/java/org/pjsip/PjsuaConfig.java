/*
 * Mutable holder for the top-level agent settings: server and proxy lists, call and thread limits,
 * several integer mode codes, a timer setting, credentials, a user agent string and the listener
 * that receives callbacks. Every field except the listener has a default, so a new instance is
 * usable without calling setters; the listener stays null until set. Getters hand out the live
 * lists and nested objects, so adding to a returned list changes this configuration directly.
 */
package org.pjsip;

import java.util.ArrayList;

public class PjsuaConfig {
    /**
     * Each list starts as an empty ArrayList rather than null, so callers can add entries straight
     * away. If a setter is given null, it replaces the list and later getters return null.
     */
    private ArrayList<String> nameServers = new ArrayList<>();
    private boolean forceLr = true;
    private boolean hangupForkedCall = true;
    private int maxCalls = 4;
    /**
     * natTypeInSdp, require100rel, srtpSecureSignaling, useTimer and useSrtp are int codes rather
     * than booleans, and their setters accept any int without a range check.
     */
    private int natTypeInSdp = 1;
    private ArrayList<String> outboundProxies = new ArrayList<>();
    //PJSIP回调函数
    private PjsuaListener pjsuaListener;
    private int require100rel = 0;
    private int srtpSecureSignaling = 1;
    private ArrayList<String> stunServers = new ArrayList<>();
    private boolean stunIgnoreFailure = true;
    /**
     * threadCount 1 and maxCalls 4 are plain ints with no lower bound enforced here, so zero or
     * negative values are stored as given.
     */
    private int threadCount = 1;
    /**
     * A fresh TimerSetting, so its own defaults apply unless it is replaced through
     * setTimerSetting.
     */
    private TimerSetting timerSetting = new TimerSetting();
    private int useTimer = 1;
    /**
     * setCredentials stores the caller's list itself, so later changes the caller makes to that
     * list show through here.
     */
    private ArrayList<Credentials> credentials = new ArrayList<>();
    //设置useragent
    private String userAgent = "pjsuaJNI";
    private int useSrtp = 1;
    private boolean enableUnsolicitedMwi = true;
    private boolean stunMapUseStun2 = false;

    public ArrayList<Credentials> getCredentials() {
        return credentials;
    }

    public void setCredentials(ArrayList<Credentials> credentials) {
        this.credentials = credentials;
    }

    public boolean getEnableUnsolicitedMwi() {
        return enableUnsolicitedMwi;
    }

    public void setEnableUnsolicitedMwi(boolean enableUnsolicitedMwi) {
        this.enableUnsolicitedMwi = enableUnsolicitedMwi;
    }

    public boolean getForceLr() {
        return forceLr;
    }

    public void setForceLr(boolean forceLr) {
        this.forceLr = forceLr;
    }

    public boolean getHangupForkedCall() {
        return hangupForkedCall;
    }

    public void setHangupForkedCall(boolean hangupForkedCall) {
        this.hangupForkedCall = hangupForkedCall;
    }

    public int getMaxCalls() {
        return maxCalls;
    }

    public void setMaxCalls(int maxCalls) {
        this.maxCalls = maxCalls;
    }

    public ArrayList<String> getNameServers() {
        return nameServers;
    }

    public void setNameServers(ArrayList<String> nameServers) {
        this.nameServers = nameServers;
    }

    public int getNatTypeInSdp() {
        return natTypeInSdp;
    }

    public void setNatTypeInSdp(int natTypeInSdp) {
        this.natTypeInSdp = natTypeInSdp;
    }

    public ArrayList<String> getOutboundProxies() {
        return outboundProxies;
    }

    public void setOutboundProxies(ArrayList<String> outboundProxies) {
        this.outboundProxies = outboundProxies;
    }



    /**
     * Returns null until setPjsuaListener is called, because no default listener is created.
     */
    public PjsuaListener getPjsuaListener() {
        return pjsuaListener;
    }

    public void setPjsuaListener(PjsuaListener pjsuaListener) {
        this.pjsuaListener = pjsuaListener;
    }

    public int getRequire100rel() {
        return require100rel;
    }

    public void setRequire100rel(int require100rel) {
        this.require100rel = require100rel;
    }

    public int getSrtpSecureSignaling() {
        return srtpSecureSignaling;
    }

    public void setSrtpSecureSignaling(int srtpSecureSignaling) {
        this.srtpSecureSignaling = srtpSecureSignaling;
    }

    public boolean getStunIgnoreFailure() {
        return stunIgnoreFailure;
    }

    public void setStunIgnoreFailure(boolean stunIgnoreFailure) {
        this.stunIgnoreFailure = stunIgnoreFailure;
    }

    public boolean getStunMapUseStun2() {
        return stunMapUseStun2;
    }

    public void setStunMapUseStun2(boolean stunMapUseStun2) {
        this.stunMapUseStun2 = stunMapUseStun2;
    }

    public ArrayList<String> getStunServers() {
        return stunServers;
    }

    public void setStunServers(ArrayList<String> stunServers) {
        this.stunServers = stunServers;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public TimerSetting getTimerSetting() {
        return timerSetting;
    }

    public void setTimerSetting(TimerSetting timerSetting) {
        this.timerSetting = timerSetting;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getUseSrtp() {
        return useSrtp;
    }

    public void setUseSrtp(int useSrtp) {
        this.useSrtp = useSrtp;
    }

    public int getUseTimer() {
        return useTimer;
    }

    public void setUseTimer(int useTimer) {
        this.useTimer = useTimer;
    }
}
