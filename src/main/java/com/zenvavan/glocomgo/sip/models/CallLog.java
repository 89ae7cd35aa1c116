/*
 * logCallEvent turns a finished call into one CallLogEntry with a CallLogEntryExtra attached and
 * hands it to CallLogEntry.save on App.db. The number is classed as an extension, a conference or
 * a plain number by checking the app's extension map and then the conference manager. Exactly one
 * of the incoming, outgoing and missed flags is set, taken from the event type.
 */
package com.zenvavan.glocomgo.sip.models;

import android.content.Context;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.model.CallLogEntry;
import com.zenvavan.glocomgo.model.CallLogEntryExtra;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.call.CallInfo;

/**
 * Writes ended calls into the recent calls tables (call_log and call_log_extra).
 */
public class CallLog {
    private static final String TAG = CallLog.class.getSimpleName();

    private static CallLog instance;

    /**
     * The rows go to App.db, so the context only names the caller.
     */
    public static synchronized CallLog getInstance(Context context) {
        if (instance == null) {
            instance = new CallLog();
        }
        return instance;
    }

    /**
     * type is CallLogEntryExtra.TYPE_INCOMING, TYPE_OUTGOING or TYPE_MISSED.
     */
    public void logCallEvent(CallInfo callInfo, int type) {
        Logger.d(TAG, "logCallEvent type=" + type + " callInfo=" + callInfo);
        CallUIContactInfo contactInfo = new CallUIContactInfo(callInfo);
        String number = contactInfo.getNumber();
        long now = System.currentTimeMillis();

        int entryType = CallLogEntry.TYPE_PHONE_NUMBER;
        // Extensions take priority over conferences, so a number found in both is stored as an
        // extension. Any number found in neither falls back to a phone number.
        if (App.app.extensions.get(number) != null) {
            entryType = CallLogEntry.TYPE_EXTENSION;
        } else if (App.app.confManager.getConferenceByNumber(number) != null) {
            entryType = CallLogEntry.TYPE_CONFERENCE;
        }
        // a drawable id (the conference icon) is not a stored avatar
        Object avatar = contactInfo.getAvatar();
        String avatarUri = avatar == null || avatar instanceof Integer ? null : avatar.toString();

        CallLogEntry entry = new CallLogEntry(number, contactInfo.getName(), entryType, now, avatarUri);
        entry.hasIncoming = type == CallLogEntryExtra.TYPE_INCOMING;
        entry.hasOutgoing = type == CallLogEntryExtra.TYPE_OUTGOING;
        entry.hasMissed = type == CallLogEntryExtra.TYPE_MISSED;
        // The entry and its extra share one timestamp, so both describe the same moment. The
        // duration is read from getConnectDuration of the call.
        entry.callLogEntryExtra = new CallLogEntryExtra(number, type, now, callInfo.getConnectDuration());

        CallLogEntry.save(App.db.getWritableDatabase(), entry);
    }
}
