/*
 * Drives the login screen through its less common paths against the test server: a rejected
 * password, an incompatible client, finding the server from the e-mail's domain, a QR code that
 * fills the form, a forced new password and password reset. Each test starts at MainActivity,
 * follows it to LoginActivity, types into the email, password and server fields, presses a button
 * and then polls with waitFor until a dialog, a form or the main screen shows. Paths that succeed
 * follow the started MainActivity and check the shared App.app.profile. Paths that fail check that
 * the profile stays incomplete. The scan and requestReset helpers play the host's side of the
 * camera screen and the reset dialog.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.ui.setup.QrCodeReaderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2-J6: the login screen's other ways: wrong password, DNS SRV, QR code, forced new password, password reset. */
public class LoginTest extends AppTest {

    /**
     * Starts MainActivity with an empty intent and requires the activity it goes on to start to be
     * LoginActivity, which follow returns.
     */
    private LoginActivity loginScreen() {
        return follow(launch(MainActivity.class, new Intent()), LoginActivity.class);
    }

    /**
     * Sets all three fields every time, so an empty string clears what an earlier step left; the
     * DNS test passes "" for the server this way.
     */
    private static void fill(LoginActivity login, String email, String password, String server) {
        type(login, R.id.fragment_login_email, email);
        type(login, R.id.fragment_login_password, password);
        type(login, R.id.fragment_login_serverAddress, server);
    }

    /**
     * Reads a field's current text, to check what a scan or a recreated screen put there.
     */
    private static String field(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    private MainActivity mainScreenFrom(LoginActivity login) {
        // Follow needs a started activity to be there already, so this polls until the login
        // screen has started one.
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, MainActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheAuthFailedDialog() {
        LoginActivity login = loginScreen();
        fill(login, EMAIL, "Harbor-2023", SERVER);
        click(login, R.id.fragment_login_done);
        // Waiting on the server's message first makes sure the dialog exists before its
        // couldn't-connect text is asserted.
        waitFor("the auth-failed dialog", () -> dialogText().contains("Authentication failed"));
        assertTrue(dialogText().contains(login.getString(R.string.couldnt_connect_to_server)));
        // A failed sign-in must not leave a completed profile behind.
        assertFalse(App.app.profile.isCompleted());
    }

    @Test
    public void incompatibleVersionShowsItsDialogAndStaysSignedOut() {
        LoginActivity login = loginScreen();
        // This account is one the test server answers with an incompatible-version error.
        fill(login, "old.client@nordhaven.example", "Version-1", SERVER);
        click(login, R.id.fragment_login_done);
        waitFor("the incompatible-version dialog", () -> dialogText().contains("Your version of software is not compatible"));
        assertTrue(dialogText().contains(login.getString(R.string.dialog_title_login_error)));
        assertFalse(App.app.profile.isCompleted());
    }

    @Test
    public void findsTheServerByDnsSrvAndAnUnknownDomainShowsTheDnsDialog() {
        LoginActivity login = loginScreen();
        // With the server left empty the app has to look it up from the e-mail's domain; this
        // domain has no record, so the DNS-failed dialog must follow.
        fill(login, "mira.holt@elsewhere.example", PASSWORD, "");
        click(login, R.id.fragment_login_done);
        waitFor("the DNS-failed dialog", () -> dialogText().contains(login.getString(R.string.dns_resoultion_failed)));
        // Confirming the dialog must reveal the server address field, so the user can type it by
        // hand.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.findViewById(R.id.fragment_login_serverAddress_wrapper).isShown());

        // The known domain, still with no server typed, so the address and port checked below can
        // only come from the lookup.
        fill(login, EMAIL, PASSWORD, "");
        click(login, R.id.fragment_login_done);
        mainScreenFrom(login);
        assertEquals(SERVER, App.app.profile.getServerAddress());
        assertEquals(10005, App.app.profile.getServerPort());
        // Also waits for pwService to finish connecting, so the test does not end with the service
        // still starting.
        waitFor("init", () -> App.app.pwService != null && App.app.pwService.isPwConnectionEstablished());
    }

    /** The host's part of a scan: the camera screen the app asked for decodes a text, its result goes back. */
    private void scan(LoginActivity login, String text) {
        // The scan button must start the reader for a result; the request is taken from the shadow
        // so the same intent can launch it and later carry its answer back.
        click(login, R.id.fragment_login_scan_qr_code);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        QrCodeReaderActivity reader = launch(QrCodeReaderActivity.class, request.intent);
        ((QRCodeReaderView) reader.findViewById(R.id.qr_decoder_view)).onDecoded(text);
        // Any decoded text must finish the reader, whether or not it is a login code.
        assertTrue(reader.isFinishing());
        // The reader's result code and intent are delivered to the login screen, and idle lets the
        // screen apply them before the caller checks.
        shadowOf(login).receiveResult(request.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        idle(50);
    }

    @Test
    public void qrCodeFillsTheFieldsAndOtherTextGivesAToast() {
        LoginActivity login = loginScreen();
        // The emulated device is given a camera and the CAMERA permission before the scan button
        // is pressed.
        shadowOf(App.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(App.app).grantPermissions(Manifest.permission.CAMERA);
        // A login code is a JSON object with email, password and server keys; each value must land
        // in its field.
        scan(login, "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\",\"server\":\"" + SERVER + "\"}");
        assertEquals(EMAIL, field(login, R.id.fragment_login_email));
        assertEquals(PASSWORD, field(login, R.id.fragment_login_password));
        assertEquals(SERVER, field(login, R.id.fragment_login_serverAddress));

        // Any other text gives the not-recognized toast, and the fields keep what the earlier scan
        // put there.
        scan(login, "https://www.nordhaven.example/");
        assertEquals(login.getString(R.string.qr_code_not_recognized), ShadowToast.getTextOfLatestToast());
        assertEquals(EMAIL, field(login, R.id.fragment_login_email));
    }

    @Test
    public void firstLoginMustSetAStrongNewPassword() {
        LoginActivity login = loginScreen();
        // The test server makes this account set a new password before the first sign-in can
        // finish.
        fill(login, "lena.vogt@nordhaven.example", "Start-1010", SERVER);
        click(login, R.id.fragment_login_done);
        waitFor("the new-password form", () -> login.findViewById(R.id.fragment_new_password) != null);

        // "tide2025" has no uppercase letter, so the field gets the uppercase strength error, and
        // the dialog shown with it is then dismissed.
        type(login, R.id.fragment_new_password, "tide2025");
        type(login, R.id.fragment_retype_password, "tide2025");
        click(login, R.id.fragment_new_password_done);
        assertTrue(((EditText) login.findViewById(R.id.fragment_new_password)).getError().toString()
                .contains(login.getString(R.string.password_strength_error_uppercase)));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // the criteria asked for again show the password as it is now
        type(login, R.id.fragment_new_password, "Tide-2025");
        click(login, R.id.pwd_strength_info);
        // Once the typed text has an uppercase letter, the criteria dialog's uppercase row must be
        // drawn in grey_black_1000.
        assertEquals(login.getColor(R.color.grey_black_1000),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_uppercase)).getCurrentTextColor());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Both fields are typed again before submitting, because the retyped password must match.
        type(login, R.id.fragment_new_password, "Tide-2025");
        type(login, R.id.fragment_retype_password, "Tide-2025");
        click(login, R.id.fragment_new_password_done);
        mainScreenFrom(login);
        // After the change the profile must hold extension "1010", the new password and a
        // completed state, and the server log must show the new_password that was sent.
        assertEquals("1010", App.app.profile.getExtension());
        assertEquals("Tide-2025", App.app.profile.getPassword());
        assertTrue(App.app.profile.isCompleted());
        waitForPbx("\"new_password\":\"Tide-2025\"");
    }

    private void requestReset(LoginActivity login, String email) {
        // Only the e-mail matters for a reset, so the password is left empty.
        fill(login, email, "", SERVER);
        click(login, R.id.fragment_login_forgotPasswordBtn);
        // Idle lets the reset dialog appear before its button is looked up on the latest dialog.
        idle(100);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.fragment_password_reset_btn).performClick();
    }

    @Test
    public void passwordResetSendsALinkOrSaysTheAddressIsUnknown() {
        LoginActivity login = loginScreen();
        requestReset(login, EMAIL);
        waitFor("the link-sent dialog", () -> dialogText().contains(login.getString(R.string.dialog_title_password_reset_link_sent)));
        // The neutral button closes each answer dialog, so the next request starts from a bare
        // login screen.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);

        requestReset(login, "nobody@nordhaven.example");
        waitFor("the not-found dialog", () -> dialogText().contains(login.getString(R.string.dialog_message_password_reset_not_found)));
        dialogButton(DialogInterface.BUTTON_NEUTRAL);

        // the phone is turned while the request is out: the answer finds that screen gone, the new one keeps what was typed
        requestReset(login, EMAIL);
        type(login, R.id.fragment_login_password, "Harbor");
        LoginActivity turned = recreate(login);
        // A count of 3 means this third request has reached the server. pbxLog is copied first so
        // the stream does not walk a list that is still being added to.
        waitFor("the request", () -> new java.util.ArrayList<>(pbxLog).stream().filter(l -> l.contains("/password-recovery")).count() == 3);
        // Gives the answer time to arrive at the screen that is gone, before the new screen's
        // field is checked.
        idle(500);
        assertEquals("Harbor", field(turned, R.id.fragment_login_password));
    }
}
