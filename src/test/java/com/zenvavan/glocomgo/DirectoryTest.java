/*
 * Tests the directory: extensions by department with live presence, the extension info screen, the
 * phone book's contacts, favourites of both kinds, and the contact picker. Before each test, a
 * connected Wi-Fi network and READ_CONTACTS permission are set up, and PhoneBook is registered as
 * the contacts provider, so that addContact writes the rows the app then reads. The tests drive
 * screens through shared helpers: openDirectory and pageList find the list on a pager page, search
 * and select narrow it, and row, names and presence read what is shown. started and called take
 * the app's started-activity intents in order, so each call removes the intents it passes over.
 * popup and popupItem find menus among all open windows by reflection.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.main.PickerPhoneNumber;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** J14-J18: directory by department with presence, extension info, phone-book contacts, favourites, picker. */
public class DirectoryTest extends AppTest {

    @Before
    public void phone() {
        // The PBX log is cleared before each test so a waitForPbx cannot match a line from an
        // earlier test; it is locked as in every other read here.
        synchronized (pbxLog) {
            pbxLog.clear();
        }
        // The phone is on Wi-Fi, the user let the app read contacts, and the phone has its contacts provider.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as connected Wi-Fi, so the app treats the link as usable.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric registers PhoneBook under the contacts authority, so ContactsContract
        // queries through the resolver reach it; each test gets a new one, shut down in
        // closePhoneBook.
        phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    private PhoneBook phoneBook;

    @After
    public void closePhoneBook() {
        // Shutting the provider down after each test keeps contacts from one test out of the next.
        phoneBook.shutdown();
    }

    @Test
    public void extensionsByDepartmentWithPresenceSearchAndCall() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        // Waiting for SIP registration comes first because the test later dials from the list.
        waitFor("SIP registration", () -> App.app.connectionStatus.isSipConnected());
        RecyclerView list = openDirectory(main, 0, R.id.fragment_main_recycler);
        // All but the user's own extension and those the PBX hides from the app.
        waitFor("the extensions", () -> list.getAdapter().getItemCount() == 11);

        select(main.findViewById(R.id.fragment_main_department), "Engineering");
        // Choosing a department must narrow the list to its members only; three here.
        waitFor("the Engineering department", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("[Carla Meyer, Nils Ahrens, Ole Jansen]", names(list).toString());
        // Presence is read as the level of the status dot's drawable, compared with the constants
        // below.
        assertEquals(OFFLINE, presence(row(list, "Ole Jansen")));
        assertEquals(AVAILABLE, presence(row(list, "Nils Ahrens")));
        // Pavel Novak is in Sales and Support: he shows under each.
        select(main.findViewById(R.id.fragment_main_department), "Sales");
        // The list order is checked as a whole string, so it also checks the sorting.
        waitFor("Sales", () -> names(list).toString().equals("[Ida Lund, Pavel Novak, Tomas Berg]"));
        select(main.findViewById(R.id.fragment_main_department), "Support");
        search(main, R.id.menu_main_search, "pavel");
        // The search applies within the selected department, not across all of them.
        waitFor("Pavel in Support", () -> names(list).toString().equals("[Pavel Novak]"));

        // Going back to all departments before searching makes the search run over the whole
        // directory.
        select(main.findViewById(R.id.fragment_main_department), main.getString(R.string.all_departments));
        search(main, R.id.menu_main_search, "jonas");
        waitFor("the search", () -> names(list).toString().equals("[Jonas Keller]"));
        assertEquals(AVAILABLE, presence(row(list, "Jonas Keller")));
        // The directory fetches the hints shortly after it shows; pushes come after that answer.
        later(500);
        // Hints are pushed only after the app's hint request got a success answer in the PBX log.
        waitForPbx("\"actionid\":\"ACTION_HINTS\",\"success\"");
        idle(200);
        pbx("hint 2001 8");
        // The test expects hint state 8 to show as BUSY and state 0 as AVAILABLE.
        waitFor("the pushed hint", () -> presence(row(list, "Jonas Keller")) == BUSY);
        pbx("hint 2001 0");
        waitFor("the hint back", () -> presence(row(list, "Jonas Keller")) == AVAILABLE);

        // The row's call button starts the call screen, and the PBX must see an INVITE from 1001
        // to 2001.
        row(list, "Jonas Keller").findViewById(R.id.list_item_extension_call).performClick();
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitForPbx("INVITE 1001->2001");
        click(call, R.id.fragment_ongoing_call_hangup);
        // Hung up while ringing (CANCEL) or answered (BYE).
        waitFor("the call's end", () -> {
            synchronized (pbxLog) {
                return pbxLog.stream().anyMatch(line -> line.contains("CANCEL 1001->2001") || line.contains("BYE 1001->2001"));
            }
        });
    }

    /** Finds Hugo Brenner by the Directory tab's search and opens his info screen. */
    private ExtensionInfoActivity hugosInfo(MainActivity main) {
        // Page 0 of the directory pager holds the extension list.
        RecyclerView list = openDirectory(main, 0, R.id.fragment_main_recycler);
        search(main, R.id.menu_main_search, "hugo");
        waitFor("the search", () -> names(list).toString().equals("[Hugo Brenner]"));
        // Tapping the row, not its call button, opens the info screen, which follow picks up from
        // the main screen.
        row(list, "Hugo Brenner").performClick();
        ExtensionInfoActivity info = follow(main, ExtensionInfoActivity.class);
        idle(100);
        return info;
    }

    @Test
    public void extensionInfoCallsMailsAndKeepsTheFavourite() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        ExtensionInfoActivity info = hugosInfo(main);
        // All shown texts are joined once, and each expected value is checked against them; the
        // failure message carries the whole text.
        String shown = texts(info.getWindow().getDecorView());
        for (String text : new String[]{"Hugo Brenner", "2003", "hugo.brenner@nordhaven.example",
                "+4915120030003", "Mobile", "+494211203003", "Home"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Hugo's status pushed by the PBX shows on the banner: on a call, then do not disturb, then free.
        View banner = info.findViewById(R.id.activity_extension_info_on_call);
        pbx("hint 2003 1");
        // The banner text is the localized string with the name filled in, so it must match
        // exactly.
        waitFor("the on-call banner", () -> texts(banner).contains(info.getString(R.string.user_is_on_call, "Hugo Brenner")));
        pbx("hint 2003 2");
        waitFor("the DND banner", () -> texts(banner).contains(info.getString(R.string.user_is_dnd_, "Hugo Brenner")));
        pbx("hint 2003 0");
        // With the hint back at 0, the banner only has to stop being visible.
        waitFor("no banner", () -> banner.getVisibility() != View.VISIBLE);

        // Voicemail, call monitor and a mobile number: each starts the call screen for its number.
        info.findViewById(R.id.activity_extension_info_call_voicemail).performClick();
        // called takes intents until the call screen, so each check reads only the intent started
        // by the tap just made.
        assertEquals("*1252003", called(info));
        Toolbar toolbar = info.findViewById(R.id.activity_module_toolbar);
        MenuItem monitor = toolbar.getMenu().findItem(R.id.activity_extension_info_call_monitor);
        assertNotNull(monitor);
        // The monitor item is triggered through the toolbar's menu, as a tap would do.
        toolbar.getMenu().performIdentifierAction(R.id.activity_extension_info_call_monitor, 0);
        assertEquals("*1992003", called(info));
        textRow(info, "+494211203003").performClick();
        assertEquals("+494211203003", called(info));

        // E-mail goes to the phone's mail app.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        // A mail activity accepting mailto is registered, so the app's send intent resolves.
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName mailApp = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(info.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(info.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        click(info, R.id.activity_extension_info_call_email);
        // The app wraps the mail intent in a chooser; the real intent is in EXTRA_INTENT.
        Intent chooser = started(info, Intent.ACTION_CHOOSER);
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", sent.getData().getScheme());
        // For a mailto URI the scheme-specific part is the address itself.
        assertEquals("hugo.brenner@nordhaven.example", sent.getData().getSchemeSpecificPart());

        // Favourite on, kept when the screen opens again; then off.
        click(info, R.id.activity_extension_info_favorite);
        assertTrue(info.findViewById(R.id.activity_extension_info_favorite).isSelected());
        // A new activity is launched from the same intent, so the selected state has to come from
        // the stored favourite and not from the old view.
        ExtensionInfoActivity again = launch(ExtensionInfoActivity.class, info.getIntent());
        idle(100);
        assertTrue(again.findViewById(R.id.activity_extension_info_favorite).isSelected());
        click(again, R.id.activity_extension_info_favorite);
        // A third launch checks that unstarring was stored too.
        ExtensionInfoActivity third = launch(ExtensionInfoActivity.class, info.getIntent());
        idle(100);
        assertFalse(third.findViewById(R.id.activity_extension_info_favorite).isSelected());

        click(third, R.id.activity_extension_info_call);
        // The main call button dials the bare extension.
        assertEquals("2003", called(third));
    }

    @Test
    public void phoneBookContactsSearchFavouriteAndCall() {
        addContact("Anna Schmidt", "+4930111222");
        addContact("Bernd Kurz", "+4940333444");
        MainActivity main = signIn(EMAIL, PASSWORD);
        RecyclerView list = openDirectory(main, 1, R.id.fragment_contacts_recycler);
        waitFor("the contacts", () -> names(list).toString().equals("[Anna Schmidt, Bernd Kurz]"));
        // Searching by digits finds a contact by part of its number.
        search(main, R.id.menu_contacts_search, "333");
        waitFor("the search", () -> names(list).toString().equals("[Bernd Kurz]"));

        row(list, "Bernd Kurz").performClick();
        // Tapping a contact row opens a popup whose item adds it to the favourites database.
        popupItem(main.getString(R.string.add_to_favorites));
        assertEquals(1, com.zenvavan.glocomgo.db.FavoriteContactDb.getAll(App.db.getReadableDatabase()).size());
        row(list, "Bernd Kurz").performClick();
        // Once starred, the menu offers only the removal item.
        assertFalse(popupOffers(main.getString(R.string.add_to_favorites)));
        popupItem(main.getString(R.string.remove_from_favorites));
        assertTrue(com.zenvavan.glocomgo.db.FavoriteContactDb.getAll(App.db.getReadableDatabase()).isEmpty());

        row(list, "Bernd Kurz").findViewById(R.id.list_item_contact_call).performClick();
        // The row's call button starts the call screen with the contact's number.
        assertEquals("+4940333444", called(main));
    }

    @Test
    public void favouritesShowBothKindsAndReloadOnChange() {
        // Two numbers of one person: the favourite is the number starred, not the person.
        addContact("Anna Schmidt", "+4930111222", "+4930999888");
        MainActivity main = signIn(EMAIL, PASSWORD);
        ExtensionInfoActivity info = hugosInfo(main);
        click(info, R.id.activity_extension_info_favorite);

        RecyclerView contacts = openDirectory(main, 1, R.id.fragment_contacts_recycler);
        // A contact with two numbers shows as two rows with the same name.
        waitFor("the contacts", () -> names(contacts).toString().equals("[Anna Schmidt, Anna Schmidt]"));
        // The row is picked by the second number, since the names are the same.
        row(contacts, "+4930999888").performClick();
        popupItem(main.getString(R.string.add_to_favorites));

        RecyclerView favourites = openDirectory(main, 2, R.id.fragment_favorites_recycler);
        // Favourites list starred extensions before phone-book contacts; here one of each.
        waitFor("both favourites", () -> names(favourites).toString().equals("[Hugo Brenner, Anna Schmidt]"));
        // The favourite row shows the starred number, not the first one.
        assertTrue(texts(row(favourites, "Anna Schmidt")).contains("+4930999888"));
        // Unstarred on the info screen opened from the favourites list, the extension leaves the list shown.
        row(favourites, "Hugo Brenner").performClick();
        ExtensionInfoActivity fromFavourites = follow(main, ExtensionInfoActivity.class);
        idle(100);
        click(fromFavourites, R.id.activity_extension_info_favorite);
        // Unstarring on the info screen must reload the favourites list shown.
        waitFor("the reload", () -> names(favourites).toString().equals("[Anna Schmidt]"));
        row(favourites, "Anna Schmidt").performClick();
        popupItem(main.getString(R.string.remove_from_favorites));
        waitFor("no favourites", () -> favourites.getChildCount() == 0);
        // With no favourites left, the list is empty and the empty notice is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_favorites_empty).getVisibility());
    }

    @Test
    public void pickerReturnsExtensionsContactsAndTypedNumbers() {
        addContact("Anna Schmidt", "+4930111222");
        MainActivity main = signIn(EMAIL, PASSWORD);
        tab(main, NavMenuItem.CONFERENCES);
        // The picker is opened from the conference start button.
        click(main, R.id.fragment_conferences_start);
        PickContactsActivity picker = follow(main, PickContactsActivity.class);
        ViewPager pager = picker.findViewById(R.id.activity_pick_contacts_invite_view_pager);

        RecyclerView extensions = pickerList(picker, R.id.fragment_extensions_departments_recycler);
        waitFor("the extensions", () -> extensions.getChildCount() > 0);
        // Tapping a row selects it in the picker rather than opening anything.
        row(extensions, "Carla Meyer").performClick();
        // Page 1 of the picker holds the phone-book contacts.
        pager.setCurrentItem(1);
        idle(100);
        RecyclerView contacts = pickerList(picker, R.id.fragment_contacts_recycler);
        waitFor("the contacts", () -> names(contacts).toString().equals("[Anna Schmidt]"));
        row(contacts, "Anna Schmidt").performClick();

        // A typed number: letters are refused and the dialog stays, digits are taken.
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_pick_contacts_add_numbers, 0);
        idle(100);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.edit_text_edit_fragment_value);
        number.setText("0171-CALLME");
        // Letters are refused: the field shows the error and the dialog stays open.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(picker.getString(R.string.error_phone_number_only_digits), String.valueOf(number.getError()));
        assertTrue(dialog.isShowing());
        number.setText("+4917012345");
        // A plus sign and digits are taken, and the dialog closes.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        click(picker, R.id.activity_pick_contacts_invite_selected);
        // Inviting finishes the picker with RESULT_OK and the three kinds of choices as separate
        // extras.
        assertTrue(picker.isFinishing());
        Intent data = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<Extension> pickedExtensions = data.getParcelableArrayListExtra(PickContactsActivity.EXTRA_SELECTED_EXTENSIONS);
        List<ContactInfo> pickedContacts = data.getParcelableArrayListExtra(PickContactsActivity.EXTRA_SELECTED_CONTACTS);
        List<PickerPhoneNumber> pickedNumbers = data.getParcelableArrayListExtra(PickContactsActivity.EXTRA_SELECTED_NUMBERS);
        assertEquals(1, pickedExtensions.size());
        // The extension tapped earlier comes back as its extension number.
        assertEquals("3002", pickedExtensions.get(0).getExtension());
        assertEquals(1, pickedContacts.size());
        assertEquals("+4930111222", pickedContacts.get(0).getNumber());
        assertEquals(1, pickedNumbers.size());
        // The typed number comes back as typed.
        assertEquals("+4917012345", pickedNumbers.get(0).getNumber());
    }

    static RecyclerView pickerList(PickContactsActivity picker, int listId) {
        // The idle lets the pager's fragments create their views; the id must then be present.
        idle(100);
        View found = picker.findViewById(listId);
        assertNotNull("the picker's list", found);
        return (RecyclerView) found;
    }

    /** Taps the item with this title on the popup menu shown last. */
    static void popupItem(String title) {
        // Fails when no open window offers the title; otherwise the same match is repeated on the
        // menu's items.
        ListView menu = popup(title);
        if (menu == null) {
            throw new AssertionError(title + " not offered");
        }
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by String.valueOf, so each adapter item's toString must be its
            // title.
            if (String.valueOf(menu.getAdapter().getItem(i)).equals(title)) {
                menu.performItemClick(null, i, i);
                idle(100);
                return;
            }
        }
    }

    static boolean popupOffers(String title) {
        // True when any open window has a menu list with this title.
        return popup(title) != null;
    }

    /** The list of the popup menu in the windows shown, if it has an item with this title. */
    @SuppressWarnings("unchecked")
    static ListView popup(String title) {
        // An idle first lets a just-opened popup get attached.
        idle(100);
        try {
            // Robolectric keeps a real WindowManagerGlobal; its private mViews holds the root view
            // of each open window.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
            field.setAccessible(true);
            // The list is copied so a window changing while it is searched cannot break the loop.
            List<View> windows = new ArrayList<>((List<View>) field.get(global));
            // Windows are searched from the last added, so the topmost popup is found first.
            for (int w = windows.size() - 1; w >= 0; w--) {
                ListView menu = find(windows.get(w), ListView.class);
                if (menu != null && menu.getAdapter() != null) {
                    for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                        if (String.valueOf(menu.getAdapter().getItem(i)).equals(title)) {
                            return menu;
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // Any failure of the reflection becomes a RuntimeException, so the test fails instead
            // of seeing null.
            throw new RuntimeException(e);
        }
        return null;
    }

    // ---- helpers: the user's taps and what the screen shows ----

    static final int AVAILABLE = 1;
    /**
     * AVAILABLE, BUSY and OFFLINE are the levels that presence() reads from the status dot's
     * drawable.
     */
    static final int BUSY = 2;
    static final int OFFLINE = 3;

    /** The next activity the app asked for with this action, passing over others (e.g. permission requests). */
    static Intent started(Activity from, String action) {
        Intent next;
        // Each intent taken is removed from the queue, so the intents skipped here are gone for
        // later calls.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        throw new AssertionError(action + " not started");
    }

    /** The number of the call screen the app asked for last. */
    static String called(Activity from) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            // Only intents naming the call screen class count; the number is in the EXTRA_NUMBER
            // extra.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(OngoingCallActivity.class.getName())) {
                return next.getStringExtra("EXTRA_NUMBER");
            }
        }
        throw new AssertionError("no call screen started");
    }

    /** Taps the directory's bottom tab, then turns its pager to the page (directory, contacts, favourites). */
    static RecyclerView openDirectory(MainActivity main, int page, int listId) {
        // The bottom tab is chosen by NavMenuItem, then the page is set.
        tab(main, NavMenuItem.GLOCOM);
        ((ViewPager) main.findViewById(R.id.fragment_activity_main_view_pager)).setCurrentItem(page);
        idle(100);
        return pageList(main, page, listId);
    }

    static RecyclerView pageList(MainActivity main, int page, int listId) {
        ViewPager pager = main.findViewById(R.id.fragment_activity_main_view_pager);
        // Every child of the pager is searched, since a ViewPager also keeps pages next to the one
        // shown; page is only used in the failure message.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View found = pager.getChildAt(i).findViewById(listId);
            if (found != null) {
                return (RecyclerView) found;
            }
        }
        throw new AssertionError("no list on page " + page);
    }

    /** Opens the search of the shown toolbar menu and types the text. */
    static void search(Activity activity, int itemId, String text) {
        // The idle lets the toolbar menu be inflated before the item is looked up.
        idle(100);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(itemId);
        assertNotNull("the search item", item);
        // The action view is expanded before the query is set, and the query is not submitted.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        idle(100);
    }

    static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Items must be Strings equal to the label; the idle after setSelection lets the
            // selection listener run.
            if (label.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                idle(100);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** The name on each row shown. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is checked for all three name ids, so one helper serves the extension,
            // contact and favourite lists.
            for (int id : new int[]{R.id.list_item_extension_name, R.id.list_item_contact_name, R.id.list_item_favorite_name}) {
                View name = list.getChildAt(i).findViewById(id);
                if (name != null) {
                    names.add(((android.widget.TextView) name).getText().toString());
                }
            }
        }
        return names;
    }

    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the names shown, to make the cause easy to see.
        throw new AssertionError(text + " not shown in " + names(list));
    }

    static View textRow(Activity activity, String text) {
        View container = activity.findViewById(R.id.activity_extension_info_extras);
        // The extras container must be a ViewGroup; its direct children are the rows.
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /** The level of the presence dot on a row's contact icon. */
    static int presence(View row) {
        Drawable dot = row.findViewById(R.id.view_contact_icon_status).getBackground();
        // The level of the status background drawable carries the presence state.
        return dot.getLevel();
    }

    /** A contact as the phone's own contacts app stores it: a raw contact with a name and a phone number. */
    static void addContact(String name, String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        // The raw contact is inserted with no account name.
        raw.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        Uri rawUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        // The new raw contact's id is the last path segment of the URI returned by insert.
        long id = Long.parseLong(rawUri.getLastPathSegment());
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        // A display-name data row is linked to the raw contact by its id.
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        for (String number : numbers) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            // Every number is stored as a separate mobile phone row under the same raw contact.
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }
}
