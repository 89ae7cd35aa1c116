/*
 * addAccount creates the fixed account directly with no password, marks it syncable for the
 * contacts authority with automatic sync, and asks for an immediate manual sync before returning
 * the account's name and type. The other operations have no credentials to act on. Token, edit and
 * update calls throw UnsupportedOperationException, confirmCredentials returns null, and
 * hasFeatures reports that no feature is present.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.zenvavan.glocomgo.utils.Logger;

/**
 * The contacts account has no credentials: adding it creates it at once and turns on contacts
 * sync for it, so SyncAdapter adds the app's rows.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "Authenticator";
    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // The name and type are always the same, whatever accountType is passed in, so every add
        // refers to the same single account.
        Account account = new Account(AccountGeneral.ACCOUNT_NAME, AccountGeneral.ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account already exists. Sync is still set up
        // and requested either way.
        boolean added = AccountManager.get(context).addAccountExplicitly(account, null, null);
        Logger.d(TAG, "addAccount added=" + added);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        Bundle extras = new Bundle();
        // The manual and expedited flags make the sync run now instead of waiting for the
        // scheduler.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);

        Bundle result = new Bundle();
        // Returning the name and type tells AccountManager that the account was added with no
        // further screens.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type is used as its own label.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature is reported as unsupported.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
