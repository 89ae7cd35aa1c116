/*
 * Lets the user pick directory extensions, device contacts and typed phone numbers across three
 * tabs, then returns them as parcelable lists in the result intent. Each pick lives in one of
 * three typed lists and also in a joined list that backs the horizontal strip of selected chips.
 * Every select or deselect updates both lists, notifies the strip adapter and posts an EventBus
 * event for other screens to follow. The result stays RESULT_CANCELED until returnSelected sets
 * RESULT_OK; in single-select mode any selection change returns at once. While open, the activity
 * listens for call state changes and closes itself when the call it was launched for changes
 * state.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;
import com.zenvavan.glocomgo.ui.contacts.ContactsFragment;
import com.zenvavan.glocomgo.ui.phone.FavoritesFragment;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.call.CallInfo;

/**
 * Acts as click listener for the invite and deselect-all views, receives chip taps from the strip
 * adapter, and answers the add-number dialog, which casts its host activity to the dialog
 * listener.
 */
public class PickContactsActivity extends AppCompatActivity
        implements View.OnClickListener, PwService.CallStateListener, PickerSelectedContactsAdapter.ContactClickedListener, PickerAddNumberDialog.AddNumberDialogListener {

    public static final String TAG = PickContactsActivity.class.getSimpleName();
    public static final String EXTRA_SELECTED_EXTENSIONS = "EXTRA_SELECTED_EXTENSIONS";
    public static final String EXTRA_SELECTED_CONTACTS = "EXTRA_SELECTED_CONTACTS";
    public static final String EXTRA_SELECTED_NUMBERS = "EXTRA_SELECTED_NUMBERS";
    public static final String EXTRA_MULTISELECT = "EXTRA_MULTISELECT";
    public static final String EXTRA_PICKERMODE = "EXTRA_PICKERMODE";
    /**
     * These two extras are private, so only the multi-select launch intent sets them; onCreate
     * treats the presence of the extensions key as the conference-invite launch.
     */
    private static final String EXTRA_EXCLUDE_EXTENSIONS = "EXTRA_EXCLUDE_EXTENSIONS";
    private static final String EXTRA_EXCLUDE_CONTACTS = "EXTRA_EXCLUDE_CONTACTS";

    public final static String EXTRA_CONFERENCE_NUMBER = "EXTRA_CONFERENCE_NUMBER";
    public final static String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private final static int REQUEST_ADD_NUMBERS = 1;


    private ArrayList<String> excludeExtensions = new ArrayList<>();
    private ArrayList<String> excludeContacts = new ArrayList<>();
    private ArrayList<PickerPhoneNumber> selectedNumbers = new ArrayList<>();
    private ArrayList<Extension> selectedExtensions = new ArrayList<>();
    private ArrayList<ContactInfo> selectedContacts = new ArrayList<>();
    /**
     * Union of all picks in the order they were added, shared by reference with mSelectedAdapter,
     * so every change to it must be followed by an adapter notify call.
     */
    private ArrayList<BaseContact> selectedJoinedContacts = new ArrayList<>();
    private String conferenceNumber = "";
    private int callId = -1;
    private boolean multiSelect;
    private boolean pickerMode;
    private LinearLayout layoutSelectedContacts;
    private RecyclerView recyclerViewSelectedContacts;
    private PickerSelectedContactsAdapter mSelectedAdapter;
    private TextView inviteSelectedTextView;
    private TextView deselectAll;
    private ViewPager viewPager;
    private TabLayout tabLayout;


    /**
     * Multi-select launch for inviting into a conference; the excluded extensions and contacts are
     * passed on to the tabs so they are not offered.
     */
    public static Intent getLaunchIntent(Context context, ArrayList<String> excludedExtensions, ArrayList<String> excludeContacts, String confNumber, int callId) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putStringArrayListExtra(EXTRA_EXCLUDE_EXTENSIONS, excludedExtensions);
        intent.putStringArrayListExtra(EXTRA_EXCLUDE_CONTACTS, excludeContacts);
        intent.putExtra(EXTRA_MULTISELECT, true);
        intent.putExtra(EXTRA_CONFERENCE_NUMBER, confNumber);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

    /**
     * Single-select picker launch with no exclusions, so onCreate leaves both exclude lists empty
     * and conferenceNumber stays "".
     */
    public static Intent getLaunchIntent(Context context, int callId) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putExtra(EXTRA_MULTISELECT, false);
        intent.putExtra(EXTRA_PICKERMODE, true);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the conference launch carries these extras; multiSelect is read again from the
        // extra below, which both launch intents set.
        if (getIntent().hasExtra(EXTRA_EXCLUDE_EXTENSIONS)) {
            excludeExtensions = getIntent().getStringArrayListExtra(EXTRA_EXCLUDE_EXTENSIONS);
            excludeContacts = getIntent().getStringArrayListExtra(EXTRA_EXCLUDE_CONTACTS);
            multiSelect = true;
            conferenceNumber = getIntent().getStringExtra(EXTRA_CONFERENCE_NUMBER);
            callId = getIntent().getIntExtra(EXTRA_CALL_ID, -1);
        }
        Logger.d(TAG, "excludedExtensions=" + excludeExtensions);
        multiSelect = getIntent().getBooleanExtra(EXTRA_MULTISELECT, false);
        pickerMode = getIntent().getBooleanExtra(EXTRA_PICKERMODE, false);
        setContentView(R.layout.activity_pick_contacts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        layoutSelectedContacts = findViewById(R.id.layout_activity_pick_contacts_selected_numbers);
        // The strip and the deselect-all control start hidden and disabled; updateDoneButtonText
        // switches them on once the count is above zero.
        layoutSelectedContacts.setVisibility(View.GONE);
        recyclerViewSelectedContacts = findViewById(R.id.recyclerview_activity_pick_contacts_selected_numbers);
        tabLayout = findViewById(R.id.tab_layout);
        deselectAll = findViewById(R.id.activity_pick_contacts_deselect_all);
        deselectAll.setEnabled(false);

        inviteSelectedTextView = findViewById(R.id.activity_pick_contacts_invite_selected);
        inviteSelectedTextView.setOnClickListener(PickContactsActivity.this);

        viewPager = findViewById(R.id.activity_pick_contacts_invite_view_pager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Re-applies the count-based visibility on each tab switch, which brings the strip
                // back after hideSelectedContactsLayout hid it.
                updateDoneButtonText();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        findViewById(R.id.activity_pick_contacts_deselect_all).setOnClickListener(PickContactsActivity.this);



        // Any exit other than returnSelected, such as back or the up button, reports cancellation.
        setResult(RESULT_CANCELED);

        tabLayout.setupWithViewPager(viewPager);
        Utils.changeTabsFont(tabLayout, App.app.openSansRegular);

        // The adapter receives the same list instance that addSelectedBaseContact and
        // removeSelectedBaseContact change, so it never holds a copy.
        mSelectedAdapter = new PickerSelectedContactsAdapter(this, selectedJoinedContacts, this);
        recyclerViewSelectedContacts.setAdapter(mSelectedAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerViewSelectedContacts.setLayoutManager(llm);

        // Registration happens only when the service exists; onDestroy unregisters under the same
        // check.
        if (App.app.pwService != null) {
            App.app.pwService.registerCallStateListener(PickContactsActivity.this);
        }
    }

    @Override
    public void onSelectedContactClicked(int position, BaseContact baseContact) {
        // Types: 0 = contact, 1 = extension, 2 = entered phone number
        if (baseContact.getType() == BaseContact.TYPE_PHONE_CONTACT) {
            setContactSelected((ContactInfo)baseContact, false);
        } else if (baseContact.getType() == BaseContact.TYPE_EXTENSION) {
            setExtensionSelected((Extension)baseContact, false);
        } else if (baseContact.getType() == BaseContact.TYPE_PHONE_NUMBER) {
            deselectNumberContact((PickerPhoneNumber)baseContact);
        }
    }

    @Override
    protected void onDestroy() {
        if (App.app.pwService != null) {
            App.app.pwService.unregisterCallStateListener(PickContactsActivity.this);
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // of this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_pick_contacts_deselect_all:
                // All four lists are cleared together and the adapter gets a full refresh, because
                // many positions vanish at once.
                selectedContacts.clear();
                selectedExtensions.clear();
                selectedNumbers.clear();
                selectedJoinedContacts.clear();
                mSelectedAdapter.notifyDataSetChanged();
                inviteSelectedTextView.setText(R.string.invite);
                // Subscribers learn of the mass deselection through this event, since no per-item
                // BaseContactSelectionChanged is posted here.
                EventBus.getDefault().post(new DeselectContacts());
                updateDoneButtonText();
                break;
            case R.id.activity_pick_contacts_invite_selected:
                // Only the typed lists are checked, because these are the ones returned; the
                // joined list always holds the same items.
                if (selectedExtensions.isEmpty() && selectedContacts.isEmpty() && selectedNumbers.isEmpty()) {
                    Toast.makeText(this, R.string.select_contacts_to_invite, Toast.LENGTH_SHORT).show();
                } else {
                    returnSelected();
                }
                break;
        }
    }

    /**
     * Packs the three typed lists and the conference number, sets RESULT_OK and finishes; the
     * joined list is not returned.
     */
    private void returnSelected() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_EXTENSIONS, selectedExtensions);
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_CONTACTS, selectedContacts);
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_NUMBERS, selectedNumbers);
        intent.putExtra(EXTRA_CONFERENCE_NUMBER, conferenceNumber);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pick_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_pick_contacts_add_numbers:
                // The dialog reports back through validatNumberInput and onNumberAdded on this
                // activity.
                PickerAddNumberDialog.newInstance(getString(R.string.add_phone_number), getString(R.string.enter_phone_number))
                        .show(getSupportFragmentManager(), "fragment_add_phone_number");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a probe that carries only the number, so the answer depends on ContactInfo.equals
     * matching a selected contact by its number alone.
     */
    public boolean isContactSelected(String number) {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setNumber(number);
        return selectedContacts.contains(contactInfo);
    }

    /**
     * The contains check keeps the typed list free of duplicates, and addSelectedBaseContact
     * applies its own check to the strip. In single-select mode any call, whether it selects or
     * deselects, ends the activity with the current lists.
     */
    public void setExtensionSelected(Extension extension, boolean selected) {
        if (selected) {
            if (!selectedExtensions.contains(extension)) {
                selectedExtensions.add(extension);
            }
            addSelectedBaseContact(extension);
        } else {
            selectedExtensions.remove(extension);
            removeSelectedBaseContact(extension);
        }

        updateDoneButtonText();
        if (!multiSelect) {
            returnSelected();
        }
    }

    /**
     * Same flow as setExtensionSelected, applied to device contacts and the selectedContacts list.
     */
    public void setContactSelected(ContactInfo contact, boolean selected) {
        if (selected) {
            if (!selectedContacts.contains(contact)) {
                selectedContacts.add(contact);
            }
            addSelectedBaseContact(contact);
        } else {
            selectedContacts.remove(contact);
            removeSelectedBaseContact(contact);
        }

        updateDoneButtonText();
        if (!multiSelect) {
            returnSelected();
        }
    }

    /**
     * The item is appended, so once it is added its position is count minus one: with two chips
     * already shown, the third lands at position 2, and the strip scrolls there. The event is
     * posted only when the item was actually new.
     */
    private void addSelectedBaseContact(BaseContact baseContact) {
        if (!selectedJoinedContacts.contains(baseContact)) {
            selectedJoinedContacts.add(baseContact);
            int pos = mSelectedAdapter.getItemCount() - 1;
            mSelectedAdapter.notifyItemInserted(pos);
            recyclerViewSelectedContacts.scrollToPosition(pos);
            EventBus.getDefault().post(new BaseContactSelectionChanged(baseContact));
        }
    }

    private void removeSelectedBaseContact(BaseContact baseContact) {
        // The index has to be read before removal. For example, removing B from [A, B, C] gives
        // position 1, notifyItemRemoved(1), then notifyItemRangeChanged(1, 2), so the chips that
        // shifted rebind. When the last chip goes, a full refresh follows.
        int posRemoved = selectedJoinedContacts.indexOf(baseContact);
        selectedJoinedContacts.remove(baseContact);
        if (posRemoved > -1) {
            mSelectedAdapter.notifyItemRemoved(posRemoved);
            mSelectedAdapter.notifyItemRangeChanged(posRemoved, selectedJoinedContacts.size());
            if (selectedJoinedContacts.isEmpty()) {
                mSelectedAdapter.notifyDataSetChanged();
            }
        }
        // Posted even when the item was not in the strip, so listeners also hear about
        // deselections of items that were never shown.
        EventBus.getDefault().post(new BaseContactSelectionChanged(baseContact));
    }

    private void updateDoneButtonText() {
        int count = selectedJoinedContacts.size();

        // The plural string takes count both to choose its form and as its argument; at zero it is
        // replaced below by the plain invite label.
        inviteSelectedTextView.setText(getResources().getQuantityString(R.plurals.invite_selected_, count, count));
        if (count == 0) {
            layoutSelectedContacts.setVisibility(View.GONE);
            inviteSelectedTextView.setText(R.string.invite);
            inviteSelectedTextView.setEnabled(false);
            deselectAll.setEnabled(false);
        } else {
            layoutSelectedContacts.setVisibility(View.VISIBLE);
            inviteSelectedTextView.setEnabled(true);
            deselectAll.setEnabled(true);
        }
    }

    /**
     * Tab order is fixed: 0 directory extensions, 1 device contacts, 2 favorites. Each fragment
     * receives the activity's live selection lists when FragmentPagerAdapter first creates it.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return ExtensionsDepartmentsFragment.newInstance(selectedExtensions, excludeExtensions);
                case 1:
                    return ContactsFragment.newInstance(selectedContacts, excludeContacts, multiSelect, pickerMode);
                case 2:
                    return FavoritesFragment.newInstance(selectedExtensions, selectedContacts, true, excludeExtensions, excludeContacts);
            }
            // Unreachable while getCount returns 3, as is the "N/A" title below.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.directory);
                case 1:
                    return getString(R.string.contacts);
                case 2:
                    return getString(R.string.favorites);
            }
            return "N/A";
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Returns the live field, so a caller that changes it bypasses the strip, the counts and the
     * events.
     */
    public ArrayList<Extension> getSelectedExtensions() {
        return selectedExtensions;
    }

    public ArrayList<ContactInfo> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Posted for each add to or removal from the strip, carrying the item whose state changed.
     */
    public static class BaseContactSelectionChanged {
        private BaseContact contact;
        public BaseContactSelectionChanged(BaseContact baseContact) {
            this.contact = baseContact;
        }

        public BaseContact getContact() {
            return contact;
        }
    }

    public static class DeselectContacts {
    }

    @Override
    public void onCallStateChanged(CallInfo callInfo) {
        Logger.d(TAG, "onCallStateChanged " + callInfo);
        // Only the call whose id came with the launch intent closes the picker; the listener is
        // dropped first so no further callbacks arrive during finish.
        if (callInfo.getId() == callId) {
            if (App.app.pwService != null) {
                App.app.pwService.unregisterCallStateListener(PickContactsActivity.this);
            }
            finish();
        }
    }

    public void hideSelectedContactsLayout() {
        layoutSelectedContacts.setVisibility(View.GONE);
    }
    /**
     * Goes through updateDoneButtonText, so the strip reappears only while at least one item is
     * selected.
     */
    public void showSelectedContactsLayout() {
        updateDoneButtonText();
    }

    @Override
    public void onNumberAdded(String value) {
        // validatNumberInput accepts empty input, and the dialog trims it, so an entry of only
        // spaces ends here with nothing added.
        if (TextUtils.isEmpty(value)) {
            return;
        }

        // An all-digit entry as long as the user's own extension is looked up as an extension
        // first. With own extension "101", the entry "205" is fetched from the extension map; if
        // found, it is selected unless excluded, and an excluded one is silently dropped. Anything
        // else, including "+205" or an unknown extension, falls through to a plain number.
        if (TextUtils.isDigitsOnly(value) && App.app.profile.getExtension().length() == value.length()) {
            Extension extension = App.app.extensions.get(value);
            if (extension != null) {
                if (!excludeExtensions.contains(extension.getExtension())) {
                    setExtensionSelected(extension, true);
                }
                return;
            }
        }

        // The constructor normalizes or formats the number, so the duplicate check compares
        // processed numbers, not raw text.
        PickerPhoneNumber number = new PickerPhoneNumber(value);
        if (!selectedNumbers.contains(number)) {
            selectedNumbers.add(number);
        }

        addSelectedBaseContact(number);
        updateDoneButtonText();
        if (!multiSelect) {
            returnSelected();
        }
    }

    /**
     * Chip-tap path for typed numbers; unlike the other deselect paths it never returns early in
     * single-select mode.
     */
    private void deselectNumberContact(PickerPhoneNumber number) {
        if (selectedNumbers.contains(number)) {
            selectedNumbers.remove(number);
        }

        removeSelectedBaseContact(number);
        updateDoneButtonText();
    }

    /**
     * Returns null to accept and an error message for the dialog to show otherwise. The pattern
     * allows an optional leading "+" followed only by digits, so "+14155550100" passes while
     * "415-555" or "*72" gets the digits-only error. An accepted value is then checked against all
     * three lists, with probe objects whose equality decides what counts as already added.
     */
    @Override
    public String validatNumberInput(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        if (value.matches("^\\+?[0-9]+$")) {

            PickerPhoneNumber number = new PickerPhoneNumber(value);
            if (selectedNumbers.contains(number)) {
                return getString(R.string.error_phone_number_already_added);
            }

            Extension extension = new Extension();
            extension.setExtension(value);
            if (selectedExtensions.contains(extension)) {
                return getString(R.string.error_phone_number_already_added);
            }

            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setNumber(value);
            if (selectedContacts.contains(contactInfo)) {
                return getString(R.string.error_phone_number_already_added);
            }

        } else {
            return getString(R.string.error_phone_number_only_digits);
        }
        return null;
    }
}
