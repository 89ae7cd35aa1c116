package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.AddToCallResponse;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.PjsuaListener;

/**
 * Turns EventBus requests into PW commands sent over pwConnection and reports some results back as
 * EventBus events. Every subscriber runs on the main thread.
 */
@SuppressWarnings("FieldCanBeLocal")
public class PwService extends Service implements
        PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {
    public static final String TAG = PwService.class.getSimpleName();
    EventBus mEventBus = EventBus.getDefault();
    SharedPreferences prefs;
    private PwConnection pwConnection;

    /**
     * CheckForUpdates and DownloadAvatars are only logged here; no command is sent for them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckForUpdates pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DownloadAvatars pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RefreshHints pwEvent){
        Logger.d(TAG, "[onEvent " + pwEvent.getClass().getSimpleName()+"]");
        refreshHints();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.BlockCallerId pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());

        PwCommandBody pwAction = new PwCommandBody("cmd_block_callerid");
        // nextCallOnly takes precedence over blocked. When it is set, blocked is ignored and 2 is
        // sent, so the server sees one of 0, 1 or 2.
        if(pwEvent.nextCallOnly) {
            pwAction.getAction().addProperty("block", 2);
        } else {
            pwAction.getAction().addProperty("block", pwEvent.blocked? 1:0);
        }

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onCompleted: " + pwResponse);
                if(pwResponse.isSuccessful()) {
                    // A success event carries no flag or error, and a failure carries the server's
                    // or exception's message. Listeners tell the two apart by whether an error is
                    // set.
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
                } else {
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(pwResponse.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(throwable.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetCallForwardingEnabled pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());

        PwCommandBody pwAction = new PwCommandBody("cmd_call_forwarding");
        pwAction.getAction().addProperty("on", pwEvent.enabled? 1: 0);
        // cf_number is left out when the number is null or empty, so on is sent alone.
        if (!TextUtils.isEmpty(pwEvent.number)) {
            pwAction.getAction().addProperty("cf_number", pwEvent.number);
        }

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_CALL_FORWARDING call.enqueue onCompleted: " + pwResponse);
                if(pwResponse.isSuccessful()) {
                    // Success is marked explicitly with setSuccessful. A failure carries either
                    // the server's message or the exception message.
                    mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setSuccessful());
                } else {
                    mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setError(pwResponse.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_CALL_FORWARDING call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setError(throwable.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckEnhancedServices pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());

        fetchEnabledEnhancedServices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SipEvents.RestartStack pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());
        start(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchDashboardData pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());
        fetchDashboardData();
    }

    private static final int NETWORK_ERROR = -1;
    private void fetchDashboardData() {
        PwCommandBody pwAction = new PwCommandBody("cmd_get_dashboard_data");

        // Every dashboard request carries this same fixed id, both in the body and through
        // setActionId.
        String actionId = "dashboard_action_id";
        pwAction.getAction().addProperty("actionid", actionId);

        pwAction.setActionId(actionId);
        PwCommand<DashboardResponse> call = pwConnection.preparePwCommand(pwAction, DashboardResponse.class);
        call.enqueue(new PwCommand.Callback<DashboardResponse>() {
            @Override
            public void onCompleted(DashboardResponse dashboardResponse) {
                Logger.d(TAG, " call.enqueue onCompleted");
                // The response is cached on App before the event is posted, so a subscriber that
                // reads App.app.dashboardResponse sees the new data. The cache is left unchanged
                // when the request errors.
                App.app.dashboardResponse = dashboardResponse;
                mEventBus.post(new PwEvents.DashboardDataFetched().setDashboardResponse(dashboardResponse));
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "call.enqueue onError " + throwable);
                PwEvents.DashboardDataFetched dataFetched = new PwEvents.DashboardDataFetched();
                // Only a transport failure gets NETWORK_ERROR. A completed response is passed on
                // as it is, without an error code set here.
                dataFetched.setErrorCode(NETWORK_ERROR);
                dataFetched.setErrorMessage(throwable.getMessage());
                mEventBus.post(dataFetched);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.JoinConference pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody pwAction = new PwCommandBody("start_conf");
        JsonObject actionRoot = pwAction.getAction();

        actionRoot.addProperty("actionid", "ACTION_JOIN_CONFERENCE");
        actionRoot.addProperty("device", 3);
        actionRoot.addProperty("number", pwEvent.getConferenceNumber());

        String dynamicId = pwEvent.getDynamicConferenceId();
        // Only null turns the dynamic fields off. An empty id still sends dynamic-meetme together
        // with an empty join id.
        if (dynamicId != null) {
            actionRoot.addProperty("dynamic-meetme", 1);
            actionRoot.addProperty("join-dynamic-meetme-id", dynamicId);
            Logger.d(TAG, "JOINING DYNAMIC CONFERENCE: " + dynamicId);
        }

        JsonArray participantsArray = new JsonArray();
        // Numbers are sent exactly as given here, while AddToCall and StartConference normalize
        // each number first.
        for (String number : pwEvent.getParticipantNumbers()) {
            participantsArray.add(number);
        }
        actionRoot.add("numbers", participantsArray);
        pwAction.setActionId("ACTION_JOIN_CONFERENCE");

        PwCommand<JsonObject> call = pwConnection.preparePwCommand(pwAction, JsonObject.class);

        call.enqueue(new PwCommand.Callback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject response) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onError " + throwable);
            }
        });
    }

    /**
     * Called directly rather than through EventBus. DndSettingsUpdated is posted on completion and
     * on error, with no result in it, so listeners learn only that the request has finished.
     */
    public void setDndStatus(boolean dnd) {
        Logger.d(TAG, "setDndStatus dnd=" + dnd);

        PwCommandBody pwAction = new PwCommandBody("cmd_dnd");
        pwAction.getAction().addProperty("actionid", "ACTION_DND");
        // dnd is sent as the string "1" or "0", while block and on are sent as numbers.
        pwAction.getAction().addProperty("dnd", dnd ? "1" : "0");
        pwAction.setActionId("ACTION_DND");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_DND call.enqueue onCompleted: " + response);
                EventBus.getDefault().post(new PwEvents.DndSettingsUpdated());
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_DND call.enqueue onError " + throwable);
                EventBus.getDefault().post(new PwEvents.DndSettingsUpdated());
            }
        });
    }
    /**
     * Registers this device's push token with the server. The command is built only inside the
     * token task's success listener, so nothing is sent if the token cannot be obtained.
     */
    private void checkIn() {
        Logger.d(TAG, "checkIn");
        // FirebaseInstanceId.getInstance needs the default FirebaseApp, so initialization has to
        // come before it.
        FirebaseApp.initializeApp(this);
        Task task = FirebaseInstanceId.getInstance().getInstanceId();
        //noinspection unchecked
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String deviceToken = instanceIdResult.getToken();

                PwCommandBody pwAction = new PwCommandBody("cmd_pns_checkin");
                pwAction.getAction().addProperty("actionid", "ACTION_CHECK_IN");
                pwAction.getAction().addProperty("token", deviceToken);
                pwAction.getAction().addProperty("version", "5.3.6-stable+build.193");
                pwAction.setActionId("ACTION_CHECK_IN");

                PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);

                call.enqueue(new PwCommand.Callback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse response) {
                        Logger.d(TAG, "ACTION_CHECK_IN call.enqueue onCompleted: " + response);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_CHECK_IN call.enqueue onError " + throwable);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickParticipant pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody pwAction = new PwCommandBody("kick");
        pwAction.getAction().addProperty("actionid", "ACTION_KICK_PARTICIPANT");
        // The conference and participant ids go to the server as bridge_uid and participant_uid.
        pwAction.getAction().addProperty("bridge_uid", pwEvent.getConferenceId());
        pwAction.getAction().addProperty("participant_uid", pwEvent.getParticipantId());
        pwAction.setActionId("ACTION_KICK_PARTICIPANT");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteParticipant pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody pwAction = new PwCommandBody("mute");
        pwAction.getAction().addProperty("actionid", "ACTION_MUTE_PARTICIPANT");
        pwAction.getAction().addProperty("bridge_uid", pwEvent.getConferenceId());
        pwAction.getAction().addProperty("participant_uid", pwEvent.getParticipantId());
        // mute is sent as the string "1" or "0", like dnd.
        pwAction.getAction().addProperty("mute", pwEvent.isMuted()? "1" : "0");
        pwAction.setActionId("ACTION_MUTE_PARTICIPANT");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + throwable);
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCall pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody pwAction = new PwCommandBody("add_into_call");
        pwAction.getAction().addProperty("actionid", "ACTION_ADD_TO_CALL");

        pwAction.getAction().addProperty("call_id", pwEvent.getCallUid());

        JsonArray participantsArray = new JsonArray();
        for (String number : pwEvent.getParticipantNumbers()) {
            // Each number is normalized before sending, and the array keeps the caller's order and
            // any duplicates.
            participantsArray.add(PhoneNumberUtils.normalize(number));
        }
        pwAction.getAction().add("numbers", participantsArray);
        pwAction.setActionId("ACTION_ADD_TO_CALL");

        Logger.d(TAG, "ACTION_ADD_TO_CALL pwAction: " + pwAction);

        PwCommand<AddToCallResponse> call = pwConnection.preparePwCommand(pwAction, AddToCallResponse.class);
        call.enqueue(new PwCommand.Callback<AddToCallResponse>() {
            // On success the event carries the conference number; otherwise it carries the
            // server's message and code. A transport error posts no event.
            @Override
            public void onCompleted(AddToCallResponse response) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onCompleted: " + response);
                PwEvents.AddToCallResponse event = new PwEvents.AddToCallResponse();
                if(response.isSuccessful()) {
                    event.setSuccessful(true);
                    event.setConferenceNumber(response.getConferenceNumber());

                } else {
                    event.setErrorMessage(response.getErrorMessage());
                    event.setErrorCode(response.getErrorCode());
                }
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartConference pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
        // The phone-number path is taken only on a mobile connection with the sipOverMobile
        // preference off. The preference defaults to false, so by default a mobile connection
        // alone picks the phone-number path.
        boolean useSipMobile = App.app.isMobileConnected() && !sipOverMobile;

        PwCommandBody pwAction = new PwCommandBody("start_conf");
        pwAction.getAction().addProperty("actionid", "ACTION_START_CONFERENCE");
        if (useSipMobile) {
            // On mobile data without SIP, the conference calls the profile's phone number
            String from = App.app.profile.getPhoneNumber();
            // Formatting is applied only when AUTO_NUMBER_FORMATTING is set. Otherwise the
            // profile's phone number is sent exactly as stored.
            if (App.app.prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
                from = PhoneNumberUtils.formatNumber(from,
                        App.app.profile.getCountryCode(), App.app.profile.getPbxCountryPrefix());
            }
            pwAction.getAction().addProperty("from_number", from);
        } else {
            // Otherwise the conference calls the app's SIP device
            pwAction.getAction().addProperty("device", 3);
        }
        long time = System.currentTimeMillis();
        // A dynamic conference is started when one is asked for or when no number is given;
        // TextUtils.isEmpty treats null and "" alike. The room number is then the current time in
        // milliseconds, so two starts in the same millisecond would get the same number.
        if(pwEvent.isDynamic() || TextUtils.isEmpty(pwEvent.getNumber())) {
            pwAction.getAction().addProperty("dynamic-meetme", 1);
            pwAction.getAction().addProperty("number", time);
            // The same time value goes to confManager as text. The JSON gets the number
            // 1234567890123 and confManager gets "1234567890123", so both hold the same digits.
            App.app.confManager.setStartedByMe(String.valueOf(time));
        } else {
            pwAction.getAction().addProperty("number", pwEvent.getNumber());
        }

        JsonArray participantsArray = new JsonArray();
        for (String number : pwEvent.getParticipantNumbers()) {
            participantsArray.add(PhoneNumberUtils.normalize(number));
        }
        pwAction.getAction().add("numbers", participantsArray);
        pwAction.setActionId("ACTION_START_CONFERENCE");

        Logger.d(TAG, "pwAction=" + pwAction);
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_START_CONFERENCE call.enqueue onCompleted: " + response);
                // Only a completed response posts this event, with setSuccess(1) or the server's
                // error. onError posts nothing, so subscribers get no event on a transport
                // failure.
                StartConferenceResponse event = new StartConferenceResponse();
                if(response.isSuccessful()) {
                    event.setSuccess(1);
                } else {
                    event.setErrorMessage(response.getErrorMessage());
                    event.setErrorCode(response.getErrorCode());
                }
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_START_CONFERENCE call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchCalls pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);
        fetchCalls();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SwitchDevice pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody pwAction = new PwCommandBody("switch_device");
        // Only call_id goes into the body. The action id is set solely through setActionId, with
        // no actionid property.
        pwAction.getAction().addProperty("call_id", pwEvent.getCallId());
        pwAction.setActionId("ACTION_SWITCH_DEVICE");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_SWITCH_DEVICE call.enqueue onCompleted: " + response);

                response.isSuccessful();
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_SWITCH_DEVICE call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteToken pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);
        // The token lookup is asynchronous, and the command is sent only if it succeeds; a failed
        // lookup sends nothing.
        Task task = FirebaseInstanceId.getInstance().getInstanceId();
        //noinspection unchecked
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String deviceToken = instanceIdResult.getToken();

                PwCommandBody pwAction = new PwCommandBody("cmd_pns_delete_token");
                pwAction.getAction().addProperty("token", deviceToken);
                pwAction.setActionId("ACTION_DELETE_TOKEN");

                PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);

                call.enqueue(new PwCommand.Callback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse response) {
                        Logger.d(TAG, "ACTION_DELETE_TOKEN call.enqueue onCompleted: " + response);
                        response.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_DELETE_TOKEN call.enqueue onError " + throwable);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StopNotifications pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);
        // As with DeleteToken, the command is sent only after the token lookup succeeds.
        Task task = FirebaseInstanceId.getInstance().getInstanceId();
        //noinspection unchecked
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                PwCommandBody pwAction = new PwCommandBody("cmd_stop_notifications");
                String deviceToken = instanceIdResult.getToken();
                pwAction.getAction().addProperty("token", deviceToken);
                pwAction.setActionId("ACTION_STOP_NOTIFICATION");

                PwCommand<PwResponse> call = pwConnection.preparePwCommand(pwAction, PwResponse.class);

                call.enqueue(new PwCommand.Callback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse response) {
                        Logger.d(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onCompleted: " + response);
                        response.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onError " + throwable);
                    }
                });
            }
        });
    }

}
