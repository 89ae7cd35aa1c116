/*
 * Checks the notifications the app posts: the foreground-service one after sign-in, one
 * ongoing-call notification for each ringing call, and the signed-out notice when the test server
 * reports a sign-in elsewhere. Calls are started and ended by pbx commands and watched through the
 * notification manager's shadow. notifications() flattens every posted notification to lines for
 * contains checks, while calls() picks one party's ongoing-call notifications. The second test
 * presses action buttons by sending their PendingIntents and checks pwService's call count
 * together with the notifications that remain.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** J38: the service-running and call notifications, and a sign-in on another device. */
public class NotificationsTest extends PhoneTest {

    private static String notifications() {
        NotificationManager manager = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder out = new StringBuilder();
        // Each notification becomes one "title / text" line, so a wait can look for a name or
        // message anywhere in them.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /** The call notifications that name the party. */
    private static List<Notification> calls(String party) {
        NotificationManager manager = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The title must equal ongoing_call exactly and the text must contain the party;
            // String.valueOf turns a missing extra into "null" instead of throwing.
            if (App.app.getString(R.string.ongoing_call).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(party)) {
                found.add(n);
            }
        }
        return found;
    }

    @Test
    public void showsTheServiceAndACallAndEndsOnASignInElsewhere() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        // The service must be in the foreground, and its notification's title is app_is_running
        // formatted with the app name.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(main.getString(R.string.app_is_running, main.getString(R.string.app_name)),
                String.valueOf(running.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // Waits for the app's REGISTER first, so the ring that follows reaches a registered app.
        waitForPbx("REGISTER");
        pbx("ring 2001 1001");
        waitFor("the call notification", () -> notifications().contains("Jonas Keller"));
        pbx("hangup 2001");

        // After the logout command the app must post logged_in_elsewhere and set the appQuit
        // preference.
        pbx("logout 1001");
        waitFor("the signed-out notification", () -> notifications().contains(main.getString(R.string.logged_in_elsewhere)));
        assertTrue(App.app.prefs.getBoolean("appQuit", false));
        // From Android 8 on, a notification shows only on a channel the app made.
        NotificationManager manager = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted so far, call ones included, must name a channel the manager
        // knows.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT) + "",
                    n.getChannelId() != null && manager.getNotificationChannel(n.getChannelId()) != null);
        }
    }

    /** Calls ringing at once, from two parties and then twice from one: each has its own notification, whose buttons act on that call. */
    @Test
    public void eachRingingCallHasItsOwnNotification() throws Exception {
        // RECORD_AUDIO is granted before sign-in, so that the later answer can connect.
        shadowOf(App.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        signInWithSip();
        pbx("ring 2001 1001");
        waitFor("the first call's notification", () -> calls("Jonas Keller").size() == 1);
        pbx("ring 2003 1001");
        waitFor("the second call's notification", () -> calls("Hugo Brenner").size() == 1);
        // Action 1 ends its own call: one call must remain and the other party's notification must
        // stay.
        calls("Jonas Keller").get(0).actions[1].actionIntent.send();
        waitFor("the first call to end", () -> App.app.pwService.getCallsCount() == 1 && calls("Jonas Keller").isEmpty());
        assertEquals(1, calls("Hugo Brenner").size());

        pbx("ring 2003 1001");
        // A second ring from the same party gets its own notification, so that party now has two.
        waitFor("a notification for each call", () -> calls("Hugo Brenner").size() == 2);
        // Ending the second one must leave exactly one of that party's notifications, the first.
        calls("Hugo Brenner").get(1).actions[1].actionIntent.send();
        waitFor("that call to end", () -> App.app.pwService.getCallsCount() == 1 && calls("Hugo Brenner").size() == 1);
        // Action 0 answers: the app must start OngoingCallActivity, which is launched and waited
        // on until connected.
        calls("Hugo Brenner").get(0).actions[0].actionIntent.send();
        OngoingCallActivity call = started(OngoingCallActivity.class);
        waitFor("the answer", () -> connected(call));
        pbx("hangup 2003");
        waitFor("the last call to end", () -> App.app.pwService.getCallsCount() == 0 && calls("Hugo Brenner").isEmpty());
    }
}
