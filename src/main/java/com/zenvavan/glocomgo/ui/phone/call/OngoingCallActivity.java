/*
 * Runs the call screen as a pager with one or two pages: the call page always, and the
 * participants page once a conference number is known. onCreate first registers for PwService call
 * state callbacks and EventBus events. It then restores the call id, takes it from the intent, or
 * places a new call, and only then builds the pager. Call state changes, call updates, IP and
 * connectivity changes and GSM call state strings are all forwarded to the call page when its view
 * exists. CallConferenceFragment reports back through setConferenceNumber and
 * updateParticipantsTabCount, which refresh the pager, and onDestroy undoes both registrations.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.sip.events.IpChangeEvent;
import com.zenvavan.glocomgo.sip.events.NetworkConnectivityEvent;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Call screen. Places the call asked for by makeCall, or shows the call given to showOngoingCall,
 * in OngoingCallFragment, with a participants tab (CallConferenceFragment) once the call turns
 * out to be a conference. Call state and PBX events are passed on to OngoingCallFragment.
 */
public class OngoingCallActivity extends AppCompatActivity implements PwService.CallStateListener {

    public static final String TAG = OngoingCallActivity.class.getSimpleName();
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    private static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    private static final String EXTRA_NAME = "EXTRA_NAME";
    private static final String EXTRA_CONFERENCE_NUMBER = "EXTRA_CONFERENCE_NUMBER";

    /**
     * Set by CallConferenceFragment before it opens the contact picker, so that coming back from
     * the picker leaves the participants tab selected.
     */
    public static boolean dontUpdateTabs;

    /**
     * -1 until set from the intent, the saved state or placeCall. The call page is built with
     * whatever value this has when the pager first asks for it.
     */
    private int callId = -1;
    /**
     * Null means no conference: one page and hidden tabs. It is saved with callId so that a
     * recreated screen keeps its participants page.
     */
    private String conferenceNumber;
    /**
     * Used only for the participants tab title.
     */
    private int participantsCount;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CallPagerAdapter pagerAdapter;

    /**
     * Intent that makes the screen place a new call. The name is used only as the toolbar title
     * and may be null.
     */
    public static Intent makeCall(Context context, String number, String name) {
        Intent intent = new Intent(context, OngoingCallActivity.class);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_NAME, name);
        return intent;
    }

    /**
     * Intent for a call that already exists. No call is placed because EXTRA_NUMBER is absent.
     */
    public static Intent showOngoingCall(Context context, int callId) {
        Intent intent = new Intent(context, OngoingCallActivity.class);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ongoing_call);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_NAME));
        tabLayout = findViewById(R.id.activity_ongoing_call_tabs);
        viewPager = findViewById(R.id.activity_ongoing_call_pager);

        // Registered before the call is placed, so no state change of the new call is missed.
        if (App.app.pwService != null) {
            App.app.pwService.registerCallStateListener(this);
        }
        EventBus.getDefault().register(this);

        callId = getIntent().getIntExtra(EXTRA_CALL_ID, -1);
        // Saved state takes priority over the intent, so a recreated screen never dials the number
        // again.
        if (savedInstanceState != null) {
            callId = savedInstanceState.getInt(EXTRA_CALL_ID, -1);
            conferenceNumber = savedInstanceState.getString(EXTRA_CONFERENCE_NUMBER);
        } else if (getIntent().hasExtra(EXTRA_NUMBER) && !placeCall(getIntent().getStringExtra(EXTRA_NUMBER))) {
            finish();
            return;
        }
        Logger.d(TAG, "callId=" + callId);

        // The pager is built only after callId has its final value, because page 0 is created from
        // it.
        pagerAdapter = new CallPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * With "useCallbackAlways", or on mobile data while SIP over mobile data is off, the PBX is
     * asked to call the user's own phone and connect it to the number; no SIP call is made then.
     * Returns whether a SIP call was placed.
     */
    private boolean placeCall(String number) {
        if (App.app.prefs.getBoolean("useCallbackAlways", false)
                || (App.app.isMobileConnected() && !App.app.prefs.getBoolean("sipOverMobile", false))) {
            EventBus.getDefault().post(new PwEvents.InitiateCallback(number));
            Toast.makeText(this, R.string.callback_requested, Toast.LENGTH_LONG).show();
            return false;
        }
        if (App.app.pwService == null) {
            Toast.makeText(this, R.string.call_actions_network_disconnected, Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            callId = App.app.pwService.makeCall(number);
            return true;
        } catch (PjSipException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag works only once: the first resume that sees it clears it.
        if (dontUpdateTabs) {
            dontUpdateTabs = false;
        } else {
            // Without the flag, each resume returns to the call page and hides the tabs unless a
            // conference is known.
            tabLayout.setVisibility(conferenceNumber == null ? View.GONE : View.VISIBLE);
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys as the extras, and onCreate reads them back from the bundle.
        outState.putInt(EXTRA_CALL_ID, callId);
        outState.putString(EXTRA_CONFERENCE_NUMBER, conferenceNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (App.app.pwService != null) {
            App.app.pwService.unregisterCallStateListener(this);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateParticipantsTabCount(int count) {
        participantsCount = count;
        // Refreshes the tab titles so the participants tab shows the new count.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * The first conference number seen adds the participants tab.
     */
    public void setConferenceNumber(String number) {
        // Repeating the same number does nothing. TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(number, conferenceNumber)) {
            conferenceNumber = number;
            // getCount now returns 2, so notifying makes the pager add the participants page.
            pagerAdapter.notifyDataSetChanged();
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The call page, once its view exists; null before that.
     */
    private OngoingCallFragment getCallFragment() {
        // Scans every fragment the manager holds, and the pager's pages are among them.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof OngoingCallFragment && f.getView() != null) {
                return (OngoingCallFragment) f;
            }
        }
        return null;
    }

    @Override
    public void onCallStateChanged(CallInfo callInfo) {
        OngoingCallFragment fragment = getCallFragment();
        // Callbacks that arrive while the call page has no view are dropped, not queued.
        if (fragment != null) {
            fragment.onCallStateChanged(callInfo);
        }
    }

    // region EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallUpdatedEvent event) {
        OngoingCallFragment fragment = getCallFragment();
        if (fragment != null) {
            fragment.onCallUpdated(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangeEvent event) {
        OngoingCallFragment fragment = getCallFragment();
        if (fragment != null) {
            fragment.handleIpChangeEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkConnectivityEvent event) {
        OngoingCallFragment fragment = getCallFragment();
        if (fragment != null) {
            fragment.handleNetworkConnectivityEvent(event);
        }
    }

    /**
     * PwService posts "CALL_STATE_IDLE" / "CALL_STATE_OFFHOOK" when a GSM call ends or starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String phoneCallState) {
        OngoingCallFragment fragment = getCallFragment();
        // Every String posted on the bus reaches this method, so only strings starting with
        // "CALL_STATE_" are passed on.
        if (fragment != null && phoneCallState.startsWith("CALL_STATE_")) {
            fragment.onPhoneCallStateChanged();
        }
    }
    // endregion

    private class CallPagerAdapter extends FragmentPagerAdapter {

        CallPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; the other page is held at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // There are two pages exactly when a conference number is set.
            return conferenceNumber == null ? 1 : 2;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a page it has not created before, so a
            // later change of callId or conferenceNumber does not rebuild pages that already
            // exist.
            if (position == 0) {
                return OngoingCallFragment.showCall(callId);
            }
            return CallConferenceFragment.newInstance(conferenceNumber, callId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: with participantsCount 3, the second title is participants_count_ formatted
            // with 3.
            return position == 0 ? getString(R.string.call) : getString(R.string.participants_count_, participantsCount);
        }
    }
}
