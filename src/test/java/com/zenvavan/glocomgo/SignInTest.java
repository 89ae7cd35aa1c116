package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvavan.glocomgo.ui.main.MainActivity;

import org.junit.Test;

/** J1, J2: start from the launcher, sign in by server address, main screen with extensions. */
public class SignInTest extends AppTest {

    @Test
    public void signsInByAddressAndLoadsTheDirectory() {
        MainActivity main = signIn(EMAIL, PASSWORD);
        assertTrue(App.app.profile.isCompleted());
        assertEquals("1001", App.app.profile.getExtension());
        waitFor("extensions", () -> App.app.extensions != null && App.app.extensions.size() > 5);
    }
}
