/*
 * Builds one combined list on each reload: favourite extensions from the extensions DB query, then
 * phone rows whose ids are stored in FavoriteContactDb, read through the contacts provider when
 * permission allows. The arguments set picker mode, preselected items and exclusions on a
 * FavoritesAdapter, and selection callbacks are forwarded to the hosting PickContactsActivity. The
 * fragment stays on the EventBus from onActivityCreated to onDestroy. Any ReloadFavoritesEvent
 * refreshes it, including the one it posts after a removal, and picker events redraw the rows.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.db.FavoriteContactDb;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Favourite extensions (from the extensions DB) followed by favourite phone-book contacts (ids from
 * FavoriteContactDb). In picker mode taps select for PickContactsActivity.
 */
public class FavoritesFragment extends Fragment implements FavoritesAdapter.ItemClickedListener {
    public static final String TAG = FavoritesFragment.class.getSimpleName();
    /**
     * Argument keys read back in onActivityCreated; picker mode defaults to false when absent.
     */
    private static final String EXTRA_SELECTED_EXTENSIONS = "EXTRA_SELECTED_EXTENSIONS";
    private static final String EXTRA_SELECTED_CONTACTS = "EXTRA_SELECTED_CONTACTS";
    private static final String EXTRA_PICKER_MODE = "EXTRA_PICKER_MODE";
    private static final String EXTRA_EXCLUDE_EXTENSIONS = "EXTRA_EXCLUDE_EXTENSIONS";
    private static final String EXTRA_EXCLUDE_CONTACTS = "EXTRA_EXCLUDE_CONTACTS";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private FavoritesAdapter adapter;

    /**
     * The selected lists are kept by reference in the arguments, so picks change the caller's lists.
     */
    public static FavoritesFragment newInstance(ArrayList<Extension> selectedExtensions, ArrayList<ContactInfo> selectedContacts, boolean pickerMode, ArrayList<String> excludeExtensions, ArrayList<String> excludeContacts) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_SELECTED_EXTENSIONS, selectedExtensions);
        args.putParcelableArrayList(EXTRA_SELECTED_CONTACTS, selectedContacts);
        args.putBoolean(EXTRA_PICKER_MODE, pickerMode);
        args.putStringArrayList(EXTRA_EXCLUDE_EXTENSIONS, excludeExtensions);
        args.putStringArrayList(EXTRA_EXCLUDE_CONTACTS, excludeContacts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        recyclerView = view.findViewById(R.id.fragment_favorites_recycler);
        emptyView = view.findViewById(R.id.fragment_favorites_empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new adapter is made each time the activity is created and is configured from the
        // arguments before it is attached.
        adapter = new FavoritesAdapter(getActivity(), this);
        Bundle args = getArguments();
        if (args != null) {
            adapter.setPickerMode(args.getBoolean(EXTRA_PICKER_MODE));
            List<Extension> selectedExtensions = args.getParcelableArrayList(EXTRA_SELECTED_EXTENSIONS);
            List<ContactInfo> selectedContacts = args.getParcelableArrayList(EXTRA_SELECTED_CONTACTS);
            // Absent lists leave the adapter's own defaults in place.
            if (selectedExtensions != null) adapter.setSelectedExtensions(selectedExtensions);
            if (selectedContacts != null) adapter.setSelectedContacts(selectedContacts);
            if (args.getStringArrayList(EXTRA_EXCLUDE_EXTENSIONS) != null)
                adapter.setExcludeExtensions(args.getStringArrayList(EXTRA_EXCLUDE_EXTENSIONS));
            if (args.getStringArrayList(EXTRA_EXCLUDE_CONTACTS) != null)
                adapter.setExcludeContacts(args.getStringArrayList(EXTRA_EXCLUDE_CONTACTS));
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Registered until onDestroy, so a reload posted from another screen is not missed.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        reloadFavorites();
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onActivityCreated, which is guarded so that a recreated
        // view does not register twice.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void reloadFavorites() {
        List<FavoritesAdapter.FavoriteItem> items = new ArrayList<>();
        // Extensions come first, in the order the favourites query returns them.
        for (Extension extension : ExtensionsDao.loadExtensions(App.db.getReadableDatabase(), ExtensionsDao.getFavoritesQuery(), null))
            items.add(new FavoritesAdapter.FavoriteItem(extension));
        List<Long> contactIds = FavoriteContactDb.getAll(App.db.getReadableDatabase());
        // With no stored ids the provider is not queried at all, which also avoids an empty IN ()
        // clause. Without READ_CONTACTS, only extensions are listed.
        if (!contactIds.isEmpty() && Permissions.isGranted(getContext(), Manifest.permission.READ_CONTACTS)) {
            // A stored app preference chooses the normalized number column over the raw one.
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    App.app.prefs.getBoolean("NORMALIZE_CONTACT_NUMBERS", false) ? ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER : ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
            // There is one placeholder per stored id. For three ids, the selection is _ID IN
            // (?,?,?) with the ids passed as strings in args, matched against phone data rows.
            String[] args = new String[contactIds.size()];
            for (int i = 0; i < args.length; i++) args[i] = String.valueOf(contactIds.get(i));
            String selection = ContactsContract.CommonDataKinds.Phone._ID + " IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
            // Contacts are sorted by display name among themselves and always follow all
            // extensions.
            Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, args,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // The provider may return null; in that case contacts are left out.
            if (cursor != null) {
                while (cursor.moveToNext())
                    items.add(new FavoritesAdapter.FavoriteItem(new ContactInfo(getActivity(), cursor)));
                // Closed once every row has been turned into a ContactInfo.
                cursor.close();
            }
        }
        Logger.d(TAG, "reloadFavorites items=" + items.size());
        // setItems is followed by an explicit notify so the rows redraw.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        // The empty view appears only when neither source yields anything.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReloadFavoritesEvent event) {
        Logger.d(TAG, "onEvent ReloadFavoritesEvent");
        reloadFavorites();
    }

    /**
     * Selection changes made elsewhere in the picker only need the rows redrawn, not reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PickContactsActivity.DeselectContacts event) {
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PickContactsActivity.BaseContactSelectionChanged event) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onExtensionClicked(Extension extension) {
        startActivity(ExtensionInfoActivity.getLaunchIntent(getActivity(), extension));
    }

    @Override
    public void onCallExtensionClicked(Extension extension) {
        startActivity(OngoingCallActivity.makeCall(getActivity(), extension.getExtension(), extension.getName()));
    }

    /**
     * Offers only the removal from favourites.
     */
    @Override
    public void onContactClicked(final ContactInfo contactInfo, View itemView) {
        // The phone-contact popup is reused with its add entry hidden, so any remaining item click
        // removes the favourite.
        PopupMenu popupMenu = new PopupMenu(getContext(), itemView);
        popupMenu.getMenuInflater().inflate(R.menu.list_item_phone_contact_popup, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.list_item_phone_contact_popup_add_to_favorites).setVisible(false);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Removes the favourite by the contact id as a string; the broadcast then reloads
                // this list and any other registered one.
                FavoriteContactDb.remove("" + contactInfo.getContactId(), App.db.getWritableDatabase());
                EventBus.getDefault().post(new ReloadFavoritesEvent());
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onCallContactClicked(ContactInfo contactInfo) {
        startActivity(OngoingCallActivity.makeCall(getActivity(), contactInfo.getNumber(), contactInfo.getName()));
    }

    /**
     * Valid only in picker mode, where the host is PickContactsActivity; with any other host the
     * cast throws ClassCastException.
     */
    @Override
    public void onExtensionSelected(Extension extension, boolean selected) {
        ((PickContactsActivity) getActivity()).setExtensionSelected(extension, selected);
    }

    @Override
    public void onContactSelected(ContactInfo contactInfo, boolean selected) {
        ((PickContactsActivity) getActivity()).setContactSelected(contactInfo, selected);
    }

    /**
     * Posted whenever a favourite is added or removed; every list showing favourites reloads.
     */
    public static class ReloadFavoritesEvent {
    }
}
