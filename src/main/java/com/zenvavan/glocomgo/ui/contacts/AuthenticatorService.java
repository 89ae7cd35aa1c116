/*
 * The system binds to this service to reach the Authenticator. onCreate builds the authenticator
 * before any onBind, and every bind returns the same binder.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the contacts account's Authenticator to the system's AccountManager.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
