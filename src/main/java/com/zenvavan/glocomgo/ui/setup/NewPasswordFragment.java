/*
 * Collects a new password twice, checks it locally, then changes it on the server and continues to
 * the main screen. validate() requires both fields to be filled, the new password to differ from
 * the stored profile password, the two entries to match, and Utils.checkPasswordStrength to report
 * no failed rule. The done button shows a progress dialog and closes any connection held by the
 * host LoginActivity. It then opens a fresh one and, once connected, sends an "auth" command
 * carrying both the old and the new password. On success the profile is updated and saved before
 * MainActivity starts, while failures end in error dialogs.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwCommand;
import com.zenvavan.glocomgo.pw.PwCommandBody;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.gson.JsonObject;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment that lets user change from old to new password
 */

public class NewPasswordFragment extends Fragment implements View.OnClickListener{

    /**
     * Log tag passed to every Logger call in this class.
     */
    public static final String TAG = NewPasswordFragment.class.getSimpleName();

    private EditText mNewPasswordView;
    private EditText mRetypePasswordView;
    private ProgressDialog progressDialog;
    private Button visibilityToggleButton;
    private ImageView mPwdStrengthInfoView;

    /**
     * Host activity, set in onActivityCreated; its pwConnection field is replaced by
     * connectPwAndUpdate, so the connection is shared with the activity rather than owned by this
     * fragment.
     */
    private LoginActivity loginActivity;

    /**
     * Most recent criteria dialog, kept so a new one can replace it and onStop can dismiss it.
     */
    private AlertDialog criteriaDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the done button gets its listener here; the visibility toggle and the info icon are
        // wired in onViewCreated, after the fields below are assigned.
        View view = inflater.inflate(R.layout.fragment_new_password, container, false);
        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.new_password);
        mNewPasswordView = view.findViewById(R.id.fragment_new_password);
        mRetypePasswordView = view.findViewById(R.id.fragment_retype_password);
        mPwdStrengthInfoView = view.findViewById(R.id.pwd_strength_info);
        visibilityToggleButton = view.findViewById(R.id.fragment_new_password_visibility_toggle);
        view.findViewById(R.id.fragment_new_password_done).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails with ClassCastException unless the hosting activity is a LoginActivity,
        // and startUpdate relies on this field being set.
        loginActivity = (LoginActivity)getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        visibilityToggleButton.setOnClickListener(this);
        mPwdStrengthInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check runs on whatever is typed at tap time, so an empty field shows every
                // rule the checker reports as failed.
                ArrayList<Integer> passwordCheck = Utils.checkPasswordStrength(mNewPasswordView.getText().toString());
                showPasswordStrengthDialog(passwordCheck);
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, setting an error only on the
     * field at fault; with both fields empty, only the new-password field is flagged. Returns true
     * only when every check passes.
     */
    private boolean validate() {
        String newPassword = mNewPasswordView.getText().toString();
        String retypePassword = mRetypePasswordView.getText().toString();

        if (newPassword.isEmpty()) {
            mNewPasswordView.setError(getString(R.string.label_field_neccessary));
            return false;
        }

        if (retypePassword.isEmpty()) {
            mRetypePasswordView.setError(getString(R.string.label_field_neccessary));
            return false;
        }

        // Reuse of the stored password is rejected before the match check, so it is reported even
        // when the retyped value differs.
        if (newPassword.equals(App.app.profile.getPassword())) {
            mNewPasswordView.setError(getString(R.string.password_cant_be_same_as_old));
            return false;
        }

        if (!newPassword.equals(retypePassword)) {
            mRetypePasswordView.setError(getString(R.string.password_missmatch));
            return false;
        }

        // Each entry is a failed-rule code and an empty list means strong enough; for codes [1, 4]
        // the error text is the not-strong-enough line plus the minimum-length and digit lines,
        // and the dialog marks those two rows red.
        ArrayList<Integer> errorList = Utils.checkPasswordStrength(newPassword);
        if (!errorList.isEmpty()) {
            String errorMessage = getString(R.string.password_not_strong_enough);
            for (Integer code: errorList) {
                errorMessage += "\n" + getPasswordErrorText(code);
            }
            mNewPasswordView.setError(errorMessage);
            showPasswordStrengthDialog(errorList);
            return false;
        }

        return true;
    }

    /**
     * Inflates a new criteria layout on each call and paints every row red with a cross when its
     * code is in errorList, otherwise dark with a check. Codes map to rows as 1 length, 2
     * uppercase, 3 lowercase, 4 digit, 5 special, 6 allowed characters, the same codes
     * getPasswordErrorText uses.
     */
    private void showPasswordStrengthDialog(ArrayList<Integer> errorList) {

        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_password_strength_criterias, null);

        int errorColor = ContextCompat.getColor(getContext(), R.color.red);
        int passedColor = ContextCompat.getColor(getContext(), R.color.grey_black_1000);

        TextView tvMinChars = linearLayout.findViewById(R.id.tv_min_chars);
        ImageView ciMinChars = linearLayout.findViewById(R.id.ci_min_chars);
        // contains compares with equals, so a new Integer matches a listed code by value.
        if (errorList.contains(new Integer(1))) {
            tvMinChars.setTextColor(errorColor);
            ciMinChars.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            tvMinChars.setTextColor(passedColor);
            ciMinChars.setImageResource(R.drawable.ic_check_black_24dp);
        }

        TextView tvLowercase = linearLayout.findViewById(R.id.tv_lowercase);
        ImageView ciLowercase = linearLayout.findViewById(R.id.ci_lowercase);
        if (errorList.contains(new Integer(3))) {
            tvLowercase.setTextColor(errorColor);
            ciLowercase.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            tvLowercase.setTextColor(passedColor);
            ciLowercase.setImageResource(R.drawable.ic_check_black_24dp);
        }

        TextView tvUppercase = linearLayout.findViewById(R.id.tv_uppercase);
        ImageView ciUppercase = linearLayout.findViewById(R.id.ci_uppercase);
        if (errorList.contains(new Integer(2))) {
            tvUppercase.setTextColor(errorColor);
            ciUppercase.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            tvUppercase.setTextColor(passedColor);
            ciUppercase.setImageResource(R.drawable.ic_check_black_24dp);
        }

        TextView tvDigit = linearLayout.findViewById(R.id.tv_digit);
        ImageView ciDigit = linearLayout.findViewById(R.id.ci_digit);
        if (errorList.contains(new Integer(4))) {
            tvDigit.setTextColor(errorColor);
            ciDigit.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            tvDigit.setTextColor(passedColor);
            ciDigit.setImageResource(R.drawable.ic_check_black_24dp);
        }

        TextView tvSpecial = linearLayout.findViewById(R.id.tv_special);
        ImageView ciSpecial = linearLayout.findViewById(R.id.ci_special);
        if (errorList.contains(new Integer(5))) {
            tvSpecial.setTextColor(errorColor);
            ciSpecial.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            tvSpecial.setTextColor(passedColor);
            ciSpecial.setImageResource(R.drawable.ic_check_black_24dp);
        }

        TextView tvAllowed = linearLayout.findViewById(R.id.tv_allowed);
        ImageView ciAllowed = linearLayout.findViewById(R.id.ci_allowed);
        if (errorList.contains(new Integer(6))) {
            ciAllowed.setImageResource(R.drawable.ic_close_red_24dp);
            tvAllowed.setTextColor(errorColor);
        } else {
            tvAllowed.setTextColor(passedColor);
            ciAllowed.setImageResource(R.drawable.ic_check_black_24dp);
        }

        // Each call builds a dialog around the freshly filled layout; the one shown before is
        // dismissed first, so repeated taps don't stack dialogs.
        if (criteriaDialog != null) {
            criteriaDialog.dismiss();
        }
        criteriaDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.password_criteria_info)
                .setView(linearLayout)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Dismisses the criteria dialog only while its owner activity exists and is not finishing, and
     * calls super after that.
     */
    @Override
    public void onStop() {
        if (criteriaDialog != null) {
            AppCompatActivity activity = (AppCompatActivity) criteriaDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                criteriaDialog.dismiss();
            }
        }
        super.onStop();
    }

    /**
     * Turns a failed-rule code into localized text for the field error; any unknown code yields an
     * empty string, which adds a blank line to the message.
     */
    private String getPasswordErrorText(int errorCode) {
        switch (errorCode) {
            case 1:
                // minimum password length
                return getString(R.string.password_strength_error_min_chars, Integer.valueOf(8));
            case 2:
                return getString(R.string.password_strength_error_uppercase);
            case 3:
                return getString(R.string.password_strength_error_lowercase);
            case 4:
                return getString(R.string.password_strength_error_digit);
            case 5:
                return getString(R.string.password_strength_error_special_char);
            case 6:
                return getString(R.string.password_strength_error_allowed_chars);
            default:
                return "";
        }

    }

    /**
     * One listener serves both the done button and the visibility toggle; they are told apart by
     * view id in two independent checks.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fragment_new_password_done) {
            Utils.hideKeyboard(getContext());
            // A failed check returns before the network test, so no progress dialog or connection
            // is started.
            if (!validate()) return;
            if (!App.app.isConnected()) {
                Utils.showErrorDialog(getContext(), R.string.network_disconnected, R.string.check_network_connection);
            } else {
                showProgressDialog(getString(R.string.changing_password));
                // The profile keeps the old password until the server accepts the new one.
                startUpdate(App.app.profile.getPassword(), mNewPasswordView.getText().toString());
            }
        }
        if (view.getId() == R.id.fragment_new_password_visibility_toggle) {
            // A null transformation means both fields are currently readable, so this branch masks
            // them and relabels the button to offer showing them again.
            if (mNewPasswordView.getTransformationMethod() == null) {
                mNewPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mRetypePasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                visibilityToggleButton.setText(R.string.show_passwords);
            } else {
                mNewPasswordView.setTransformationMethod(null);
                mRetypePasswordView.setTransformationMethod(null);
                visibilityToggleButton.setText(R.string.hide_passwords);
            }
            // Puts the caret back at the end of each field after switching between masked and
            // plain text.
            mNewPasswordView.setSelection(mNewPasswordView.getText().length());
            mRetypePasswordView.setSelection(mRetypePasswordView.getText().length());
        }
    }

    /**
     * With an existing connection, the new one is built only inside the disconnect callback, so
     * the old connection has reported done before the shared field is replaced.
     */
    private void startUpdate(final String oldPassword, final String newPassword) {
        if (loginActivity.pwConnection != null) {
            loginActivity.pwConnection.disconnect(new PwConnection.DisconnectListener() {
                @Override
                public void onDone() {
                    // connect new socket
                    connectPwAndUpdate(oldPassword, newPassword);
                }
            });
        } else {
            connectPwAndUpdate(oldPassword, newPassword);
        }
    }

    /**
     * Replaces the activity's pwConnection with a new connection to the profile's server address
     * and port and starts it; the password change is sent only from onPwConnected, never directly.
     */
    private void connectPwAndUpdate(final String oldPassword, final String newPassword) {
        loginActivity.pwConnection = new PwConnection(App.app.profile.getServerAddress(), App.app.profile.getServerPort(), new PwConnection.PwConnectionListener() {
            @Override
            public void onPwConnected() {
                Logger.d(TAG, "onPwConnected");
                changePassword(oldPassword, newPassword);
            }

            @Override
            public void onPwDisconnected(boolean manualDisconnect, Throwable error) {
                Logger.w(TAG, "onPwDisconnected manualDisconnect=" + manualDisconnect + " " + error);
                // Dialogs and resources need an attached fragment, so a detached fragment stops
                // here and leaves the progress dialog as it is.
                if (!isAdded()) return;
                dismissProgressDialog();
                // A closed socket or SocketException ends quietly with only the progress dialog
                // gone; any other error shows its message.
                if (!(error instanceof PwConnection.SocketClosedException || error instanceof SocketException)) {
                    // generic error
                    Utils.showErrorDialog(getContext(), getResources().getString(R.string.error), error.getMessage());
                }
            }

            @Override
            public void onPwConnectionError(Throwable error) {
                Logger.w(TAG, "onPwConnectionError error=" + error);
                dismissProgressDialog();
                if (!isAdded())
                    return;
                if (!(error instanceof PwConnection.SocketClosedException || error instanceof SocketException)) {
                    // generic error
                    Utils.showErrorDialog(getContext(), getResources().getString(R.string.error), error.getMessage());
                    // cancelReconnect is called only for generic errors, not for socket-closed or
                    // SocketException cases.
                    if (loginActivity != null && loginActivity.pwConnection!=null) {
                        loginActivity.pwConnection.cancelReconnect();
                    }
                }
            }

            @Override
            public void onPwInitComplete(List<JsonObject> missedEvents) {
            }
        }, new PwConnection.PwEventListener() {
            @Override
            public void onPwEvent(Object event) {
            }
        }, new Handler());
        loginActivity.pwConnection.connect();
    }

    /**
     * Builds the "auth" action from the profile email, the old and new passwords and the client
     * fields, then queues it on the connection opened by connectPwAndUpdate and parses the reply
     * as a LoginResponse.
     */
    private void changePassword(String oldPassword, String newPassword) {
        PwCommandBody pwCommandBody = new PwCommandBody("auth");
        pwCommandBody.getAction().addProperty("email", App.app.profile.getEmail());
        pwCommandBody.getAction().addProperty("password", oldPassword);
        pwCommandBody.getAction().addProperty("new_password", newPassword);
        pwCommandBody.getAction().addProperty("client_type", "glocom_android");
        pwCommandBody.getAction().addProperty("client_name", Utils.getUserAgentName());
        pwCommandBody.getAction().addProperty("client_build_number", 193);
        pwCommandBody.getAction().addProperty("skip_init", 1);

        pwCommandBody.getAction().addProperty("internal_version", "5.0");
        pwCommandBody.getAction().addProperty("edition", 8);

        loginActivity.pwConnection.preparePwCommand(pwCommandBody, LoginResponse.class).enqueue(new PwCommand.Callback<LoginResponse>() {
            @Override
            public void onCompleted(LoginResponse loginResponse) {
                Logger.d(TAG, "ACTION_AUTH call.enqueue onCompleted: " + loginResponse);

                dismissProgressDialog();

                // On success the profile is saved before the isAdded check, so the new password
                // and server fields persist even if the fragment is already detached.
                if (loginResponse.isSuccessful()) {

                    App.app.profile
                            .setPassword(newPassword)
                            .setExtension(loginResponse.getExtension())
                            .setSecret(loginResponse.getSecret())
                            .setPBXVersion(loginResponse.getPbxwareVersion())
                            .setProtocolVersion(String.valueOf(loginResponse.getProtocolVersion()))
                            .setTenantCode(loginResponse.getTenantCode())
                            .setCompleted(true)
                            .setLoggedOut(false)
                            .save();

                    // Nothing else is done once the fragment is detached: it has no activity.
                    if (!isAdded()) return;
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();

                } else if (!isAdded()) {
                    return;
                } else if (loginResponse.getErrorCode() == 102) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.android_edition_not_allowed)
                            .setMessage(loginResponse.getErrorMessage())
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // go back to login screen
                                    getActivity().finish();
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                            })
                            .show();

                } else {

                    Utils.showErrorDialog(getContext(), getString(R.string.error), loginResponse.getErrorMessage());
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_AUTH call.enqueue onError " + error);
                dismissProgressDialog();
                // Unlike onPwDisconnected, the progress dialog is dismissed before the attachment
                // check.
                if (!isAdded()) return;
                Utils.showErrorDialog(getContext(), getString(R.string.error), error.getMessage());
            }
        });
    }

    /**
     * Reuses a single ProgressDialog, closing it if it is already open before setting the new
     * message, so repeated calls change the text instead of stacking dialogs.
     */
    public void showProgressDialog (String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        }
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Does nothing if showProgressDialog has never run.
     */
    public void dismissProgressDialog () {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
