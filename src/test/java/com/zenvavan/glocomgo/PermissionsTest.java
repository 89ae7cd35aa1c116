/*
 * Checks the permission request MainActivity makes after sign-in, and that only the contacts
 * answers decide whether a sync account is requested. answer() checks the request, then feeds
 * chosen grants back through onRequestPermissionsResult. In the granted case the test then does
 * the system's part: it resolves the authenticator service in the manifest, binds it and calls
 * addAccount over its binder through reflection. After that exactly one account of the declared
 * type must exist with contacts sync on. accountRequests reads Robolectric's private record of
 * addAccount calls to count the requests.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.zenvavan.glocomgo.ui.contacts.AuthenticatorService;
import com.zenvavan.glocomgo.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAccountManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

/** J13: the first-run permission request and the contacts sync account it leads to. */
public class PermissionsTest extends AppTest {

    /**
     * The order the app must ask in; answer's grants line up with it by index, so index 2 is
     * READ_PHONE_NUMBERS and index 3 WRITE_CONTACTS.
     */
    private static final String[] ASKED = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};

    /** The account type the manifest's authenticator declares (res/xml/authenticator.xml). */
    private static String declaredAccountType() throws Exception {
        XmlResourceParser xml = App.app.getResources().getXml(R.xml.authenticator);
        // Skips the start of the document and anything else before the first start tag, the root
        // element whose attribute is read in the android namespace.
        while (xml.next() != XmlResourceParser.START_TAG) {
            // skip to the element
        }
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
    }

    /** How many accounts the app asked the AccountManager to add (Robolectric's record of addAccount calls). */
    private static int accountRequests() throws Exception {
        // Reads a private shadow field by name, so this count depends on that field existing under
        // this name.
        Field requests = ShadowAccountManager.class.getDeclaredField("addAccountOptionsList");
        requests.setAccessible(true);
        return ((List<?>) requests.get(shadowOf(AccountManager.get(App.app)))).size();
    }

    /** The host's part: it asks the user, then hands the answers back to the activity. */
    private static void answer(MainActivity main, int... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The test requires request code 99 and exactly the permissions in ASKED, in that order.
        assertEquals(99, request.requestCode);
        assertArrayEquals(ASKED, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        idle(50);
    }

    @Test
    public void grantingContactsAddsTheSyncAccountThroughTheAuthenticator() throws Exception {
        String type = declaredAccountType();
        AccountManager accounts = AccountManager.get(App.app);
        // Gives the shadow an authenticator for the declared type before sign-in, so the app's
        // addAccount for it has one to go to.
        shadowOf(accounts).addAuthenticator(type);
        MainActivity main = signIn(EMAIL, PASSWORD);
        int granted = PackageManager.PERMISSION_GRANTED;
        // The user refuses only the phone numbers: the account depends on the contacts answer alone.
        answer(main, granted, granted, PackageManager.PERMISSION_DENIED, granted, granted);
        // Exactly one addAccount request, although READ_PHONE_NUMBERS was refused.
        assertEquals(1, accountRequests());

        // As the system does for that request: it binds the service declared for the type and asks its authenticator.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(App.app.getPackageName());
        // The authenticator intent, limited to this package, must resolve to AuthenticatorService.
        List<ResolveInfo> services = App.app.getPackageManager().queryIntentServices(bind, 0);
        assertEquals(AuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
        IBinder binder = Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind);
        // The authenticator binder checks that its caller holds ACCOUNT_MANAGER, so the test
        // grants it before calling.
        shadowOf(App.app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Class<?> responseType = Class.forName("android.accounts.IAccountAuthenticatorResponse");
        // Every method of this response proxy returns null; the outcome is read from
        // AccountManager instead.
        Object response = Proxy.newProxyInstance(responseType.getClassLoader(), new Class<?>[]{responseType}, (p, m, a) -> null);
        // IAccountAuthenticator is not public API, so its Stub.asInterface and addAccount are
        // reached by reflection.
        Object authenticator = Class.forName("android.accounts.IAccountAuthenticator$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        authenticator.getClass().getMethod("addAccount", responseType, String.class, String.class, String[].class, Bundle.class)
                .invoke(authenticator, response, type, "Full access", null, null);

        Account[] added = accounts.getAccountsByType(type);
        assertEquals(1, added.length);
        // The added account must have automatic sync on for the contacts authority.
        assertTrue(ContentResolver.getSyncAutomatically(added[0], ContactsContract.AUTHORITY));
    }

    @Test
    public void deniedContactsAddsNoAccount() throws Exception {
        shadowOf(AccountManager.get(App.app)).addAuthenticator(declaredAccountType());
        MainActivity main = signIn(EMAIL, PASSWORD);
        int granted = PackageManager.PERMISSION_GRANTED;
        answer(main, granted, granted, granted, PackageManager.PERMISSION_DENIED, granted);
        // Gives the app time to make any request; with WRITE_CONTACTS refused there must be none.
        idle(200);
        assertEquals(0, accountRequests());
    }
}
