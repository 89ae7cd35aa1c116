/*
 * Shows live statistics for one call in a dialog by polling. Once the activity is created, the
 * fragment registers on the EventBus and posts a GetCallInfo request for its call id. Each
 * CallInfo reply replaces the list adapter's parameters and schedules the next request.
 * onCreateView must have built the list and close button before onActivityCreated binds the
 * adapter to that list, and unregistering happens in onDestroy.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallInfoDialogFragment extends DialogFragment {
    /**
     * Argument key under which newInstance stores the call id.
     */
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    public static final String TAG = CallInfoDialogFragment.class.getSimpleName();

    private App app;
    private ListView listView;
    private CallInfoParamsAdapter mAdapter;


    private int callId = -1;

    public CallInfoDialogFragment(){
        super();
    }
    /**
     * Returns the platform DialogFragment type; the call id travels in the arguments, so it is
     * still there when the system re-creates the fragment.
     */
    public static DialogFragment newInstance(int callId) {

        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);
        DialogFragment fragment = new CallInfoDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
        // Keeps the application object; the cast succeeds only when the application class is App.
        app = (App) activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");

        EventBus.getDefault().register(this);

        // Read before the first request below, which carries this id.
        callId = getArguments().getInt(EXTRA_CALL_ID);

        mAdapter = new CallInfoParamsAdapter(getActivity());
        listView.setAdapter(mAdapter);
        getDialog().setTitle(R.string.call_statistics);

        // Starts the poll; replies come back through onEvent on the main thread.
        EventBus.getDefault().post(new SipEvents.GetCallInfo(callId));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");

        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        // The layout holds the parameter list and a close button that dismisses the dialog.
        View view = inflater.inflate(R.layout.fragment_call_info_dialog, container, false);

        listView = view.findViewById(R.id.fragment_call_info_dialog_listView);
        view.findViewById(R.id.fragment_call_info_dialog_closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d(TAG, "onViewCreated");
    }

    // region EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SipEvents.CallInfo event) {
        Logger.d(TAG, "onEvent " + event);

        // The adapter receives the whole parameter set of each reply, so the list always shows the
        // latest poll.
        mAdapter.updateCallParams(event.callInfoParameters);

        // Each reply schedules the next request 1000 ms later, which gives a one-second poll. The
        // loop continues only while replies keep arriving here and this fragment is still added;
        // a request still pending when it is destroyed is not sent.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    EventBus.getDefault().post(new SipEvents.GetCallInfo(callId));
                }
            }
        }, 1000);
    }
    // end region
}
