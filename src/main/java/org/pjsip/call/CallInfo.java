/*
 * Snapshot of one call's state: identifiers and account, local and remote party strings, invite
 * state, last status, durations, media lists and remote counts. Nested types describe each media
 * entry and its audio or video stream handles. Apart from four query methods, every member is a
 * getter or setter that stores values unchecked. isIncoming and isEarly compare invState with
 * InvState constants, the hold checks read only the first media entry's status, and toString
 * renders role and invState through name lookups.
 */
package org.pjsip.call;

import java.util.ArrayList;

import org.pjsip.RoleType;

public class CallInfo {

    private int accountId;
    private int callMediaStatus;
    private String callId;
    /**
     * callSetting stays null until set and is printed through its own toString.
     */
    private CallSetting callSetting;
    private int confSlot;
    /**
     * connectDuration and totalDuration are longs stored as supplied; nothing here computes or
     * compares them.
     */
    private long connectDuration;
    private int id;
    private int invState = 0;
    private String lastStatusText;
    private int lastStatus;
    private String localContact;
    private String localInfo;
    /**
     * Both media lists start null, not empty, so getMedia and getProvMedia can return null. The
     * hold checks guard against that, while toString simply prints null.
     */
    private ArrayList<CallMediaInfo> media;
    private int mediaDirection;
    /**
     * pjsuaResultCode is held alongside lastStatus, and neither setter changes the other.
     */
    private int pjsuaResultCode;
    private ArrayList<CallMediaInfo> provMedia;
    /**
     * provMediaCount is a separate field; nothing here ties it to provMedia.size().
     */
    private int provMediaCount;
    /**
     * remoteAudioCount and remoteVideoCount are stored counts, not derived from media, so they can
     * differ from what the media list holds.
     */
    private int remoteAudioCount;
    private String remoteContact;
    private String remoteInfo;
    //此次会话是否有remote offer
    private boolean remoteOffer;
    private int remoteVideoCount;
    private int role;
    private String stateText;
    private long totalDuration;

    public int getPjsuaResultCode() {
        return pjsuaResultCode;
    }

    public void setPjsuaResultCode(int pjsuaResultCode) {
        this.pjsuaResultCode = pjsuaResultCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public CallSetting getCallSetting() {
        return callSetting;
    }

    public void setCallSetting(CallSetting callSetting) {
        this.callSetting = callSetting;
    }

    public int getInvState() {
        return invState;
    }

    public void setInvState(int invState) {
        this.invState = invState;
    }

    public String getLocalContact() {
        return localContact;
    }

    public void setLocalContact(String localContact) {
        this.localContact = localContact;
    }

    public String getLocalInfo() {
        return localInfo;
    }

    public void setLocalInfo(String localInfo) {
        this.localInfo = localInfo;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public String getRemoteInfo() {
        return remoteInfo;
    }

    public void setRemoteInfo(String remoteInfo) {
        this.remoteInfo = remoteInfo;
    }

    public int getCallMediaStatus() {
        return callMediaStatus;
    }

    public void setCallMediaStatus(int callMediaStatus) {
        this.callMediaStatus = callMediaStatus;
    }

    public int getConfSlot() {
        return confSlot;
    }

    public void setConfSlot(int confSlot) {
        this.confSlot = confSlot;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public String getLastStatusText() {
        return lastStatusText;
    }

    public void setLastStatusText(String lastStatusText) {
        this.lastStatusText = lastStatusText;
    }

    public int getMediaDirection() {
        return mediaDirection;
    }

    public void setMediaDirection(int mediaDirection) {
        this.mediaDirection = mediaDirection;
    }

    public int getProvMediaCount() {
        return provMediaCount;
    }

    public void setProvMediaCount(int provMediaCount) {
        this.provMediaCount = provMediaCount;
    }

    public int getRemoteAudioCount() {
        return remoteAudioCount;
    }

    public void setRemoteAudioCount(int remoteAudioCount) {
        this.remoteAudioCount = remoteAudioCount;
    }

    public boolean isRemoteOffer() {
        return remoteOffer;
    }

    public void setRemoteOffer(boolean remoteOffer) {
        this.remoteOffer = remoteOffer;
    }

    public int getRemoteVideoCount() {
        return remoteVideoCount;
    }

    public void setRemoteVideoCount(int remoteVideoCount) {
        this.remoteVideoCount = remoteVideoCount;
    }

    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public ArrayList<CallMediaInfo> getMedia() {
        return media;
    }

    /**
     * Stores the caller's list by reference, so the hold checks see any later changes made through
     * that list.
     */
    public void setMedia(ArrayList<CallMediaInfo> media) {
        this.media = media;
    }

    public ArrayList<CallMediaInfo> getProvMedia() {
        return provMedia;
    }

    public void setProvMedia(ArrayList<CallMediaInfo> provMedia) {
        this.provMedia = provMedia;
    }

    //获取当前是呼入状态 (invState 2)
    public boolean isIncoming() {
        // Only an exact match with InvState.INCOMING counts; every other state returns false.
        return invState == InvState.INCOMING;
    }

    // invState 3: early
    public boolean isEarly() {
        // Same exact-match rule as isIncoming, this time against InvState.EARLY.
        return invState == InvState.EARLY;
    }

    // 第一个媒体状态 2: 本地保持
    public boolean isLocalHold() {
        // The null and size checks run first through short-circuit &&, so a null or empty media
        // list yields false instead of throwing. Entries after index 0 are never examined: media
        // holding [status 1, status 2] gives false.
        return media != null && media.size() > 0 && media.get(0).getStatus() == 2;
    }

    // 第一个媒体状态 3: 远端保持
    public boolean isRemoteHold() {
        // Uses the same guards as isLocalHold and tests only index 0, against status 3, so these
        // two checks can never both be true for one call.
        return media != null && media.size() > 0 && media.get(0).getStatus() == 3;
    }

    /**
     * Prints role and invState as names from RoleType.getName and InvState.getName rather than as
     * raw ints. Media lists print through each CallMediaInfo's toString.
     */
    @Override
    public String toString() {
        return "CallInfo{" +
                "id=" + id +
                ", role=" + RoleType.getName(role) +
                ", accountId=" + accountId +
                ", localInfo='" + localInfo + '\'' +
                ", localContact='" + localContact + '\'' +
                ", remoteInfo='" + remoteInfo + '\'' +
                ", remoteContact='" + remoteContact + '\'' +
                ", callId='" + callId + '\'' +
                ", callSetting=" + callSetting +
                ", invState=" + InvState.getName(invState) +
                ", stateText='" + stateText + '\'' +
                ", lastStatus=" + lastStatus +
                ", lastStatusText='" + lastStatusText + '\'' +
                ", callMediaStatus=" + callMediaStatus +
                ", mediaDirection=" + mediaDirection +
                ", confSlot=" + confSlot +
                ", media=" + media +
                ", provMediaCount=" + provMediaCount +
                ", provMedia=" + provMedia +
                ", connectDuration=" + connectDuration +
                ", totalDuration=" + totalDuration +
                ", remoteOffer=" + remoteOffer +
                ", remoteAudioCount=" + remoteAudioCount +
                ", remoteVideoCount=" + remoteVideoCount +
                '}';
    }

    /**
     * One media entry of a call: index, type, direction and status codes, plus an optional Stream.
     * isLocalHold and isRemoteHold read its status.
     */
    public static class CallMediaInfo {

        private int direction;
        private int index;
        private int status;
        /**
         * Null until setStream is called, and left out of toString output.
         */
        private Stream stream;
        private int type;

        public Stream getStream() {
            return stream;
        }

        public void setStream(Stream stream) {
            this.stream = stream;
        }

        public int getDirection() {
            return direction;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * Lists only the four int fields, so stream contents never appear when a CallInfo is
         * logged.
         */
        @Override
        public String toString() {
            return "CallMediaInfo{" +
                    "direction=" + direction +
                    ", index=" + index +
                    ", type=" + type +
                    ", status=" + status +
                    '}';
        }
    }

    /**
     * Groups the stream handles for one media entry. Either audio or video may be null, since each
     * is set only through its setter.
     */
    public static class Stream {
        private Audio audio;
        private Video video;

        public Audio getAudio() {
            return audio;
        }

        public void setAudio(Audio audio) {
            this.audio = audio;
        }

        public Video getVideo() {
            return video;
        }

        public void setVideo(Video video) {
            this.video = video;
        }

        public static class Video {
            /**
             * capDev and winIn are plain ints stored as supplied. Video has no toString, so
             * printing it gives Object's default form.
             */
            private int capDev;
            private int winIn;

            public int getWinIn() {
                return winIn;
            }

            public void setWinIn(int winIn) {
                this.winIn = winIn;
            }

            public int getCapDev() {
                return capDev;
            }

            public void setCapDev(int capDev) {
                this.capDev = capDev;
            }
        }

        public static class Audio {
            /**
             * A single int stored as supplied, with no range check here.
             */
            private int confPort;

            public int getConfPort() {
                return confPort;
            }

            public void setConfPort(int confPort) {
                this.confPort = confPort;
            }
        }
    }

}
