/*
 * Shows the participants of one conference call and lets the user mute, unmute or kick them, or
 * invite new numbers. The conference is identified by a number and a SIP call id from the
 * arguments. findConference resolves it each time it is needed, first by number and then through
 * the SIP call, so the list follows whichever lookup currently succeeds. The list is refreshed on
 * two conference events handled on the main thread, and the mute, kick and invite actions leave as
 * events posted on the EventBus. Inviting opens a contact picker for a result, and the chosen
 * numbers go out in an AddToCall event for the call's uid.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.main.PickerPhoneNumber;
import com.zenvavan.glocomgo.ui.phone.ParticipantsAdapter;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class CallConferenceFragment extends Fragment implements ParticipantsAdapter.OnParticipantClickedListener, View.OnClickListener {

    private static final String EXTRA_CONFERENCE_NUMBER = "EXTRA_CONFERENCE_NUMBER";
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    private static final int REQUEST_PICK_CONTACTS = 1;

    public static final String TAG = CallConferenceFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ParticipantsAdapter participantsAdapter;
    private String conferenceNumber;
    /**
     * -1 until the arguments are read, and also the value used when the argument is missing.
     */
    private int callId = -1;

    public static CallConferenceFragment newInstance(String conferenceNumber, int callId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_CONFERENCE_NUMBER, conferenceNumber);
        args.putInt(EXTRA_CALL_ID, callId);

        CallConferenceFragment fragment = new CallConferenceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_call_conference, container, false);
        recyclerView = view.findViewById(R.id.fragment_call_conference_recycler);
        view.findViewById(R.id.fragment_call_conference_invite).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the values stored by newInstance; they must be set before any event handler runs,
        // which the registration at the end of this method ensures.
        conferenceNumber = getArguments().getString(EXTRA_CONFERENCE_NUMBER);
        callId = getArguments().getInt(EXTRA_CALL_ID, -1);

        Logger.d(TAG, "conferenceNumber=" + conferenceNumber + " startedByMe: " + App.app.confManager.startedByMe(conferenceNumber));

        participantsAdapter = new ParticipantsAdapter(getContext());
        recyclerView.setAdapter(participantsAdapter);

        // Admin mode, which enables the kick option, is granted only when the conference manager
        // reports that this user started the conference with this number.
        participantsAdapter.setAdmin(App.app.confManager.startedByMe(conferenceNumber));


        participantsAdapter.setOnParticipantClickedListener(this);

        Logger.d(TAG, "dynamic conferences: " + App.app.confManager.getDynamicConferences());
        Logger.d(TAG, "static conferences: " + App.app.confManager.getStaticConferences());

        Conference conf = findConference(conferenceNumber, callId);
        // When no conference is found yet, the list stays empty until one of the event handlers
        // finds it.
        if (conf != null) {
            participantsAdapter.setParticipants(conf.getParticipants());
        }

        // Registered last, so no handler runs before the adapter exists; the matching unregister
        // is in onDetach.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceParticipantEvent event) {
        Logger.d(TAG, "onEvent " + event);

        Conference conf = findConference(conferenceNumber, callId);
        Logger.d(TAG, "conf=" + conf);

        if (conf != null) {
            participantsAdapter.setParticipants(conf.getParticipants());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ConferenceUpdatedByNumber event) {
        Logger.d(TAG, "CONF onEvent " + event);

        Conference conf = findConference(conferenceNumber, callId);
        Logger.d(TAG, "CONF conf=" + conf);

        if (conf != null) {
            participantsAdapter.setParticipants(conf.getParticipants());
        }
    }

    @Override
    public void onParticipantClicked(View view, int position, Conference.Participant item, boolean isAdmin) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);

        Conference conf = findConference(conferenceNumber, callId);

        // With no conference found, the id is an empty string, which is still sent in the mute or
        // kick event.
        final String cUid = conf != null ? conf.getUid() : "";
        String unMute = getString(R.string.unmute);
        String mute = getString(R.string.mute);
        String kick = getString(R.string.kick);
        // Menu item id 0 toggles mute and id 1 kicks; the label names the action, so an already
        // muted participant gets the unmute item.
        popupMenu.getMenu().add(0, 0, 0, item.isMuted() ? unMute : mute);
        if (isAdmin) {
            popupMenu.getMenu().add(0, 1, 0, kick);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 0: {
                        PwEvents.MuteParticipant event = new PwEvents.MuteParticipant();
                        event.setConferenceId(cUid);
                        event.setParticipantId(item.getUid());
                        // Requests the opposite of the participant's state at the time the menu
                        // was built.
                        event.setMuted(!item.isMuted());
                        EventBus.getDefault().post(event);
                        return true;
                    }
                    case 1: {
                        // Checked again although item 1 is only added for admins; for a non-admin
                        // the case falls through to return false, leaving the click unhandled.
                        if (isAdmin) {
                            PwEvents.KickParticipant event = new PwEvents.KickParticipant();
                            event.setConferenceId(cUid);
                            event.setParticipantId(item.getUid());
                            EventBus.getDefault().post(event);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_call_conference_invite: {
                // Starts with only the conference number as participant and, when the conference
                // is known, replaces it with the cid of every current participant; the picker gets
                // this list and an empty exclude list.
                ArrayList<String> participants = new ArrayList<>();
                ArrayList<String> excludeContacts = new ArrayList<>();
                participants.add(conferenceNumber);

                Conference conf = findConference(conferenceNumber, callId);
                if (conf != null) {
                    participants.clear();
                    for (Conference.Participant item : conf.getParticipants()) {
                        participants.add(item.getCid());
                    }
                }
                // Static flag on OngoingCallActivity set before the picker opens; its effect lies
                // in that class.
                OngoingCallActivity.dontUpdateTabs = true;
                startActivityForResult(PickContactsActivity.getLaunchIntent(getContext(), participants, excludeContacts, conferenceNumber, callId),
                        REQUEST_PICK_CONTACTS);
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);

        // Cancelled pickers and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_CONTACTS) {
            List<Extension> extensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
            List<ContactInfo> contacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
            List<PickerPhoneNumber> numbers = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");

            Logger.d(TAG, "extensions=" + extensions + " contacts=" + contacts);

            // Collects numbers in a fixed order (extensions, then contacts, then typed numbers),
            // skipping any list the picker did not return; for example, extension 101 plus number
            // 102 gives [101, 102].
            ArrayList<String> numberStrings = new ArrayList<>();
            if (extensions != null) {
                for (Extension e : extensions) {
                    numberStrings.add(e.getExtension());
                }
            }
            if (contacts != null) {
                for (ContactInfo c : contacts) {
                    numberStrings.add(c.getNumber());
                }
            }
            if (numbers != null) {
                for (PickerPhoneNumber n : numbers) {
                    numberStrings.add(n.getNumber());
                }
            }

            Logger.d(TAG, "onActivityResult confnum is " + conferenceNumber + "getCallIDS: " + App.app.callsManager.getCallIds());
            // The call uid is looked up first in the callsManager map keyed by conference number.
            String uid = App.app.callsManager.getCallIds().containsKey(conferenceNumber) ? App.app.callsManager.getCallIds().get(conferenceNumber) : null;


            // Otherwise falls back to the SIP call: its call info gives the SIP call id, which
            // maps to the app's Call and its uid; a failed lookup leaves uid null.
            if (uid == null) {
                CallInfo info = null;
                try {
                    info = App.app.pwService.getCallInfo(callId);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }

                if (info != null) {
                    Call call = App.app.callsManager.getCallBySipId(info.getCallId());
                    if (call != null) {
                        uid = call.getUid();
                    }
                }
            }

            // Without a uid no invite is posted, and the user sees a call-not-found toast.
            if (uid != null) {
                PwEvents.AddToCall event = new PwEvents.AddToCall(uid);
                event.setParticipantNumbers(numberStrings);

                EventBus.getDefault().post(event);
            } else {
                Toast.makeText(getContext(), R.string.call_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the conference registered under this number; failing that, the conference whose id
     * is held by the app's Call for this SIP call, if that call is marked as a conference call;
     * otherwise null. An exception from getCallInfo is printed and treated as no call info.
     */
    private Conference findConference(String writtenNumber, int callID) {

        Conference conf = App.app.confManager.getConferenceByNumber(writtenNumber);
        Logger.d(TAG, "conf=" + conf);
        if (conf == null) {
            CallInfo callInfo = null;
            try {
                callInfo = App.app.pwService.getCallInfo(callID);
            } catch (PjSipException e) {
                e.printStackTrace();
            }

            if (callInfo != null) {
                Call call = App.app.callsManager.getCallBySipId(callInfo.getCallId());
                if (call != null && call.isConferenceCall()) {
                    conf = App.app.confManager.getConference(call.getConferenceId());
                }
            }
        }

        return conf;
    }

}
