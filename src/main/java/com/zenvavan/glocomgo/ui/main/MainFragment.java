/*
 * Loads extensions from App.app.filterExtensions using the current search text and selected
 * department, and pushes them into an ExtensionsRecyclerAdapter shown as a list or a three-column
 * grid. Reloads come from the department spinner, the search box, resume, and PBX events received
 * while the fragment is resumed; hint details go straight to the adapter instead. The grid choice
 * persists in fragment-private preferences. The adapter must exist before setGrid or
 * onCreateOptionsMenu run, which onActivityCreated ensures.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The directory tab: extensions of the chosen department with presence, as a list or a grid,
 * filtered by the search box. A row opens the extension's info, its call icon calls it.
 */
public class MainFragment extends Fragment implements ExtensionsRecyclerAdapter.CallClickedListener, ExtensionsRecyclerAdapter.ExtensionClickedListener {
    public static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Preference key for the grid toggle; it reads as false, meaning list mode, when never set.
     */
    private static final String PREFS_GRID_ON = "PREFS_GRID_ON";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private Spinner departmentSpinner;
    private ExtensionsRecyclerAdapter adapter;
    private SharedPreferences prefs;
    private MenuItem searchItem;
    /**
     * Starts empty so that loads before any query pass no search text.
     */
    private String searchTerm = "";
    /**
     * Null until the spinner reports a selection, so a load from onResume before that passes a
     * null department.
     */
    private String selectedDepartment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        recyclerView = view.findViewById(R.id.fragment_main_recycler);
        emptyView = view.findViewById(R.id.fragment_main_empty);
        departmentSpinner = view.findViewById(R.id.fragment_main_department);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preferences file named after TAG; here it holds only the grid flag.
        prefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        adapter = new ExtensionsRecyclerAdapter(getActivity(), this, this);
        // Needs the adapter created just above, since setGrid configures and attaches it.
        setGrid(prefs.getBoolean(PREFS_GRID_ON, false));

        // Departments as ExtensionsDepartmentsFragment lists them: all departments first, then
        // the stored ones sorted. The list is loaded on resume and on each spinner selection.
        List<String> departments = new ArrayList<>();
        // The all-departments label is skipped case-insensitively so it is not listed twice once
        // it is inserted at the top. An empty stored set leaves only that label.
        for (String department : App.app.prefs.getStringSet(Extension.KEY_DEPARTMENTS, new HashSet<String>()))
            if (!department.equalsIgnoreCase(getString(R.string.all_departments)))
                departments.add(department);
        Collections.sort(departments);
        departments.add(0, getString(R.string.all_departments));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_dropdown_item, departments);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        departmentSpinner.setAdapter(spinnerAdapter);
        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its initial selection after layout, so position 0, all
                // departments, is loaded without any user action.
                selectedDepartment = (String) parent.getItemAtPosition(position);
                loadExtensions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setHasOptionsMenu(true);
    }

    private void loadExtensions() {
        List<Extension> extensions = App.app.filterExtensions(searchTerm, "all", selectedDepartment, true);
        adapter.setExtensions(extensions);
        // The empty view shows whenever the filter returns nothing, including when the search text
        // matches no extension.
        emptyView.setVisibility(extensions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A new adapter is set so every holder is created again with the chosen layout.
     */
    private void setGrid(boolean gridOn) {
        adapter.setGridAdapter(gridOn);
        // Grid mode uses three columns; list mode uses a vertical LinearLayoutManager.
        recyclerView.setLayoutManager(gridOn ? new GridLayoutManager(getActivity(), 3) : new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    public void resetRecyclerViewToTop() {
        // May be called before onCreateView has run, while the view field is still null.
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_fragment, menu);
        // Mirrors the adapter's mode, which setGrid took from the stored preference.
        menu.findItem(R.id.menu_main_grid).setChecked(adapter.isGridAdapter());
        searchItem = menu.findItem(R.id.menu_main_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchTerm = query;
                loadExtensions();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke refilters immediately; a submit reruns the same load.
                searchTerm = query;
                loadExtensions();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_main_grid) {
            // The item's check state is flipped here by hand, then the new state is stored and
            // applied to the layout.
            item.setChecked(!item.isChecked());
            prefs.edit().putBoolean(PREFS_GRID_ON, item.isChecked()).apply();
            setGrid(item.isChecked());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between resume and pause, so PBX events reload the list only while it is
        // visible. The load that follows catches changes missed while paused.
        EventBus.getDefault().register(this);
        loadExtensions();
        // Hints are requested 400 ms after resume on the RecyclerView's handler. The service may
        // be absent, so it is checked when the runnable runs, not when it is posted.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (App.app.pwService != null) {
                    App.app.pwService.fetchExtensionHints(TAG + " onResume");
                }
            }
        }, 400);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Extension list, phone-number and hint changes all rerun the full filter with the current
     * search text and department.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsLoaded event) {
        loadExtensions();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PhoneNumbersChanged event) {
        loadExtensions();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionHint event) {
        loadExtensions();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExtensionHintEvent event) {
        // Hint details go to the adapter without reloading the list.
        adapter.setExtHint(event);
    }

    /**
     * The contacts tab listens too; only the tab whose menu is shown has a search item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ModuleActivity.SearchButtonClickedEvent event) {
        // Null until this fragment's menu has been created; once it exists, each click toggles the
        // search box between expanded and collapsed.
        if (searchItem == null) return;
        if (searchItem.isActionViewExpanded())
            searchItem.collapseActionView();
        else
            searchItem.expandActionView();
    }

    @Override
    public void onCallClicked(Extension extension) {
        // Calls the extension's number, labelled with its name, through OngoingCallActivity.
        startActivity(OngoingCallActivity.makeCall(getActivity(), extension.getExtension(), extension.getName()));
    }

    @Override
    public void onExtensionClicked(int position, Extension extension, View anchor) {
        startActivity(ExtensionInfoActivity.getLaunchIntent(getActivity(), extension));
    }

    @Override
    public void onExtensionSelected(Extension extension, boolean selected) {
        // Selection callbacks are only logged; this tab does no multi-select work.
        Logger.d(TAG, "onExtensionSelected " + extension.getExtension() + " " + selected);
    }

    @Override
    public void onMultiSelectActive(boolean active) {
        Logger.d(TAG, "onMultiSelectActive " + active);
    }
}
