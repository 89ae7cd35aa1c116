/*
 * Covers the FCM path. Pushes are built the way the PBX seals them: a fresh AES-256-GCM key is
 * wrapped with RSA-OAEP under the device public key that the profile holds, and the message is
 * handed straight to MyFirebaseMessagingService. One test sends the app to the background so
 * events stop, rings a call, and expects a call push to start PwService and switch events back on.
 * Another expects a push sealed for a foreign key to start nothing, and a third checks the token
 * registration and update requests. Requests are counted by matching substrings of the PBX log
 * lines sent for extension 1001.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvavan.glocomgo.fcm.MyFirebaseMessagingService;
import com.zenvavan.glocomgo.pw.PwService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/** J37: a push sealed for the device's key wakes the app for a call; new push tokens reach the PBX. */
public class PushTest extends PhoneTest {

    /** What the PBX sends through FCM: an AES key sealed with the device's public key, and the sealed JSON. */
    private static RemoteMessage push(String json) throws Exception {
        // The profile keeps the public key as Base64 of an X.509 encoding, which KeyFactory turns
        // back into an RSA key.
        return push(json, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(App.app.profile.getPublicKey()))));
    }

    private static RemoteMessage push(String json, PublicKey device) throws Exception {
        // A 32-byte key means AES-256; the 12-byte IV is the usual GCM nonce size, and both are
        // fresh for every push.
        byte[] aesKey = new byte[32];
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(aesKey);
        new SecureRandom().nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The OAEP parameters are spelled out so both the digest and MGF1 use SHA-256; the device
        // must unwrap with the same ones.
        rsa.init(Cipher.ENCRYPT_MODE, device, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag makes the sealed output 16 bytes longer than the JSON.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // data is the IV followed by ciphertext and tag: a 40-byte JSON gives 12 + 40 + 16 = 68
        // bytes.
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        return new RemoteMessage.Builder("pbx@fcm.example")
                .addData("key", Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)))
                .addData("data", Base64.getEncoder().encodeToString(data))
                .build();
    }

    /** Requests the PBX stand-in received with all these parts. */
    private long requests(String... parts) {
        synchronized (pbxLog) {
            // Only lines sent for 1001 that contain every part are counted; with no parts allMatch
            // is true and every 1001 line counts.
            return pbxLog.stream().filter(l -> l.contains("1001 -> ") && Arrays.stream(parts).allMatch(l::contains)).count();
        }
    }

    @Test
    public void aCallPushStartsTheServiceAndResumesEvents() throws Exception {
        signIn(EMAIL, PASSWORD);
        waitFor("the device keys", () -> !TextUtils.isEmpty(App.app.profile.getPublicKey()));
        waitFor("SIP registered", () -> App.app.connectionStatus.isSipConnected());
        // Pausing and stopping every open screen puts the app in the background, which is what
        // makes it send start 0 for events.
        for (ActivityController<?> c : activities) {
            c.pause().stop();
        }
        waitFor("events stopped", () -> requests("cmd_start_stop_events", "\"start\":0") > 0);
        // This baseline lets the later wait prove a new start 1 came after the push, not before
        // it.
        long resumed = requests("cmd_start_stop_events", "\"start\":1");

        pbx("ring 2001 1001");
        waitFor("the incoming call", () -> !App.app.callsManager.getIncomingCallIds().isEmpty());
        // Clearing first means the next started service can only come from the push.
        shadowOf(App.app).clearStartedServices();
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onMessageReceived(push("{\"what\":\"call\",\"from\":\"Jonas Keller <2001>\"}"));
        Intent start = shadowOf(App.app).getNextStartedService();
        assertEquals(PwService.class.getName(), start.getComponent().getClassName());
        waitFor("events resumed", () -> requests("cmd_start_stop_events", "\"start\":1") > resumed);
        pbx("hangup 2001");
    }

    @Test
    public void newTokensAreRegisteredThenUpdated() {
        signIn(EMAIL, PASSWORD);
        waitFor("the device keys", () -> !TextUtils.isEmpty(App.app.profile.getPublicKey()));
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onNewToken("token-one");
        // Characters 60 to 100 of the Base64 key are enough to show the registration carries this
        // device's key; the key must be at least 100 characters long.
        String key = App.app.profile.getPublicKey().substring(60, 100);
        waitFor("the token registered", () -> requests("cmd_register_token", "token-one", key) > 0);
        fcm.onNewToken("token-two");
        waitFor("the token updated", () -> requests("cmd_update_token", "\"old_token\":\"token-one\"", "\"new_token\":\"token-two\"") > 0);
    }

    @Test
    public void aPushSealedForAnotherKeyIsIgnored() throws Exception {
        signIn(EMAIL, PASSWORD);
        waitFor("the device keys", () -> !TextUtils.isEmpty(App.app.profile.getPublicKey()));
        shadowOf(App.app).clearStartedServices();
        // A fresh 2048-bit pair has nothing to do with the device key, so the wrapped AES key
        // cannot be opened and the push must start no service.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                push("{\"what\":\"call\",\"from\":\"2001\"}", generator.generateKeyPair().getPublic()));
        assertNull(shadowOf(App.app).getNextStartedService());
    }
}
