/*
 * Value objects for call-control commands and notifications. Each carries only what its receiver
 * needs: a call ID, a contact or number, audio levels, or nothing at all when the class alone is
 * the signal. Most fields are package-private with getters, and a few are public.
 */
package com.zenvavan.glocomgo.sip.events;

import com.zenvavan.glocomgo.utils.PhoneNumberUtils;

public class Events {
    /**
     * The contact is stored exactly as passed. Unlike TransferActiveCall, it is never normalized.
     */
    public static class StartRinger {
        String contact;

        public StartRinger(String contact) {
            this.contact = contact;
        }

        public String getContact() {
            return contact;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }
    }

    /**
     * Has no fields, so a receiver can act only on its arrival. The same holds for the other empty
     * classes here.
     */
    public static class SilenceRinger {

    }

    public static class GetActiveCalls {

    }

    /**
     * The callee is kept raw, so any number formatting is left to the receiver.
     */
    public static class MakeCall {

        String callee;

        public MakeCall(String callee) {
            this.callee = callee;
        }

        public String getCallee() {
            return callee;
        }

        public void setCallee(String callee) {
            this.callee = callee;
        }
    }

    /**
     * The call-ID classes below have no no-arg constructor, so each instance names a call from the
     * start. The setter can retarget it later.
     */
    public static class HangupCall {

        int callId;

        public HangupCall(int callId) {
            this.callId = callId;
        }

        public void setCallId(int callId) {
            this.callId = callId;
        }

        public int getCallId() {
            return callId;
        }
    }

    public static class FocusCall {

        int callId;

        public void setCallId(int callId) {
            this.callId = callId;
        }

        public FocusCall(int callId) {
            this.callId = callId;
        }

        public int getCallId() {
            return callId;
        }
    }

    public static class DeclineCall {

        int callId;

        public DeclineCall(int callId) {
            this.callId = callId;
        }

        public void setCallId(int callId) {
            this.callId = callId;
        }

        public int getCallId() {
            return callId;
        }
    }

    public static class HoldCall {

        int callId;

        public void setCallId(int callId) {
            this.callId = callId;
        }

        public HoldCall(int callId) {
            this.callId = callId;
        }

        public int getCallId() {
            return callId;
        }
    }

    public static class ReinviteCall {

        int callId;

        public void setCallId(int callId) {
            this.callId = callId;
        }

        public ReinviteCall(int callId) {
            this.callId = callId;
        }

        public int getCallId() {
            return callId;
        }
    }

    public static class AnswerCall {

        int callId;

        public AnswerCall(int callId) {
            this.callId = callId;
        }

        public void setCallId(int callId) {
            this.callId = callId;
        }

        public int getCallId() {
            return callId;
        }
    }

    public static class SendToVoicemail {

        int callId;

        public void setCallId(int callId) {
            this.callId = callId;
        }

        public SendToVoicemail(int callId) {
            this.callId = callId;
        }

        public int getCallId() {
            return callId;
        }
    }

    public static class CallsUpdated {

    }

    public static class BluetoothConnected {

    }

    public static class BluetoothDisconnected {

    }

    /**
     * The level is stored unchecked, so any range limits belong to the receiver. AdjustRxLevel
     * behaves the same for the receive side.
     */
    public static class AdjustTxLevel {

        public float level;

        public AdjustTxLevel(float level) {
            this.level = level;
        }

        @Override
        public String toString() {
            return "AdjustTxLevel{" +
                    "level=" + level +
                    '}';
        }
    }

    public static class AdjustRxLevel {

        public float level;

        public AdjustRxLevel(float level) {
            this.level = level;
        }

        @Override
        public String toString() {
            return "AdjustRxLevel{" +
                    "level=" + level +
                    '}';
        }
    }

    /**
     * The number is stored as given, with no normalization.
     */
    public static class ActivateCallForwarding {
        public String number;

        public ActivateCallForwarding(String number) {
            this.number = number;
        }
    }

    public static class DeactivateCallForwarding {
    }

    /**
     * The device name is kept as given, and the receiver matches it to a device.
     */
    public static class UseBluetooth {
        public String deviceName;

        public UseBluetooth(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public String toString() {
            return "UseBluetooth [deviceName=" + deviceName + "]";
        }
    }

    public static class StopBluetooth {
        public String deviceName;

        public StopBluetooth(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public String toString() {
            return "UseBluetooth [deviceName=" + deviceName + "]";
        }
    }

    /**
     * Names two existing calls by ID. The order matters because the fields are distinct, and
     * toString prints destination before source.
     */
    public static class SupervisedCallTransfer {
        public SupervisedCallTransfer(int sourceCallId, int destinationCallId) {
            this.sourceCallId = sourceCallId;
            this.destinationCallId = destinationCallId;
        }

        public int sourceCallId;
        public int destinationCallId;

        @Override
        public String toString() {
            return "SupervisedCallTransfer{" +
                    "destinationCallId=" + destinationCallId +
                    ", sourceCallId=" + sourceCallId +
                    '}';
        }
    }


    public static class TransferActiveCall {

        /**
         * The -1 initializer is always overwritten, because the only constructor assigns callId.
         */
        int callId = -1;
        String contact;

        public TransferActiveCall(String contact, int callId) {
            this.contact = contact;
            this.callId = callId;
        }

        /**
         * The contact is stored raw and normalized on every read, so setContact takes any format.
         */
        public String getContact() {
            return PhoneNumberUtils.normalize(contact);
        }

        public void setContact(String contact) {
            this.contact = contact;
        }

        public int getCallId() {
            return callId;
        }

    }
}
