/*
 * Covers sign-in through the shared signIn helper and what follows it: the profile is completed
 * with extension 1001, a relaunch of MainActivity opens the phone tab without redirecting, and a
 * later init asks for the extensions with the stored checksum and keeps the directory it already
 * holds.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.PhoneMainFragment;

import org.junit.Test;

/** J1, J2: start from the launcher, sign in by server address, main screen with extensions; init on reconnect. */
public class SignInTest extends AppTest {

    @Test
    public void signsInByAddressAndLoadsTheDirectory() {
        MainActivity main = signIn(EMAIL, PASSWORD);
        assertTrue(App.app.profile.isCompleted());
        assertEquals("1001", App.app.profile.getExtension());
        // The extensions map fills after sign-in returns, so the test waits for it; more than five
        // entries shows the directory arrived.
        waitFor("extensions", () -> App.app.extensions != null && App.app.extensions.size() > 5);
    }

    @Test
    public void aSignedInUserStartsOnThePhoneTab() {
        signIn(EMAIL, PASSWORD);
        closeFinished();
        MainActivity again = launch(MainActivity.class, new Intent());
        // Drains every started intent; any intent that names a component would be a redirect to
        // another screen, such as login.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.activity_main_content) instanceof PhoneMainFragment);
        // The bottom navigation view is the first child of bottom_nav_wrapper, and it holds one
        // menu item per footer item of navSettings.
        assertEquals(App.app.navSettings.getFooterNavItems().size(),
                ((com.google.android.material.bottomnavigation.BottomNavigationView)
                        ((android.view.ViewGroup) again.findViewById(R.id.bottom_nav_wrapper)).getChildAt(0)).getMenu().size());
    }

    @Test
    public void initOnReconnectKeepsTheDirectoryWhenItsChecksumIsUnchanged() throws Exception {
        signIn(EMAIL, PASSWORD);
        closeFinished();
        waitFor("extensions", () -> App.app.extensions.size() > 5);
        String checksum = App.app.profile.getExtensionsPWChecksum();
        // A non-empty checksum makes the request matched below prove that this value was sent.
        assertTrue(checksum.length() > 0);
        pbx("passwd " + EMAIL + " " + PASSWORD);
        waitFor("the second init", () -> {
            later(200);
            synchronized (pbxLog) {
                // The exact JSON text the client sends for the extensions, carrying the checksum
                // read before the second init.
                return pbxLog.stream().anyMatch(l -> l.contains("{\"action\":\"extensions\",\"checksum\":\"" + checksum + "\"}"));
            }
        });
        waitFor("init", () -> App.app.pwService.isPwConnectionEstablished());
        idle(200);
        // Extension 2001 is still present after the second init, so the unchanged checksum kept
        // the loaded directory.
        assertTrue(App.app.extensions.size() > 5 && App.app.extensions.containsKey("2001"));
    }
}
