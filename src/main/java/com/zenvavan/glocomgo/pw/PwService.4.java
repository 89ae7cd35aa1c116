package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.model.CallForwardingStatusResponse;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.CallerIdStatusResponse;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.HintsResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.PjsuaListener;

/**
 * Android service that sends commands over PwConnection and republishes each result on the default
 * EventBus. Subscribers learn outcomes only from the events posted here.
 */
public class PwService extends Service implements PwConnection.PwEventListener,
        PwConnection.PwConnectionListener, PjsuaListener {
    public static final String TAG = PwService.class.getSimpleName();
    /**
     * Passed to stopSelf(int). Android only stops the service if this id matches the most recent
     * start request.
     */
    private int startId;

    /**
     * Cleared before the normal stop. clearAvatarsAndVoicemail reads it to decide whether to stop
     * the service itself.
     */
    private boolean mServiceIsStarted;
    BroadcastReceiver networkBroadcastReceiver;
    private PwConnection pwConnection;
    EventBus mEventBus = EventBus.getDefault();
    /**
     * Two worker threads keep voicemail database writes and file decoding off the callback thread.
     * A list refresh and a file decode can run at the same time.
     */
    private Executor executor = Executors.newFixedThreadPool(2);


    /**
     * EventBus calls these subscribers by reflection on the main thread, hence the unused
     * suppression.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.HangupCall event) {
        Logger.d(TAG, "onEvent " + event);
        final PwCommandBody pwCommandBody = new PwCommandBody("hangup");
        pwCommandBody.getAction().addProperty("call_id", event.getCallId());
        pwCommandBody.setActionId("ACTION_HANGUP_CALL");
        // The callbacks only log. No event is posted, so the UI gets no confirmation or error for
        // a hangup.
        pwConnection.preparePwCommand(pwCommandBody, com.zenvavan.glocomgo.pw.model.PwResponse.class).enqueue(
                new PwCommand.Callback<com.zenvavan.glocomgo.pw.model.PwResponse>() {
                    @Override
                    public void onCompleted(com.zenvavan.glocomgo.pw.model.PwResponse response) {
                        Logger.d(TAG, "ACTION_HANGUP_CALL call.enqueue onCompleted: " + response);
                        response.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_HANGUP_CALL call.enqueue onError " + t);
                    }
                });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String actionId) {
        Logger.d(TAG, "onEventad " + actionId);
        // Every String posted on the bus reaches this subscriber. Only this exact action id
        // triggers work and anything else is ignored.
        if (actionId.equals("ACTION_CHECK_FOR_UPDATES")) {
            checkForUpdates(false);
        }
    }

    private void fetchMeetmeList() {
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_meetme_list");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_MEETME_LIST");
        pwCommandBody.setActionId("ACTION_MEETME_LIST");
        pwConnection.preparePwCommand(pwCommandBody, JsonObject.class).enqueue(
                new PwCommand.Callback<JsonObject>() {
                    @Override
                    public void onCompleted(JsonObject response) {
                        Logger.d(TAG, " call.enqueue onCompleted: " + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "call.enqueue onError " + t);
                    }
                });
    }

    public void fetchCalls() {
        Logger.d(TAG, "fetchCalls");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_calls");
        pwCommandBody.setActionId("ACTION_CALLS");
        // The calls manager and conferences are updated only on success. ActiveCallsFetched is
        // posted in every outcome, so listeners must check the response.
        pwConnection.preparePwCommand(pwCommandBody, CallsResponse.class).enqueue(
                new PwCommand.Callback<CallsResponse>() {
                    @Override
                    public void onCompleted(CallsResponse response) {
                        Logger.d(TAG, "ACTION_CALLS call.enqueue onCompleted: " + response);
                        Logger.d(TAG, "ACTION_CALLS success: " + response.isSuccessful());
                        if (response.isSuccessful()) {
                            App.app.callsManager.setCalls(response.getCalls());
                            handleConferences(response.getConferences());
                        }
                        Logger.d(TAG, "calls in callsManager: " + App.app.callsManager.getCalls());
                        mEventBus.post(new PwEvents.ActiveCallsFetched().setCallsResponse(response));
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "call.enqueue onError " + t);
                        // Failure event with error code -1 and the throwable's message, which may
                        // be null.
                        PwEvents.ActiveCallsFetched event = new PwEvents.ActiveCallsFetched();
                        event.setErrorMessage(t.getMessage());
                        event.setErrorCode(-1);
                        mEventBus.post(event);
                    }
                });
    }

    private void checkCallerIdBlockedStatus() {
        Logger.d(TAG, "checkCallerIdBlockedStatus");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_block_callerid_status");
        pwConnection.preparePwCommand(pwCommandBody, CallerIdStatusResponse.class).enqueue(
                new PwCommand.Callback<CallerIdStatusResponse>() {
                    @Override
                    public void onCompleted(CallerIdStatusResponse response) {
                        Logger.d(TAG, "ACTION_BLOCK_CALLER_ID_STATUS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            App.app.dashboardResponse.setCallForwardingEnabled(
                                    response.getBlocked());
                            mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_BLOCK_CALLER_ID_STATUS call.enqueue onError " + t);
                    }
                });
    }

    private void checkCallForwardingStatus() {
        Logger.d(TAG, "getCallForwardingStatus");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_call_forwarding_status");
        pwConnection.preparePwCommand(pwCommandBody, CallForwardingStatusResponse.class).enqueue(
                new PwCommand.Callback<CallForwardingStatusResponse>() {
                    @Override
                    public void onCompleted(CallForwardingStatusResponse response) {
                        Logger.d(TAG, "ACTION_CALL_FORWARDING_STATUS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            if (response.getNumbers().size() > 0) {
                                String number = response.getNumbers().get(0);
                            }
                            mEventBus.post(new PwEvents.CallForwardingSettingsUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_CALL_FORWARDING_STATUS call.enqueue onError " + t);
                    }
                });
    }

    public void fetchCallerIdNumbers() {
        Logger.d(TAG, "fetchCallerIdNumbers");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_callerid_numbers");
        pwConnection.preparePwCommand(pwCommandBody, CallerIdNumbersResponse.class).enqueue(
                new PwCommand.Callback<CallerIdNumbersResponse>() {
                    @Override
                    public void onCompleted(CallerIdNumbersResponse response) {
                        Logger.d(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(response);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onError " + t);
                        mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                    }
                });
    }

    private void fetchEnabledEnhancedServices() {
        Logger.d(TAG, "fetchEnabledEnhancedServices");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_enhanced_services");
        // no other params are needed
        pwConnection.preparePwCommand(pwCommandBody, EnhancedServicesResponse.class).enqueue(
                new PwCommand.Callback<EnhancedServicesResponse>() {
                    @Override
                    public void onCompleted(EnhancedServicesResponse response) {
                        Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            // The enhanced services are saved only on success.
                            // EnhancedServicesUpdated is posted on success, failure and error
                            // alike, so waiting screens always get a signal.
                            PbxwareConfig.getInstance(App.app)
                                    .setEnabledEnhancedServices(response.getEnabled())
                                    .save();
                            mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                        } else {
                            mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onError " + t);
                        mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                    }
                });
    }

    private void refreshHints() {
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_hints");
        pwConnection.preparePwCommand(pwCommandBody, HintsResponse.class).enqueue(
                new PwCommand.Callback<HintsResponse>() {
                    @Override
                    public void onCompleted(HintsResponse response) {
                        Logger.d(TAG, "ACTION_HINTS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            // One ContentValues is reused. Clearing it on each pass means only the
                            // "hint" column is written per extension. ExtensionsLoaded is posted
                            // once, after all rows are updated.
                            ContentValues cv = new ContentValues();
                            for (HintsResponse.ExtHint hint : response.getHints()) {
                                cv.clear();
                                cv.put("hint", hint.getHint());
                                ExtensionsDao.update(App.db.getWritableDatabase(), hint.getExtension(), cv);
                            }
                            mEventBus.post(new PwEvents.ExtensionsLoaded());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_HINTS call.enqueue onError " + t);
                    }
                });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.ResolveDnsEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        // The resolved address and port are saved to the profile before DnsResolutionDone is
        // posted, so listeners read the new values. On failure the same event is posted with
        // success set to false.
        doResolveDns(event.emailAddress, new ResolveDnsListener() {
            @Override
            public void onDone(String serverAddress, int serverPort) {
                App.app.profile.setServerAddress(serverAddress)
                        .setServerPort(serverPort)
                        .save();

                mEventBus.post(new PwEvents.DnsResolutionDone());
            }

            @Override
            public void onDnsResolutionFailed() {
                PwEvents.DnsResolutionDone event =  new PwEvents.DnsResolutionDone();
                event.success = false;
                mEventBus.post(event);
            }
        });
    }

    private void checkVoiceMail() {
        Logger.d(TAG, "checkVoiceMail");
    }

    private void getVoicemailList() {
        Logger.d(TAG, "getVoicemailList");
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_vm_list");
        pwConnection.preparePwCommand(pwCommandBody, VoicemailResponse.class).enqueue(
                new PwCommand.Callback<VoicemailResponse>() {
                    @Override
                    public void onCompleted(final VoicemailResponse response) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            // The response is handled on the executor because it deletes and
                            // rewrites the voicemail table.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    handleVoicemailResponse(response);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onError " + t);
                    }
                });
    }

    private void handleVoicemailResponse(VoicemailResponse response) {
        // folder 0 holds new voicemails, folder 1 old ones
        for (Voicemail newVM : response.getNewVm()) {
            newVM.setFolder(0);
        }
        for (Voicemail oldVM : response.getOld()) {
            oldVM.setFolder(1);
        }
        // This must run before deleteAll. It compares against the voicemails currently stored in
        // folder 0, and after the delete it would find none and report every new voicemail again.
        List<Voicemail> newVoicemails = filterNewVoicemailsForNotification(
                response.getNewVm());

        // The whole local list is replaced by the server's. Voicemails gone from the server
        // disappear locally, and an empty response leaves the table empty.
        Voicemail.deleteAll(App.db.getWritableDatabase());
        Voicemail.saveAll(App.db.getWritableDatabase(), response.getNewVm());
        Voicemail.saveAll(App.db.getWritableDatabase(), response.getOld());

        // Only new voicemails are counted. For example, 3 new and 5 old gives a count of 3.
        int newVoicemailCount = response.getNewVm().size();
        App.app.profile.setVoicemailCount(newVoicemailCount);
        mEventBus.post(new PwEvents.VoicemailListFetched(newVoicemails));
    }

    /**
     * Checks database if new voicemails from response already exist for not bothering users with
     * notifications about voicemails they already know of
     */
    private List<Voicemail> filterNewVoicemailsForNotification(List<Voicemail> voicemails) {
        // Returns the voicemails from the response that are not already stored in folder 0. The
        // check uses List.contains, so it depends on Voicemail.equals. With nothing stored, every
        // voicemail is returned.
        List<Voicemail> newVoicemails = new ArrayList<>();
        List<Voicemail> oldSavedVoicemails = Voicemail.retrieveVoicemailsByFolder(
                App.db.getReadableDatabase(), 0);
        for (Voicemail voicemail : voicemails) {
            if (!oldSavedVoicemails.contains(voicemail)) {
                Logger.d(TAG, "New Voicemail Added to notification list");
                newVoicemails.add(voicemail);
            }
        }
        return newVoicemails;
    }


    private void fetchVoicemailFile(final PwEvents.FetchVoicemailFile fetchVoicemailFileEvent) {
        Logger.d(TAG, "fetchVoicemailFile " + fetchVoicemailFileEvent);
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_vm_get_file");
        pwCommandBody.getAction().addProperty("file", fetchVoicemailFileEvent.getFileName());
        pwCommandBody.getAction().addProperty("folder", fetchVoicemailFileEvent.getFolder());
        pwConnection.preparePwCommand(pwCommandBody, VoicemailFileResponse.class).enqueue(
                new PwCommand.Callback<VoicemailFileResponse>() {
                    @Override
                    public void onCompleted(final VoicemailFileResponse response) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onCompleted: "
                                + response);
                        if (response.isSuccessful()) {
                            // Decoding and saving run on the executor. VoicemailFile is posted
                            // only after the file has been written.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is true only when the folder string is exactly
                                    // "new". Any other folder counts as old.
                                    decodeAndSaveVoicemail(response.getContent(), response
                                                    .getFileName(),
                                            response.getFolder().equals("new"));
                                    mEventBus.post(new PwEvents.VoicemailFile(response.getFileName()));
                                }
                            });
                        } else {
                            // A failed fetch is posted as LoginFailed carrying the error message,
                            // so listeners for that event receive it.
                            PwEvents.LoginFailed ev = new PwEvents.LoginFailed(response.getErrorMessage());
                            mEventBus.post(ev);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onError "
                                + t);
                        PwEvents.LoginFailed ev = new PwEvents.LoginFailed(t.getMessage());
                        mEventBus.post(ev);
                    }
                });
    }

    private void archiveVoicemails(PwEvents.ArchiveVoicemail voicemailEvent) {
        Logger.d(TAG, "archiveVoicemails " + voicemailEvent);
        for (String fileName : voicemailEvent.getFileNames()) {
            // The local audio copy is deleted before the move is sent and whatever the server
            // answers. The path is filesDir/voicemail/<originalFolder>/<fileName>, e.g. folder
            // "new" and file "a" give .../voicemail/new/a.
            File audioFile = new File(getFilesDir() + "/voicemail/"
                    + voicemailEvent.getOriginalFolder() + "/" + fileName);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_vm_move_to_folder");
        pwCommandBody.getAction().addProperty("from_folder", voicemailEvent.getOriginalFolder());
        pwCommandBody.getAction().addProperty("to_folder", voicemailEvent.getDestinationFolder());
        // File names go to the server as a JSON array under "files". An empty event list sends an
        // empty array.
        JsonArray files = new JsonArray();
        for (String fileName : voicemailEvent.getFileNames()) {
            files.add(fileName);
        }
        pwCommandBody.getAction().add("files", files);
        pwConnection.preparePwCommand(pwCommandBody, VoicemailFileResponse.class).enqueue(
                new PwCommand.Callback<VoicemailFileResponse>() {
                    @Override
                    public void onCompleted(VoicemailFileResponse response) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onCompleted: "
                                + response);
                        if (response.isSuccessful()) {
                            mEventBus.post(new PwEvents.VoicemailArchive(true));
                        } else {
                            mEventBus.post(new PwEvents.VoicemailArchive(response.getErrorMessage()));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onError"
                                + " " + t);
                        mEventBus.post(new PwEvents.VoicemailArchive(t.getMessage()));
                    }
                });
    }

    private void deleteVoicemails(PwEvents.DeleteVoicemail voicemailEvent) {
        Logger.d(TAG, "deleteVoicemails " + voicemailEvent);
        // As with archiving, local files are removed first and are not restored if the server
        // delete fails.
        for (String fileName : voicemailEvent.getFileNames()) {
            File audioFile = new File(getFilesDir() + "/voicemail/"
                    + voicemailEvent.getOriginalFolder() + "/" + fileName);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_vm_delete");
        pwCommandBody.getAction().addProperty("from_folder", voicemailEvent.getOriginalFolder());
        JsonArray files = new JsonArray();
        for (String fileName : voicemailEvent.getFileNames()) {
            files.add(fileName);
        }
        pwCommandBody.getAction().add("files", files);
        pwConnection.preparePwCommand(pwCommandBody, VoicemailFileResponse.class).enqueue(
                new PwCommand.Callback<VoicemailFileResponse>() {
                    @Override
                    public void onCompleted(VoicemailFileResponse response) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onCompleted: "
                                + response);
                        if (response.isSuccessful()) {
                            mEventBus.post(new PwEvents.VoicemailDelete(true));
                        } else {
                            mEventBus.post(new PwEvents.VoicemailDelete(response.getErrorMessage()));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onError"
                                + " " + t);
                        mEventBus.post(new PwEvents.VoicemailDelete(t.getMessage()));
                    }
                });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopAllServicesEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        // Cleanup waits for the disconnect to finish, so nothing is unregistered while the
        // connection is closing.
        pwConnection.disconnect(new PwConnection.DisconnectListener() {
            @Override
            public void onDone() {
                Logger.d(TAG, "PwConnection.DestroyListener onDone");
                // Unregistering here stops further bus events from reaching this service once it
                // is shutting down.
                mEventBus.unregister(PwService.this);
                // Android throws IllegalArgumentException when the receiver was never registered.
                // That case is only logged.
                try {
                    unregisterReceiver(networkBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    Logger.w(TAG, "couldn't unregister networkBroadcastReceiver, not registered");
                }
                App.app.connectionStatus.setPwStatus(false, 0, "Disconnected");

                // On logout the profile is reset, the database cleared and the files deleted. The
                // service then stops from clearAvatarsAndVoicemail once deletion ends. Otherwise
                // it stops right away.
                if (App.app.profile.isLoggedOut()) {
                    App.app.profile.resetOnLogout().save();

                    App.app.clearDbIfPossible();

                    clearAvatarsAndVoicemail();

                } else {
                    // The flag is cleared before stopSelf, so a later clearAvatarsAndVoicemail run
                    // will not stop the service again.
                    mServiceIsStarted = false;
                    stopSelf(startId);
                }
            }
        });
    }

    private void clearAvatarsAndVoicemail() {
        Logger.d(TAG, "clearAvatars");
        // A new single-thread executor is created per call, so file deletion runs off the calling
        // thread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File avatarFolder = new File(App.app.getFilesDir() + "/avatars");
                boolean folderExist = avatarFolder.exists();
                if (folderExist) {
                    File[] avatars = avatarFolder.listFiles();
                    // listFiles returns null on an I/O error or when the path is not a directory,
                    // so a null result is skipped.
                    if (avatars != null) {
                        for (File avatar : avatars) {
                            avatar.delete();
                            Logger.w(TAG, "deleted avatar " + avatar.getName());
                        }
                    }
                }
                File voicemailFolderNew = new File(App.app.getFilesDir() + "/voicemail/new");
                File voicemailFolderOld = new File(App.app.getFilesDir() + "/voicemail/old");
                if (voicemailFolderNew.exists()) {
                    File [] voicemails = voicemailFolderNew.listFiles();
                    if (voicemails != null) {
                        for (File voicemail : voicemails) {
                            voicemail.delete();
                            Logger.w(TAG, "deleted voicemail from new folder: " + voicemail.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/new folder doesn't exist");
                }
                if (voicemailFolderOld.exists()) {
                    File [] voicemails = voicemailFolderOld.listFiles();
                    if (voicemails != null) {
                        for (File voicemail : voicemails) {
                            voicemail.delete();
                            Logger.w(TAG, "deleted voicemail from old folder: " + voicemail.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/old folder doesn't exist");
                }
                // The service stops only after all deletions finish, and only while it is still
                // marked as started.
                if (mServiceIsStarted) {
                    stopSelf(startId);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.TokenUpdated event) {
        Logger.d(TAG,
                "onEvent " + event.getClass().getSimpleName());
        // Tokens are sent only when a connection exists and is in state 4. Otherwise this update
        // is dropped and not retried here.
        if (pwConnection != null && pwConnection.isInState(4)) {
            sendToken(event.getOldToken(), event.getNewToken(), App.app.profile.getPublicKey());
        }
    }

    /**
     * Callback for doResolveDns. onDone receives the address and port to store, and
     * onDnsResolutionFailed reports failure.
     */
    public interface ResolveDnsListener {
        void onDone(String serverAddress, int serverPort);

        void onDnsResolutionFailed();
    }
}
