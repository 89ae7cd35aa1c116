/*
 * Turns dialpad key presses into DTMF for one call. Each key is appended to a shared buffer, and a
 * delayed send on the handler is restarted. When the delay runs out, or when the fragment pauses,
 * the runnable sends the whole buffer through PwService and empties it. The buffer, the handler
 * and the runnable are the state shared by key presses, the timer and onPause.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.utils.PjSipException;

/**
 * DTMF keypad of the call in argument EXTRA_CALL_ID. Keys are collected and sent together once
 * no key has been pressed for DTMF_DELAY seconds.
 */
public class CallKeypadFragment extends Fragment implements Dialpad.DialpadListener {

    public static final String TAG = CallKeypadFragment.class.getSimpleName();
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private int callId = -1;
    private final StringBuilder dtmfTones = new StringBuilder();
    private final Handler dtmfSenderHandler = new Handler();
    private final Runnable dtmfSender = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "dtmf keys to send: " + dtmfTones);
            try {
                if (App.app.pwService != null && dtmfTones.length() > 0)
                    App.app.pwService.sendDtmf(callId, dtmfTones.toString());
            } catch (PjSipException e) {
                e.printStackTrace();
            }
            // The buffer is cleared even when nothing was sent, because the service was missing or
            // sendDtmf threw. Those keys are dropped.
            dtmfTones.setLength(0);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assumes arguments were set, as CallKeypadActivity does. A missing id becomes -1.
        callId = getArguments().getInt(EXTRA_CALL_ID, -1);
        Dialpad dialpad = new Dialpad(inflater.getContext(), null);
        dialpad.setDialpadListener(this);
        // Keys go to the running call, so the keypad has no call button.
        dialpad.findViewById(R.id.view_dialpad_call).setVisibility(View.GONE);
        return dialpad;
    }

    /**
     * Keys still waiting for the delay are sent when the keypad is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        dtmfSenderHandler.removeCallbacks(dtmfSender);
        // The timer is cancelled first, so the buffer is sent once here and not again by the
        // handler.
        dtmfSender.run();
    }

    @Override
    public void onKeyPressed(String key) {
        dtmfTones.append(key);
        dtmfSenderHandler.removeCallbacks(dtmfSender);
        // Each key cancels the pending send and restarts the wait. Example: with DTMF_DELAY 2,
        // keys 1, 2 and 3 pressed within two seconds of each other go out together as "123", 2000
        // ms after the 3. The default of 0 posts the send with no delay.
        dtmfSenderHandler.postDelayed(dtmfSender, App.app.prefs.getInt("DTMF_DELAY", 0) * 1000);
    }

    @Override
    public void onCallClicked(String input) {
    }

    @Override
    public void onPlusPressed() {
    }

    @Override
    public void onVoicemailButtonPressed() {
    }
}
