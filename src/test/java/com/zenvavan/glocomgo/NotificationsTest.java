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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J38: the service-running and call notifications, and a sign-in on another device. */
public class NotificationsTest extends PhoneTest {

    private static String notifications() {
        NotificationManager manager = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder out = new StringBuilder();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    @Test
    public void showsTheServiceAndACallAndEndsOnASignInElsewhere() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(main.getString(R.string.app_is_running, main.getString(R.string.app_name)),
                String.valueOf(running.extras.getCharSequence(Notification.EXTRA_TITLE)));

        waitForPbx("REGISTER");
        pbx("ring 2001 1001");
        waitFor("the call notification", () -> notifications().contains("Jonas Keller"));
        pbx("hangup 2001");

        pbx("logout 1001");
        waitFor("the signed-out notification", () -> notifications().contains(main.getString(R.string.logged_in_elsewhere)));
        assertTrue(App.app.prefs.getBoolean("appQuit", false));
    }
}
