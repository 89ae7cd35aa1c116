/*
 * Builds, posts and cancels the app's system notifications: per-call notifications for active and
 * incoming calls, missed-call alerts, a voicemail summary, foreground-service notifications, a
 * logged-out notice, a push-data debug notice and an update prompt. Callers share one instance
 * from getInstance, which holds the NotificationManager and the lists of IDs it has posted, so the
 * cancel methods can remove them later. On Android 8.0 and later, createNotificationChannels must
 * run before anything is posted, because every builder names one of the channel ID constants. Call
 * notifications use the hash of the SIP call ID as their ID, which pairs showCallNotif with
 * cancelCallNotif; missed-call notifications use the current time as their ID and are tracked for
 * clearMissedCallNotifs.
 */
package com.zenvavan.glocomgo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.receiver.CallNotificationActionBroadcastReceiver;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.ui.UpdateActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.call.CallInfo;

/**
 * Instances come only from getInstance, since the constructor is private.
 */
public class CommonNotificationsManager {

    /**
     * Channel IDs are passed both to createChannel and to each NotificationCompat.Builder. On
     * Android 8.0 and later, a builder that names a channel which was never created is not shown,
     * and changing one of these strings makes a new channel that does not carry over the user's
     * settings for the old one.
     */
    private static final String CH_VOICEMAIL_NOTIFS = "com.zenvavan.glocomgov5play_CH_VOICEMAIL_NOTIFS";
    private static final String CH_MISSED_CALLS_NOTIFS = "com.zenvavan.glocomgov5playCH_MISSED_CALLS_NOTIFS";
    private static final String CH_CALLS_NOTIFS = "com.zenvavan.glocomgov5play_CH_CALLS_NOTIFS";
    private static final String CH_CALLS_SUM_STATUS = "com.zenvavan.glocomgov5play_CH_CALLS_SUM_NOTIFS";
    private static final String CH_SERVICE_RUNNING = "com.zenvavan.glocomgov5playCH_SERVICE_RUNNING";
    private static final String CH_INCOMING_CALLS_NOTIFS = "com.zenvavan.glocomgov5play_CH_INCOMING_CALLS_NOTIFS";
    private static final String CH_OTHER_NOTIFS = "com.zenvavan.glocomgov5play_CH_OTHER_NOTIFS";
    /**
     * Fixed IDs for notify and cancel. Posting again with the same ID replaces the earlier
     * notification instead of adding a second one.
     */
    public static final int REGISTER_NOTIF_ID = 1;
    public static final int CALL_NOTIF_ID = 2;
    public static final int CALLLOG_NOTIF_ID = 3;
    public static final int MESSAGE_NOTIF_ID = 4;
    public static final int VOICEMAIL_NOTIF_ID = 5;
    private static final int ONGOING_NOTIFICATION_ID = 333;
    /**
     * Passed to Service.startForeground, which needs a nonzero ID.
     */
    private static final int ONGOING_CALLS_NOTIF = 888;
    private static final int SERVICE_RUNNING_NOTIF = 889;
    private static final int NEW_VERSION_NOTIF = 1133;
    private final Context context;
    private final NotificationManager notificationManager;

    private static final String THIS_FILE = "Notifications";

    private App app;

    private ConcurrentHashMap<String, NotificationCompat.Builder> outgoingFileTransfers = new ConcurrentHashMap<>();
    private NotificationCompat.Builder inCallNotification;
    private NotificationCompat.Builder ongoingNotif;
    /**
     * Kept between calls to showNotificationForVoicemail. It is created only when null, so the
     * ticker, time and defaults set on the first call stay, and later calls change only the title,
     * text and tap intent.
     */
    NotificationCompat.Builder messageVoicemail;

    /**
     * Hashed call-ID notification IDs. showCallNotif adds to this list, checking first so an ID is
     * never added twice. cancelCallNotif removes from it, and cancelCallNotifs reads it.
     */
    private List<Integer> callNotifIds = new ArrayList<>();
    /**
     * Time-based IDs for missed-call notifications. Both missed-call methods append to this list,
     * and clearMissedCallNotifs reads it.
     */
    private List<Integer> missedCallNotifIds = new ArrayList<>();

    private static final String TAG = CommonNotificationsManager.class.getSimpleName();
    private static CommonNotificationsManager instance;
    /**
     * Static, so the cleanup in the constructor runs at most once per process, even if a new
     * instance were built.
     */
    private static boolean isInit = false;
    private boolean isServiceWrapper = false;

    /**
     * The application context is cast to App, so the Application class must be App or construction
     * throws ClassCastException.
     */
    private CommonNotificationsManager(Context context) {
        this.context = context;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        app = (App) this.context.getApplicationContext();
        // On first construction, clears the message and voicemail notifications and the
        // CALL_NOTIF_ID notification that may remain from an earlier run.
        if (!isInit) {
            cancelAll();
            cancelCalls();
            isInit = true;
        }
    }

    /**
     * Creates the instance lazily with the first context it is given. Later calls ignore their
     * argument and return that same instance.
     */
    public static CommonNotificationsManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommonNotificationsManager(context);
        }
        return instance;
    }



    /**
     * Posts or refreshes the notification for one call. Outgoing calls open OngoingCallActivity
     * when tapped. Incoming calls get Answer and Decline actions sent to
     * CallNotificationActionBroadcastReceiver, a heads-up channel and a full-screen intent. The ID
     * is added to callNotifIds for later cancelling.
     */
    public void showCallNotif(CallInfo callInfo) {
        Logger.d(TAG, "showCallNotif");
        CharSequence tickerText = context.getText(R.string.ongoing_call);
        long then = System.currentTimeMillis();
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_CALLS_NOTIFS);
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setCategory(NotificationCompat.CATEGORY_CALL);
        notification.setSmallIcon(R.drawable.ic_phone_in_talk_black_24dp);
        notification.setTicker(tickerText);
        notification.setWhen(then);
        notification.setContentInfo(context.getString(R.string.app_name));
        notification.setOngoing(true);

        // The ID is the hash of the SIP call ID, so each call has its own notification, and a
        // later notify for the same call replaces it. The same ID goes to the action receiver and
        // the activity as "NID" and "notificationID" so they can cancel this notification.
        int notifyID = callInfo.getCallId().hashCode();

        Intent intent;

        // A call counts as incoming in two cases: PJSIP reports it as incoming, or it is still in
        // early state and callsManager lists its ID among incoming calls. For example, an early
        // call with isIncoming false that is not in that map goes to the outgoing branch.
        boolean isRealIncoming = false;
        if (App.app.callsManager.getIncomingCallIds().get(callInfo.getCallId()) != null) {
            isRealIncoming = true;
        }


        if (!callInfo.isIncoming() && !(callInfo.isEarly() && isRealIncoming)) {
            //OUTGOING CALL
            Logger.w(TAG, "PJSIP CALL STATE: " + callInfo.getInvState());
            intent = OngoingCallActivity.showOngoingCall(context, callInfo.getId());
        } else {
            //INCOMING CALL
            intent = IncomingCallActivity.showIncomingCall(context, callInfo.getId());

            Intent answerIntent = new Intent(App.app.getApplicationContext(), CallNotificationActionBroadcastReceiver.class);
            answerIntent.setAction("com.zenvavan.glocomgo.ACTION_ANSWER");
            answerIntent.putExtra("CALL_ID", callInfo.getId());
            answerIntent.putExtra("NID", notifyID);
            // Answer and decline both use the notification ID as request code but differ in
            // action, so they are separate PendingIntents, and each call keeps its own pair.
            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(context, notifyID, answerIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            Intent declineIntent = new Intent(App.app.getApplicationContext(), CallNotificationActionBroadcastReceiver.class);
            declineIntent.setAction("com.zenvavan.glocomgo.ACTION_DECLINE");
            declineIntent.putExtra("CALL_ID", callInfo.getId());
            declineIntent.putExtra("NID", notifyID);
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context, notifyID, declineIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification.addAction(R.drawable.ic_transparent, context.getString(R.string.answer), answerPendingIntent);
            notification.addAction(R.drawable.ic_transparent, context.getString(R.string.decline), declinePendingIntent);
            // On Android 8.0 and later, vibration comes from the channel settings, so this empty
            // pattern only affects older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification.setVibrate(new long[0]);
            }
            // Moves the notification from the low-importance CH_CALLS_NOTIFS channel to the
            // silent, high-importance incoming-call channel, so incoming calls can appear as
            // heads-up notifications.
            notification.setChannelId(CH_INCOMING_CALLS_NOTIFS);
        }

        // Both branches' activity intents carry the notification ID, so the opened activity can
        // cancel this notification.
        intent.putExtra("notificationID", notifyID);

        // The request code is the current time cut to an int, which can be negative. A fresh code
        // per post, together with FLAG_CANCEL_CURRENT, keeps the PendingIntents of different calls
        // from overwriting each other's extras.
        PendingIntent launchIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setContentTitle(tickerText);
        notification.setContentText(getCallNotificationContentText(callInfo));
        notification.setContentIntent(launchIntent);
        // Uses the same test as the incoming branch above, so only incoming calls can launch
        // IncomingCallActivity full-screen.
        if (callInfo.isIncoming() || (callInfo.isEarly() && isRealIncoming)) {
            notification.setFullScreenIntent(launchIntent, true);
        }
        Notification notif = notification.build();
        // FLAG_NO_CLEAR stops "clear all" from removing the call notification. Only
        // cancelCallNotif, cancelCallByNotifId or cancelCallNotifs remove it.
        notif.flags |= Notification.FLAG_NO_CLEAR;


        notificationManager.notify(notifyID, notif);
        // showCallNotif runs again for the same call when its state changes. The check stops that
        // from adding a duplicate ID.
        if (!callNotifIds.contains(notifyID)) {
            callNotifIds.add(notifyID);
        }

    }

    /**
     * Promotes the given service to the foreground under ID 888, with a minimum-priority summary.
     * Its ticker, title and text use the same formatted string.
     */
    public void showCallsActiveNotif(Service service) {
        Logger.d(TAG, "showCallsActiveNotif");
        long then = System.currentTimeMillis();
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_CALLS_SUM_STATUS);
        notification.setPriority(NotificationCompat.PRIORITY_MIN);
        notification.setSmallIcon(R.drawable.ic_phone_in_talk_black_24dp);
        notification.setTicker(context.getString(R.string.ongoing_calls_in, context.getString(R.string.app_name)));
        notification.setWhen(then);
        notification.setContentInfo(context.getString(R.string.app_name));
        notification.setContentTitle(context.getString(R.string.ongoing_calls_in,
                context.getString(R.string.app_name)));
        notification.setContentText(context.getString(R.string.ongoing_calls_in,
                context.getString(R.string.app_name)));

        service.startForeground(ONGOING_CALLS_NOTIF, notification.build());

    }
    /**
     * Promotes the given service to the foreground under ID 889, on the CH_SERVICE_RUNNING
     * channel.
     */
    public void showServiceRunningNotif(Service service) {
        Logger.d(TAG, "showServiceRunningNotif");
        int smallIconId;
        // BuildConfig.BRAND picks the small icon when the app is built.
        if (BuildConfig.BRAND == 4) {
            smallIconId = R.drawable.ic_callswitch_notif;
        } else {
            smallIconId = R.drawable.ic_app;
        }
        long then = System.currentTimeMillis();
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_SERVICE_RUNNING);
        notification.setPriority(NotificationCompat.PRIORITY_LOW);
        notification.setSmallIcon(smallIconId);
        notification.setTicker(context.getString(R.string.app_is_running,
                context.getString(R.string.app_name)));
        notification.setWhen(then);
        notification.setContentInfo(context.getString(R.string.app_name));
        notification.setContentTitle(context.getString(R.string.app_is_running,
                context.getString(R.string.app_name)));
        notification.setContentText(context.getString(R.string.app_is_running,
                context.getString(R.string.app_name)));

        service.startForeground(SERVICE_RUNNING_NOTIF, notification.build());
    }

    /**
     * Uses the number alone when the contact name is empty or null, or equals the number.
     * Otherwise it shows both: the name "Ann" with the number "101" gives "Ann (101)", while an
     * empty name gives "101".
     */
    private String getCallNotificationContentText(CallInfo call) {
        CallUIContactInfo callContact = new CallUIContactInfo(call);
        if (TextUtils.isEmpty(callContact.getName()) || Objects.equals(callContact.getName(), callContact.getNumber())) {
            return callContact.getNumber();
        } else {
            return callContact.getName() + " (" + callContact.getNumber() + ")";
        }
    }


    /**
     * Reports a call that arrived while SIP was turned off. The notification opens the
     * recent-calls screen when tapped and has an extra action that opens the general settings.
     */
    @SuppressWarnings("deprecation")
    public void showNotificationForCallWhenSipIsDisabled(String from) {
        Logger.d(TAG, "showNotificationForCallWhenSipIsDisabled caller=" + from);

        // Build notification
        CharSequence tickerText = context.getText(R.string.missed_call_app);
        long when = System.currentTimeMillis();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_MISSED_CALLS_NOTIFS);
        notification.setSmallIcon(android.R.drawable.stat_notify_missed_call);
        notification.setTicker(tickerText);
        notification.setWhen(when);
        notification.setOnlyAlertOnce(true);
        notification.setAutoCancel(true);
        notification.setContentInfo(context.getString(R.string.app_name));
        notification.setDefaults(Notification.DEFAULT_ALL);
        // Resources.getColor(int) is deprecated, which is what the method's SuppressWarnings
        // covers.
        notification.setColor(context.getResources().getColor(R.color.red));

        Intent intent = MainActivity.showRecentCalls(context);

        // This request code and the one below can match within the same millisecond, but their
        // intents point at different activities, so they still give two separate PendingIntents.
        PendingIntent settingsIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), SettingsActivity.getShowGeneralSettingsIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Action genericAction = new NotificationCompat.Action(0, context.getString(R.string.open_settings), settingsIntent);
        notification.addAction(genericAction);

        PendingIntent launchIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        CharSequence contentTitle = context.getString(R.string.missed_call);
        CharSequence contentText = context.getString(R.string.call_received_from_when_sip_was_disabled_on_mobile_, from);

        // BigTextStyle lets the long explanation expand past the single line of content text.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(contentTitle);
        style.bigText(contentText);

        notification.setContentTitle(contentTitle);
        notification.setContentText(contentText);
        notification.setStyle(style);
        notification.setContentIntent(launchIntent);
        // Increments and saves the stored missed-call count. The MissedCall event then lets
        // EventBus subscribers refresh their counts.
        App.app.profile.incrementMissedCallsCount().save();
        EventBus.getDefault().post(new SipEvents.MissedCall());

        // A time-based ID gives each missed call its own notification. Two posted in the same
        // millisecond would share an ID, and the second would replace the first.
        int notifId = (int) System.currentTimeMillis();
        notificationManager.notify(notifId, notification.build());
        missedCallNotifIds.add(notifId);
    }

    /**
     * Works like the SIP-disabled variant, but has no settings action and takes its text from the
     * call's contact via getCallNotificationContentText.
     */
    public void showNotificationForMissedCall(CallInfo callInfo) {
        Logger.d(TAG, "showNotificationForMissedCall");
        // Build notification
        CharSequence tickerText = context.getText(R.string.missed_call_app);
        long when = System.currentTimeMillis();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_MISSED_CALLS_NOTIFS);
        notification.setSmallIcon(android.R.drawable.stat_notify_missed_call);
        notification.setTicker(tickerText);
        notification.setWhen(when);
        notification.setOnlyAlertOnce(true);
        notification.setAutoCancel(true);
        notification.setContentInfo(context.getString(R.string.app_name));
        notification.setDefaults(Notification.DEFAULT_ALL);
        notification.setColor(context.getResources().getColor(R.color.red));

        Intent intent = MainActivity.showRecentCalls(context);

        PendingIntent launchIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        CharSequence contentTitle = context.getString(R.string.missed_call);

        notification.setContentTitle(contentTitle);
        notification.setContentText(getCallNotificationContentText(callInfo));
        notification.setContentIntent(launchIntent);
        App.app.profile.incrementMissedCallsCount().save();
        EventBus.getDefault().post(new SipEvents.MissedCall());

        int notifId = (int) System.currentTimeMillis();
        notificationManager.notify(notifId, notification.build());
        missedCallNotifIds.add(notifId);
    }

    /**
     * Removes only the notification posted under CALL_NOTIF_ID. Notifications from showCallNotif
     * use hashed IDs and are removed by cancelCallNotif or cancelCallNotifs.
     */
    public final void cancelCalls() {
        notificationManager.cancel(CALL_NOTIF_ID);
    }

    /**
     * Removes only CALLLOG_NOTIF_ID. The time-based missed-call notifications are removed by
     * clearMissedCallNotifs.
     */
    public final void cancelMissedCalls() {
        notificationManager.cancel(CALLLOG_NOTIF_ID);
    }

    public final void cancelMessages() {
        notificationManager.cancel(MESSAGE_NOTIF_ID);
    }

    public final void cancelVoicemails() {
        notificationManager.cancel(VOICEMAIL_NOTIF_ID);
    }

    /**
     * Covers only messages and voicemails. Call and missed-call notifications have their own
     * cancel methods.
     */
    public final void cancelAll() {
        cancelMessages();
        cancelVoicemails();
    }

    private final static int USER_USES_OTHER_DEVICE_NOTIF = 2233;

    /**
     * Notify that user is logged out because of new session created from another device.
     */
    public void showUserLoggedOnAnotherDeviceNotification() {
        // Uses the fixed ID USER_USES_OTHER_DEVICE_NOTIF, so repeated logouts replace one notice,
        // and cancelLoggedOnOtherDevice can remove it.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CH_OTHER_NOTIFS);
        notification.setTicker(context.getString(R.string.app_logged_out));
        notification.setContentTitle(context.getString(R.string.app_has_logged_out));
        notification.setContentText(context.getString(R.string.logged_in_elsewhere));
        notification.setDefaults(Notification.DEFAULT_ALL);
        notification.setSmallIcon(R.drawable.ic_logo_notif_dc);

        notification.setContentInfo(context.getString(R.string.app_name));
        notification.setColor(context.getResources().getColor(R.color.red));
        // VISIBILITY_PUBLIC shows the full content on a secure lock screen.
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationManager.notify(USER_USES_OTHER_DEVICE_NOTIF, notification.build());
    }

    /**
     * Cancel the logged in on other device notification.
     */
    public void cancelLoggedOnOtherDevice() {
        notificationManager.cancel(USER_USES_OTHER_DEVICE_NOTIF);
    }

    /**
     * Shows one summary notification under VOICEMAIL_NOTIF_ID for the given voicemails. An empty
     * list instead removes any summary already shown.
     */
    @SuppressWarnings("deprecation")
    public void showNotificationForVoicemail(List<Voicemail> voicemailList) {
        Logger.d(TAG, "showNotificationForVoicemail voicemailList size: " + voicemailList.size());
        Logger.i(TAG, "messageVoicemail is null: " + (messageVoicemail == null));
        if (voicemailList.isEmpty()) {
            if (notificationManager != null) {
                notificationManager.cancel(VOICEMAIL_NOTIF_ID);
            }
            return;
        }
        if (messageVoicemail == null) {
            messageVoicemail = new NotificationCompat.Builder(context, CH_VOICEMAIL_NOTIFS);
            messageVoicemail.setSmallIcon(android.R.drawable.stat_notify_voicemail);
            messageVoicemail.setTicker(voicemailList.size() +
                    context.getResources().getString(R.string.new_voicemail_in) +
                    context.getResources().getString(R.string.app_name_menu));

            messageVoicemail.setWhen(System.currentTimeMillis());
            messageVoicemail.setDefaults(Notification.DEFAULT_ALL);
            messageVoicemail.setAutoCancel(true);
            messageVoicemail.setOnlyAlertOnce(true);
            messageVoicemail.setContentInfo(context.getString(R.string.app_name));
        }

        // MainActivity.showVoiceMessages opens the voicemail list when the notification is tapped.
        // A time-based request code with FLAG_CANCEL_CURRENT replaces the intent from the previous
        // post.
        PendingIntent launchIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), MainActivity.showVoiceMessages(context), PendingIntent.FLAG_CANCEL_CURRENT);
        // Joins the senders with ", " and puts no separator after the last one. For example,
        // senders "100" and "200" give "100, 200", which follows R.string.from and a space in the
        // content text.
        String senders = "";
        for (int i = 0; i < voicemailList.size(); i++) {
            senders += voicemailList.get(i).getFrom();
            if (i < voicemailList.size() - 1) {
                senders += ", ";
            }
        }
        messageVoicemail.setContentTitle(context.getString(R.string.notif_new_voicemail_message));
        messageVoicemail.setContentText(context.getString(R.string.from) + " " + senders);
        messageVoicemail.setContentIntent(launchIntent);

        notificationManager.notify(VOICEMAIL_NOTIF_ID, messageVoicemail.build());
    }

    /**
     * Posts the raw push payload. The content text shows it on one line, and BigTextStyle shows
     * all of it. The fixed ID 1111 means each new push replaces the previous notice.
     */
    public void showPushNotificationReceived(String data) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CH_OTHER_NOTIFS);
        notificationBuilder.setTicker(context.getString(R.string.push_notification_received));
        notificationBuilder.setContentTitle(context.getString(R.string.debug_push_notification_received));
        notificationBuilder.setContentText(context.getString(R.string.data_) + data);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(data));
        notificationBuilder.setSmallIcon(R.drawable.ic_notif);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        notificationManager.notify(1111, notificationBuilder.build());
    }

    private static final int UPDATE_AVAILABLE_ID = 9999;

    /**
     * Offers an update to versionName and opens UpdateActivity when tapped. Request code 0 with
     * FLAG_CANCEL_CURRENT replaces the previous PendingIntent, and UPDATE_AVAILABLE_ID replaces
     * any earlier notice.
     */
    public void notifyUpdateAvailable(String versionName) {
        Intent intent = new Intent(context, UpdateActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CH_OTHER_NOTIFS);
        notificationBuilder.setTicker(context.getString(R.string.update_available_ticker));
        notificationBuilder.setContentTitle(context.getString(R.string.update_available_title));
        notificationBuilder.setContentText(context.getString(R.string.update_available_text_, versionName));
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_notif);
        notificationBuilder.setAutoCancel(true);

        notificationManager.notify(UPDATE_AVAILABLE_ID, notificationBuilder.build());
    }

    /**
     * The callId string must be the same one showCallNotif read from callInfo.getCallId(), because
     * the ID is recomputed from its hash.
     */
    public void cancelCallNotif(String callId) {
        notificationManager.cancel(callId.hashCode());
        // Integer.valueOf picks List.remove(Object). A bare int would call remove(int index) and
        // remove by position instead.
        callNotifIds.remove(Integer.valueOf(callId.hashCode()));
    }

    /**
     * For callers holding the "NID" or "notificationID" extra. It does not touch callNotifIds.
     */
    public void cancelCallByNotifId(int notifId) {
        notificationManager.cancel(notifId);
    }

    /**
     * Cancels every tracked call notification and leaves callNotifIds unchanged. Cancelling an ID
     * that is already gone has no effect.
     */
    public void cancelCallNotifs() {
        for (int id : callNotifIds) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Cancels each tracked missed-call notification, including any the user has already dismissed
     * or opened, which has no effect on those.
     */
    public void clearMissedCallNotifs() {
        for (int id : missedCallNotifIds) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Must run before any notify on Android 8.0 and later. Creating a channel that already exists
     * only updates its name and description, so importance and sound changes made here do not
     * reach channels that already exist.
     */
    public void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        } else {
            //Before Android 8.0 there is nothing to do with notification channels
            Logger.d(TAG, "Creating notification channels is for Oreo and up");
        }
    }

    /**
     * Users can take action for one channel and change their mind for another channel, per-channel customization
     * Users can see only one channel for each kind of app-related event
     * Users have a direct way to configure the behavior associated with each channel
     * Alerting is consistent for all notifications within each channel
     */
    private void createChannels() {
        // Voicemail, missed-call, incoming-call and other notices use IMPORTANCE_HIGH. Active-call
        // and service notices use lower levels, down to IMPORTANCE_NONE.
        createChannel(CH_VOICEMAIL_NOTIFS, context.getString(R.string.voice_messages),
                context.getString(R.string.new_voice_messages_notifications), NotificationManager.IMPORTANCE_HIGH);
        createChannel(CH_MISSED_CALLS_NOTIFS, context.getString(R.string.missed_call),
                context.getString(R.string.missed_calls_notifications), NotificationManager.IMPORTANCE_HIGH);

        createChannelForHeadsUp(CH_INCOMING_CALLS_NOTIFS,
                context.getString(R.string.incoming_calls),
                context.getString(R.string.incoming_calls), NotificationManager.IMPORTANCE_HIGH);

        createChannel(CH_CALLS_NOTIFS, context.getString(R.string.calls_string),
                context.getString(R.string.active_calls_notifications), NotificationManager.IMPORTANCE_LOW);
        createChannel(CH_CALLS_SUM_STATUS, context.getString(R.string.globalcalls),
                context.getString(R.string.global_calls_notifications), NotificationManager.IMPORTANCE_NONE);
        createChannel(CH_SERVICE_RUNNING, context.getString(R.string.bgservice),
                context.getString(R.string.bgservice_notifications), NotificationManager.IMPORTANCE_NONE);
        createChannel(CH_OTHER_NOTIFS, context.getString(R.string.other),
                context.getString(R.string.other_notifications), NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Registers one channel with lights, blue light colour and vibration. Only channels at
     * IMPORTANCE_HIGH or above get the default notification sound. Lower ones get a null sound and
     * stay silent.
     */
    private void createChannel(String id, String name, String description, int importance) {
        AudioAttributes.Builder att = new AudioAttributes.Builder();
        att.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);

        Uri sound = null;
        if (importance >= NotificationManager.IMPORTANCE_HIGH) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        // Passing null attributes leaves the system default audio attributes for the sound.
        channel.setSound(sound, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Like createChannel, but never gives the channel a sound, whatever the importance. At
     * IMPORTANCE_HIGH, the incoming-call notification still appears as a heads-up notification.
     */
    private void createChannelForHeadsUp(String id, String name, String description, int importance) {
        AudioAttributes.Builder att = new AudioAttributes.Builder();
        att.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);

        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setSound(null, null);

        //Register the Channel with the System; you cannot change the importance
        //or other notification behaviors after this
        notificationManager.createNotificationChannel(channel);
    }

}
