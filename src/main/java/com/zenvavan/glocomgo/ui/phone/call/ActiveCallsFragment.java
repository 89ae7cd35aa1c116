/*
 * Shows a dialog listing the current SIP calls and lets the user open, hang up, hold or resume
 * each one. The service's CallInfo objects become ActiveCall rows through convertCalls and go to
 * the adapter. The list is rebuilt when the dialog first loads, after a hold change and on each
 * SipCallsUpdated event. The load, refresh and hangup paths check the row count and dismiss the
 * dialog when no calls are left. Opening a call starts the incoming or ongoing call screen and
 * closes the dialog.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class ActiveCallsFragment extends DialogFragment implements ActiveCallsAdapter.OnCallClickedListener {

    public static final String TAG = ActiveCallsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ActiveCallsAdapter adapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated without a parent because the dialog is not built yet; the view then becomes the
        // dialog's whole content.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_active_calls, null);
        recyclerView = view.findViewById(R.id.fragment_active_calls_recycler);

        Dialog dialog = new Dialog(getContext(), R.style.ThemeOverlay_AppCompat_Dialog);
        dialog.setContentView(view);

        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");

        // Built here, after onCreateDialog has set recyclerView, with this fragment as the
        // listener, so row taps land in the three callbacks below.
        adapter = new ActiveCallsAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setOnCallClickedListener(this);

        updateActiveCalls();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers while resumed, so that each SipCallsUpdated event rebuilds the list.
        EventBus.getDefault().register(this);

        // Makes the dialog window as wide as the screen while its height follows the list.
        WindowManager.LayoutParams wm = getDialog().getWindow().getAttributes();
        wm.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wm.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(wm);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    public void updateActiveCalls() {
        Logger.d(TAG, "updateActiveCalls");

        // If the service throws, the adapter keeps its previous list, and the empty check below
        // still runs on that list.
        try {
            adapter.setCalls(convertCalls(App.app.pwService.getCalls()));
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        if (adapter.getItemCount() == 0) {
            dismiss();
        }
    }

    @Override
    public void onCallClicked(int callId) {
        Logger.w(TAG, "onCallClicked");

        try {
            if (App.app.pwService != null) {
                CallInfo info = App.app.pwService.getCallInfo(callId);

                if (info != null) {
                    // The incoming screen is chosen when the call is incoming, or when it is still
                    // early and its SIP call id is listed among the incoming call ids; && binds
                    // before ||, so isIncoming alone is enough.
                    boolean incomingCall = App.app.callsManager.getIncomingCallIds().get(info.getCallId()) != null ? true : false;
                    if (info.isIncoming() || info.isEarly() && incomingCall) {
                        startActivity(IncomingCallActivity.showIncomingCall(getContext(), callId));


                    } else {
                        startActivity(OngoingCallActivity.showOngoingCall(getContext(), callId));
                    }
                } else {
                    // A null call info, a missing service and a thrown exception all lead to the
                    // ongoing call screen.
                    startActivity(OngoingCallActivity.showOngoingCall(getContext(), callId));

                }

            }else{
                startActivity(OngoingCallActivity.showOngoingCall(getContext(), callId));
            }
        } catch (PjSipException e) {
            startActivity(OngoingCallActivity.showOngoingCall(getContext(), callId));
        }

        // Runs after whichever branch was taken, so the dialog closes once a call screen has been
        // started.
        dismiss();
    }

    @Override
    public void onCallHangupClicked(int callId) {
        Logger.d(TAG, "onCallHangupClicked callId=" + callId);

        try {
            // The row is removed locally even if the hangup throws, so the list shrinks without
            // waiting for a SipCallsUpdated event.
            App.app.pwService.hangupCall(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        adapter.removeCall(callId);

        if (adapter.getItemCount() == 0) {
            dismiss();
        }
    }
    @Override
    public void onCallHoldClicked(int callId, boolean onHold) {
        Logger.d(TAG, "onCallHoldClicked callId=" + callId + " onHold=" + onHold);
        try {
            // true puts the call on hold through holdCall, and false resumes it through
            // reinviteCall; for example, a tap on held call 3 arrives as (3, false) and reaches
            // reinviteCall(3).
            if (onHold)
                App.app.pwService.holdCall(callId);
            else
                App.app.pwService.reinviteCall(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        // Rebuilds from the service afterwards, so the row shows the hold state the service now
        // reports.
        updateActiveCalls();
    }

    private List<ActiveCall> convertCalls(List<CallInfo> callInfos) {
        Logger.d(TAG, "convertCalls callInfos: " + callInfos.size());
        List<ActiveCall> activeCalls = new ArrayList<>();
        Logger.d(TAG, "callInfos=" + callInfos);
        for (CallInfo callInfo : callInfos) {
            ActiveCall ac = new ActiveCall();
            ac.setCallId(callInfo.getId());
            // Only a local hold counts as on hold in the row.
            ac.setOnHold(callInfo.isLocalHold());

            CallUIContactInfo contactInfo = new CallUIContactInfo(callInfo);

            ac.setName(contactInfo.getName());
            ac.setNumber(contactInfo.getNumber());
            // The avatar is set only when the contact info has one; otherwise the ActiveCall keeps
            // its own default.
            if (contactInfo.getAvatar() != null) {
                ac.setAvatar(contactInfo.getAvatar());
            }

            activeCalls.add(ac);
        }

        return activeCalls;
    }

    // region EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwService.SipCallsUpdated updated) {
        Logger.d(TAG, "onEvent " + updated);
        updateActiveCalls();
    }
    // endregion

}
