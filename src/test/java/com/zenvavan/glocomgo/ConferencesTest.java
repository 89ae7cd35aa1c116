/*
 * Tests the conference features by driving the real screens under Robolectric. Each test signs in,
 * works the UI of MainActivity, PickContactsActivity and OngoingCallActivity, sends scripted
 * commands to the PBX with pbx(...), and uses waitForPbx to check that the expected request text
 * reached it. Robolectric does not pass a finished activity's result back by itself, so the
 * picker's result is handed to the calling screen with shadowOf(...).receiveResult. The helpers
 * choose and rowOf find popup items and list rows by their visible text, and they fail with an
 * AssertionError when nothing matches.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** J26, J27: the PBX's conferences, listed, joined and followed from the app. */
public class ConferencesTest extends PhoneTest {

    /** J26: static and dynamic conferences listed; joining either and starting one go through start_conf. */
    @Test
    public void conferencesTabListsAndJoins() throws Exception {
        MainActivity main = signInWithSip();
        // Tab index 2 must be the conferences page, or the recycler lookup below returns null.
        tab(main, 2);
        RecyclerView list = main.findViewById(R.id.fragment_conferences_recycler);
        // Both static conferences must be listed before a dynamic one is created, so the later
        // steps work on a loaded list.
        waitFor("the static conferences", () -> texts(list).contains("Sales weekly") && texts(list).contains("Support bridge"));

        // The PBX is told to report a dynamic conference 8100 with two members; the row is then
        // matched by the localized label, a newline and the number, so a change to the row's text
        // layout breaks this wait.
        pbx("conf 8100 2001 2002");
        waitFor("the dynamic conference", () -> texts(list).contains(main.getString(R.string.dynamic_conference) + "\n8100"));
        clickText(list, "8100");
        // A dynamic row is joined by its id with a conf- prefix; the match includes the JSON
        // quoting exactly as logged.
        waitForPbx("\"join-dynamic-meetme-id\":\"conf-8100\"");

        clickText(list, "Sales weekly");
        // A static conference is joined by dialling its number, so the check looks for that number
        // in a request.
        waitForPbx("\"number\":\"7001\"");

        // The row count is taken before starting, so the last wait can expect exactly one more row
        // (for example 3 shown, then 4).
        int shown = list.getAdapter().getItemCount();
        click(main, R.id.fragment_conferences_start);
        PickContactsActivity picker = follow(main, PickContactsActivity.class);
        waitFor("the extensions", () -> withText(picker.getWindow().getDecorView(), "Hugo Brenner") != null);
        clickText(picker.getWindow().getDecorView(), "Hugo Brenner");
        click(picker, R.id.activity_pick_contacts_invite_selected);
        // The picker's result code and intent are delivered to the main screen by hand; without
        // this the conference request is never sent.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Starting from the picker asks the PBX for a new dynamic conference, marked by this flag.
        waitForPbx("\"dynamic-meetme\":1");
        waitFor("the started conference", () -> list.getAdapter().getItemCount() == shown + 1);
    }

    /** J27: adding someone into a call makes a conference; its participants follow the PBX; mute and kick reach it. */
    @Test
    public void addIntoCallMakesAConferenceWithParticipants() {
        MainActivity main = signInWithSip();
        // The invite button is only used after the call is connected, because adding people needs
        // a live call.
        dial(main, "1002");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitFor("the answer", () -> connected(call));
        click(call, R.id.fragment_ongoing_call_invite);
        PickContactsActivity picker = follow(call, PickContactsActivity.class);
        waitFor("the extensions", () -> withText(picker.getWindow().getDecorView(), "Hugo Brenner") != null);
        clickText(picker.getWindow().getDecorView(), "Hugo Brenner");
        // Ida Lund is offline: the PBX reports she could not be added, so she is not listed.
        clickText(picker.getWindow().getDecorView(), "Ida Lund");
        click(picker, R.id.activity_pick_contacts_invite_selected);
        // Here the picker's result goes to the call screen, which turns the choices into an
        // add-into-call request.
        shadowOf(call).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitForPbx("\"action\":\"add_into_call\"");

        ViewPager pager = call.findViewById(R.id.activity_ongoing_call_pager);
        // The pager gains a second page only once the call has become a conference.
        waitFor("the participants tab", () -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        // The idle lets the participants fragment create its view, so the findViewById below can
        // find the recycler.
        idle(100);
        RecyclerView people = call.findViewById(R.id.fragment_call_conference_recycler);
        waitFor("the participants", () -> texts(people).contains("Hugo Brenner") && texts(people).contains("Tomas Berg"));
        // The negative check on the offline invitee runs only after this report for 1003 is in the
        // PBX log, plus an idle, so it cannot pass just because the report hasn't arrived yet.
        waitForPbx("\"number\":\"1003\",\"state\":5");
        idle(100);
        assertFalse(texts(people).contains("Ida Lund"));

        clickText(people, "Hugo Brenner");
        // Tapping a participant opens a popup menu; its item is chosen by the localized title.
        choose(call.getString(R.string.mute));
        waitForPbx("event_conf_mute");
        // The mute only counts once the PBX's mute event has come back and the row shows its muted
        // mark.
        waitFor("the muted mark", () -> rowOf(people, "Hugo Brenner").findViewById(R.id.list_item_participant_muted).isShown());
        clickText(people, "Hugo Brenner");
        choose(call.getString(R.string.kick));
        waitForPbx("event_conf_leave");
        // After the kick, the row must disappear when the PBX reports the participant left.
        waitFor("Hugo to leave", () -> !texts(people).contains("Hugo Brenner"));
    }

    /** Picks the item of the popup menu shown last. */
    static void choose(String label) {
        // Only the most recent popup window is searched, so this must be called right after the
        // tap that opened the menu; the items are compared by their title strings.
        ListView items = find(shadowOf(App.app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                // The item click is performed with a null view; the idle lets the menu's handler
                // run before returning.
                items.performItemClick(null, i, i);
                idle(50);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /**
     * Returns the first attached row whose text contains the given text as a substring, so rows
     * scrolled out of view are never found and a short text can match a longer one.
     */
    static View rowOf(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not listed");
    }
}
