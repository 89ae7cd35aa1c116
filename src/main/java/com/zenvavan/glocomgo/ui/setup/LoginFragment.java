/*
 * Drives the login screen: it collects email, password and an optional server address, prefilled
 * from the saved profile or from a scanned QR code, and then signs the user in. On login, the
 * typed values are saved to App.app.profile first, because every later step reads from the
 * profile. If the device has no public key yet, one is generated before anything else. If no
 * server address was typed, a DNS SRV lookup on the email's domain runs on a background executor
 * to find the host and port. The fragment then opens a PwConnection held on the hosting
 * LoginActivity and sends an auth command once it connects; the reply either completes setup and
 * opens MainActivity or shows an error. Password reset uses the same DNS step before opening
 * PasswordResetFragment.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwApi;
import com.zenvavan.glocomgo.pw.PwCommand;
import com.zenvavan.glocomgo.pw.PwCommandBody;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.PasswordResetFragment;
import com.zenvavan.glocomgo.utils.KeysHelper;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.ConnectException;
import java.net.SocketException;
import java.security.PrivateKey;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag, equal to the simple class name.
     */
    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * One progress dialog shared by the login and password-reset flows; showProgressDialog creates
     * it on first use and reuses it afterwards.
     */
    ProgressDialog loginProgressDialog;
    /**
     * Set in onActivityCreated; it owns the pwConnection field that createAndConnect, connectPw
     * and login read and replace.
     */
    private LoginActivity loginActivity;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText serverAddressEditText;
    private TextView advancedTxt;
    private ImageView passwordToggleImageView;
    private TextView verstionTextView;
    private View serverAddressWrapper;
    private ScrollView container;
    /**
     * A single worker thread, so DNS lookups run one at a time and never on the UI thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and keeps references to its views; the advanced and password-toggle
        // listeners are attached later, in onViewCreated.
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        this.container = view.findViewById(R.id.fragment_login_scrollView);
        mEmailView = view.findViewById(R.id.fragment_login_email);
        mPasswordView = view.findViewById(R.id.fragment_login_password);
        serverAddressEditText = view.findViewById(R.id.fragment_login_serverAddress);
        advancedTxt = view.findViewById(R.id.fragment_login_advanced);
        passwordToggleImageView = view.findViewById(R.id.fragment_login_password_toggle);
        verstionTextView = view.findViewById(R.id.fragment_login_version);
        serverAddressWrapper = view.findViewById(R.id.fragment_login_serverAddress_wrapper);

        view.findViewById(R.id.fragment_login_done).setOnClickListener(this);
        view.findViewById(R.id.fragment_login_forgotPasswordBtn).setOnClickListener(this);
        view.findViewById(R.id.fragment_login_scan_qr_code).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.d(TAG, "onActivityCreated");

        // The cast means this fragment must be hosted by LoginActivity; any other host throws
        // ClassCastException here.
        loginActivity = (LoginActivity) getActivity();

        verstionTextView.setText(getString(R.string.version_, "5.3.6-stable+build.193"));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Hide server address input
        serverAddressWrapper.setVisibility(View.GONE);
        advancedTxt.setOnClickListener(this);
        passwordToggleImageView.setOnClickListener(this);
        // Prefills the fields from the stored profile, so a returning user only has to press
        // login.
        mEmailView.setText(App.app.profile.getEmail());
        mPasswordView.setText(App.app.profile.getPassword());
        serverAddressEditText.setText(App.app.profile.getServerAddress());
        // Moves the cursor to the end of the prefilled email instead of leaving it at the start.
        mEmailView.setSelection(mEmailView.length());

        // A stored server address means the user entered one before, so the advanced section is
        // shown. This uses the plain variant, which does not scroll or steal focus.
        if (!TextUtils.isEmpty(App.app.profile.getServerAddress())) {
            setLoginServerAddressFiledVisible();
        }
    }

    /**
     * Returns the current text of the field, which may differ from what is saved in the profile.
     */
    public String getEmail() {
        return mEmailView.getText().toString();
    }

    public String getPassword() {
        return mPasswordView.getText().toString();
    }

    /**
     * Shows or hides the server address section and flips the arrow icon to match; advancedTxt
     * calls it with the inverse of the current visibility.
     */
    private void setLoginServerAddressFiledVisibile(boolean visible) {
        if (visible) {
            serverAddressWrapper.setVisibility(View.VISIBLE);
            advancedTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_18dp, 0);

            // Posted so that the scroll runs after the newly visible wrapper is laid out;
            // scrolling right away would not yet count its height.
            container.post(new Runnable() {
                public void run() {
                    container.fullScroll(View.FOCUS_DOWN);
                    serverAddressEditText.requestFocus();
                    serverAddressEditText.setSelection(serverAddressEditText.length());
                }
            });
        } else {
            serverAddressWrapper.setVisibility(View.GONE);
            advancedTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_18dp, 0);
        }
    }

    /**
     * Shows the section without scrolling or focusing; used when the screen is first built.
     */
    private void setLoginServerAddressFiledVisible() {
        serverAddressWrapper.setVisibility(View.VISIBLE);
        advancedTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_18dp, 0);
    }

    /**
     * Shown when no server could be found from the email's domain. It is not cancelable, so OK is
     * the only way out, and OK leads the user to type an address by hand.
     */
    private void showDnsResolutionFailedDialog() {
        Logger.d(TAG, "showDnsResolutionFailedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
        builder.setTitle(R.string.dns_resoultion_failed);
        builder.setCancelable(false);
        builder.setMessage(R.string.couldnt_resolve_dns_using_email_address);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // performClick goes through onClick, which opens the section through
                        // setLoginServerAddressFiledVisibile(true). It is skipped when the section
                        // is already shown, because a second click would close it again.
                        if (!serverAddressWrapper.isShown()) {
                            advancedTxt.performClick();
                        }

                        // Posted so that the scroll and focus happen after the section has been
                        // laid out.
                        container.post(new Runnable() {
                            public void run() {
                                container.fullScroll(View.FOCUS_DOWN);
                                serverAddressEditText.requestFocus();
                            }
                        });
                    }
                });
        builder.show();
    }

    // <editor-fold desc="Login">
    @Override
    public void onClick(View view) {
        // Every click on this screen lands here and is routed by view id. QR scanning returns
        // early, but the other branches are plain ifs, so each click still checks all the
        // remaining ids.
        if (view.getId() == R.id.fragment_login_scan_qr_code) {
            // The scanner is started directly only when a camera exists and the permission is
            // already granted; otherwise the permission is requested, and
            // onRequestPermissionsResult starts the scanner later.
            if (App.app.deviceHasCamera()) {
                if (Permissions.isGranted(getContext(), Manifest.permission.CAMERA)) {
                    launchBarcodeCaptureActivity();
                } else {
                    requestPermissions();
                }
            } else {
                Toast.makeText(App.app, R.string.cannot_scan_qr_code_no_camera, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (view.getId() == R.id.fragment_login_password_toggle) {
            // A null transformation means the password is currently shown in plain text. This
            // toggles between the two states and swaps the icon to match.
            if (mPasswordView.getTransformationMethod() == null) {
                mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordToggleImageView.setImageResource(R.drawable.ic_visibility_24dp);
            } else {
                mPasswordView.setTransformationMethod(null);
                passwordToggleImageView.setImageResource(R.drawable.ic_visibility_off_24dp);
            }

            // Changing the transformation moves the cursor to the start, so it is put back at the
            // end of the text.
            mPasswordView.setSelection(mPasswordView.getText().length());
        }

        if (view.getId() == R.id.fragment_login_advanced) {
            setLoginServerAddressFiledVisibile(!serverAddressWrapper.isShown());
        }

        // The checks run in order: a valid email, then a non-empty password, then a network
        // connection. The first one that fails stops the login with its own message.
        if (view.getId() == R.id.fragment_login_done) {
            Utils.hideKeyboard(getContext());

            if (!Utils.isValidEmail(mEmailView.getText().toString())) {
                mEmailView.setError(getString(R.string.not_valid_email_address));
                return;
            }

            if (mPasswordView.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.password_is_missing), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!App.app.isConnected()) {
                Toast.makeText(getContext(), R.string.network_disconnected, Toast.LENGTH_SHORT).show();
                return;
            }

            // Fast path: keys already exist. The profile is saved before connecting because
            // connectPw and login read the address, port and credentials from it. The port starts
            // at 10005 and is replaced by the SRV record's port when DNS resolution runs.
            if (!TextUtils.isEmpty(App.app.profile.getPublicKey())) {
                final String email = mEmailView.getText().toString();
                final String password = mPasswordView.getText().toString();
                final String serverAddress = serverAddressEditText.getText().toString();

                App.app.profile.setEmail(email).setPassword(password).setServerAddress(serverAddress).setServerPort(10005).save();
                showProgressDialog(getString(R.string.logging_in));
                App.app.profile.setLoggedOut(false);

                if (TextUtils.isEmpty(serverAddress)) {
                    resolveDns(email);
                } else {
                    createAndConnect();
                }

                return;
            }

            // Slow path: no public key is stored yet, so one is generated first under its own
            // non-cancelable dialog. The login steps then repeat inside the success callback.
            final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.generating_keys));
            progressDialog.show();

            KeysHelper.generateKeys(getContext(), new KeysHelper.GenerateKeysListener() {
                @Override
                public void onKeysGenerated(String encodedPublicKey, PrivateKey privateKey) {
                    Logger.d(TAG, "onKeysGenerated");
                    Logger.d(TAG, "publicKey: " + encodedPublicKey);

                    // The encoded public key is saved to the profile; the private key object is
                    // handed to the profile through a separate setter.
                    App.app.profile.setPublicKey(encodedPublicKey).save();
                    App.app.profile.setPrivateKey(privateKey);

                    // Only dismissed while the activity is still alive, so a key pair that
                    // finishes after the screen is closing does not touch a dead window.
                    if (progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing()) {
                        progressDialog.dismiss();
                    }

                    // The fields are read again here rather than captured earlier, so edits made
                    // while the keys were being generated are included.
                    final String email = mEmailView.getText().toString();
                    final String password = mPasswordView.getText().toString();
                    final String serverAddress = serverAddressEditText.getText().toString();

                    App.app.profile.setEmail(email).setPassword(password).setServerAddress(serverAddress).setServerPort(10005).save();
                    App.app.profile.setLoggedOut(false);
                    showProgressDialog(getString(R.string.logging_in));

                    if (TextUtils.isEmpty(serverAddress)) {
                        resolveDns(email);
                    } else {
                        createAndConnect();
                    }
                }

                @Override
                public void onErrorGeneratingKeys(Throwable error) {
                    Logger.e(TAG, "onErrorGeneratingKeys " + error);

                    if (progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing()) {
                        progressDialog.dismiss();
                    }

                    // Without keys the app cannot go on, so the only button closes the hosting
                    // activity.
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog).setTitle(R.string.error_generating_keys).setMessage(getString(R.string.error_generating_keys_app_will_exit_, error.getMessage()))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            }).show();
                }
            });
        }

        // Password reset needs a valid email. With no server address typed, the server is resolved
        // through DNS first and the reset dialog opens from that callback. With an address typed,
        // the dialog opens at once after saving it.
        if (view.getId() == R.id.fragment_login_forgotPasswordBtn) {
            String email = mEmailView.getText().toString();
            String serverAddress = serverAddressEditText.getText().toString();

            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(getString(R.string.label_field_neccessary));
            } else if (!Utils.isValidEmail(email)) {
                mEmailView.setError(getString(R.string.label_field_invalid_email_address));
            } else {
                if (serverAddress.isEmpty()) {
                    App.app.profile.setEmail(email).save();
                    showProgressDialog(getString(R.string.please_wait));
                    resolveDnsForPasswordReset(email);
                } else {
                    App.app.profile.setEmail(email).setServerAddress(serverAddress).save();
                    new PasswordResetFragment().show(getChildFragmentManager(), PasswordResetFragment.TAG);
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="QR code">
    private static final int RC_BARCODE_CAPTURE = 1;

    /**
     * Opens the scanner screen; its reply comes back to onActivityResult under RC_BARCODE_CAPTURE.
     */
    private void launchBarcodeCaptureActivity() {
        Intent intent = new Intent(getActivity(), QrCodeReaderActivity.class);
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult data=" + data);

        // Only the scanner's request code is handled here; any other code goes to the superclass.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String barcode = data.getStringExtra("RESULT");

                    try {
                        Gson gson = new Gson();
                        // The code must hold a JSON object with the keys email, password and
                        // server. A missing key makes get return null and getAsString throw, and
                        // text that is not JSON throws in fromJson. Either way the catch shows a
                        // "not recognized" toast.
                        JsonObject barcodeJsonObject = gson.fromJson(barcode, JsonObject.class);

                        String email = barcodeJsonObject.get("email").getAsString();
                        String password = barcodeJsonObject.get("password").getAsString();
                        String serverAddress = barcodeJsonObject.get("server").getAsString();

                        // This only fills the fields; nothing is saved and no login starts until
                        // the user presses the login button.
                        mEmailView.setText(email);
                        mPasswordView.setText(password);
                        serverAddressEditText.setText(serverAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(App.app, R.string.qr_code_not_recognized, Toast.LENGTH_SHORT).show();
                    }

                    // The barcode content holds the password, so it is not logged
                    Logger.d(TAG, "Barcode read");
                } else {
                    Logger.d(TAG, "No barcode captured, intent data is null");
                }
            } else {
                Toast.makeText(App.app, R.string.qr_code_not_recognized, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    // </editor-fold>

    // <editor-fold desc="Progress dialog">
    public void showProgressDialog(String message) {
        // The dialog is created once and then reused. If it is already showing, it is dismissed
        // before the new message is set, so only one copy is ever on screen.
        if (loginProgressDialog == null) {
            loginProgressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        }
        if (loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
        loginProgressDialog.setMessage(message);
        loginProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when the fragment is detached or the activity is finishing, because
        // dismissing then could touch a dead window.
        if (loginProgressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
            loginProgressDialog.dismiss();
        }
    }
    // </editor-fold>

    // <editor-fold desc="DNS resolution">
    private void resolveDnsForPasswordReset(final String email) {
        // Runs the lookup on the executor. The Handler is created here, so it is bound to the
        // calling thread's looper and the listener callbacks run back on that thread.
        Logger.d(TAG, "resolveDnsForPasswordReset email=" + email);

        final Handler handler = new Handler();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doResolveDns(handler, email, new PwService.ResolveDnsListener() {
                    @Override
                    public void onDone(String serverAddress, int serverPort) {
                        Logger.d(TAG, "onDone serverAddress=" + serverAddress + " serverPort=" + serverPort);
                        // Unlike resolveDns, the progress dialog is closed on success too, because
                        // no connection follows. The resolved address and port are saved before
                        // the reset dialog reads them from the profile.
                        dismissProgressDialog();

                        App.app.profile.setServerAddress(serverAddress).setServerPort(serverPort).save();

                        new PasswordResetFragment().show(getChildFragmentManager(), PasswordResetFragment.TAG);
                    }

                    @Override
                    public void onDnsResolutionFailed() {
                        Logger.w(TAG, "onDnsResolutionFailed");
                        dismissProgressDialog();

                        showDnsResolutionFailedDialog();
                    }
                });
            }
        });
    }

    /**
     * Login variant of the lookup. On success it saves the resolved address and port to the
     * profile and then connects, so connectPw sees the new values; the progress dialog stays up
     * for the connection.
     */
    private void resolveDns(final String email) {
        Logger.d(TAG, "resolveDns email=" + email);

        final Handler handler = new Handler();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doResolveDns(handler, email, new PwService.ResolveDnsListener() {
                    @Override
                    public void onDone(String serverAddress, int serverPort) {
                        Logger.d(TAG, "onDone serverAddress=" + serverAddress + " serverPort=" + serverPort);
                        App.app.profile.setServerAddress(serverAddress).setServerPort(serverPort).save();

                        createAndConnect();
                    }

                    @Override
                    public void onDnsResolutionFailed() {
                        Logger.w(TAG, "onDnsResolutionFailed");
                        dismissProgressDialog();

                        showDnsResolutionFailedDialog();
                    }
                });
            }
        });
    }

    /**
     * Tries to resolve DNS SRV record
     *
     * @return true if resolution was found with success by SRV record
     */
    private boolean doResolveDns(Handler handler, String emailAddress, final PwService.ResolveDnsListener listener) {

        // Runs on the executor thread and never calls the listener directly. Each outcome is
        // posted through the handler, so the callbacks run on the thread that created it.
        Logger.d(TAG, "doResolveDns emailAddress=" + emailAddress);

        // Takes everything after the first '@'. This needs the caller to have checked the email
        // already, since an address without '@' has no index 1.
        String pwProxiesSrvRecord = "_pwproxy._tcp." + emailAddress.split("@")[1];

        Logger.i(TAG, "looking up dns: query=" + pwProxiesSrvRecord);

        SRVRecord srvRecord = null;


        try {
            Lookup lookup = new Lookup(pwProxiesSrvRecord, Type.SRV);
            // dnsjava's run returns null when the lookup fails or finds nothing, which is reported
            // as a failed resolution.
            Record[] results = lookup.run();

            if (results == null) {
                Logger.w(TAG, "No SRV records found for specified domain");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDnsResolutionFailed();
                    }
                });

                return false;
            }

            // The first record returned is used as is; no sorting by priority or weight is done.
            srvRecord = (SRVRecord) results[0];
        } catch (TextParseException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDnsResolutionFailed();
                }
            });

            return false;
        }

        // DNS gives absolute names with a trailing dot, for example pbx.example.com., and the dot
        // is removed so the profile gets pbx.example.com.
        final String serverAddress = srvRecord.getTarget().toString().replaceFirst("\\.$", "");
        final int serverPort = srvRecord.getPort();

        Logger.i(TAG, "DNS resolved, serverAddress=" + serverAddress + " serverPort=" + serverPort);
        Logger.i(TAG, "serverAddress=" + App.app.profile.getServerAddress());

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDone(serverAddress, serverPort);
            }
        });

        return true;
    }
    // </editor-fold>

    // <editor-fold desc="Server connect">
    private void createAndConnect() {
        // An existing connection is fully disconnected before the new one is made, so the activity
        // never holds two at once; connectPw runs from the disconnect callback.
        if (loginActivity.pwConnection != null) {
            loginActivity.pwConnection.disconnect(new PwConnection.DisconnectListener() {
                @Override
                public void onDone() {
                    connectPw();
                }
            });
        } else {
            connectPw();
        }
    }

    /**
     * Builds a new connection from the address and port saved in the profile and stores it on the
     * activity, replacing any old one. Callbacks run through a Handler made on the current thread.
     * The auth command is sent from onPwConnected, so login only ever runs on an open connection.
     */
    private void connectPw() {
        // Start connecting
        loginActivity.pwConnection = new PwConnection(App.app.profile.getServerAddress(), App.app.profile.getServerPort(), new PwConnection.PwConnectionListener() {
            @Override
            public void onPwInitComplete(List<JsonObject> events) {
            }

            @Override
            public void onPwConnected() {
                Logger.d(TAG, "onPwConnected");

                login();
            }

            @Override
            public void onPwConnectionError(Throwable error) {
                Logger.w(TAG, "onPwConnectionError error=" + error);
                dismissProgressDialog();

                // The progress dialog is closed first, and the check comes after that, so no UI
                // work is done once the fragment has been detached.
                if (!isAdded()) return;

                // ConnectException is a subclass of SocketException, so a refused connection gets
                // a toast and reconnects are cancelled. Other socket or socket-closed errors show
                // nothing and leave reconnecting as is. Any other error shows a dialog and cancels
                // reconnects.
                if (error instanceof PwConnection.SocketClosedException || error instanceof SocketException) {
                    if (error instanceof ConnectException) {
                        showToastOnAppHigherThanServerVersion(error);
                    }
                } else {
                    Utils.showErrorDialog(getContext(), getString(R.string.error), error.getMessage());

                    if (loginActivity != null && loginActivity.pwConnection != null) {
                        loginActivity.pwConnection.cancelReconnect();
                    }
                }
            }

            @Override
            public void onPwDisconnected(boolean manualDisconnect, Throwable error) {
                Logger.w(TAG, "onPwDisconnected manualDisconnect=" + manualDisconnect + " " + error);

                if (!isAdded()) return;

                dismissProgressDialog();
                // Socket-level disconnects close the progress dialog without any message; any
                // other error is shown in a dialog.
                if (!(error instanceof PwConnection.SocketClosedException || error instanceof SocketException)) {
                    Utils.showErrorDialog(getContext(), getString(R.string.error), error.getMessage());
                }
            }
        }, new PwConnection.PwEventListener() {

            @Override
            public void onPwEvent(Object event) {

            }
        }, new Handler());

        loginActivity.pwConnection.connect();
    }

    /**
     * Shows a "connection refused" toast and stops further reconnect attempts. It does nothing if
     * the activity or the connection is already gone.
     */
    private void showToastOnAppHigherThanServerVersion(Throwable error) {
        if (loginActivity == null || loginActivity.pwConnection == null) return;

        String errorMessage = getString(R.string.connection_refused);

        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        loginActivity.pwConnection.cancelReconnect();
    }

    /**
     * Builds the auth command from the profile's credentials and fixed client fields, including
     * build number 193 and edition 8, then sends it on the current connection. The reply arrives
     * in onCompleted or onError.
     */
    private void login() {
        Logger.d(TAG, "login");

        PwCommandBody body = new PwCommandBody("auth");
        body.getAction().addProperty("email", App.app.profile.getEmail());
        body.getAction().addProperty("password", App.app.profile.getPassword());
        body.getAction().addProperty("client_type", "glocom_android");
        body.getAction().addProperty("client_name", Utils.getUserAgentName());
        body.getAction().addProperty("client_build_number", 193);
        body.getAction().addProperty("internal_version", "5.0");
        body.getAction().addProperty("edition", 8);

        // The connection can be cleared between connecting and this point; in that case the
        // command is dropped.
        if (loginActivity.pwConnection == null) return;

        loginActivity.pwConnection.preparePwCommand(body, LoginResponse.class).enqueue(new PwCommand.Callback<LoginResponse>() {
            @Override
            public void onCompleted(LoginResponse response) {
                Logger.d(TAG, "ACTION_AUTH call.enqueue onCompleted: " + response);

                if (!isAdded()) return;

                dismissProgressDialog();
                if (response.isSuccessful()) {
                    Logger.d(TAG, "Login successful");
                    // On success the server's extension, secret, versions and tenant code are
                    // saved, and the profile is marked completed and logged in. The login activity
                    // is then finished and MainActivity started.
                    App.app.profile.setExtension(response.getExtension()).setSecret(response.getSecret()).setPBXVersion(response.getPbxwareVersion()).setProtocolVersion(String.valueOf(response.getProtocolVersion())).setTenantCode(response.getTenantCode()).setCompleted(true).setLoggedOut(false).save();
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                } else {
                    // Server error codes returned for the auth command
                    switch (response.getErrorCode()) {
                        case PwApi.Errors.CONNECTION_FAILED:
                            Toast.makeText(getActivity(), getString(R.string.toast_login_failed, response.getErrorMessage()), Toast.LENGTH_SHORT).show();
                            break;
                        case PwApi.Errors.AUTH_FAILED:
                            showAuthenticationFailedDialog(response.getErrorMessage());
                            break;
                        // Only logged: the progress dialog is already closed and nothing else
                        // happens, so the user has to try again.
                        case PwApi.Errors.ALREADY_LOGGED_IN:
                            Logger.w(TAG, "waiting for login timeout to expire to try again...");
                            break;
                        case PwApi.Errors.INCOMPATIBLE_VERSIONS:
                        case PwApi.Errors.VERSION_NOT_COMPATIBLE:
                            ModuleActivity.showIncompatibleVersionsDialog(getActivity(), response.getErrorMessage());
                            break;
                        case PwApi.Errors.FIRST_LOGIN:
                            // The server asks for a new password on first login, so the login
                            // screen is replaced in the activity's content container.
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.activity_login_content, new NewPasswordFragment()).commit();
                            break;
                        default:
                            ModuleActivity.showPwConnectionErrorDialog(getActivity(), response.getErrorMessage());
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "ACTION_AUTH call.enqueue onError " + error);

                if (!isAdded()) return;

                dismissProgressDialog();
                Utils.showErrorDialog(getContext(), getString(R.string.error), error.getMessage());
            }
        });
    }

    /**
     * Non-cancelable dialog showing the server's message; the OK button only closes it.
     */
    public void showAuthenticationFailedDialog(String errorMessage) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialog).setTitle(getString(R.string.couldnt_connect_to_server)).setCancelable(false).setMessage(errorMessage)
                .setNeutralButton(R.string.ok, null).show();
    }
    // </editor-fold>

    // <editor-fold desc="Permissions">
    private void requestPermissions() {
        // If the user denied the camera before, a rationale dialog is shown first and its OK
        // button makes the request. Otherwise the request goes out at once, using request code 102
        // in both cases.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            showPermissionRationale(getString(R.string.rationale_camera_, getString(R.string.app_name)));
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 102);
        }
    }

    private void showPermissionRationale(String message) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialog).setTitle(R.string.permission_needed).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 102);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The scanner starts only when the first result for request code 102 is a grant. A denial, or
     * an empty result from a cancelled request, leaves the screen as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d(TAG, "onRequestPermissionsResult");

        switch (requestCode) {
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchBarcodeCaptureActivity();
                }
                break;
        }
    }
    // </editor-fold>
}
