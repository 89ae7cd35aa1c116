/*
 * Shows a filterable list of extensions inside PickContactsActivity, where the user narrows
 * entries by search text and department and marks extensions as selected. onActivityCreated reads
 * the arguments, builds the department spinner and list adapter in createAndSetAdapter, then fills
 * the list with loadExtensions. loadExtensions queries App.app.filterExtensions with the current
 * searchTerm and mSelectedDepartment. It runs again on each search change, spinner choice and
 * several EventBus events, which arrive only between onResume and onPause. Selection changes are
 * forwarded to the host activity, which holds the selected set the adapter reads.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own adapter listener, so row clicks and selection toggles come back to this
 * fragment.
 */
public class ExtensionsDepartmentsFragment extends Fragment implements ExtensionsDepartmentsAdapter.ExtensionClickedListener {

    /**
     * Used both as the log tag and as part of the caller label passed to fetchExtensionHints.
     */
    static String TAG = "ExtensionsDepartmentsFragment";
    /**
     * Argument keys written by newInstance and read back in onActivityCreated.
     */
    private static final String EXTRA_EXCLUDE_EXTENSIONS = "EXTRA_EXCLUDE_EXTENSIONS";
    private static final String EXTRA_SELECTED_EXTENSIONS = "EXTRA_SELECTED_EXTENSIONS";

    /**
     * Starts empty so the first load matches everything; each query change or submit overwrites
     * it, and onClose reloads with whatever value it holds then.
     */
    private String searchTerm = "";
    /**
     * Stays null when the fragment has no arguments; it is handed unchanged to the adapter.
     */
    private List<String> excludeExtensions;
    private List<Extension> initialSelectedExtensions;



    private ExtensionsDepartmentsAdapter adapter;
    private TextView emptyTextLayout;

    private FragmentActivity mActivity;
    private Spinner mDepartmentSpinner;
    /**
     * Null until the spinner reports a selection, so the load in onActivityCreated runs with no
     * department.
     */
    private String mSelectedDepartment;
    private RecyclerView recyclerView;
    /**
     * Set only in onCreateOptionsMenu, which follows setHasOptionsMenu; onExtensionSelected checks
     * it for null before use.
     */
    private MenuItem searchItem;
    public static ExtensionsDepartmentsFragment newInstance(ArrayList<Extension> selectedExtension, ArrayList<String> excludeExtensionsArray) {
        ExtensionsDepartmentsFragment fragment = new ExtensionsDepartmentsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_EXCLUDE_EXTENSIONS, excludeExtensionsArray);
        args.putParcelableArrayList(EXTRA_SELECTED_EXTENSIONS, selectedExtension);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The from label is only logged; each call reruns the full query and replaces the adapter's
     * list through setExtensions.
     */
    private void loadExtensions (String from) {

        Logger.d(TAG, "loadExtensions from=" + from);

        List<Extension> extensions = App.app.filterExtensions(searchTerm, "all", mSelectedDepartment, true);
        adapter.setExtensions(extensions);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_extensions_departments, container, false);
        LinearLayout layout = view.findViewById(R.id.fragment_extensions_departments_root);
        recyclerView = view.findViewById(R.id.fragment_extensions_departments_recycler);
        // Inflated against the root for layout parameters but not attached; onEvent(List) later
        // changes its text and visibility.
        emptyTextLayout = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_empty, layout, false);
        emptyTextLayout.setText(R.string.no_one_is_online);

        // Only looked up here; it is filled once the activity exists, in createAndSetAdapter.
        mDepartmentSpinner = view.findViewById(R.id.spinner_fragment_extensions_departments_department);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.extensions_departments, menu);

        searchItem = menu.findItem(R.id.menu_extensions_departments_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Expanding the search hides the host's selected-contacts strip and collapsing restores
        // it; both casts require the host to be PickContactsActivity.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        ((PickContactsActivity) mActivity).hideSelectedContactsLayout();
                        Logger.d(TAG, "SHOW MENU ACTION");
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        Logger.d(TAG, "HIDE MENU ACTION");
                        ((PickContactsActivity) mActivity).showSelectedContactsLayout();
                        return true;
                    }
                });

                // Every keystroke and every submit store the text and reload, so the list follows
                // typing without a submit.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.d(TAG, "onQueryTextSubmit query=" + query);
                searchTerm = query;
                loadExtensions("onQueryTextSubmit");
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                searchTerm = query;
                loadExtensions("onQueryTextChange");
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                loadExtensions("setOnCloseListener");
                return true;
            }
        });

    }




    /**
     * Needs mActivity and excludeExtensions to be set first, since both go into the adapters built
     * here.
     */
    private void createAndSetAdapter() {

        Logger.d(TAG, "createAndSetAdapter");

        //get list of departments from preferences



        Set<String> departmentsList = App.app.prefs.getStringSet("deparments", new HashSet<String>());

        List<String> departmentsWithoutAll = new ArrayList<>();

        // Drops any stored name equal to the all-departments label, ignoring case, so the label
        // appears once. For example, stored Sales, HR and that label give the spinner the label,
        // then HR, then Sales.
        for (String dp : departmentsList) {
            if(!dp.equalsIgnoreCase(getString(R.string.all_departments))){
                departmentsWithoutAll.add(dp);
            }

        }



        // Natural String order is case-sensitive, so names starting in uppercase sort before
        // lowercase ones.
        Collections.sort(departmentsWithoutAll);


        //insert All departments as first item

        List <String> sortedDepartments = new ArrayList<>();

        sortedDepartments.add(getString(R.string.all_departments));

        sortedDepartments.addAll(departmentsWithoutAll);



        ArrayAdapter spinnerAdapter = new ArrayAdapter(mActivity, R.layout.simple_spinner_dropdown_item, sortedDepartments);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mDepartmentSpinner.setAdapter(spinnerAdapter);
        mDepartmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen text, including the all-departments label itself, is passed unchanged
                // to filterExtensions as the department.
                mSelectedDepartment = (String) parent.getItemAtPosition(position);
                loadExtensions("mDepartmentSpinner onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts with an empty list; loadExtensions fills it right after this method returns.
        adapter = new ExtensionsDepartmentsAdapter(mActivity, new ArrayList<Extension>(), excludeExtensions, this);

        // Seeds the checked state from the host so entries already picked appear selected.
        if(mActivity != null && mActivity instanceof PickContactsActivity) {
            adapter.setSelectedExtensions(((PickContactsActivity) getActivity())
                    .getSelectedExtensions());
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);

        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.d(TAG, "onActivityCreated");

        mActivity = getActivity();


        // Without arguments, both lists remain null.
        if(getArguments() != null){
            excludeExtensions = getArguments().getStringArrayList(EXTRA_EXCLUDE_EXTENSIONS);

            initialSelectedExtensions = getArguments()
                    .getParcelableArrayList(EXTRA_SELECTED_EXTENSIONS);
            Logger.d(TAG, "excludeExtensions=" + excludeExtensions);
        }
        // Order matters: loadExtensions calls adapter.setExtensions, so the adapter must exist
        // first.
        createAndSetAdapter();
        loadExtensions("onActivityCreated");


        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume");

        // Paired with the unregister in onPause, so no events are handled while the fragment is
        // paused.
        EventBus.getDefault().register(this);

        // Posts through the RecyclerView with a 400 ms delay, and skips the fetch when pwService
        // is null.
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

        Logger.d(TAG, "onPause");
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (PwEvents.ExtensionsLoaded event) {

        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());


        loadExtensions("PwEvents.ExtensionsLoaded");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (ModuleActivity.SearchButtonClickedEvent event) {

        Logger.d(TAG, "onEvent SearchButtonClickedEvent");

        toggleSearchActionView();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (PwEvents.PhoneNumbersChanged event) {

        Logger.d(TAG, "onEvent PhoneNumbersChangedEvent");


        loadExtensions("PwEvents.PhoneNumbersChanged");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (PwEvents.ExtensionHint e) {

        Logger.d(TAG, "onEvent ExtensionHint");

        loadExtensions("PwEvents.ExtensionHint");
    }

    /**
     * Flips the search view between expanded and collapsed, which also fires the expand or
     * collapse listener set in onCreateOptionsMenu.
     */
    public void toggleSearchActionView() {

        if (searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        } else {
            searchItem.expandActionView();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartConferenceResponse event) {
        Logger.d(TAG, "onEvent: " + event);
        // A success shows a short toast; a failure shows a dialog with the server's error message.
        if(event.isSuccessful())
            Toast.makeText(getContext(), R.string.conference_started_sucessfully, Toast.LENGTH_SHORT).show();
        else
           Utils.showErrorDialog(getContext(), getString(R.string.error_starting_conference),
                    event.getErrorMessage());
    }

    /**
     * Unlike the other handlers, this copies the posted list into the adapter directly instead of
     * calling filterExtensions, so the search text and department are not applied. An empty list
     * shows the empty text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(List<Extension> extensions) {
        Logger.d(TAG, "onEvent extensions, size+"+extensions.size());

        String contactsOnline = getString(R.string.contacts_online);
        emptyTextLayout.setText(getString(R.string.nobody_is_, contactsOnline));
        emptyTextLayout.setVisibility(extensions.size() > 0 ? View.GONE : View.VISIBLE);

        // Refreshes the checked state from the host before redrawing; the cast assumes a
        // PickContactsActivity host.
        adapter.setSelectedExtensions(((PickContactsActivity) getActivity())
                .getSelectedExtensions());
        adapter.getExtensions().clear();
        adapter.getExtensions().addAll(extensions);
        adapter.notifyDataSetChanged();

    }


    @Override
    public void onExtensionClicked(int position, Extension extension, View transitionView) {


        // Opens the detail screen for the tapped extension, passing it as an extra under this key.
        Intent intent = new Intent(getActivity(), ExtensionInfoActivity.class);
        intent.putExtra("ContactInfoActivity.EXTRA_EXTENSION", extension);

        startActivity(intent);

    }

    @Override
    public void onExtensionSelected(Extension extension, boolean isSelected) {

        if (getActivity() instanceof PickContactsActivity) {


            ((PickContactsActivity) getActivity()).setExtensionSelected(extension,
                    isSelected);
            int position = adapter.getExtensions().indexOf(extension);
            if (position > -1) {
                adapter.notifyItemChanged(position);
            }
            if (searchItem != null) {
                if (searchItem.isActionViewExpanded()) {
                    searchItem.collapseActionView();
                }
            }
        }
    }

    @Override
    public void onMultiSelectActive(boolean isActive) {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PickContactsActivity.DeselectContacts event) {
        Logger.d(TAG, "onEvent: " + event);

        // Clears the adapter's selection in place and redraws every row.
        adapter.getSelectedExtensions().clear();
        adapter.notifyDataSetChanged();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PickContactsActivity.BaseContactSelectionChanged event) {
        Logger.d(TAG, "onEvent: " + event);

        // Only changes to extension-type contacts need this list redrawn.
        if(event.getContact().getType() == BaseContact.TYPE_EXTENSION) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent (ExtensionHintEvent event) {
        // Reloads with the current filters whenever an extension hint event arrives.
        loadExtensions("ExtensionHintEvent");
    }
}
