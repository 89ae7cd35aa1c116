/*
 * Shows the top-level settings as a plain text list whose rows match the items list by position.
 * Tapping a row either opens SubSettingsActivity with that SettingsItem or, for the FEEDBACK id,
 * shows the feedback dialog. A fragment made by showGeneralSettings also opens the first item by
 * itself, once.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.feedbackform.FeedbackDialogFragment;
import com.zenvavan.glocomgo.ui.settings.model.SettingsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings list. Each screen item opens SubSettingsActivity; the last item opens the feedback
 * form.
 */
public class MainSettingsFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = MainSettingsFragment.class.getSimpleName();
    private static final String EXTRA_SHOW_GENERAL = "EXTRA_SHOW_GENERAL";
    /**
     * A marker id for the row that opens feedback rather than a settings screen.
     */
    private static final int FEEDBACK = -1;

    /**
     * Rebuilt in every onCreateView; row positions index straight into it.
     */
    private List<SettingsItem> items = new ArrayList<>();

    /**
     * The list that opens the general settings at once.
     */
    public static MainSettingsFragment showGeneralSettings() {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SHOW_GENERAL, true);
        MainSettingsFragment fragment = new MainSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_settings, container, false);
        // Clearing first stops the entries from doubling when the view is created again for the
        // same fragment instance.
        items.clear();
        items.add(new SettingsItem(0, R.string.general));
        items.add(new SettingsItem(3, R.string.sounds_and_notifications));
        items.add(new SettingsItem(8, R.string.advanced));
        // The titles are built from items in the same order, so a ListView position equals an
        // index in items.
        items.add(new SettingsItem(FEEDBACK, R.string.feedback));

        List<String> titles = new ArrayList<>();
        for (SettingsItem item : items) {
            titles.add(getString(item.getTitle()));
        }
        ListView listView = view.findViewById(R.id.fragment_main_settings_list);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved state check limits this to first creation, so it does not happen again after a
        // rotation. items.get(0) is the General entry because onCreateView, which runs before this
        // callback, adds it first.
        if (savedInstanceState == null && getArguments() != null && getArguments().getBoolean(EXTRA_SHOW_GENERAL)) {
            startActivity(SubSettingsActivity.getLaunchIntent(getContext(), items.get(0)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsItem item = items.get(position);
        if (item.getId() == FEEDBACK) {
            // Shown through the child fragment manager, so the dialog belongs to this fragment.
            new FeedbackDialogFragment().show(getChildFragmentManager(), "FeedbackDialogFragment");
        } else {
            startActivity(SubSettingsActivity.getLaunchIntent(getContext(), item));
        }
    }
}
