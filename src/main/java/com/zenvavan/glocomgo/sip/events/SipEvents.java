/*
 * Value objects for audio and call-state messages: Bluetooth, mute and speaker flags, a per-call
 * recording switch, a call-info request by ID and its list reply. Empty classes act as bare
 * signals.
 */
package com.zenvavan.glocomgo.sip.events;

import com.zenvavan.glocomgo.ui.phone.call.CallInfoParameter;

import java.util.ArrayList;
import java.util.List;

public class SipEvents {

    public static class SetBtOn {

        public boolean bluetoothOn;

        public SetBtOn(boolean bluetoothOn) {
            this.bluetoothOn = bluetoothOn;
        }

        @Override
        public String toString() {
            return "SetBtOn{" +
                    "bluetoothOn=" + bluetoothOn +
                    '}';
        }
    }

    /**
     * muteOn has no toString, unlike the sibling flag events, so logging it prints the default
     * object form.
     */
    public static class MicrophoneMute {

        public boolean muteOn;

        public MicrophoneMute(boolean muteOn) {
            this.muteOn = muteOn;
        }
    }

    /**
     * Empty, like ForceRestartStack, so the two differ only by type.
     */
    public static class RestartStack {

    }

    public static class ForceRestartStack {

    }

    public static class SetSpeakerPhoneOn {

        public boolean speakerOn;

        public SetSpeakerPhoneOn(boolean speakerOn) {
            this.speakerOn = speakerOn;
        }

        @Override
        public String toString() {
            return "SetSpeakerPhoneOn{" +
                    "speakerOn=" + speakerOn +
                    '}';
        }
    }

    public static class MissedCall {

    }

    public static class RecordCall {

        /**
         * Both fields are set here, so the -1 default below is never seen after construction.
         */
        public RecordCall(int callId, boolean shouldRecord) {
            this.callId = callId;
            this.shouldRecord = shouldRecord;
        }

        public int callId = -1;
        public boolean shouldRecord;

        @Override
        public String toString() {
            return "RecordCall{" +
                    "callId=" + callId +
                    ", shouldRecord=" + shouldRecord +
                    '}';
        }
    }

    public static class GetCallInfo {

        /**
         * The initializer is overwritten by the constructor, so any int, -1 included, is stored as
         * given.
         */
        public int callId = -1;

        public GetCallInfo(int callId) {
            this.callId = callId;
        }
    }

    public static class CallInfo {

        /**
         * The empty list is replaced in the constructor. The caller's list is shared, not copied,
         * and passing null leaves this field null.
         */
        public List<CallInfoParameter> callInfoParameters = new ArrayList<>();

        public CallInfo (List<CallInfoParameter> callInfoParameters) {
            this.callInfoParameters = callInfoParameters;
        }
    }
}
