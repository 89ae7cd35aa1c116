/*
 * Builds the phone screen with two tabs, keypad and recents, and changes which of the two views is
 * visible when the tab changes. The recents list is read from the local database on every resume
 * into the inner adapter, and the empty view shows when no rows come back. Every way of calling
 * goes through call(): the dialpad's call button, the voicemail button or a tap on a recent row.
 * call() opens the call screen with the number and an optional display name. Opening through
 * showRecents starts on the recents tab instead of the keypad.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallLogEntry;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The Phone tab: a dialpad that calls the typed number, and the recent calls (call_log, newest
 * first), each of which calls its number back when tapped.
 */
public class PhoneMainFragment extends Fragment implements Dialpad.DialpadListener, TabLayout.OnTabSelectedListener {

    public static final String TAG = PhoneMainFragment.class.getSimpleName();
    private static final String EXTRA_SHOW_RECENTS = "EXTRA_SHOW_RECENTS";

    private TabLayout tabLayout;
    private Dialpad dialpad;
    private View recentsWrapper, recentsEmpty;
    private RecentsAdapter recentsAdapter;

    /**
     * Creates the fragment that opens on the recents tab. A fragment made with the plain
     * constructor has no arguments and shows the keypad.
     */
    public static PhoneMainFragment showRecents() {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SHOW_RECENTS, true);
        PhoneMainFragment fragment = new PhoneMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_main, container, false);
        tabLayout = v.findViewById(R.id.tab_layout);
        dialpad = v.findViewById(R.id.fragment_phone_main_dialpad);
        recentsWrapper = v.findViewById(R.id.fragment_phone_main_recents_wrapper);
        recentsEmpty = v.findViewById(R.id.fragment_phone_main_recents_empty);
        RecyclerView recents = v.findViewById(R.id.fragment_phone_main_recents);
        recents.setLayoutManager(new LinearLayoutManager(getContext()));
        recentsAdapter = new RecentsAdapter();
        recents.setAdapter(recentsAdapter);
        dialpad.setDialpadListener(this);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.phone);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // Tab 0 is the keypad and tab 1 the recents list, matching the positions tested in
        // onTabSelected. The first tab added is selected before the listener exists, so the
        // layout's own visibility stands for the keypad view.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.keypad));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.phone_tab_recents));
        tabLayout.addOnTabSelectedListener(this);
        // This runs after the listener is attached, so selecting tab 1 calls onTabSelected, which
        // hides the dialpad and shows the recents wrapper.
        if (getArguments() != null && getArguments().getBoolean(EXTRA_SHOW_RECENTS)) {
            tabLayout.getTabAt(1).select();
        }
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer toggle and the notification container exist only in ModuleActivity. getView
        // is already set here because onCreateView has returned.
        if (getActivity() instanceof ModuleActivity) {
            ((ModuleActivity) getActivity()).mDrawerToggle.syncState();
            ((ModuleActivity) getActivity()).setNotifContainer(getView().findViewById(R.id.notif_wrapper));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up rows added while the fragment was in the background.
        loadRecents();
    }

    private void loadRecents() {
        List<CallLogEntry> entries = new ArrayList<>();
        // Rows come in the order given by CallLogEntry.getAllQuery. Columns are looked up by name,
        // so the query must select every column read below.
        Cursor cursor = App.db.getReadableDatabase().rawQuery(CallLogEntry.getAllQuery(), null);
        while (cursor.moveToNext()) {
            CallLogEntry entry = new CallLogEntry(
                    cursor.getString(cursor.getColumnIndex(CallLogEntry.NUMBER)),
                    cursor.getString(cursor.getColumnIndex(CallLogEntry.NAME)),
                    cursor.getInt(cursor.getColumnIndex(CallLogEntry.TYPE)),
                    cursor.getLong(cursor.getColumnIndex(CallLogEntry.TIMESTAMP)),
                    cursor.getString(cursor.getColumnIndex(CallLogEntry.AVATAR)));
            // The flags are stored as integers, and only 1 counts as true.
            entry.hasOutgoing = cursor.getInt(cursor.getColumnIndex(CallLogEntry.OUTGOING)) == 1;
            entry.hasMissed = cursor.getInt(cursor.getColumnIndex(CallLogEntry.MISSED)) == 1;
            entries.add(entry);
        }
        cursor.close();
        // The new list replaces the adapter's whole list, and zero rows makes the empty view
        // visible.
        recentsAdapter.entries = entries;
        recentsAdapter.notifyDataSetChanged();
        recentsEmpty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void call(String number, String name) {
        // No call is placed here; OngoingCallActivity places it from the intent's number once it
        // starts.
        startActivity(OngoingCallActivity.makeCall(getContext(), number, name));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        dialpad.setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
        recentsWrapper.setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onKeyPressed(String key) {
    }

    @Override
    public void onCallClicked(String input) {
        // Empty or null input from the dialpad does nothing, so the call screen never opens
        // without a number.
        if (!TextUtils.isEmpty(input)) {
            call(input, null);
        }
    }

    @Override
    public void onPlusPressed() {
    }

    @Override
    public void onVoicemailButtonPressed() {
        // Calls the voicemail number from the profile, with the voicemail string as the display
        // name.
        call(App.app.profile.getVoicemailNumber(), getString(R.string.voicemail));
    }

    private class RecentsAdapter extends RecyclerView.Adapter<RecentsAdapter.ViewHolder> {

        /**
         * loadRecents replaces this whole list before calling notifyDataSetChanged. It starts
         * empty, so nothing is bound before the first load.
         */
        List<CallLogEntry> entries = new ArrayList<>();

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name, details;

            ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.list_item_recent_call_name);
                details = itemView.findViewById(R.id.list_item_recent_call_details);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recent_call, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final CallLogEntry entry = entries.get(position);
            // An entry with no stored name shows its number as the title.
            holder.name.setText(TextUtils.isEmpty(entry.name) ? entry.number : entry.name);
            // The row shows the direction of the latest call with this number.
            int direction = entry.hasMissed ? R.string.recent_call_missed
                    : entry.hasOutgoing ? R.string.recent_call_outgoing : R.string.recent_call_incoming;
            // Example: number 201 with a missed call an hour ago reads "201 · " plus the missed
            // text plus " · 1 hour ago". The time span is measured from the current time.
            holder.details.setText(entry.number + " · " + getString(direction) + " · "
                    + DateUtils.getRelativeTimeSpanString(entry.timestamp));
            // Missed calls get a red name and all others black. Resources.getColor(int) is the
            // form that takes no theme.
            holder.name.setTextColor(getResources().getColor(entry.hasMissed ? R.color.red_500 : android.R.color.black));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls back with the stored name, which may be empty or null.
                    call(entry.number, entry.name);
                }
            });
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
