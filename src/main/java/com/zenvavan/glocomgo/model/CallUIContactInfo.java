/*
 * Resolves the name, number and avatar shown for a call. One constructor starts from a given name
 * and number and fills gaps from a contact lookup and the extension map. The other starts from a
 * SIP call's remote info and the matching app Call, then prefers extension data, otherwise
 * conference data, and finally retries a name match on the remote info. Both leave name and number
 * non-null, copying one into the other when only one is present.
 */
package com.zenvavan.glocomgo.model;

import android.text.TextUtils;
import android.util.Pair;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.utils.Utils;

import java.util.Objects;

import org.pjsip.call.CallInfo;

public class CallUIContactInfo {
    private String name;
    private String number;
    /**
     * The type is Object because the value may be a contact-lookup result, a URL from
     * getAvatarGlideUrl, or a drawable resource id.
     */
    private Object avatar;

    public CallUIContactInfo(String name, String number) {
        this.name = name;
        this.number = number;

        Pair<String, Object> contactInfo = Utils.getContactDisplayNameAndAvatarByNumber(number);
        // A non-empty contact name replaces the name passed in.
        if (!TextUtils.isEmpty(contactInfo.first))
            this.name = contactInfo.first;
        if (contactInfo.second != null) {
            this.avatar = contactInfo.second;
        }

        // The extension's name is used only when neither the caller nor the contact lookup gave a
        // name.
        if (this.avatar == null) {
            Extension avatarExt = App.app.extensions.get(number);
            if (avatarExt != null) {
                this.avatar = Utils.getAvatarGlideUrl(avatarExt.getAvatarFileName());
                if (TextUtils.isEmpty(this.name))
                    this.name = avatarExt.getName();
            }
        }

        // Example: name null, number "101", no contact and no extension, so the name becomes
        // "101".
        if (TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(number)) {
            this.name = number;
        }

        if (this.number == null)
            this.number = "";
        if (this.name == null)
            this.name = "";
    }

    public CallUIContactInfo(CallInfo ci) {
        Call call = App.app.callsManager.getCallBySipId(ci.getCallId());

        this.number = Utils.getNumberFromRemoteInfo(ci.getRemoteInfo());
        this.name = Utils.getCallerIdNameFromRemoteInfo(ci.getRemoteInfo());

        Extension ext = null;
        if (call != null) {
            this.number = call.getConnectedNumber();
            // The connected name is used only when it differs from the number; name "205" with
            // number "205" falls through to the contact lookup instead.
            if (!TextUtils.isEmpty(call.getConnectedName()) && !Objects.equals(this.number, call.getConnectedName())) {
                this.name = call.getConnectedName();
            } else if (!TextUtils.isEmpty(call.getConnectedNumber())) {
                Pair<String, Object> contactInfo = Utils.getContactDisplayNameAndAvatarByNumber(call.getConnectedNumber());
                if (!TextUtils.isEmpty(contactInfo.first))
                    this.name = contactInfo.first;
                if (contactInfo.second != null)
                    this.avatar = contactInfo.second;
            }

            if (!TextUtils.isEmpty(call.getConnectedNumber()))
                ext = App.app.extensions.get(call.getConnectedNumber());
        }
        // Falls back to the extension parsed from the remote info when there is no Call, or its
        // connected number is empty or not in the map.
        if (ext == null) {
            ext = App.app.extensions.get(Utils.getExtension(ci.getRemoteInfo()));
        }
        // For conference calls the extension data is skipped even when found, so the conference
        // branch can set the name, number and icon.
        if (ext != null && (call == null || !call.isConferenceCall())) {
            if (TextUtils.isEmpty(this.name))
                this.name = ext.getName();
            this.number = ext.getExtension();
            // This overwrites any avatar the contact lookup set, and the number above becomes the
            // extension's own.
            this.avatar = Utils.getAvatarGlideUrl(ext.getAvatarFileName());
        } else {
            Conference conference = App.app.confManager.getConferenceByNumber(Utils.getExtension(ci.getRemoteInfo()));
            if (conference == null && call != null && call.isConferenceCall() && call.getConferenceId() != null) {
                conference = App.app.confManager.getConference(call.getConferenceId());
            }

            if (conference != null) {
                if (conference.getName() != null)
                    this.name = conference.getName();
                this.number = conference.getNumber();
                this.avatar = R.drawable.sht_ic_conf;
            }
        }

        // recheck
        if ((TextUtils.isEmpty(this.name) || Objects.equals(this.name, this.number))
                && ci != null && ci.getRemoteInfo() != null) {
            // Runs when the name is still empty or only repeats the number, e.g. name and number
            // both "0123" after the steps above.
            Pair<String, Object> contactInfo = Utils.matchRemoteInfoWithName(ci.getRemoteInfo());
            if (!TextUtils.isEmpty(contactInfo.first))
                this.name = contactInfo.first;
            if (contactInfo.second != null)
                this.avatar = contactInfo.second;
        }

        // An empty number takes the name, and an empty name takes the number, so both are empty
        // only when neither was found.
        if (TextUtils.isEmpty(this.number) && !TextUtils.isEmpty(this.name)) {
            this.number = this.name;
        }
        if (TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(this.number)) {
            this.name = this.number;
        }

        if (this.number == null)
            this.number = "";
        if (this.name == null)
            this.name = "";
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Object getAvatar() {
        return avatar;
    }
}
