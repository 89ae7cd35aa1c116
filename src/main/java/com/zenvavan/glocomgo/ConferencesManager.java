/*
 * Holds two conference lists and the set of numbers this user started, in concurrent collections
 * so writers and readers on different threads need no locks. Lookups try the static rooms first
 * and then the dynamic conferences, by uid or by number. startConference links a running
 * conference into these lists, and the participant methods then reach it by uid. finishConference
 * undoes the start, and calls for unknown uids are ignored throughout.
 */
package com.zenvavan.glocomgo;

import com.zenvavan.glocomgo.pw.model.Conference;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Conferences known to the app: the PBX's static rooms (cmd_meetme_list) and the dynamic ones
 * running now, plus the numbers of conferences this user started (who may mute and kick).
 */
public class ConferencesManager {

    /**
     * Copy-on-write: iteration sees a snapshot and never throws, at the cost of a full copy on
     * each change.
     */
    private final List<Conference> staticConferences = new CopyOnWriteArrayList<>();
    private final List<Conference> dynamicConferences = new CopyOnWriteArrayList<>();
    /**
     * Holds conference numbers, not uids, in a concurrent key set, which does not accept null.
     */
    private final Set<String> startedByMe = ConcurrentHashMap.newKeySet();

    public List<Conference> getStaticConferences() {
        return staticConferences;
    }

    public void setStaticConferences(List<Conference> conferences) {
        // Cleared and refilled in place, so lists returned earlier stay current; the old room
        // objects, along with any uid set on them, are dropped.
        staticConferences.clear();
        staticConferences.addAll(conferences);
    }

    public List<Conference> getDynamicConferences() {
        return dynamicConferences;
    }

    public Conference getDynamicConference(String uid) {
        for (Conference conference : dynamicConferences) {
            if (Objects.equals(conference.getUid(), uid)) return conference;
        }
        return null;
    }

    /**
     * Static rooms are searched first, so a uid found in both lists resolves to the room.
     */
    public Conference getConference(String uid) {
        for (Conference conference : staticConferences) {
            if (Objects.equals(conference.getUid(), uid)) return conference;
        }
        return getDynamicConference(uid);
    }

    public Conference getConferenceByNumber(String number) {
        for (Conference conference : staticConferences) {
            if (Objects.equals(conference.getNumber(), number)) return conference;
        }
        for (Conference conference : dynamicConferences) {
            if (Objects.equals(conference.getNumber(), number)) return conference;
        }
        return null;
    }

    /**
     * A static room gets the uid of its running conference; a dynamic one is added.
     */
    public void startConference(Conference conference) {
        // A dynamic conference is added once per uid, and duplicates are ignored. For a static
        // one, the room with the same number takes the running uid, so the uid lookups below find
        // it; with no such room nothing happens.
        if (conference.getDynamicConf() == Conference.CONFERENCE_DYNAMIC) {
            if (getDynamicConference(conference.getUid()) == null) {
                dynamicConferences.add(conference);
            }
        } else {
            Conference room = getConferenceByNumber(conference.getNumber());
            if (room != null) {
                room.setUid(conference.getUid());
            }
        }
    }

    /**
     * A dynamic conference is dropped; a static room stays, empty.
     */
    public void finishConference(String uid) {
        Conference conference = getConference(uid);
        if (conference == null) return;
        // Participants are cleared before removal, so a static room, which stays in its list, is
        // left empty; the remove does nothing for it.
        conference.getParticipants().clear();
        dynamicConferences.remove(conference);
        // Dropping the number ends this user's mute and kick rights for that conference.
        startedByMe.remove(conference.getNumber());
    }

    public void setStartedByMe(String number) {
        startedByMe.add(number);
    }

    public boolean startedByMe(String number) {
        // The null check matters because a concurrent key set throws on contains(null).
        return number != null && startedByMe.contains(number);
    }

    /**
     * This method and the three below resolve the conference by uid through getConference and do
     * nothing when it is unknown, for example for an event about a dynamic conference that has
     * already finished.
     */
    public void joinConference(String uid, Conference.Participant participant) {
        Conference conference = getConference(uid);
        if (conference != null) conference.joinParticipant(participant);
    }

    public void leaveConference(String uid, Conference.Participant participant) {
        Conference conference = getConference(uid);
        if (conference != null) conference.leaveParticipant(participant);
    }

    public void setParticipantMuted(String uid, String participantUid, boolean muted) {
        Conference conference = getConference(uid);
        if (conference != null) conference.setParticipantMuted(participantUid, muted);
    }

    public void setParticipantTalking(String uid, String participantUid, boolean talking) {
        Conference conference = getConference(uid);
        if (conference != null) conference.setParticipantTalking(participantUid, talking);
    }
}
