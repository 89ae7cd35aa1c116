/*
 * Shows the device's phone-book numbers in a searchable list, either as a plain browser with
 * favorite and call actions or, in the two selection modes, as a pick list that defers to the
 * hosting PickContactsActivity. A CursorLoader queries ContactsContract phone rows filtered by the
 * current search term. Each change to the query text stores the term and restarts loader 0, and
 * onLoadFinished swaps the new cursor into ContactsCursorAdapter. The adapter also holds the
 * favorite contact ids read from FavoriteContactDb; these are refreshed on resume, after popup
 * edits and on ReloadFavoritesEvent. Loading starts only once READ_CONTACTS is granted, either at
 * activity creation or in the permission result callback.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.db.FavoriteContactDb;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.main.BaseContact;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.FavoritesFragment;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsFragment
		extends Fragment
		implements SearchView.OnQueryTextListener,
		ContactsCursorAdapter.ContactActionsListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Bundle keys for the arguments set by newInstance; onActivityCreated reads back the
	 * multi-select and picker flags.
	 */
	private static final String EXTRA_PICKER_MODE = "EXTRA_PICKER_MODE";
	private static final String EXTRA_MULTI_SELECT = "EXTRA_MULTI_SELECT";
	private static final String EXTRA_SELECTED_CONTACTS = "EXTRA_SELECTED_CONTACTS";
	private static final String EXTRA_EXCLUDE_EXTENSIONS = "EXTRA_EXCLUDE_EXTENSIONS";

	public static final String TAG = ContactsFragment.class.getSimpleName();
	/**
	 * Key in this fragment's private preferences file, named by TAG, for the grid-layout flag; it
	 * is read into gridOn with a default of false.
	 */
	private static String PREFS_GRID_ON = "PREFS_GRID_ON";
	private RecyclerView recyclerView;
	TextView emptyView;
	private ContactsCursorAdapter mAdapter;
	private App mApp;
	private boolean multiSelect;
	private boolean pickerMode;
	private CursorLoader mCursorLoader;
	/**
	 * Current search text, set by both query callbacks and wrapped in % wildcards by
	 * onCreateLoader.
	 */
	private String mSearchTerm = "";
	/**
	 * Null until onCreateOptionsMenu runs, which is why onContactSelected checks it before
	 * collapsing.
	 */
	private MenuItem searchItem;
	private SharedPreferences prefs;
	boolean gridOn;
	View mRootView;

	/**
	 * Packs the selection and filter values into the argument Bundle so they survive fragment
	 * recreation; create instances through this method rather than the constructor.
	 */
	public static ContactsFragment newInstance(ArrayList<ContactInfo> selectedContacts, ArrayList<String> excludeExtensions, boolean multiSelect, boolean pickerMode) {
		ContactsFragment fragment = new ContactsFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(EXTRA_SELECTED_CONTACTS, selectedContacts);
		args.putStringArrayList(EXTRA_EXCLUDE_EXTENSIONS, excludeExtensions);
		args.putBoolean(EXTRA_MULTI_SELECT, multiSelect);
		args.putBoolean(EXTRA_PICKER_MODE, pickerMode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

	}

	/**
	 * Only the favorite id set is refreshed here; the contact cursor is not reloaded, and the
	 * adapter just receives the new ids.
	 */
	private void reloadContacts() {
		Logger.d(TAG, "reloadContacts");
		mAdapter.setFavContactIds(FavoriteContactDb.getAll(App.db.getReadableDatabase()));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the fragment manager adds the
		// returned view itself.
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);
		mRootView = view.findViewById(R.id.fragment_contacts_root);
		recyclerView = view.findViewById(R.id.fragment_contacts_recycler);
		emptyView = view.findViewById(R.id.fragment_contacts_empty_view);

		return view;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup happens here rather than in onCreateView because it needs the host activity: the
		// app context, the preferences and, in the selection modes, the PickContactsActivity cast.
		mApp = (App) getActivity().getApplicationContext();
		prefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);

		if (getArguments() != null) {
			multiSelect = getArguments().getBoolean(EXTRA_MULTI_SELECT);
			pickerMode = getArguments().getBoolean(EXTRA_PICKER_MODE);
		}

		gridOn = prefs.getBoolean(PREFS_GRID_ON, false);

		// Set adapter.
		mAdapter = new ContactsCursorAdapter(getActivity(), this, null);
		mAdapter.setMultiSelectMode(multiSelect);
		mAdapter.setPickerMode(pickerMode);
		// In either selection mode the host must be a PickContactsActivity, or this cast throws
		// ClassCastException; the adapter is seeded with the activity's current selection.
		if (multiSelect || pickerMode)
			mAdapter.setSelectedContacts(((PickContactsActivity) getActivity()).getSelectedContacts());

		recyclerView.setAdapter(mAdapter);

		// This fragment has option menu.
		setHasOptionsMenu(true);


		// Guarded because EventBus throws if the same subscriber registers twice, for example when
		// onActivityCreated runs again on this instance.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		boolean granted = Permissions.isGranted(getContext(), Manifest.permission.READ_CONTACTS);
		Logger.d(TAG, "READ_CONTACTS granted: " + granted);
		// Id 0 is the only loader; the search callbacks restart the same id, and the permission
		// callback initialises it after a grant.
		if (granted)
			getLoaderManager().initLoader(0, null, this);
		else
			requestPermission();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacts, menu);

		searchItem = menu.findItem(R.id.menu_contacts_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(this);

		// In picker mode the host's selected-contacts strip is hidden while the search field is
		// open and shown again when it closes; returning true lets the expand or collapse go
		// ahead.
		if (pickerMode)
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem menuItem) {
					((PickContactsActivity) getActivity()).hideSelectedContactsLayout();
					Logger.d(TAG, "SHOW MENU ACTION");
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					Logger.d(TAG, "HIDE MENU ACTION");
					((PickContactsActivity) getActivity()).showSelectedContactsLayout();
					return true;
				}
			});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Re-reads favorites each time the fragment returns to the foreground, so changes made
	 * elsewhere appear without a reload event.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		mAdapter.setFavContactIds(FavoriteContactDb.getAll(App.db.getReadableDatabase()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the guarded registration in onActivityCreated.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mSearchTerm = query;
		if (Permissions.isGranted(getContext(), Manifest.permission.READ_CONTACTS))
			getLoaderManager().restartLoader(0, null, this);
		return true;
	}

	/**
	 * Every keystroke restarts the loader, so the list filters live; without the permission only
	 * the term is stored, and it is used once loading starts.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		mSearchTerm = newText;
		if (Permissions.isGranted(getContext(), Manifest.permission.READ_CONTACTS))
			getLoaderManager().restartLoader(0, null, this);
		return true;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ModuleActivity.SearchButtonClickedEvent event) {
		Logger.d(TAG, "onEvent SearchButtonClickedEvent");
		toggleSearchActionView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(FavoritesFragment.ReloadFavoritesEvent event) {
		Logger.d(TAG, "onEvent FavoritesFragment.ReloadFavoritesEvent");
		reloadContacts();
	}

	/**
	 * Driven by the host's search-button event; it needs the options menu to exist already,
	 * because searchItem is set there.
	 */
	public void toggleSearchActionView() {
		if (searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		} else {
			searchItem.expandActionView();
		}
	}

	@Override
	public void onContactClicked(final ContactInfo ci, View view) {
		if (multiSelect || pickerMode) {
			boolean checked = ((PickContactsActivity) getActivity()).isContactSelected(ci.getNumber());
			Logger.d(TAG, "checked=" + checked);
			((PickContactsActivity) getActivity()).setContactSelected(ci, !checked);
			return;
		}

		PopupMenu popupMenu = new PopupMenu(getContext(), view);
		popupMenu.getMenuInflater().inflate(R.menu.list_item_phone_contact_popup, popupMenu.getMenu());
		MenuItem addToFavorites = popupMenu.getMenu().findItem(R.id.list_item_phone_contact_popup_add_to_favorites);
		MenuItem removeFromFavorites = popupMenu.getMenu().findItem(R.id.list_item_phone_contact_popup_remove_from_favorites);
		// Only one of the two favorite items is shown, chosen by whether this contact id is
		// already in the adapter's favorite set.
		if (mAdapter.getFavContactIds().contains(ci.getContactId())) {
			addToFavorites.setEnabled(false);
			addToFavorites.setVisible(false);
		} else {
			removeFromFavorites.setEnabled(false);
			removeFromFavorites.setVisible(false);
		}


		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.list_item_phone_contact_popup_add_to_favorites:
						// The contact id is stored as a string. After the write, the favorite set
						// is re-read into the adapter and ReloadFavoritesEvent is posted, which
						// this fragment also receives and handles by re-reading again.
						FavoriteContactDb.add(new FavoriteContactDb("" + ci.getContactId()), App.db.getWritableDatabase());
						mAdapter.setFavContactIds(FavoriteContactDb.getAll(App.db.getReadableDatabase()));
						EventBus.getDefault().post(new FavoritesFragment.ReloadFavoritesEvent());
						return true;
					case R.id.list_item_phone_contact_popup_remove_from_favorites:
						FavoriteContactDb.remove("" + ci.getContactId(), App.db.getReadableDatabase());
						mAdapter.setFavContactIds(FavoriteContactDb.getAll(App.db.getReadableDatabase()));
						EventBus.getDefault().post(new FavoritesFragment.ReloadFavoritesEvent());
						return true;
				}
				return false;
			}
		});
		popupMenu.show();

	}

	@Override
	public void onContactSelected(ContactInfo ci, boolean select) {
		((PickContactsActivity) getActivity()).setContactSelected(ci, select);
		// Collapsing the search after a pick brings back the full list and, in picker mode,
		// restores the selected-contacts strip through the collapse listener.
		if (searchItem != null && searchItem.isActionViewExpanded())
			searchItem.collapseActionView();
	}

	@Override
	public void onCallContactClicked(ContactInfo ci) {
		// Starts a call with the number and name of the tapped row.
		startActivity(OngoingCallActivity.makeCall(getActivity(), ci.getNumber(), ci.getName()));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PickContactsActivity.DeselectContacts deselectContacts) {
		Logger.d(TAG, "onEvent: " + deselectContacts);
		// Empties the adapter's selection and redraws every row so that no check marks remain.
		mAdapter.getSelectedContacts().clear();
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final PickContactsActivity.BaseContactSelectionChanged event) {
		Logger.d(TAG, "onEvent: " + event);
		// Only phone-book contacts (type 0) are shown by this list.
		if (event.getContact().getType() == BaseContact.TYPE_PHONE_CONTACT) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void requestPermission() {
		Logger.d(TAG, "requestPermission");
		// If the user has denied the permission before, a dialog first explains why and its OK
		// button asks again; otherwise the system prompt appears directly. Request code 100 is
		// matched in onRequestPermissionsResult.
		if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
			showPermissionRationale(getString(R.string.rationale_read_contacts_, getString(R.string.app_name)));
		} else {
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
		}
	}

	private void showPermissionRationale(String message) {
		new AlertDialog.Builder(getContext(), R.style.AlertDialog)
				.setTitle(R.string.permission_needed)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog can outlive the fragment's attachment, and requestPermissions
						// on a detached fragment throws, hence this check.
						if (getActivity() != null)
							requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.d(TAG, "onRequestPermissionsResult");
		// An empty grantResults means the request was interrupted; it is handled like a denial,
		// and nothing loads.
		if (requestCode == 100) {
			// Since we only have one permission, simply check if it was granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getLoaderManager().initLoader(0, null, this);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String numberColumn;
		// This app-wide preference switches both the matched and the displayed number column to
		// the normalized number form; the choice is read again each time a loader is created.
		if (App.app.prefs.getBoolean("NORMALIZE_CONTACT_NUMBERS", false)) {
			numberColumn = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
		} else {
			numberColumn = ContactsContract.CommonDataKinds.Phone.NUMBER;
		}

		// Defines a list of columns to retrieve from the Cursor and load into an output row
		String[] mProjection =
				{
						ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						numberColumn, // The number of the contact
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
				};

		// The adapter gets the same term as the query, which keeps it in step with the rows about
		// to load.
		mAdapter.setQuery(mSearchTerm);

		// Defines the selection clause
		String mSelectionClause = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR " + numberColumn + " LIKE ?";

		// The term goes in as a bound argument, so quotes in it cannot break the SQL. Names and
		// numbers are matched as substrings; for example, "an" matches both "Daniel" and "Anna".
		String[] selectionArgs = new String[]{"%" + mSearchTerm + "%", "%" + mSearchTerm + "%"};
		// Sorts the user display name in the ascending order
		String mSortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
		mCursorLoader = new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, mProjection, mSelectionClause, selectionArgs, mSortOrder);
		return mCursorLoader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The selection is re-read from the host before each new cursor, so rows from a new search
		// show current check marks.
		if (pickerMode)
			mAdapter.setSelectedContacts(((PickContactsActivity) getActivity()).getSelectedContacts());
		emptyView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor when the loader resets, so the adapter never reads a closed cursor.
		mAdapter.swapCursor(null);
	}


}
