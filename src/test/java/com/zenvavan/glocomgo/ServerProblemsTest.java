/*
 * Covers the dialogs shown when a login with the stored credentials is refused after sign-in. Each
 * test first signs in normally. It then either changes the server password or rewrites the saved
 * profile to an account the PBX refuses in a set way. After that it polls, letting time pass,
 * until the expected dialog text shows, and checks what each dialog button does to the profile,
 * the activity and the prefs.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;

/**
 * J7: problems the server reports after sign-in, when the service logs in again with the stored
 * credentials (the PBX stand-in drops the link on "passwd", the service reconnects 3 s later).
 */
public class ServerProblemsTest extends AppTest {

    /** Drops the link and lets the service's reconnect timer run until the given dialog text shows. */
    private void reconnectUntil(String text) throws Exception {
        // The normal password stays valid on the server, so only the rewritten profile decides how
        // the next login fails.
        pbx("passwd " + EMAIL + " " + PASSWORD);
        waitFor("a dialog with " + text, () -> {
            // Each poll lets 200 ms pass first, so a 3 s reconnect delay is crossed after about 15
            // polls.
            later(200);
            return dialogText().contains(text);
        });
    }

    /** The stored profile now holds credentials the server refuses in the given way. */
    private MainActivity signedInAs(String email, String password) {
        MainActivity main = signIn(EMAIL, PASSWORD);
        closeFinished();
        // save() is needed so the service's next login reads these credentials rather than the
        // ones used to sign in.
        App.app.profile.setEmail(email).setPassword(password).save();
        return main;
    }

    @Test
    public void changedPasswordShowsAuthFailedAndChangeCredentialsOpensLogin() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        closeFinished();
        // The finally block restores the server password, since the PBX keeps it for the tests
        // after this one.
        try {
            pbx("passwd " + EMAIL + " Quay-2025");
            waitFor("the auth-failed dialog", () -> {
                later(200);
                return dialogText().contains(main.getString(R.string.change_credentials));
            });
            assertTrue(dialogText().contains("Authentication failed"));
            // The positive button is the change-credentials action: it logs the profile out and
            // starts the login screen.
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(App.app.profile.isLoggedOut());
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            pbx("passwd " + EMAIL + " " + PASSWORD);
        }
    }

    @Test
    public void editionNotAllowedQuits() throws Exception {
        MainActivity main = signedInAs("edition.test@nordhaven.example", "Edition-1");
        reconnectUntil("This edition is not allowed on this server");
        // The neutral button quits: it sets the appQuit pref and finishes the main screen.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(App.app.prefs.getBoolean("appQuit", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void incompatibleVersionSignsOut() throws Exception {
        MainActivity main = signedInAs("old.client@nordhaven.example", "Version-1");
        reconnectUntil("Your version of software is not compatible");
        // Here the neutral button signs out instead and starts the login screen.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(App.app.profile.isLoggedOut());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void maxConnectionsShowsItsDialogWithTheServerMessage() throws Exception {
        MainActivity main = signedInAs("full.license@nordhaven.example", "License-1");
        reconnectUntil("License permits only 5 connections");
        // The dialog is given time to settle before its title is checked for the generic
        // login-error text.
        idle(200);
        assertTrue(dialogText().contains(main.getString(R.string.login_error)));
    }
}
