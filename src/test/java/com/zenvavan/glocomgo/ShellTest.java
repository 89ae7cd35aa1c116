/*
 * Checks the main shell after sign-in. The drawer's quit item offers quit (positive button), which
 * keeps the profile, or sign-out (neutral button), which clears the profile and directory; either
 * way the service stops. Further tests cover the five bottom tabs and the drawer entries, moving a
 * tab into the drawer through the edit screen, the SIP-over-mobile banner, and the voicemail badge
 * and notification. Helpers read the bottom bar's menu from the first child of its wrapper and the
 * shown fragment from activity_main_content. The drag test calls ItemTouchHelper's private
 * callback reflectively to move a row without touch events.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainActivityFragment;
import com.zenvavan.glocomgo.ui.phone.ConferencesFragment;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.BottomNavEditActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.ui.voicemail.VoicemailMainFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** J8-J12: the main shell: quit and sign-out, tabs and drawer, bottom-bar editing, status banner, voicemail badge. */
public class ShellTest extends AppTest {

    private static Menu tabs(MainActivity main) {
        ViewGroup wrapper = main.findViewById(R.id.bottom_nav_wrapper);
        return ((BottomNavigationView) wrapper.getChildAt(0)).getMenu();
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
    }

    /** Opens the drawer as a swipe does. */
    private static void openDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.activity_modules_drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and the short idle lets its views settle before
        // texts are read.
        idle(50);
    }

    private static String drawerTexts(MainActivity main) {
        return texts(main.findViewById(R.id.activity_modules_drawer_layout));
    }

    @Test
    public void quitStopsTheServiceAndKeepsTheProfile() {
        MainActivity main = signIn(EMAIL, PASSWORD);
        openDrawer(main);
        click(main, R.id.view_main_drawer_quit);
        assertTrue(dialogText().contains(main.getString(R.string.dialog_message_quit)));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertTrue(App.app.prefs.getBoolean("appQuit", false));
        // Time is advanced before waiting, so the service's delayed stop can run.
        later(1500);
        waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        // Quitting leaves the profile completed and signed in, unlike sign-out.
        assertTrue(App.app.profile.isCompleted());
        assertFalse(App.app.profile.isLoggedOut());
    }

    @Test
    public void signOutClearsTheProfileAndDatabase() {
        MainActivity main = signIn(EMAIL, PASSWORD);
        // Waiting for more than five extensions makes the later emptying of the directory
        // observable.
        waitFor("extensions", () -> App.app.extensions.size() > 5);
        click(main, R.id.view_main_drawer_quit);
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        waitFor("the profile to be reset", () -> !App.app.profile.isCompleted());
        waitFor("the directory to be cleared", () -> App.app.extensions.isEmpty());
        waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** J8: signing out of an app opened without network still clears the profile and stops the service. */
    @Test
    public void signOutWithoutNetworkClearsTheProfile() {
        signIn(EMAIL, PASSWORD);
        MainActivity main = reopenWithoutNetwork();
        click(main, R.id.view_main_drawer_quit);
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        waitFor("the profile to be reset", () -> !App.app.profile.isCompleted());
        waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void tabsAndDrawerOpenTheirScreens() {
        MainActivity main = signIn(EMAIL, PASSWORD);
        Menu menu = tabs(main);
        // The bar holds five tabs, with conferences at index 2.
        assertEquals(5, menu.size());
        assertEquals(main.getString(R.string.conferences), menu.getItem(2).getTitle().toString());
        tab(main, 2);
        assertTrue(content(main) instanceof ConferencesFragment);
        tab(main, 1);
        assertTrue(content(main) instanceof MainActivityFragment);

        openDrawer(main);
        String drawer = drawerTexts(main);
        assertTrue(drawer, drawer.contains("Mira Holt") && drawer.contains("1001"));
        assertTrue(drawer.contains(main.getString(R.string.edit_bottom_nav)));
        // Drawer entry 5 starts the settings screen.
        drawer(main, 5);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void movingATabToTheDrawerRebuildsTheTabs() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        drawer(main, 6);
        // The shell is paused and stopped while the editor is on top, so its later restart is what
        // rebuilds the tabs.
        ActivityController<?> shell = controller(main);
        shell.pause().stop();
        BottomNavEditActivity edit = follow(main, BottomNavEditActivity.class);
        // The editor is told at most five items fit in the bottom bar.
        assertEquals(5, edit.getIntent().getIntExtra("KEY_MAX_BOTTOM_ITEMS_COUNT", 0));
        RecyclerView rows = edit.findViewById(R.id.recycler_view);
        // Measuring and laying out the list creates the view holders for positions 4 and 5, which
        // onMove needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        // The user drags the Dashboard row (5th) below the "side menu" divider (6th).
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(findItemTouchHelper(rows)))
                .onMove(rows, rows.findViewHolderForAdapterPosition(4), rows.findViewHolderForAdapterPosition(5));
        edit.finish();
        // Finishing the editor stores the new order in NAV_SETTINGS, which now names the dashboard
        // item.
        assertTrue(App.app.prefs.getString("NAV_SETTINGS", "").contains("sht_ic_dashboard"));

        shell.restart().resume();
        idle(50);
        // With the dashboard moved, the bar shrinks from five tabs to four and the drawer lists
        // it.
        assertEquals(4, tabs(main).size());
        openDrawer(main);
        assertTrue(drawerTexts(main).contains(main.getString(R.string.dashboard)));
    }

    private static ItemTouchHelper findItemTouchHelper(RecyclerView rows) {
        for (int i = 0; i < rows.getItemDecorationCount(); i++) {
            if (rows.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                return (ItemTouchHelper) rows.getItemDecorationAt(i);
            }
        }
        // Throws when the list has no ItemTouchHelper decoration, since the drag cannot be done
        // without it.
        throw new AssertionError("no drag helper");
    }

    @Test
    public void sipOverMobileBannerLetsTheUserTurnItOn() {
        MainActivity main = signIn(EMAIL, PASSWORD);
        tab(main, 1);
        String banner = main.getString(R.string.softphone_not_registered);
        waitFor("the SIP banner", () -> texts(main.findViewById(R.id.activity_main_content)).contains(banner));
        // The banner's action opens a dialog where SIP over mobile data can be enabled before the
        // neutral button closes it.
        click(main, R.id.view_error_with_message_action);
        assertTrue(dialogText().contains(main.getString(R.string.sip_disabled_on_mobile)));
        ShadowDialog.getLatestDialog().findViewById(R.id.view_sip_status_enable).performClick();
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        // Time is advanced on each poll so the stack can restart and register; the banner must
        // then leave the content.
        waitFor("SIP registration", () -> {
            later(100);
            return App.app.connectionStatus.isSipConnected();
        });
        waitFor("the banner to go", () -> !texts(main.findViewById(R.id.activity_main_content)).contains(banner));
    }

    @Test
    public void newVoicemailUpdatesTheBadgeAndNotifiesWithALinkToTheVoicemailTab() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        // The account starts with two voicemails; the vm command adds one more.
        waitFor("the voicemail count", () -> App.app.profile.getVoicemailCount() == 2);
        pbx("vm 1001 2001");
        waitFor("the new voicemail", () -> App.app.profile.getVoicemailCount() == 3);
        idle(100);
        ViewGroup tabView = (ViewGroup) ((com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx)
                ((ViewGroup) main.findViewById(R.id.bottom_nav_wrapper)).getChildAt(0)).getBottomNavigationItemView(3);
        // The new count of 3 must appear somewhere in the view tree that holds the voicemail tab
        // at index 3.
        assertTrue(texts(tabView.getRootView()).contains("3"));

        NotificationManager nm = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // The last notification with the new-voicemail title is kept; none leaves it null and
        // fails the assert.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (main.getString(R.string.notif_new_voicemail_message).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                notification = n;
            }
        }
        assertNotNull(notification);
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("Jonas Keller"));
        // Launching the notification's saved intent must open the shell on the voicemail tab.
        MainActivity opened = launch(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        idle(100);
        assertTrue(content(opened) instanceof VoicemailMainFragment);
    }
}
