/*
 * Base for the call tests. Before each test it clears pbxLog and reports a connected Wi-Fi
 * network. signInWithSip signs in and waits for SIP registration. The static helpers find views by
 * their text and drive the dialpad, recent calls and the call screen. started() consumes the app's
 * started intents until it finds the wanted activity and launches it, and notification() returns
 * the first posted notification that matches.
 */
package com.zenvavan.glocomgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkInfo;

/** On Wi-Fi, where the app registers its SIP account; helpers to use the Phone and call screens. */
public abstract class PhoneTest extends AppTest {

    @Before
    public void onWifi() throws Exception {
        // The phone is on Wi-Fi, where the app registers its SIP account.
        synchronized (pbxLog) {
            // Cleared while holding the list's lock, the same lock other code takes around it.
            pbxLog.clear();
        }
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network of type TYPE_WIFI as the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected MainActivity signInWithSip() {
        MainActivity main = signIn(EMAIL, PASSWORD);
        // Only returns once connectionStatus reports SIP connected, so tests can ring or dial
        // straight away.
        waitFor("SIP registration", () -> App.app.connectionStatus.isSipConnected());
        return main;
    }

    /** Dials the number on the Phone tab's dialpad and presses call. */
    static void dial(MainActivity main, String number) {
        tab(main, 0);
        View dialpad = main.findViewById(R.id.fragment_phone_main_dialpad);
        // A long press on delete clears the dialpad first, so digits left from an earlier dial are
        // not sent with this number.
        dialpad.findViewById(R.id.view_dialpad_delete).performLongClick();
        for (char c : number.toCharArray()) {
            // Each character must be the exact label of a dialpad Button.
            key(dialpad, String.valueOf(c)).performClick();
        }
        main.findViewById(R.id.view_dialpad_call).performClick();
        idle(50);
    }

    static Button key(View view, String text) {
        // Returns the first Button whose label equals the text exactly.
        return (Button) find(view, v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
    }

    static String timer(OngoingCallActivity call) {
        return ((TextView) call.findViewById(R.id.fragment_ongoing_call_chronometer)).getText().toString();
    }

    /** Waits for the app to start an activity of the type (from any context) and launches it. */
    protected <T extends android.app.Activity> T started(Class<T> type) {
        // A one-element array, because the lambda cannot assign a local variable.
        android.content.Intent[] found = new android.content.Intent[1];
        waitFor(type.getSimpleName(), () -> {
            android.content.Intent next;
            // Drains started intents until one names the wanted class; the intents skipped on the
            // way are consumed and lost to later checks.
            while (found[0] == null && (next = shadowOf(App.app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return launch(type, found[0]);
    }

    /** The notification whose title is the given string resource and whose text names the party. */
    static android.app.Notification notification(int title, String party) {
        NotificationManager nm = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification with that exact title whose text contains the party, or
        // null when none matches.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (App.app.getString(title).equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))
                    && String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(party)) {
                return n;
            }
        }
        return null;
    }

    /** The recent calls as the Phone tab shows them when the user comes back to it. */
    String recents(MainActivity main) {
        tab(main, 0);
        // Pauses and resumes only main's controller, so the Phone tab reloads as it does when the
        // user comes back to it.
        for (org.robolectric.android.controller.ActivityController<?> c : activities) {
            if (c.get() == main) {
                c.pause().resume();
            }
        }
        View phone = main.findViewById(R.id.fragment_phone_main_recents);
        View page = phone;
        // Climbs from the recents view to the first ancestor that holds tab_layout, then selects
        // tab 1 on it.
        while (page.findViewById(R.id.tab_layout) == null) {
            page = (View) page.getParent();
        }
        ((com.google.android.material.tabs.TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle(100);
        return texts(phone);
    }

    static boolean connected(OngoingCallActivity call) {
        View hold = call.findViewById(R.id.fragment_ongoing_call_hold);
        // Counts a call as connected once the hold button exists and is enabled, and as not
        // connected when the view is absent.
        return hold != null && hold.isEnabled();
    }

    /** Clicks the first clickable view (or its clickable parent) that shows the text. */
    static void clickText(View root, String text) {
        View view = withText(root, text);
        // Climbs to the nearest ancestor with a click listener; if the text has none, view ends
        // null and the click throws.
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(50);
    }

    static View withText(View view, String text) {
        // Only views that are shown and whose text equals the string exactly can match.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown());
    }
}
