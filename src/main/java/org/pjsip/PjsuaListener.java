/*
 * Receives call, registration, media, DTMF, IP-change and bitrate events from the pjsua stack.
 * Call events are keyed by callId and registration events by accountId. Implementations that touch
 * the UI must switch to the main thread themselves.
 */
package org.pjsip;

import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.transport.IpChangeOpInfo;

/**
 * Callbacks of the pjsua stack, set through PjsuaConfig.setPjsuaListener. They arrive on the stack's
 * own thread, not the main thread.
 */
public interface PjsuaListener {

    void onIncomingCall(int accountId, int callId, CallInfo callInfo, String rxDataInfo);

    void onCallState(int callId, CallInfo callInfo);

    void onCallTsxState(int callId, CallInfo callInfo);

    void onCallCompletedElsewhere(int callId);

    void onDisconnectedCallStats(int callId, CallStats callStats);

    void onRegState(int accountId, RegInfo regInfo);

    void onCallMediaState(int callId, CallInfo callInfo);

    void onDtmf(int callId, int keyCode);

    void onIpChangeProgress(int opType, boolean status, IpChangeOpInfo opInfo);

    void onBitrateChanged(int newBitrate);
}
