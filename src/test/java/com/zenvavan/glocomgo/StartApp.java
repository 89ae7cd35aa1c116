/*
 * Runs the app end to end and records it rather than checking it: it launches MainActivity,
 * follows it to LoginActivity, fills in email, password and server, and submits. If no activity
 * starts and a dialog other than the progress dialog shows text, it saves the refused login and
 * stops. Otherwise it follows to MainActivity, waits for init and SIP registration, then saves
 * each of the five tabs and the open drawer. save numbers each capture through shot and prints the
 * visible texts, while png draws a view onto a white bitmap and writes it under target/screens.
 */
package com.zenvavan.glocomgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The README's Start command (not part of the test run: no "Test" in its name). Starts the PBX
 * stand-in, runs the app from its launcher on Wi-Fi, signs in with -Demail, -Dpassword and -Dserver (empty
 * server: found by DNS SRV), waits for the SIP registration and saves each screen as
 * target/screens/NN-name.png with its texts printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends PhoneTest {

    /**
     * Count of captures so far; save increments it before use, so the first file is 01 and the
     * files sort in the order they were taken.
     */
    private int shot;
    /**
     * Kept in a field so that save can mask it in the printout; start sets it before the first
     * save.
     */
    private String password;

    @Test
    public void start() throws IOException {
        // Each system property falls back to the value inherited from PhoneTest when it is not
        // set.
        String email = System.getProperty("email", EMAIL);
        password = System.getProperty("password", PASSWORD);
        String server = System.getProperty("server", SERVER);

        MainActivity first = launch(MainActivity.class, new Intent());
        LoginActivity login = follow(first, LoginActivity.class);
        type(login, R.id.fragment_login_email, email);
        type(login, R.id.fragment_login_password, password);
        type(login, R.id.fragment_login_serverAddress, server);
        save(login, "login");
        click(login, R.id.fragment_login_done);
        // A ProgressDialog with text shows only that the login is still running, so it must not
        // end the wait; a started activity means the sign-in was accepted.
        waitFor("the main screen or a dialog", () -> shadowOf(login).peekNextStartedActivity() != null
                || (dialogText().length() > 0 && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)));
        // peek leaves the intent queued, so follow below can still take it.
        if (shadowOf(login).peekNextStartedActivity() == null) {
            save(login, "login-refused");
            return;
        }
        MainActivity main = follow(login, MainActivity.class);
        waitFor("init", () -> App.app.pwService != null && App.app.pwService.isPwConnectionEstablished());
        waitFor("SIP registration", () -> App.app.connectionStatus.isSipConnected());
        idle(1000);
        // tab takes the index, so this order must match the bottom navigation; index 3 is
        // voicemail, as VoicemailTest also uses.
        String[] names = {"phone", "directory", "conferences", "voicemail", "dashboard"};
        for (int id = 0; id < names.length; id++) {
            tab(main, id);
            idle(500);
            save(main, names[id]);
        }
        ((DrawerLayout) main.findViewById(R.id.activity_modules_drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, so after this short wait it is fully open when
        // drawn.
        later(100);
        save(main, "drawer");
    }

    /** Saves the activity's window and, over it, a dialog that shows; prints their texts. */
    private void save(Activity activity, String name) throws IOException {
        // %02d pads the counter to two digits, so the first capture of "login" becomes 01-login.
        String file = String.format("%02d-%s", ++shot, name);
        System.out.println("=== " + file + " (" + activity.getClass().getSimpleName() + ") ===");
        // the password field shows dots, and so does the printout
        System.out.print(texts(activity.getWindow().getDecorView()).replace(password, "*".repeat(password.length())));
        png(activity.getWindow().getDecorView(), file);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that has already been dismissed, so only one still
        // showing is printed and saved.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            System.out.print(texts(dialog.getWindow().getDecorView()));
            png(dialog.getWindow().getDecorView(), file + "-dialog");
        }
    }

    private static void png(View view, String name) throws IOException {
        // A view that has not been laid out has a width or height of 0, and createBitmap throws
        // for sizes below 1, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent; the white fill gives the areas the view leaves
        // unpainted a background in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
