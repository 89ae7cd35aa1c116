/*
 * Shows and controls one SIP call, chosen by the call id in the fragment arguments. On creation
 * and on resume it reads a CallInfo from App.app.pwService and draws the remote party, the call
 * timer and the enabled state of the action buttons from the invite state. Every button click goes
 * through onClick, which fetches a fresh CallInfo before it mutes, holds, switches the speaker,
 * transfers, opens the keypad, adds participants or hangs up. Public handlers take outside updates
 * about call state, conference changes, phone calls, IP changes and connectivity. They share
 * callId, which becomes -1 once the call disconnects, so later clicks only close the screen.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.events.IpChangeEvent;
import com.zenvavan.glocomgo.sip.events.NetworkConnectivityEvent;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.main.PickerPhoneNumber;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.ui.widgets.IconButton;
import com.zenvavan.glocomgo.utils.GlideApp;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.call.CallInfo;
import org.pjsip.call.InvState;
import org.pjsip.media.SrtpInfo;
import org.pjsip.utils.PjSipException;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * Handles clicks for its own buttons and takes digits from a Dialpad. It must be built with
 * showCall so that getArguments() in onActivityCreated is not null.
 */
@SuppressWarnings("ConstantConditions")
public class OngoingCallFragment extends Fragment implements View.OnClickListener, Dialpad.DialpadListener {
    public static final String TAG = OngoingCallFragment.class.getSimpleName();
    /**
     * Argument key for the call id, read in onActivityCreated and also put into the keypad
     * arguments in showKeypad.
     */
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    /**
     * Request codes that select which result extras onActivityResult reads.
     */
    private static final int REQUEST_PICK_CONTACTS = 1;
    private static final int REQUEST_ADD_NUMBERS = 2;

    /**
     * Bound in onCreateView; onActivityCreated attaches this fragment as their click listener.
     */
    protected View mute, transfer, hangup, keypad, addToCall;
    protected IconButton speaker;
    protected View holdCall;
    protected TextView name, extTextView;
    /**
     * "Waiting for network" banner. It starts hidden and only handleNetworkConnectivityEvent makes
     * it visible.
     */
    private TextView networkChangeInfoTextView;
    protected ImageView avatar;
    protected Chronometer chronometer;

    /**
     * Created in onActivityCreated and set to null in onPause after counterRunnable is removed
     * from it.
     */
    private Handler durationCounterHandler;
    private Runnable counterRunnable;

    /**
     * Call uid used for AddToCall events. The first add-to-call click looks it up in
     * callsManager.getCallIds() by the remote extension, and later clicks reuse it.
     */
    private String callUid;
    /**
     * Makes hangup a two-press action. The first press requests a normal hangup and sets this; a
     * second press restarts pjsua and closes the screen.
     */
    private boolean forceHangup;
    /**
     * Last CallInfo read from the service. It is refreshed in onActivityCreated, onResume,
     * onCallUpdated and onPhoneCallStateChanged, and checkCallState reads its status text and SIP
     * call id.
     */
    private CallInfo callSession;
    private boolean transferAttempted;
    /**
     * Bluetooth wish toggled from the more-options dialog and posted as SipEvents.SetBtOn.
     */
    private boolean btOn;
    /**
     * Keypad digits waiting to be sent. A copy-on-write list lets DtmfSender iterate over a
     * snapshot while keys are appended.
     */
    CopyOnWriteArrayList<String> dtmfTones = new CopyOnWriteArrayList<>();

    /**
     * The Handler is created when the fragment is constructed, so DtmfSender runs on that thread's
     * looper.
     */
    DtmfSender dtmfSender = new DtmfSender();
    Handler dtmfSenderHandler = new Handler();
    /**
     * Seconds to wait after the last key before sending, read from the DTMF_DELAY preference with
     * 0 as default.
     */
    private int dtmfDelay;

    /**
     * Local mute flag flipped on each mute click. The delayed runnable in onResume resyncs it from
     * the mute button's selected state.
     */
    boolean mCallMuted = false;
    /**
     * Speaker toggle state, taken from MediaManager in showCallUiFromSession so the first click
     * flips the actual route.
     */
    boolean speakerOn = false;
    /**
     * Wall-clock milliseconds of the first hangup press.
     */
    protected long hangupButtonPressed;
    /**
     * -1 means no live call: it is the missing-argument default, and both disconnect paths set it
     * back to -1.
     */
    protected int callId = -1;

    public OngoingCallFragment() {
    }

    /**
     * Creates the fragment with the call id stored under EXTRA_CALL_ID.
     */
    public static OngoingCallFragment showCall(int callId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);
        OngoingCallFragment fragment = new OngoingCallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.d(TAG, "onCrateView");
        // The layout is inflated without attaching; the fragment manager adds the returned view to
        // the container.
        View v = inflater.inflate(R.layout.fragment_ongoing_call, container, false);

        mute = v.findViewById(R.id.fragment_ongoing_call_mute);
        holdCall = v.findViewById(R.id.fragment_ongoing_call_hold);
        addToCall = v.findViewById(R.id.fragment_ongoing_call_invite);
        keypad = v.findViewById(R.id.fragment_ongoing_call_keypad);
        transfer = v.findViewById(R.id.fragment_ongoing_call_transfer);
        hangup = v.findViewById(R.id.fragment_ongoing_call_hangup);
        speaker = v.findViewById(R.id.fragment_ongoing_call_speaker);
        name = v.findViewById(R.id.fragment_ongoing_call_name);
        avatar = v.findViewById(R.id.fragment_ongoing_call_avatar);
        chronometer = v.findViewById(R.id.fragment_ongoing_call_chronometer);
        extTextView = v.findViewById(R.id.fragment_ongoing_call_ext);
        networkChangeInfoTextView = v.findViewById(R.id.view_in_call_network_change_info);
        // Hidden from the start; only connectivity events show it.
        networkChangeInfoTextView.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        // Without the service no call can be read, so the screen closes before any listener is
        // set.
        if (App.app.pwService == null) {
            finishActivity();
            return;
        }
        // Same op-type check as handleIpChangeEvent: for op type 5 or 0 the banner stays hidden.
        if (App.app.pwService.ipChangeOpType == 5 || App.app.pwService.ipChangeOpType == 0) {
            networkChangeInfoTextView.setVisibility(View.GONE);
        }

        mute.setOnClickListener(this);
        transfer.setOnClickListener(this);
        holdCall.setOnClickListener(this);
        keypad.setOnClickListener(this);
        hangup.setOnClickListener(this);
        speaker.setOnClickListener(this);
        addToCall.setOnClickListener(this);

        durationCounterHandler = new Handler();

        // Read once here, so a changed preference takes effect only when the fragment is created
        // again.
        dtmfDelay = App.app.prefs.getInt("DTMF_DELAY", 0);

        // A missing argument gives -1, which later makes onClick close the screen.
        callId = getArguments().getInt(EXTRA_CALL_ID, -1);

        Logger.d(TAG, "callId=" + callId);
        // If getCallInfo throws, the header is not drawn and callSession keeps its earlier value;
        // the fragment stays open.
        try {
            callSession = App.app.pwService.getCallInfo(callId);
            showCallUiFromSession(callSession);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        // Required so that onCreateOptionsMenu inflates the in_call menu.
        setHasOptionsMenu(true);
        // Runs after the listeners above because it may replace the speaker button's listener.
        setupBluetooth();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.in_call, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.in_call_more_options) {
            showMoreOptionsDialog(callId);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops any pending counter callback and drops the handler.
     */
    @Override
    public void onPause() {
        if (durationCounterHandler != null) {
            durationCounterHandler.removeCallbacks(counterRunnable);
            durationCounterHandler = null;
            counterRunnable = null;
        }
        super.onPause();
        Logger.i(TAG, "onPause called");
    }

    /**
     * When a Bluetooth headset is connected, turns the speaker button into an audio-route picker
     * for earpiece, speaker and Bluetooth, and routes to Bluetooth if the user prefers it. With no
     * headset the button keeps the plain speaker toggle from onClick. It is called on creation, on
     * resume and after phone-call changes when the user wants Bluetooth.
     */
    public void setupBluetooth() {
        List<BluetoothDevice> devices = MediaManager.getInstance(getContext()).getConnectedHeadsetDevices();
        if (!devices.isEmpty()) {
            for (BluetoothDevice device : devices) {
                Logger.d(TAG, "connected device: " + device.getName());
            }
            // The button is relabelled "audio" because it now opens a route menu rather than
            // toggling the speaker.
            speaker.setLabel(getString(R.string.audio));
            speaker.setIconResId(R.drawable.sht_ic_bluetooth);
            // A connected headset only turns Bluetooth on when the user's preference asks for it.
            if (MediaManager.getInstance(getContext()).userWantsBluetooth()) {
                MediaManager.getInstance(getContext()).setBluetoothOn(true);
            } else {
                Logger.d(TAG, "setupBluetooth: user does not want bluetooth");
            }
            final String earpiceStr = getString(R.string.earpiece);
            final String speakerStr = getString(R.string.speaker);
            final String bluetoothStr = getString(R.string.bluetooth);
            // Replaces the fragment as the click listener, so the speaker case in onClick is no
            // longer reached while a headset is connected.
            speaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new menu is built on every click, anchored to the speaker button.
                    PopupMenu popupMenu = new PopupMenu(getContext(), speaker);
                    popupMenu.getMenu().add(earpiceStr).setIcon(R.drawable.sht_ic_earpiece);
                    popupMenu.getMenu().add(speakerStr).setIcon(R.drawable.ic_speaker_blue);
                    popupMenu.getMenu().add(bluetoothStr).setIcon(R.drawable.sht_ic_bluetooth);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The chosen route is matched by the item title against the three
                            // captured strings.
                            if (item.getTitle().equals(bluetoothStr)) {
                                //bt option
                                MediaManager.getInstance(getContext()).setBluetoothOn(true);
                                speaker.setIconResId(R.drawable.sht_ic_bluetooth);
                            } else if (item.getTitle().equals(speakerStr)) {
                                //speaker option
                                MediaManager.getInstance(getContext()).setBluetoothOn(false);
                                MediaManager.getInstance(getContext()).setSpeakerphoneOn(true);
                                speaker.setIconResId(R.drawable.ic_speaker_blue);
                            } else if (item.getTitle().equals(earpiceStr)) {
                                //earpiece option
                                speaker.setIconResId(R.drawable.sht_ic_earpiece);
                                MediaManager.getInstance(getContext()).setBluetoothOn(false);
                                MediaManager.getInstance(getContext()).setSpeakerphoneOn(false);
                            }
                            // Returning false leaves the click to the default handling after the
                            // route is applied.
                            return false;
                        }
                    });
                    // The menu is shown through MenuPopupHelper so that setForceShowIcon can
                    // display the route icons next to the titles.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popupMenu.getMenu(), v);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();
                }
            });
        } else {
            Logger.d(TAG, "setupBluetooth: empty list of devices");
        }
    }

    /**
     * Draws the header from a CallInfo: name, number and avatar. It starts the timer for a
     * confirmed call and copies the speaker and mute state from MediaManager onto the buttons.
     * With no session or no remote info it clears any leftover notification and closes the screen.
     */
    private void showCallUiFromSession(CallInfo callSession) {
        Logger.d(TAG, "showCallUiFromSession");

        if (callSession == null || callSession.getRemoteInfo() == null) {
            Logger.w(TAG, "callSession or getRemoteInfo null");
            cancelCallNotification();
            finishActivity();
            return;
        }
        // Takes the id from the session, so later clicks and DTMF use the id of the call actually
        // shown.
        callId = callSession.getId();

        // Name, number and avatar come from CallUIContactInfo built on the session.
        CallUIContactInfo contactInfo = new CallUIContactInfo(callSession);
        name.setText(contactInfo.getName());
        extTextView.setText(contactInfo.getNumber());
        // Hides the number line when it would repeat the name, for example name "1001" with number
        // "1001". Nothing here shows the line again.
        if (Objects.equals(contactInfo.getName(), contactInfo.getNumber())) {
            extTextView.setVisibility(View.GONE);
        }
        if (contactInfo.getAvatar() != null) {
            // The avatar is either a drawable resource id set directly, or any other value handed
            // to Glide with a placeholder and a circle crop.
            if (contactInfo.getAvatar() instanceof Integer) {
                avatar.setImageResource((Integer) contactInfo.getAvatar());
            } else {
                GlideApp.with(this).load(contactInfo.getAvatar())
                        .placeholder(R.drawable.ic_contact_placeholder)
                        .transition(withCrossFade())
                        .apply(new RequestOptions().circleCrop())
                        .into(avatar);
            }
        } else {
            // With no avatar the placeholder is still loaded through Glide so it gets the same
            // circle crop.
            GlideApp.with(this)
                    .load(R.drawable.ic_contact_placeholder)
                    .apply(new RequestOptions().circleCrop())
                    .into(avatar);
        }

        // 5: call confirmed
        if (callSession.getInvState() == InvState.CONFIRMED) {
            // The base is set back by the connect duration, so the chronometer counts from the
            // real connect time. For example, a 65-second connect duration makes it show 01:05 at
            // once.
            chronometer.setBase(android.os.SystemClock.elapsedRealtime() - callSession.getConnectDuration() * 1000L);
            chronometer.start();

        }

        // Reads the real audio route so the buttons match the device after a resume or a route
        // change.
        speaker.setSelected(MediaManager.getInstance(getContext()).isSpeakerphoneOn());
        mute.setSelected(MediaManager.getInstance(getContext()).isMicrophoneMuted());
        speakerOn = MediaManager.getInstance(getContext()).isSpeakerphoneOn();
    }

    /**
     * Reads the SRTP info for the call and only logs it. The value stays null if the service is
     * missing or the call throws.
     */
    private void updateSrtpStatus() {
        SrtpInfo srtpInfo = null;
        try {
            if (App.app.pwService != null) {
                srtpInfo = App.app.pwService.getCallSrtpInfo(callId);
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "srtpInfo: " + srtpInfo);
    }

    /**
     * Single entry point for the action buttons. The speaker button reaches it only while
     * setupBluetooth has not replaced its listener.
     */
    @Override
    public void onClick(View v) {

        Logger.d(TAG, "onClick callId=" + callId);

        // After a disconnect callId is -1, so any click just clears the notification and closes
        // the screen.
        if (callId == -1) {
            cancelCallNotification();
            finishActivity();
            return;
        }

        final int id = v.getId();

        // Every action except hangup needs network, so hangup stays possible while offline.
        if (id != R.id.fragment_ongoing_call_hangup && !App.app.isConnected()) {
            Toast.makeText(getActivity(), R.string.call_actions_network_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Each click reads a fresh CallInfo, so actions use the current hold and remote state
        // rather than the cached callSession.
        CallInfo callSession = null;
        try {
            callSession = App.app.pwService.getCallInfo(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        if (callSession == null) {
            cancelCallNotification();
            finishActivity();
            return;
        }

        switch (id) {
            case R.id.fragment_ongoing_call_mute:
                Logger.d(TAG, "call mute clicked");

                // Flips the local flag instead of reading MediaManager. The button and the
                // microphone are both set from the new value.
                mCallMuted = !mCallMuted;

                MediaManager.getInstance(getContext()).setMicrophoneMute(mCallMuted);
                mute.setSelected(mCallMuted);
                break;

            case R.id.fragment_ongoing_call_hold:
                Logger.d(TAG, "call hold clicked, local hold: " + callSession.isLocalHold());
                // The button flips before the request is made. onResume and
                // onPhoneCallStateChanged later set it from isLocalHold.
                holdCall.setSelected(!holdCall.isSelected());
                // A locally held call is resumed by reinvite, which is refused while a phone call
                // is active. An unheld call is put on hold.
                if (callSession.isLocalHold()) {
                    if (App.app.pwService.hasGsmCallActive()) {
                        Toast.makeText(getActivity(), R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            App.app.pwService.reinviteCall(callSession.getId());
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        App.app.pwService.holdCall(callSession.getId());
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.fragment_ongoing_call_speaker:
                Logger.d(TAG, "call speaker clicked");

                // Plain speaker toggle, used when no headset picker is installed. The flag was
                // synced from MediaManager when the UI was drawn.
                speakerOn = !speakerOn;

                speaker.setSelected(speakerOn);

                MediaManager.getInstance(getContext()).setSpeakerphoneOn(speakerOn);
                break;
            case R.id.fragment_ongoing_call_transfer:
                Logger.d(TAG, "call transfer clicked");
                startActivity(TransferActivity.launch(getContext(), callSession.getId()));
                break;
            case R.id.fragment_ongoing_call_keypad:
                Logger.d(TAG, "call keypad clicked");
                // Opens the in-call keypad for this call's id.
                showKeypad(callSession.getId());
                break;
            case R.id.fragment_ongoing_call_invite:
                // Inviting others is refused while a phone call is active.
                if (App.app.pwService.hasGsmCallActive()) {
                    Toast.makeText(getActivity(), R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                } else {
                    // The remote extension is the key for both the call uid and the conference
                    // lookup.
                    String ext = Utils.getExtension(callSession.getRemoteInfo());

                    Logger.d(TAG, "remoteIfno=" + callSession.getRemoteInfo());
                    Logger.d(TAG, "ext=" + ext);
                    Logger.d(TAG, "calls=" + App.app.callsManager.getCalls());
                    Logger.d(TAG, "dynamic confs=" + App.app.confManager.getDynamicConferences());
                    Logger.d(TAG, "static confs=" + App.app.confManager.getStaticConferences());
                    Logger.d(TAG, "callIds=" + App.app.callsManager.getCallIds());

                    // Looked up only when callUid is still empty. If the extension is unknown the
                    // picker is not opened.
                    if (TextUtils.isEmpty(callUid)) {
                        if (App.app.callsManager.getCallIds().containsKey(ext))
                            callUid = App.app.callsManager.getCallIds().get(ext);
                        else {
                            Toast.makeText(getContext(), R.string.call_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    ArrayList<String> preselectedExtensions = new ArrayList<>();
                    ArrayList<String> preselectedNumbers = new ArrayList<>();

                    // The remote extension is preselected. If a conference is found, first through
                    // the SIP call's conference id and then by the extension as a number, its
                    // participants' cids replace it.
                    preselectedExtensions.add(ext);
                    Conference conference = null;
                    Call callCaller = App.app.callsManager.getCallBySipId(callSession.getCallId());
                    if(callCaller != null && callCaller.isConferenceCall())
                        conference = App.app.confManager.getConference(callCaller.getConferenceId());
                    if(conference == null)
                        conference = App.app.confManager.getConferenceByNumber(ext);
                    if(conference != null){
                        preselectedExtensions.clear();
                        for(Conference.Participant p : conference.getParticipants())
                            preselectedExtensions.add(p.getCid());
                    } else
                        Logger.w(TAG, "Conf not found by number or sip call ID");

                    // The picker gets the conference number, or "" when none was found, and
                    // returns its selection to onActivityResult under REQUEST_PICK_CONTACTS.
                    startActivityForResult(PickContactsActivity.getLaunchIntent(getContext(),
                            preselectedExtensions, preselectedNumbers,
                            conference == null ? "" : conference.getNumber(), callId), REQUEST_PICK_CONTACTS);

                }
                break;
            case R.id.fragment_ongoing_call_hangup:
                Logger.d(TAG, "call hangup clicked, forceHangup=" + forceHangup);

                // An empty remote info is only logged; hangup continues.
                if (TextUtils.isEmpty(callSession.getRemoteInfo())) {
                    Logger.w(TAG, "remoteInfo empty on call hangup");
                }

                // Second press: pjsua is restarted and the screen closes without waiting for a
                // disconnect state. For example, a press that requested hangup followed by another
                // press ends here.
                if (forceHangup) {
                    forceHangup = false;

                    try {
                        App.app.pwService.restartPjsua(true);
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }

                    cancelCallNotification();
                    finishActivity();
                } else {
                    // First press: set the flag so that the next press forces the hangup.
                    forceHangup = true;
                    // Online, the call is hung up normally and the options are disabled until the
                    // disconnect arrives. Offline, pjsua is restarted at once, since a hangup
                    // request could not be sent.
                    if (App.app.isConnected()) {
                        try {
                            App.app.pwService.hangupCall(callSession.getId());
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                        disableOptionsButtons();
                    } else {
                        try {
                            App.app.pwService.restartPjsua(true);
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                    hangupButtonPressed = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the call notification whose id came in the launching intent's notificationID extra;
     * -1 means none was given.
     */
    private void cancelCallNotification() {
        //if there is no call but notification exists, cancel it
        if (this.getActivity().getIntent() != null && this.getActivity().getIntent().getIntExtra("notificationID", -1) != -1) {
            Logger.d(TAG, "CANCEL NON EXISTING CALL");
            int notificationId = this.getActivity().getIntent().getIntExtra("notificationID", -1);
            CommonNotificationsManager callNotifMgr = CommonNotificationsManager.getInstance(getContext());
            callNotifMgr.cancelCallByNotifId(notificationId);
        }
    }

    /**
     * Dialog whose item positions 0, 1 and 2 map to Bluetooth, volume settings and call
     * statistics, in that order.
     */
    private void showMoreOptionsDialog(final int callId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(new CharSequence[]{
                        getString(R.string.bluetooth),
                        getString(R.string.volume_settings),
                        getString(R.string.call_statistics)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Turns the speaker off first through performClick, which runs
                                // whichever listener the speaker button currently has.
                                if (speakerOn) {
                                    speaker.performClick();
                                }
                                // The flag flips on each choice and is broadcast; this screen does
                                // not read it back from MediaManager.
                                btOn = !btOn;
                                EventBus.getDefault().post(new SipEvents.SetBtOn(btOn));
                                break;
                            case 1:
                                new CallVolumeControlFragment().show(getChildFragmentManager(), CallVolumeControlFragment.TAG);
                                break;
                            case 2:
                                // Uses the id captured when the dialog was built.
                                CallStatsActivity.show(getActivity(), callId);
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Passes the call id for a supervised transfer and -1 otherwise, then clears
     * supervisedTransfer so the next dialog is unsupervised unless set again.
     */
    private void showTransferToNumberDialog(CallInfo callInfo) {
        TransferToNumberDialog.getInstance(supervisedTransfer ? callInfo.getId() : -1).show(getChildFragmentManager(), TransferToNumberDialog.TAG);
        if (supervisedTransfer)
            supervisedTransferAttempted = true;
        supervisedTransfer = false;
    }


    private boolean supervisedTransfer, supervisedTransferAttempted;

    /**
     * Only transfer, add-to-call and hold are disabled; mute, speaker, keypad and hangup stay
     * usable in every state.
     */
    protected void disableOptionsButtons() {
        transfer.setEnabled(false);
        addToCall.setEnabled(false);
        holdCall.setEnabled(false);
    }

    private void enableOptionsButtons() {
        transfer.setEnabled(true);
        addToCall.setEnabled(true);
        holdCall.setEnabled(true);
    }

    /**
     * Dialpad callbacks that this screen does not act on are left empty.
     */
    @Override
    public void onCallClicked(String input) {
    }

    /**
     * Debounces keys. Each key is queued and the pending send is restarted, so with a delay of 2,
     * keys 1, 2 and 3 pressed within 2 seconds are all sent 2 seconds after the 3.
     */
    @Override
    public void onKeyPressed(String key) {
        Logger.d(TAG, "onKeyPressed key=" + key);
        dtmfTones.add(key);

        // tones are collected and sent together after the configured delay
        dtmfSenderHandler.removeCallbacks(dtmfSender);
        // The delay is converted from seconds to milliseconds. With 0, the send is still posted
        // and runs after the current message.
        dtmfSenderHandler.postDelayed(dtmfSender, dtmfDelay * 1000);
    }

    @Override
    public void onPlusPressed() {

    }

    @Override
    public void onVoicemailButtonPressed() {

    }

    /**
     * Sends the queued keys in press order to the current callId. A failure on one key is logged
     * and the rest are still sent. The queue is cleared afterwards.
     */
    private class DtmfSender implements Runnable {
        @Override
        public void run() {
           Logger.d(TAG, "dtmf keys to send: " + dtmfTones);
           for(String  key : dtmfTones) {
               Logger.d(TAG, "sending key: " + key);
               try {
                   App.app.pwService.sendDtmf(callId, key);
               } catch (PjSipException e) {
                   e.printStackTrace();
               }
           }
           dtmfTones.clear();
        }
    }

    /**
     * Applies a state change for the call this screen shows. A reject code closes the screen, the
     * timer and button state follow the invite state, and a disconnect either closes the screen or
     * shows an error. Other states redraw the header.
     */
    public void onCallStateChanged(CallInfo callInfo) {
        Logger.d(TAG, "onCallStateChanged " + callInfo);

        // Updates for other calls are ignored.
        if (callId != callInfo.getId()) {
            Logger.w(TAG, "callId not matching, ignoring...");
            return;
        }

        int inviteState = callInfo.getInvState();
        int lastStatusCode = callInfo.getLastStatus();
        Log.d(TAG, "inviteState: " + callInfo.getInvState());

        Logger.i(TAG, "callSession=" + callInfo);
        Logger.i(TAG, "lastStatusCode=" + lastStatusCode);
        Logger.i(TAG, "callState=" + inviteState);
        Logger.i(TAG, "lastStatusComment=" + callInfo.getLastStatusText());

        boolean localHold = callInfo.isLocalHold();
        Logger.i(TAG, "localHold: " + localHold);

        // A SIP 603 or 404 is shown as a toast, and the screen closes unless a transfer was
        // attempted. The code then carries on into the state switch.
        if (lastStatusCode == 603) {
            Toast.makeText(getContext(), "DECLINED (603)", Toast.LENGTH_SHORT).show();
            if (!transferAttempted)
                finishActivity();
        }
        if (lastStatusCode == 404) {
            Toast.makeText(getContext(), "NOT FOUND (404)", Toast.LENGTH_SHORT).show();
            if (!transferAttempted)
                finishActivity();
        }

        // For 401 the screen stays open only while the call media status is 1.
        if (lastStatusCode == 401) {
            // 1: call media active
            if (callInfo.getCallMediaStatus() != 1) {
                finishActivity();
            }
        }

        Logger.d(TAG, "onCallStateChanged: Callstate" + inviteState);

        // invite states: 0 null, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected
        switch (inviteState) {

            case InvState.NULL:
                break;
            case InvState.CALLING:
                chronometer.setText(R.string.calling);
                disableOptionsButtons();
                break;
            case InvState.INCOMING:
                break;
            case InvState.EARLY:
                chronometer.setText(R.string.ringing);
                disableOptionsButtons();
                break;
            case InvState.CONNECTING:
                chronometer.setText(R.string.connecting);
                disableOptionsButtons();
                break;
            case InvState.CONFIRMED:
                updateSrtpStatus();
                chronometer.setBase(SystemClock.elapsedRealtime() - callInfo.getConnectDuration()*1000L);
                chronometer.start();
                enableOptionsButtons();
                break;
            // A disconnect stops the timer and clears callId, so later clicks and keypad sends no
            // longer target the ended call.
            case InvState.DISCONNECTED:
                disableOptionsButtons();
                chronometer.stop();
                chronometer.setText(getString(R.string.disconnected));
                callId = -1;

                // Drops this SIP call from the call-id-to-uid map.
                if (App.app.callsManager.getSipCallIdsToUid().containsKey(callInfo.getCallId())) {
                    App.app.callsManager.getSipCallIdsToUid().remove(callInfo.getCallId());
                }

                // Status 0, SIP 200 or SIP 487 closes the screen silently. Any other code, for
                // example 486 "Busy Here", shows the error dialog, and the screen closes when the
                // user taps OK.
                if ((lastStatusCode == 0 || lastStatusCode == 200 || lastStatusCode == 487)) {
                    finishActivity();
                    return;
                }

                showCallErrorDialog(lastStatusCode, callInfo.getLastStatusText());
                return;
        }

        // Reached for every state except disconnect, so the header and audio buttons are redrawn
        // on each update.
        showCallUiFromSession(callInfo);
    }

    /**
     * Not cancelable, so the only way out is OK. OK closes the screen only if the activity still
     * exists and is not already finishing.
     */
    private void showCallErrorDialog(int code, String message) {
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.call_error_, message, code))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            finishActivity();
                        }
                    }
                })
                .show();
    }

    /**
     * Refreshes the screen in two passes. The first uses the freshly read session at once to set
     * the timer text and the buttons. The second, 200 ms later, syncs hold and mute and runs
     * checkCallState, which also handles a disconnect that happened while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume during");
        // The headset picker is set up again because a headset may have connected while the screen
        // was paused.
        if (MediaManager.getInstance(getContext()).userWantsBluetooth()) {
            setupBluetooth();
        }

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.app.pwService != null) {
                        CallInfo callInfo = App.app.pwService.getCallInfo(callId);
                        holdCall.setSelected(callInfo.isLocalHold());
                        mCallMuted = mute.isSelected();
                        // checkCallState reads callSession for its status text and SIP call id,
                        // which the refresh below updates before this runs.
                        checkCallState(callInfo.getInvState(), callInfo.getLastStatus());
                    } else {
                        FragmentActivity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            cancelCallNotification();
                            finishActivity();
                        }
                    }
                } catch (PjSipException e) {
                    e.printStackTrace();
                    // A PjSipException with code 171140 closes the screen; other codes are only
                    // logged.
                    if (e.getCode() == 171140) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            cancelCallNotification();
                            finishActivity();
                        }
                    }
                }
            }
        }, 200);
        if (App.app.pwService != null) {
            try {
                // On failure callSession keeps its previous value.
                callSession = App.app.pwService.getCallInfo(callId);
            } catch (PjSipException ignored) {
            }
        }

        // With no session or no service there is nothing to show, so the notification is cleared
        // and the screen closes.
        if (callSession == null || App.app.pwService == null) {
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                cancelCallNotification();
                finishActivity();
            }
            return;
        }

        int inviteState = callSession.getInvState();
        Logger.d(TAG, String.valueOf(inviteState));

        // No disconnect case here; the delayed checkCallState handles it.
        switch (inviteState) {
            case InvState.CALLING:
                chronometer.setText(getString(R.string.calling));
                disableOptionsButtons();
                break;
            case InvState.EARLY:
                chronometer.setText(getString(R.string.ringing));
                disableOptionsButtons();
                break;
            case InvState.CONNECTING:
                chronometer.setText(getString(R.string.connecting));
                disableOptionsButtons();
                break;
            case InvState.CONFIRMED:
                updateSrtpStatus();
                // Same timer base as in showCallUiFromSession: now minus the connect duration in
                // seconds times 1000.
                chronometer.setBase(SystemClock.elapsedRealtime() - callSession.getConnectDuration()*1000L);
                chronometer.start();
                enableOptionsButtons();
                break;
        }
    }

    /**
     * Turns the picker selection into one participant list and posts it as an AddToCall event for
     * callUid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);

        // A cancelled picker adds nobody. Any other result code reads data, which must then be
        // present.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        // Numbers are merged in order: extensions, then contacts, then typed numbers. For example,
        // extension 101 and contact 555 give [101, 555]. A missing list adds nothing.
        if (requestCode == REQUEST_PICK_CONTACTS) {
            List<Extension> resultExtensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
            List<ContactInfo> resultContacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
            List<PickerPhoneNumber> resultPhoneNumbers = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");
            Logger.d(TAG, "extensions=" + resultExtensions + " contacts=" + resultContacts);

            ArrayList<String> participantNumbers = new ArrayList<>();
            if (resultExtensions != null)
                for (Extension ext : resultExtensions)
                    participantNumbers.add(ext.getExtension());
            if (resultContacts != null)
                for (ContactInfo c : resultContacts)
                    participantNumbers.add(c.getNumber());
            if (resultPhoneNumbers != null)
                for (PickerPhoneNumber n : resultPhoneNumbers)
                    participantNumbers.add(n.getNumber());

            PwEvents.AddToCall addToCall = new PwEvents.AddToCall(callUid);
            addToCall.setParticipantNumbers(participantNumbers);
            EventBus.getDefault().post(addToCall);
        }
        // Reads different keys, SELECTED_CONTACTS and EXTRA_CONFERENCE_NUMBER. The conference
        // number is only logged.
        if (requestCode == REQUEST_ADD_NUMBERS) {
            List<ContactInfo> resultContacts = data.getParcelableArrayListExtra("SELECTED_CONTACTS");
            String confNumber = data.getStringExtra("EXTRA_CONFERENCE_NUMBER");
            Logger.d(TAG, "confNumber=" + confNumber + " contacts=" + resultContacts);

            ArrayList<String> participantNumbers = new ArrayList<>();
            if (resultContacts != null)
                for (ContactInfo c : resultContacts)
                    participantNumbers.add(c.getNumber());

            PwEvents.AddToCall addToCall = new PwEvents.AddToCall(callUid);
            addToCall.setParticipantNumbers(participantNumbers);
            EventBus.getDefault().post(addToCall);
        }
    }

    /**
     * Redraws the header after a call update. A conference shows its name, number, icon and
     * participant count. A plain call shows the connected number resolved through the extension
     * directory or the contacts. It acts only when the event matches this call's SIP id or carries
     * no id, and only for event state 3.
     */
    public void onCallUpdated(CallUpdatedEvent event) {
        Logger.d(TAG, "onCallUpdated " + event);
        try {
            callSession = App.app.pwService.getCallInfo(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        // With no session the id is "", which matches only events that carry a null SIP id.
        String sessionId = callSession != null ? callSession.getCallId() : "";
        Logger.d(TAG, "onCallUpdated callID= " + sessionId);
        if (sessionId.equals(event.getSipCallId()) || event.getSipCallId() == null) {
            if (event.getState() == 3 && sessionId != null) {
                Call callCaller = App.app.callsManager.getCallBySipId(sessionId);
                if (callCaller != null) {
                    // The add-to-call button is shown whenever the SIP call is known to
                    // callsManager.
                    addToCall.setVisibility(View.VISIBLE);
                    Logger.d(TAG, "onCallUpdated call= " + callCaller);
                    if (callCaller.isConferenceCall()) {
                        Conference conf = App.app.confManager.getConference(callCaller.getConferenceId());
                        Logger.w(TAG, "onCallUpdated: CONFERENCE IS: " + conf);
                        if (conf != null) {
                            ((OngoingCallActivity) getActivity()).updateParticipantsTabCount(conf.getParticipants().size());
                            ((OngoingCallActivity) getActivity()).setConferenceNumber(conf.getNumber());
                            if (conf.getName() != null)
                                name.setText(conf.getName());
                            extTextView.setText(conf.getNumber());
                            avatar.setImageResource(R.drawable.sht_ic_conf);
                        }
                    } else {
                        // Nothing is redrawn for a plain call when the event has no connected
                        // number.
                        if (!TextUtils.isEmpty(event.getConnectedNum())) {
                            // Extensions take priority; the contact lookup is only tried when the
                            // number is not a known extension.
                            Extension ext = App.app.extensions.get(event.getConnectedNum());
                            if (ext == null) {
                                Pair<String, String> result = Utils.getContactDisplayNameAndAvatarByNumber(event.getConnectedNum());
                                // With no contact name the number itself becomes the name, and the
                                // number line is hidden with INVISIBLE so the layout keeps its
                                // space.
                                if (TextUtils.isEmpty(result.first)) {
                                    name.setText(event.getConnectedNum());
                                    extTextView.setVisibility(View.INVISIBLE);
                                } else {
                                    name.setText(result.first);
                                    extTextView.setVisibility(View.VISIBLE);
                                    extTextView.setText(event.getConnectedNum());
                                }
                                String avatarPath = result.second;
                                if (avatarPath == null) {
                                    GlideApp.with(OngoingCallFragment.this)
                                            .load(R.drawable.ic_contact_placeholder)
                                            .transition(withCrossFade())
                                            .apply(new RequestOptions().circleCrop())
                                            .into(avatar);
                                } else {
                                    GlideApp.with(OngoingCallFragment.this)
                                            .load(avatarPath)
                                            .transition(withCrossFade())
                                            .apply(new RequestOptions().circleCrop())
                                            .into(avatar);
                                }
                            } else {
                                name.setText(ext.getName());
                                extTextView.setVisibility(View.VISIBLE);
                                extTextView.setText(ext.getExtension());
                                GlideApp.with(OngoingCallFragment.this)
                                        .load(Utils.getAvatarGlideUrl(ext.getAvatarFileName()))
                                        .placeholder(R.drawable.ic_contact_placeholder)
                                        .transition(withCrossFade())
                                        .apply(new RequestOptions().circleCrop())
                                        .into(avatar);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens CallKeypadActivity for the given call id.
     */
    private void showKeypad(int callId) {
        CallKeypadFragment fragment = new CallKeypadFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);
        fragment.setArguments(args);
        CallKeypadActivity.show(getContext(), callId);
    }

    /**
     * Refreshes the hold button and the headset picker after a phone-call change. The read is
     * delayed by 1 second, and an error is only logged.
     */
    public void onPhoneCallStateChanged() {
        Logger.d(TAG, "onPhoneCallStateChanged");
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.app.pwService != null) {
                        callSession = App.app.pwService.getCallInfo(callId);
                        Logger.d(TAG, "onPhoneCallStateChanged: State is: " + callSession.getStateText());
                        Logger.d(TAG, "onPhoneCallStateChanged local hold: " + callSession.isLocalHold());
                        Logger.d(TAG, "onPhoneCallStateChanged remote hold: " + callSession.isRemoteHold());
                        holdCall.setSelected(callSession.isLocalHold());
                        if(MediaManager.getInstance(getContext()).userWantsBluetooth()) {
                            setupBluetooth();
                        }
                    }
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Hides the network banner when the IP-change operation type is 5 or 0; other types leave it
     * unchanged.
     */
    public void handleIpChangeEvent(IpChangeEvent event) {
        Logger.d(TAG, "handleIpChange " + event);
        if (event.getIpChangeOpType() == 5 || event.getIpChangeOpType() == 0) {
            networkChangeInfoTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the waiting-for-network banner while offline and hides it once connected.
     */
    public void handleNetworkConnectivityEvent(NetworkConnectivityEvent event) {
        if (event.isConnected()) {
            networkChangeInfoTextView.setVisibility(View.GONE);
        } else {
            networkChangeInfoTextView.setVisibility(View.VISIBLE);
            networkChangeInfoTextView.setText(R.string.waiting_for_network);
        }
    }

    /**
     * Sets the button state for the given invite state. A disconnect also clears callId, closes
     * the screen or shows the error dialog by the same status rule as onCallStateChanged, and
     * removes the SIP call from the uid map.
     */
    private void checkCallState(int inviteState, int lastStatusCode) {
        switch (inviteState) {
            case InvState.CALLING:
            case InvState.EARLY:
            case InvState.CONNECTING:
                disableOptionsButtons();
                break;
            case InvState.CONFIRMED:
                updateSrtpStatus();
                enableOptionsButtons();
                break;
            case InvState.DISCONNECTED:
                disableOptionsButtons();
                callId = -1;

                if ((lastStatusCode == 0 || lastStatusCode == 200 || lastStatusCode == 487)) {
                    finishActivity();
                } else {
                    // The message comes from the callSession field, not from the arguments, so
                    // that field must have been refreshed first.
                    showCallErrorDialog(lastStatusCode, callSession.getLastStatusText());
                }

                if (App.app.callsManager.getSipCallIdsToUid().containsKey(callSession.getCallId())) {
                    App.app.callsManager.getSipCallIdsToUid().remove(callSession.getCallId());
                }
        }
    }

    /**
     * Ignores a detached or already finishing activity, so repeated calls from several paths do no
     * harm.
     */
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

}
