/*
 * Dialog for typing one phone number that hands validation and adding to its host activity through
 * AddNumberDialogListener. The OK button and the keyboard's done, search or Enter all run
 * validateAndAdd. That method shows an error on the field and keeps the dialog open when the host
 * rejects the value, and on success passes the value on and dismisses. To stop AlertDialog from
 * closing on every click, onResume replaces the positive button's click handler. The host activity
 * must implement the listener, because onCreateDialog casts it.
 */
package com.zenvavan.glocomgo.ui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.R;

public class PickerAddNumberDialog extends DialogFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";
    private AddNumberDialogListener mListener;
    private TextView mTextViewMessage;
    private EditText mEditTextValue;

    public static PickerAddNumberDialog newInstance(String title, String message) {
        PickerAddNumberDialog fragment = new PickerAddNumberDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A host that does not implement AddNumberDialogListener makes this cast throw
        // ClassCastException.
        mListener = (AddNumberDialogListener)getActivity();
        String title = getArguments().getString(ARG_TITLE, null);
        String message = getArguments().getString(ARG_MESSAGE, null);


        // The root is null because AlertDialog supplies the parent when setView attaches the
        // layout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_picker_add_number, null);
        mTextViewMessage = view.findViewById(R.id.text_view_edit_fragment_message);
        mEditTextValue = view.findViewById(R.id.edit_text_edit_fragment_value);
        mEditTextValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditTextValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Hardware Enter is handled only on key-down, so one press does not add twice;
                // returning true consumes the action.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    validateAndAdd();
                    return true;
                }
                return false;
            }
        });

        // Without a message the TextView is hidden so no empty line takes space.
        if(message != null) {
            mTextViewMessage.setText(message);
        }
        else
        {
            mTextViewMessage.setVisibility(View.GONE);
        }

        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogPrimary))
                .setTitle(title)
                .setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //its overriden in onResume so that dialog does not dismiss after click on positive button
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null && ((AlertDialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }

    private void validateAndAdd() {
        // Clears the previous error first so a now-valid entry does not keep an old message.
        mEditTextValue.setError(null);

        String value = mEditTextValue.getText().toString().trim();

        if (mListener != null) {
            // A non-null result is an error to show on the field, and the dialog stays open for
            // correction; only null leads to onNumberAdded.
            String errorMessage = mListener.validatNumberInput(value);
            if (errorMessage != null) {
                mEditTextValue.setError(errorMessage);
                return;
            }
            mListener.onNumberAdded(value);
        }
        // The state-loss variant avoids IllegalStateException if the host already saved its state;
        // with no listener the dialog simply closes.
        dismissAllowingStateLoss();
    }


    @Override
    public void onResume() {
        super.onResume();
        // getButton only returns the button once the dialog has been shown, which has happened by
        // onResume; replacing its listener bypasses AlertDialog's dismiss on click.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validateAndAdd();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Forces the soft keyboard to open with the dialog so the user can type right away.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * validatNumberInput returns null for acceptable input or a message to show; onNumberAdded is
     * called only after a null result.
     */
    public interface AddNumberDialogListener {
        String validatNumberInput(String number);
        void onNumberAdded(String number);
    }
}
