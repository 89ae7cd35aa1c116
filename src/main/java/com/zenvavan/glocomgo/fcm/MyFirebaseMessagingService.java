/*
 * Handles incoming push messages and push token refreshes. Each message first passes stored
 * preference checks (quit flag, debug display, handling enabled). It then decrypts the payload's
 * "key" and "data" entries with the profile's private key and parses the result as JSON. A "call"
 * message either shows a notification, when SIP over mobile is off and the device is on mobile
 * data, or takes a partial wake lock and starts PwService. A token refresh stores the new token in
 * preferences and posts an event holding both the old and the new token.
 */
package com.zenvavan.glocomgo.fcm;

import android.content.Context;
import android.os.PowerManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.utils.KeysHelper;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "Application is connected: " + App.app.isConnected());
        Logger.d(TAG, "From: " + remoteMessage.getFrom());

        // The quit flag is checked before anything else, so while it is set even the debug
        // notification below is skipped.
        if (App.app.prefs.getBoolean("appQuit", false)) {
            Logger.w(TAG, "Received notification while app is quit, no-op...");
            return;
        }

        // This runs before the enabled check, so the debug notification appears even when push
        // handling is turned off in settings.
        if (App.app.prefs.getBoolean("PUSH_NOTIFICATIONS_DEBUG", false)) {
            CommonNotificationsManager.getInstance(MyFirebaseMessagingService.this)
                    .showPushNotificationReceived(remoteMessage.getData().toString());
        }

        if (!App.app.prefs.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)) {
            Logger.w(TAG, "Got push notification but handling is disabled in settings");
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        try {
            // Any exception from decryption, parsing or the field reads below lands in the catch,
            // which ends payload handling; the notification-body log after the catch still runs.
            String decryptedData = KeysHelper.decryptPayload(remoteMessage.getData().get("key"),remoteMessage.getData().get("data"),App.app.profile.getPrivateKey());

            Logger.d(TAG, "decryptedData=" + decryptedData);

            JsonObject decodedJson = new Gson().fromJson(decryptedData, JsonObject.class);

            Logger.d(TAG, "decodedJson=" + decodedJson);

            // Gson's get returns null for an absent member, so a payload without "what" or "from"
            // throws here and is caught below.
            String what = decodedJson.get("what").getAsString();
            String from = decodedJson.get("from").getAsString();

            if (what.equals("call")) {

                // The preference defaults to false, so a call arriving over mobile data is only
                // handled by SIP if the user turned this on.
                if (!App.app.prefs.getBoolean("sipOverMobile", false)) {
                    if (App.app.isMobileConnected()) {
                        Logger.w(TAG, "got call notification but mobile is connected and SIP is disabled on mobile");
                        // Angle brackets become parentheses, e.g. "Sales <101>" is shown as "Sales
                        // (101)".
                        String formattedNumber = from.replace("<", "(").replace(">", ")");

                        CommonNotificationsManager.getInstance(MyFirebaseMessagingService.this)
                                .showNotificationForCallWhenSipIsDisabled(formattedNumber);
                        return;
                    }
                }

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.zenvavan.glocomgov5play:fcmwakelock");
                // The lock is given a 60000 ms timeout and no release call appears here, so the
                // timeout is what ends it.
                wakeLock.acquire(60*1000L /*1 minute*/);
                PwService.start(MyFirebaseMessagingService.this);
                App.app.sendStartStopEvent();

            } else if (what.equals("im")) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Stores the new token and posts an event with the old and new token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The old value is read before it is overwritten so the event can carry both; it is ""
        // when no token was stored yet.
        String oldToken = App.app.prefs.getString("token", "");
        App.app.prefs.edit().putString("token", token).apply();
        EventBus.getDefault().post(new PwEvents.TokenUpdated(oldToken, token));
    }
}
