/*
 * Shows call statistics, registered devices and self-care switches (call forwarding, DND, caller
 * ID blocking and a chosen caller ID number), all drawn from the app-wide cached response
 * App.app.dashboardResponse. Fetches are requested by posting PwEvents on the EventBus in onResume
 * and on swipe refresh. Results come back as subscribed events on the main thread, which store the
 * response and call populateData to redraw. Switch changes post update events and show a progress
 * dialog that the matching "settings updated" event dismisses. The fragment is registered on the
 * bus only between onResume and onPause. The caller ID number choice lives in shared preferences
 * under CALLER_ID_NUMBER, CALLER_ID_NUMBER_ALWAYS and CALLER_ID_NUMBER_ENABLED.
 */
package com.zenvavan.glocomgo.ui.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.DashboardUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.CallerIdNumbersAdapter;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.utils.FormattingUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own swipe-refresh listener and the click listener for the forwarding update
 * button. It is also the checked-change listener for all four switches, and each callback
 * dispatches on the view id.
 */
public class DashboardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    public static final String TAG = DashboardFragment.class.getSimpleName();
    private TextView totalCallsTextView;
    private TextView answeredCallsTextView;
    private TextView callTimeTextView;
    private TextView billingTextView;
    private LinearLayout devicesContainer;

    private SwipeRefreshLayout swipeRefreshLayout;
    private View content;

    private SwitchCompat callForwarfingSwitch;
    private TextView callForwardingStatus;
    private View callForwardingWrapper;
    private EditText callForwardingEditText;
    /**
     * Rebuilt on every preparePhoneNumbers call; the item click listener reads this field, so it
     * always acts on the adapter currently attached.
     */
    private CallerIdNumbersAdapter numbersAdapter;

    /**
     * Holds the last caller ID numbers response that had at least one number, so turning on the
     * caller ID number switch can build the list without a new fetch. It is null until such a
     * response arrives.
     */
    private CallerIdNumbersResponse callerIdNumbersResponse;

    private SwitchCompat dndSwitch;
    private SwitchCompat blockCallerIdSwitch;
    private SwitchCompat callerIdSwitch;

    private TextView dndStatus;
    private TextView blockCallerIdStatus;
    private TextView oneTimeCidStatus;
    private RecyclerView recyclerView;
    private View billing;

    /**
     * Created lazily and reused for every pending update, so at most one progress dialog exists
     * per fragment.
     */
    private ProgressDialog mProgressDialog;


    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, DashboardFragment.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        Toolbar toolbar = view.findViewById(R.id.activity_module_toolbar);
        toolbar.setTitle(R.string.dashboard);
        toolbar.setSubtitle(null);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        totalCallsTextView = view.findViewById(R.id.view_dashboard_calls_total_count);
        answeredCallsTextView = view.findViewById(R.id.view_dashboard_calls_answered_count);
        callTimeTextView = view.findViewById(R.id.view_dashboard_calls_talk_time);
        billingTextView = view.findViewById(R.id.view_dashboard_calls_bill);
        devicesContainer = view.findViewById(R.id.view_dashboard_devices_container);
        billing = view.findViewById(R.id.view_dashboard_calls_billing);

        swipeRefreshLayout = view.findViewById(R.id.fragment_dashboard_swipe_refresh);
        content = view.findViewById(R.id.fragment_dashboard_content);
        // INVISIBLE keeps the layout's space while hidden, so revealing the content in
        // populateData does not shift the swipe layout.
        content.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setOnRefreshListener(this);

        callForwarfingSwitch = view.findViewById(R.id.activity_self_care_call_forwarding_switch);
        callForwardingWrapper = view.findViewById(R.id.activity_self_care_call_forwarding_wrapper);
        callForwardingEditText = view.findViewById(R.id.activity_self_care_call_forwarding_number);
        recyclerView = view.findViewById(R.id.activity_self_care_recycler);

        callForwardingWrapper.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        dndSwitch = view.findViewById(R.id.activity_self_care_call_dnd_switch);
        blockCallerIdSwitch = view.findViewById(R.id.activity_self_care_caller_id_switch);
        callerIdSwitch = view.findViewById(R.id.activity_self_care_caller_id_number_switch);

        callForwardingStatus = view.findViewById(R.id.activity_self_care_call_forwarding_status);
        dndStatus = view.findViewById(R.id.activity_self_care_dnd_status);
        blockCallerIdStatus = view.findViewById(R.id.activity_self_care_caller_id_status);
        oneTimeCidStatus = view.findViewById(R.id.activity_self_care_one_time_cid_status);

        callForwardingStatus.setVisibility(View.GONE);
        dndStatus.setVisibility(View.GONE);
        blockCallerIdStatus.setVisibility(View.GONE);
        oneTimeCidStatus.setVisibility(View.GONE);

        // Only the forwarding update button uses the click listener; the switches get their
        // listeners at the end of populateData, after their state is set.
        view.findViewById(R.id.activity_self_care_call_forwarding_update).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ModuleActivity) {
            ((ModuleActivity) getActivity()).mDrawerToggle.syncState();
            ((ModuleActivity) getActivity()).setNotifContainer(getView().findViewById(R.id.notif_wrapper));
        }

        EventBus.getDefault().post(new PwEvents.CheckEnhancedServices());

        if (App.app.dashboardResponse != null) {
            populateData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Registering before posting the fetch requests lets this fragment receive their replies;
        // onPause undoes it, so replies that arrive while paused are not handled here.
        EventBus.getDefault().register(this);

        // Nothing is requested while offline, which leaves any cached data on screen. On first
        // creation CheckEnhancedServices is posted a second time here, after onActivityCreated.
        if (App.app.isConnected()) {
            EventBus.getDefault().post(new PwEvents.CheckEnhancedServices());
            EventBus.getDefault().post(new PwEvents.FetchDashboardData());
            // Caller ID numbers are fetched only over an established PBX connection; the result
            // comes back as a CallerIdNumbersResponse event.
            if (App.app.pwService != null && App.app.pwService.isPwConnectionEstablished()) {
                App.app.pwService.fetchCallerIdNumbers();
            }
        }
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause");
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.i(TAG, "onStop called");
    }

    /**
     * Process data fetched from PBX.
     *
     * @param dashboardDataFetched dashboard data fetched event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DashboardDataFetched dashboardDataFetched) {
        Logger.d(TAG, "onEvent " + dashboardDataFetched);
        // A failed fetch leaves the cached response and the screen unchanged, and only stops the
        // spinner a swipe started.
        if (dashboardDataFetched.isSuccessful()) {
            // On success the shared cache is replaced before redrawing, so other readers of
            // App.app.dashboardResponse see the new data. populateData also stops the swipe
            // spinner, and the caller ID numbers are then refreshed.
            App.app.dashboardResponse = dashboardDataFetched.getDashboardResponse();
            populateData();
            App.app.pwService.fetchCallerIdNumbers();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        EventBus.getDefault().post(new PwEvents.FetchDashboardData());
    }

    /**
     * PBX connection and initialization done.
     *
     * @param initDone event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitDone initDone) {
        // Redraws from whatever is cached once the PBX is ready; populateData returns at once if
        // nothing has been fetched yet.
        Logger.d(TAG, "onEvent");
        populateData();
    }

    /*
     * CompoundButton.OnCheckedChangeListener
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.activity_self_care_call_dnd_switch:
                if (App.app.pwService != null) {
                    App.app.pwService.setDndStatus(isChecked);
                    // The cached response is updated straight away, so a redraw before the next
                    // fetch keeps the switch where the user left it.
                    App.app.dashboardResponse.setDndEnabled(isChecked ? "1" : "0");
                }
                break;

            case R.id.activity_self_care_call_forwarding_switch:
                callForwardingWrapper.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                if (isChecked) {
                    App.app.dashboardResponse.setCallForwardingEnabled(true);
                    Utils.expandView(callForwardingWrapper);
                    EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(true));
                    showProgressDialog(getString(R.string.updating_call_forwarding_settings));
                } else {
                    App.app.dashboardResponse.setCallForwardingEnabled(false);
                    // Clearing the cached number means a later redraw shows an empty forwarding
                    // field rather than the old number.
                    App.app.dashboardResponse.setCallForwardingNumber("");
                    Utils.collapseView(callForwardingWrapper);
                    EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(false));
                    showProgressDialog(getString(R.string.updating_call_forwarding_settings));
                }
                break;

            case R.id.activity_self_care_caller_id_switch:
                EventBus.getDefault().post(new PwEvents.BlockCallerId(isChecked));
                showProgressDialog(getString(R.string.updating_caller_id_settings));
                break;

            case R.id.activity_self_care_caller_id_number_switch:
                recyclerView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // Uses the stored response; if none has arrived yet, preparePhoneNumbers
                    // returns and the list is built later by the CallerIdNumbersResponse handler,
                    // which sees the preference written just below.
                    preparePhoneNumbers(callerIdNumbersResponse);
                }
                App.app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", isChecked).apply();
                // Observers of the connection status are told that the caller ID number setting
                // changed.
                App.app.connectionStatus.setChangedAndNotifyObservers();
                break;
        }
    }

    /**
     * Populate data to dashboard view.
     */
    public void populateData() {
        // A null cache means nothing has been fetched yet; the screen then stays hidden as set up
        // in onCreateView.
        if (App.app.dashboardResponse == null) {
            return;
        }

        // Missing counters fall back to "0" so the fields never keep stale text from a previous
        // draw.
        totalCallsTextView.setText(App.app.dashboardResponse.hasTotalCalls() ? App.app.dashboardResponse.getTotalCalls() : "0");
        answeredCallsTextView.setText(App.app.dashboardResponse.hasAnsweredCalls() ?
                App.app.dashboardResponse.getAnsweredCalls() : "0");
        if (App.app.dashboardResponse.hasTimeOnCall()) {
            // The time on call must hold a decimal number of whatever unit formatCallTime expects;
            // Long.parseLong throws on any other text.
            callTimeTextView.setText(FormattingUtils.formatCallTime(Long.parseLong(App.app.dashboardResponse.getTimeOnCall())));
        } else {
            callTimeTextView.setText(getString(R.string.zero_min_zero_sec));
        }
        if (App.app.dashboardResponse.isBillingEnabled()) {
            billingTextView.setText(App.app.dashboardResponse.getTotalBill());
        } else {
            billingTextView.setText(R.string.disabled);
        }

        // Rows are removed before being re-inflated, so repeated redraws do not duplicate devices.
        // One click listener serves every row and reads the contact from the view's tag.
        devicesContainer.removeAllViews();
        DeviceInfoClickListener deviceInfoClickListener = new DeviceInfoClickListener();
        // getExtensionInfo is dereferenced without a check; a null contact list simply leaves the
        // device list empty.
        if (App.app.dashboardResponse.getExtensionInfo().getContacts() != null) {
            for (DashboardResponse.ExtensionInfo.Contact contact : App.app.dashboardResponse.getExtensionInfo().getContacts()) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.view_dashboard_registered_device2, devicesContainer, false);
                ((TextView) v.findViewById(R.id.view_dashboard_registered_device_user_agent)).setText(contact.getUserAgent());
                View deviceInfoView = v.findViewById(R.id.view_dashboard_registered_device_info);
                deviceInfoView.setTag(contact);
                deviceInfoView.setOnClickListener(deviceInfoClickListener);

                devicesContainer.addView(v);
            }
        }

        // With billing off, the total shows the disabled text and the billing block stays
        // INVISIBLE, keeping its space in the layout.
        billing.setVisibility(App.app.dashboardResponse.isBillingEnabled() ? View.VISIBLE : View.INVISIBLE);

        swipeRefreshLayout.setRefreshing(false);
        content.setVisibility(View.VISIBLE);

        // Listeners are removed first so the setChecked calls below do not fire onCheckedChanged
        // and post updates to the PBX.
        callForwarfingSwitch.setOnCheckedChangeListener(null);
        blockCallerIdSwitch.setOnCheckedChangeListener(null);
        dndSwitch.setOnCheckedChangeListener(null);
        callerIdSwitch.setOnCheckedChangeListener(null);

        // Status labels are reset on each redraw and then shown only for services that the
        // enhanced services config reports as off. The one-time caller ID label is handled by the
        // numbers event instead.
        callForwardingStatus.setVisibility(View.GONE);
        dndStatus.setVisibility(View.GONE);
        blockCallerIdStatus.setVisibility(View.GONE);

        // When the call_forward service is off, the switch is forced off and disabled and its
        // label explains why, whatever the response says.
        if (PbxwareConfig.getInstance(getContext()).isEnhancedServiceEnabled("call_forward")) {
            callForwarfingSwitch.setChecked(App.app.dashboardResponse.isCallForwardingEnabled());
            callForwardingEditText.setText(App.app.dashboardResponse.getCallForwardingNumber());
            callForwardingWrapper.setVisibility(App.app.dashboardResponse.isCallForwardingEnabled() ? View.VISIBLE : View.GONE);
        } else {
            callForwarfingSwitch.setChecked(false);
            callForwarfingSwitch.setEnabled(false);
            callForwardingWrapper.setVisibility(View.GONE);
            callForwardingStatus.setText(R.string.disabled_in_es);
            callForwardingStatus.setVisibility(View.VISIBLE);
        }

        if (PbxwareConfig.getInstance(getContext()).isEnhancedServiceEnabled("dnd")) {
            dndSwitch.setChecked(App.app.dashboardResponse.isDndEnabled());
        } else {
            dndSwitch.setChecked(false);
            dndSwitch.setEnabled(false);
            dndStatus.setText(R.string.disabled_in_es);
            dndStatus.setVisibility(View.VISIBLE);
        }

        if (PbxwareConfig.getInstance(getContext()).isEnhancedServiceEnabled("callerid")) {
            blockCallerIdSwitch.setChecked(App.app.dashboardResponse.isBlockCallerIdEnabled());
        } else {
            blockCallerIdSwitch.setChecked(false);
            blockCallerIdSwitch.setEnabled(false);
            blockCallerIdStatus.setText(R.string.disabled_in_es);
            blockCallerIdStatus.setVisibility(View.VISIBLE);
        }

        // The switch is only ever turned on here, with its listener detached, so the number list
        // is not built here; the CallerIdNumbersResponse handler shows and fills it.
        if (App.app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            callerIdSwitch.setChecked(true);
        }

        // Listeners are attached only after the switches have been set from the response, so the
        // setChecked calls above do not trigger onCheckedChanged and post updates.
        callForwarfingSwitch.setOnCheckedChangeListener(this);
        blockCallerIdSwitch.setOnCheckedChangeListener(this);
        dndSwitch.setOnCheckedChangeListener(this);
        callerIdSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Caller ID setting has been updated.
     *
     * @param settingsUpdated event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallerIdSettingsUpdated settingsUpdated) {
        // This handler and the two below cast the host to MainActivity, so they require that host;
        // each one closes the shared progress dialog whatever update opened it.
        Logger.d(TAG, "[onEvent PwEvents.CallerIdSettingsUpdated]");
        dismissProgressDialog();
        ((MainActivity) getActivity()).updateConnectionStatusNotification();
        Toast.makeText(getContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * Call forwarding settings has been updated.
     *
     * @param settingsUpdated event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallForwardingSettingsUpdated settingsUpdated) {
        Logger.d(TAG, "[onEvent PwEvents.CallForwardingSettingsUpdated]");
        dismissProgressDialog();
        ((MainActivity) getActivity()).updateConnectionStatusNotification();
        Toast.makeText(getContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * DND settings has been updated.
     *
     * @param settingsUpdated event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DndSettingsUpdated settingsUpdated) {
        Logger.d(TAG, "[onEvent PwEvents.DndSettingsUpdated]");
        dismissProgressDialog();
        ((MainActivity) getActivity()).updateConnectionStatusNotification();
        Toast.makeText(getContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * Process response after attempt to fetch caller id phone numbers from PBX.
     *
     * @param callerIdNumbersResponse server response object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final CallerIdNumbersResponse callerIdNumbersResponse) {
        // An empty list shows the one-time caller ID label and disables the switch, and it does
        // not replace a previously stored non-empty response.
        Logger.d(TAG, "onEvent " + callerIdNumbersResponse);
        if (callerIdNumbersResponse.getNumbers().isEmpty()) {
            oneTimeCidStatus.setVisibility(View.VISIBLE);
            callerIdSwitch.setEnabled(false);
        } else {
            // Storing only non-empty responses guarantees that preparePhoneNumbers always gets at
            // least one number, which its list.get(0) relies on.
            this.callerIdNumbersResponse = callerIdNumbersResponse;
            if (App.app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
                recyclerView.setVisibility(View.VISIBLE);
                preparePhoneNumbers(callerIdNumbersResponse);
            }
        }
    }

    /**
     * Show progress dialog.
     *
     * @param message message to be displayed
     */
    public void showProgressDialog(String message) {
        // Showing a new message while one is visible dismisses and re-shows the same dialog, so
        // back-to-back updates share one dialog with the latest text.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        }

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Dismiss progress dialog.
     */
    public void dismissProgressDialog() {
        // Does nothing if no dialog was ever created or it is already closed, so the update
        // handlers can call it unconditionally.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Prepare for rendering list of selected phone numbers.
     *
     * @param callerIdNumbersResponse response object containing list of retrieved phone numbers
     */
    private void preparePhoneNumbers(CallerIdNumbersResponse callerIdNumbersResponse) {
        // Each map in the response carries one number-to-label pair and only its first key is
        // used. For example, {"200": "Sales"} becomes PhoneNumber("200", "Sales"). A map with no
        // entries would make toArray()[0] throw.
        if (callerIdNumbersResponse == null) {
            return;
        }

        List<PhoneNumber> list = new ArrayList<>();
        for (Map<String, String> hashMap : callerIdNumbersResponse.getNumbers()) {
            String number = (String) hashMap.keySet().toArray()[0];
            list.add(new PhoneNumber(number, hashMap.get(number)));
        }

        numbersAdapter = new CallerIdNumbersAdapter(getContext(), list);
        numbersAdapter.setItemClickListener(new CallerIdNumbersAdapter.ItemClickListener() {
            @Override
            public void onNumberClicked(PhoneNumber phoneNumber) {
                // A tap selects the number, redraws the rows and saves it with ALWAYS reset to
                // false, then asks whether it applies always or once.
                numbersAdapter.setSelectedPhoneNumber(phoneNumber);
                numbersAdapter.notifyDataSetChanged();
                App.app.prefs.edit().putString("CALLER_ID_NUMBER", phoneNumber.phoneNumber)
                        .putBoolean("CALLER_ID_NUMBER_ALWAYS", false).apply();
                showOneTimeCallerIdDialog();
            }
        });

        String callerIdNumber = App.app.prefs.getString("CALLER_ID_NUMBER", "");
        // With no saved number, the first one is selected and saved and the user is asked at once;
        // the list is non-empty because only non-empty responses are stored.
        if (TextUtils.isEmpty(callerIdNumber)) {
            numbersAdapter.setSelectedPhoneNumber(list.get(0));
            App.app.prefs.edit().putString("CALLER_ID_NUMBER", list.get(0).phoneNumber)
                    .putBoolean("CALLER_ID_NUMBER_ALWAYS", false).apply();
            showOneTimeCallerIdDialog();
        } else {
            // A saved number is passed as a PhoneNumber with an empty label, so the selection is
            // given by number alone.
            PhoneNumber phoneNumber = new PhoneNumber(callerIdNumber, "");
            numbersAdapter.setSelectedPhoneNumber(phoneNumber);
        }
        recyclerView.setAdapter(numbersAdapter);
    }

    private void showOneTimeCallerIdDialog() {
        // The dialog cannot be cancelled, so the user must pick one of the two buttons. Each
        // button writes CALLER_ID_NUMBER_ALWAYS and notifies the connection status observers.
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setCancelable(false)
                .setTitle(R.string.caller_id_number)
                .setMessage(R.string.caller_id_always)
                .setPositiveButton(R.string.always, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        App.app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ALWAYS", true).apply();
                        App.app.connectionStatus.setChangedAndNotifyObservers();
                    }
                })
                .setNegativeButton(R.string.one_time, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        App.app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ALWAYS", false).apply();
                        App.app.connectionStatus.setChangedAndNotifyObservers();
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_self_care_call_forwarding_update:
                // Sends the typed forwarding number exactly as entered, with enabled set to true;
                // no check on the text is made here.
                PwEvents.SetCallForwardingEnabled setCallForwardingEnabled = new PwEvents.SetCallForwardingEnabled(true);
                setCallForwardingEnabled.number = callForwardingEditText.getText().toString();
                EventBus.getDefault().post(setCallForwardingEnabled);
                showProgressDialog(getString(R.string.updating_call_forwarding_settings));
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DashboardUpdatedEvent event) {
        Logger.d(TAG, "onEvent " +event);
        populateData();
    }

    /**
     * Shared by all device rows; the Contact comes from the tag set on the row's info view in
     * populateData.
     */
    private class DeviceInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            DashboardResponse.ExtensionInfo.Contact contact = (DashboardResponse.ExtensionInfo.Contact) v.getTag();

            View infoView = LayoutInflater.from(getContext()).inflate(R.layout.view_dashboard_registered_device, devicesContainer, false);
            TextView ip = infoView.findViewById(R.id.view_dashboard_registered_device_ip);
            TextView userAgent = infoView.findViewById(R.id.view_dashboard_registered_device_user_agent);
            TextView country = infoView.findViewById(R.id.view_dashboard_registered_device_country);
            ImageView countryFlag = infoView.findViewById(R.id.view_dashboard_registered_device_country_flag);

            ip.setText(contact.getIpAddressAndPort());
            userAgent.setText(contact.getUserAgent());

            // "do" is a reserved word and can't be a drawable name
            String sCountryIso = contact.getCountryIsoCode().toLowerCase();
            if (sCountryIso.equals("do")) {
                sCountryIso = "d_";
            }

            // getIdentifier returns 0 when no drawable has that name, as with a code that has no
            // flag.
            countryFlag.setImageResource(getResources().getIdentifier(sCountryIso, "drawable",
                    getActivity().getPackageName()));

            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                    .setTitle(R.string.device_info)
                    .setView(infoView)
                    .setPositiveButton(R.string.close, null)
                    .show();
        }
    }
}
