/*
 * Keeps the server's list of calls and four string maps that link those calls to SIP calls, all in
 * concurrent collections so different threads can read and write without locking. setCalls
 * replaces the list from a full reply, while addCall and updateCall apply single changes. Lookups
 * find a call either by server uid or by SIP call id, and the SIP lookup also goes through
 * sipCallIdsToUid. The maps are handed out directly, and callers fill and read them.
 */
package com.zenvavan.glocomgo;

import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.Call;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The PBX's view of the user's calls (server calls by uid) and the maps joining them to SIP calls:
 * extension/number to server uid, SIP call id to server uid, and SIP call ids of incoming and
 * outgoing calls (to remote info and extension).
 */
public class CallsManager {

    /**
     * Copy-on-write: getCalls hands out this live list, and any iteration over it sees a snapshot.
     */
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, String> callIds = new ConcurrentHashMap<>();
    private final Map<String, String> sipCallIdsToUid = new ConcurrentHashMap<>();
    private final Map<String, String> incomingCallIds = new ConcurrentHashMap<>();
    private final Map<String, String> outgoingCallIds = new ConcurrentHashMap<>();

    public List<Call> getCalls() {
        return calls;
    }

    public void setCalls(ArrayList<Call> calls) {
        // Refilled in place, so the list returned earlier by getCalls stays the one in use.
        this.calls.clear();
        this.calls.addAll(calls);
    }

    public void addCall(Call call) {
        // The duplicate check relies on Call's equals.
        if (!calls.contains(call)) {
            calls.add(call);
        }
    }

    public void updateCall(CallUpdatedEvent event) {
        // An unknown uid leaves the event ignored; otherwise every listed field is overwritten
        // from the event, including values the event lacks.
        Call call = getCallByUid(event.getUid());
        if (call == null) return;
        call.setCallRecord(event.getCallRecord());
        call.setConnectedName(event.getConnectedName());
        call.setConnectedNumber(event.getConnectedNum());
        call.setCallType(event.getCallType());
        call.setNumber(event.getNumber());
        call.setPbxUser(event.getPbxUser());
        call.setSipCallId(event.getSipCallId());
        call.setState(event.getState());
        call.setConferenceId(event.getConfId());
    }

    public Call getCallByUid(String uid) {
        for (Call call : calls) {
            if (Objects.equals(call.getUid(), uid)) return call;
        }
        return null;
    }

    public Call getCallBySipId(String sipCallId) {
        // A call matches if its own SIP call id equals the given one, or if the map links that id
        // to its uid; for example, "abc" mapped to uid "u1" finds call u1 before its SIP id has
        // been set.
        String uid = sipCallId == null ? null : sipCallIdsToUid.get(sipCallId);
        for (Call call : calls) {
            if (Objects.equals(call.getSipCallId(), sipCallId) || (uid != null && uid.equals(call.getUid()))) return call;
        }
        return null;
    }

    public Map<String, String> getCallIds() {
        return callIds;
    }

    public Map<String, String> getSipCallIdsToUid() {
        return sipCallIdsToUid;
    }

    public Map<String, String> getIncomingCallIds() {
        return incomingCallIds;
    }

    public Map<String, String> getOutgoingCallIds() {
        return outgoingCallIds;
    }
}
