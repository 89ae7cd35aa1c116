/*
 * Both actions first stop the ringing and cancel the notification, so the phone goes quiet even
 * when the call can no longer be handled. Answer then takes the wake locks, answers through the
 * running service and opens the ongoing-call screen with the same call id. Decline only hangs up.
 * If the service is not running nothing more happens, and a PjSipException from either call is
 * only logged.
 */
package com.zenvavan.glocomgo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.utils.PjSipException;

/**
 * Answer and Decline of the incoming-call notification (CommonNotificationsManager.showCallNotif):
 * extras CALL_ID (the SIP call) and NID (the notification).
 */
public class CallNotificationActionBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = CallNotificationActionBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 stands for a missing extra. It is still logged and passed on to the service.
        int callId = intent.getIntExtra("CALL_ID", -1);
        Logger.d(TAG, "onReceive action=" + intent.getAction() + " callId=" + callId);
        MediaManager.getInstance(context).stopRingAndUnfocus();
        CommonNotificationsManager.getInstance(context).cancelCallByNotifId(intent.getIntExtra("NID", 0));
        if (App.app.pwService == null) {
            Logger.w(TAG, "PwService not running, call " + callId + " is gone");
            return;
        }
        try {
            if ("com.zenvavan.glocomgo.ACTION_ANSWER".equals(intent.getAction())) {
                // The wake locks are taken before answerCall, so they are already held even if
                // answering throws.
                App.app.acquireWakeLocks();
                App.app.pwService.answerCall(callId);
                // A receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is required
                // to start an activity from it.
                context.startActivity(OngoingCallActivity.showOngoingCall(context, callId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if ("com.zenvavan.glocomgo.ACTION_DECLINE".equals(intent.getAction())) {
                App.app.pwService.hangupCall(callId);
            }
        } catch (PjSipException e) {
            Logger.e(TAG, "call " + callId + ": " + e.getMessage());
        }
    }
}
