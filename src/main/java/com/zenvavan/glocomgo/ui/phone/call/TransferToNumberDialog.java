/*
 * Collects a phone number in an alert dialog and starts one of two transfers when OK is tapped.
 * The call id from getInstance is kept in the fragment arguments, so it survives the fragment
 * being recreated. With a real id, the number goes to SupervisedCallTransferActivity. With -1, an
 * event naming the current call is posted on the default EventBus for a subscriber to carry out a
 * direct transfer.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.ui.phone.call.transfer.SupervisedCallTransferActivity;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Asks for a number to transfer to. With a call id the transfer is supervised; with -1 the
 * current call is transferred directly.
 */
public class TransferToNumberDialog extends DialogFragment {

    public static final String TAG = TransferToNumberDialog.class.getSimpleName();
    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    /**
     * Pass -1 to transfer whichever call is current when OK is tapped.
     */
    public static DialogFragment getInstance(int callId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);
        TransferToNumberDialog dialog = new TransferToNumberDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The -1 default applies only if the arguments lack the key, and getInstance always sets
        // it.
        final int callId = getArguments().getInt(EXTRA_CALL_ID, -1);
        final EditText number = new EditText(getContext());
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.transfer_to_number)
                .setView(number)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed on exactly as typed, with no trimming and no check
                        // for an empty number.
                        String to = number.getText().toString();
                        if (callId != -1) {
                            // An empty name makes the transfer screen show the number as its
                            // heading.
                            startActivity(SupervisedCallTransferActivity.getTransferCallIntent(getContext(), callId, to, ""));
                            return;
                        }
                        try {
                            // The current call is looked up at tap time, not when the dialog
                            // opened. If there is none, nothing is posted. A lookup failure is
                            // only printed, and the dialog still closes as usual for an
                            // AlertDialog button.
                            CallInfo current = App.app.pwService.getCurrentCall();
                            if (current != null)
                                EventBus.getDefault().post(new Events.TransferActiveCall(to, current.getId()));
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
    }
}
