/*
 * Builds its list from App.app.confManager, static rooms first and then dynamic conferences, and
 * redraws it whenever a conference or init event arrives while the fragment is resumed. A refresh
 * posts PwEvents.FetchCalls and relies on a later event to redraw the list and stop the spinner.
 * Joining and starting a conference both post PwEvents commands on the EventBus. The start flow
 * goes through PickContactsActivity and onActivityResult, and its outcome comes back as a
 * StartConferenceResponse.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.events.ConferenceFinishedEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceStartedEvent;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.main.PickerPhoneNumber;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Conferences tab: the static conference rooms of the PBX followed by the running dynamic
 * conferences. A tap joins a conference; the start button picks people for a new dynamic one.
 */
public class ConferencesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String TAG = ConferencesFragment.class.getSimpleName();
    /**
     * Request code matched in onActivityResult to pick out the picker's reply.
     */
    private static final int REQUEST_PICK_CONTACTS = 1;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private ConferencesAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conferences, container, false);

        // The fragment brings its own toolbar and installs it as the activity's action bar, with
        // the up button enabled.
        Toolbar toolbar = view.findViewById(R.id.activity_module_toolbar);
        toolbar.setTitle(R.string.conferences);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        swipeRefreshLayout = view.findViewById(R.id.fragment_conferences_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        emptyView = view.findViewById(R.id.fragment_conferences_empty);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_conferences_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ConferencesAdapter();
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.fragment_conferences_start).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drawer sync and the notification container apply only when the host is ModuleActivity;
        // other hosts skip them.
        if (getActivity() instanceof ModuleActivity) {
            ((ModuleActivity) getActivity()).mDrawerToggle.syncState();
            ((ModuleActivity) getActivity()).setNotifContainer(getView().findViewById(R.id.notif_wrapper));
        }
        // Shows what the manager already holds before any refresh reply arrives.
        showConferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Registering before the refresh lets the reply's events reach this fragment.
        onRefresh();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Asks the PBX for the running calls and conferences; InitDone follows the reply.
     */
    @Override
    public void onRefresh() {
        // Without a live connection nothing would answer, so the spinner is stopped at once
        // instead of waiting for an event.
        if (App.app.pwService != null && App.app.pwService.isPwConnectionEstablished()) {
            EventBus.getDefault().post(new PwEvents.FetchCalls());
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showConferences() {
        // Static conferences always come first. With two static and one dynamic, rows 0 and 1 are
        // static and row 2 is dynamic. A fresh list is built on each call, so the adapter never
        // holds the manager's own lists.
        List<Conference> conferences = new ArrayList<>();
        conferences.addAll(App.app.confManager.getStaticConferences());
        conferences.addAll(App.app.confManager.getDynamicConferences());
        adapter.setConferences(conferences);
        emptyView.setVisibility(conferences.isEmpty() ? View.VISIBLE : View.GONE);
        // Every redraw also ends a pull-to-refresh, which is how a refresh started in onRefresh
        // finishes.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The PBX calls this device into the conference. A dynamic one is joined by its uid.
     */
    private void joinConference(Conference conference) {
        Logger.d(TAG, "joinConference " + conference);
        PwEvents.JoinConference event = new PwEvents.JoinConference(conference.getNumber());
        // Checked against the manager's current dynamic list, so a conference no longer listed
        // there is joined by number only.
        if (App.app.confManager.getDynamicConferences().contains(conference)) {
            event.setDynamicConferenceId(conference.getUid());
        }
        EventBus.getDefault().post(event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_conferences_start) {
            // Opens the picker with two empty string lists, null and -1, and waits for its result
            // under REQUEST_PICK_CONTACTS.
            startActivityForResult(PickContactsActivity.getLaunchIntent(getContext(), new ArrayList<String>(),
                    new ArrayList<String>(), null, -1), REQUEST_PICK_CONTACTS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or missing data starts nothing.
        if (requestCode != REQUEST_PICK_CONTACTS || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Each list may be missing from the result, hence the null checks below.
        List<Extension> extensions = data.getParcelableArrayListExtra(PickContactsActivity.EXTRA_SELECTED_EXTENSIONS);
        List<ContactInfo> contacts = data.getParcelableArrayListExtra(PickContactsActivity.EXTRA_SELECTED_CONTACTS);
        List<PickerPhoneNumber> numbers = data.getParcelableArrayListExtra(PickContactsActivity.EXTRA_SELECTED_NUMBERS);

        // Participants are collected in the order extensions, contacts, then free numbers, and
        // duplicates are not removed. Two extensions and one number give three entries, extensions
        // first. If every list is null or empty, the event is still posted with no participants.
        PwEvents.StartConference event = new PwEvents.StartConference();
        event.setDynamic(true);
        if (extensions != null) {
            for (Extension e : extensions) {
                event.getParticipantNumbers().add(e.getExtension());
            }
        }
        if (contacts != null) {
            for (ContactInfo c : contacts) {
                event.getParticipantNumbers().add(c.getNumber());
            }
        }
        if (numbers != null) {
            for (PickerPhoneNumber n : numbers) {
                event.getParticipantNumbers().add(n.getNumber());
            }
        }
        // The outcome arrives later as a StartConferenceResponse, handled below.
        EventBus.getDefault().post(event);
    }

    /**
     * Each of these events redraws the whole list from the manager; none of them inspects its
     * payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitDone event) {
        showConferences();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStartedEvent event) {
        showConferences();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceFinishedEvent event) {
        showConferences();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceParticipantEvent event) {
        showConferences();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ConferenceUpdatedByNumber event) {
        showConferences();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartConferenceResponse event) {
        Logger.d(TAG, "onEvent: " + event);
        // Success shows a short toast; failure shows an error dialog carrying the response's error
        // message.
        if (event.isSuccessful())
            Toast.makeText(getContext(), R.string.conference_started_sucessfully, Toast.LENGTH_SHORT).show();
        else
            Utils.showErrorDialog(getContext(), getString(R.string.error_starting_conference), event.getErrorMessage());
    }

    /**
     * Declared as an inner, non-static class so rows can call getString and joinConference on the
     * enclosing fragment.
     */
    class ConferencesAdapter extends RecyclerView.Adapter<ConferencesAdapter.ItemViewHolder> {
        private List<Conference> conferences = new ArrayList<>();

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView number;
            TextView participants;

            ItemViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.list_item_conference_name);
                number = itemView.findViewById(R.id.list_item_conference_number);
                participants = itemView.findViewById(R.id.list_item_conference_participants);
            }
        }

        void setConferences(List<Conference> conferences) {
            // The list is replaced wholesale, and every row rebinds.
            this.conferences = conferences;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_conference, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // Final so the click listener joins the conference bound to this row.
            final Conference conference = conferences.get(position);
            holder.name.setText(conference.getName());
            holder.number.setText(conference.getNumber());
            // Shows the size of the participants list, formatted into the conference_participants_
            // string.
            holder.participants.setText(getString(R.string.conference_participants_, conference.getParticipants().size()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinConference(conference);
                }
            });
        }

        @Override
        public int getItemCount() {
            return conferences.size();
        }
    }
}
