/*
 * Tests the dashboard tab: its call figures and devices, and the self-care switches for DND, call
 * forwarding and caller ID. dashboard() opens the tab and waits until the total-calls figure reads
 * 51, which is taken as the sign that the figures arrived; every test starts there. Each switch
 * test checks both directions: the tap must send a request the PBX logs, and the PBX's event must
 * then set the switch and the notice banner. Other tests cover a refresh made while the server
 * link is down, and another extension's DND leaving the user's own alone.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J30, J31: the dashboard's figures and devices from the PBX stand-in; DND, forwarding and caller ID there and back. */
public class DashboardTest extends PhoneTest {

    private View dashboard(MainActivity main) {
        // Tab index 4 must be the dashboard, since the fragment is then taken from the main
        // content container.
        tab(main, 4);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
        View view = f.getView();
        // Waiting for one known figure makes sure every later read sees loaded data rather than
        // placeholders.
        waitFor("the figures", () -> text(view, R.id.view_dashboard_calls_total_count).equals("51"));
        return view;
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean checked(View view, int id) {
        // The id must name a CompoundButton, such as a Switch.
        return ((CompoundButton) view.findViewById(id)).isChecked();
    }

    private static String banner(View view) {
        // The banner is all texts under the notice wrapper joined together; an empty string means
        // no notice is shown, which the test relies on once both settings are off.
        return texts(view.findViewById(R.id.notif_wrapper));
    }

    @Test
    public void showsFiguresAndDevices() {
        View view = dashboard(signIn(EMAIL, PASSWORD));
        assertEquals("38", text(view, R.id.view_dashboard_calls_answered_count));
        // Talk time is shown as minutes and seconds, not as a raw seconds count.
        assertEquals("161 min 17 sec", text(view, R.id.view_dashboard_calls_talk_time));
        assertEquals("12.40", text(view, R.id.view_dashboard_calls_bill));
        View devices = view.findViewById(R.id.view_dashboard_devices_container);
        assertTrue(texts(devices).contains("Desk phone D40"));

        // The device info tap opens a dialog, which is read as the latest dialog after an idle.
        devices.findViewById(R.id.view_dashboard_registered_device_info).performClick();
        idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("192.168.40.21:5060"));
    }

    @Test
    public void dndForwardingAndCallerIdChangeThePbxAndComeBackAsEvents() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        View view = dashboard(main);
        // The switches are only used once SIP registration is reported.
        waitFor("SIP registered", () -> App.app.connectionStatus.isSipConnected());

        view.findViewById(R.id.activity_self_care_call_dnd_switch).performClick();
        waitForPbx("\"event\":\"event_dnd\"");
        waitFor("the DND banner", () -> banner(view).contains(main.getString(R.string.dnd_enabled)));
        // DND is turned off from the PBX for 1001; both the switch and the banner must follow that
        // event, not just the request the app sent.
        pbx("dnd 1001 0");
        waitFor("DND off from the PBX", () -> !checked(view, R.id.activity_self_care_call_dnd_switch)
                && !banner(view).contains(main.getString(R.string.dnd_enabled)));

        view.findViewById(R.id.activity_self_care_call_forwarding_switch).performClick();
        // The forwarding switch is on before the number is typed and sent with the update button;
        // the request must carry the number as typed.
        type(main, R.id.activity_self_care_call_forwarding_number, "+4930123456");
        view.findViewById(R.id.activity_self_care_call_forwarding_update).performClick();
        waitForPbx("\"number\":\"+4930123456\"");
        waitFor("the forwarding banner", () -> banner(view).contains(main.getString(R.string.call_forwarding_enabled)));

        view.findViewById(R.id.activity_self_care_caller_id_switch).performClick();
        waitForPbx("\"event\":\"event_block_callerid\"");
        // With caller ID blocked and forwarding on at once, a single combined banner string
        // replaces the separate ones.
        waitFor("the blocked and forwarding banner",
                () -> banner(view).contains(main.getString(R.string.caller_id_blocked_call_forwarding_enabled)));

        view.findViewById(R.id.activity_self_care_caller_id_switch).performClick();
        view.findViewById(R.id.activity_self_care_call_forwarding_switch).performClick();
        // Turning both off must leave no notice at all.
        waitFor("both off", () -> banner(view).isEmpty());

        view.findViewById(R.id.activity_self_care_caller_id_number_switch).performClick();
        RecyclerView numbers = view.findViewById(R.id.activity_self_care_recycler);
        // The caller ID number switch loads the offered numbers; the wait requires the adapter to
        // exist and hold exactly three.
        waitFor("the caller ID numbers", () -> numbers.getAdapter() != null && numbers.getAdapter().getItemCount() == 3);
        // The latest dialog is assumed to be an AlertDialog; its positive button is the choice
        // that stores the number for always.
        AlertDialog always = (AlertDialog) ShadowDialog.getLatestDialog();
        always.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // The choice is stored in the app preferences under these keys; the empty default makes a
        // missing value fail the comparison.
        assertEquals("+494031100100", App.app.prefs.getString("CALLER_ID_NUMBER", ""));
        assertTrue(App.app.prefs.getBoolean("CALLER_ID_NUMBER_ALWAYS", false));
        assertTrue(banner(view).contains("+494031100100"));

        view.findViewById(R.id.activity_self_care_caller_id_number_switch).performClick();
        // The default is true, so this passes only if the switch stored false.
        assertFalse(App.app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", true));
    }

    @Test
    public void refreshWhileTheLinkIsDownStopsTheSpinner() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        View view = dashboard(main);
        // The PBX drops the link (the same password set again); the service reconnects only 3 s later.
        pbx("passwd " + EMAIL + " " + PASSWORD);
        // The refresh is made only once the service reports the link gone.
        waitFor("the link to drop", () -> !App.app.pwService.isPwConnectionEstablished());
        // A swipe shows the spinner and asks the screen to refresh.
        SwipeRefreshLayout swipe = view.findViewById(R.id.fragment_dashboard_swipe_refresh);
        // The spinner is set by hand because onRefresh is called directly, not through a real
        // swipe gesture.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content)).onRefresh();
        // The refresh must end the spinner even though the request cannot go out over the dropped
        // link.
        waitFor("the spinner to stop", () -> !swipe.isRefreshing());
    }

    @Test
    public void anotherExtensionsDndLeavesOwnAlone() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        View view = dashboard(main);
        // DND is switched on for another extension, 1002, not the user's own.
        pbx("dnd 1002 1");
        // Waiting for the PBX to log the event and then idling gives the app time to handle it
        // before DND is switched off again.
        waitForPbx("\"extension\":\"1002\",\"status\":\"on\"");
        idle(200);
        pbx("dnd 1002 0");
        assertFalse(checked(view, R.id.activity_self_care_call_dnd_switch));
        // Both the switch and the stored dashboard state must still show DND off.
        assertFalse(App.app.dashboardResponse.isDndEnabled());
    }
}
