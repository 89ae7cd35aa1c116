/*
 * Creates the device's RSA key pair, persists the private half, restores it later and uses it to
 * open hybrid-encrypted push payloads. generateKeys must have finished once before loadPrivateKey
 * can return a key. decryptPayload then takes that key together with a push's key and data fields.
 * The OAEP settings here must match the ones the sender encrypted with, or the RSA step fails.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.zenvavan.glocomgo.pw.model.Profile;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device key pair for push payloads. The public key goes to the PBX (cmd_register_token) as
 * base64 X.509 DER; a push then carries
 *   key  = base64 of a random AES-256 key encrypted with that public key (RSA-OAEP, SHA-256, MGF1-SHA-256)
 *   data = base64 of a 12-byte IV followed by the AES-GCM (128-bit tag) ciphertext of the JSON.
 * The private key is kept (PKCS#8, base64) in the profile preferences so pushes can be opened
 * after a restart.
 */
public class KeysHelper {

    private static final String TAG = KeysHelper.class.getSimpleName();
    private static final String KEY_PRIVATE_KEY = "privateKey";
    /**
     * Passed explicitly to init so both the OAEP digest and the MGF1 digest are SHA-256 rather
     * than whatever the provider defaults to.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    /**
     * Called on the main thread, exactly one method per generateKeys call.
     */
    public interface GenerateKeysListener {
        void onKeysGenerated(String encodedPublicKey, PrivateKey privateKey);

        void onErrorGeneratingKeys(Throwable e);
    }

    /**
     * Makes a 2048-bit RSA pair on a background thread, stores the private key and reports on the
     * main thread.
     */
    public static void generateKeys(Context context, final GenerateKeysListener listener) {
        // Obtained on the calling thread; the worker thread only uses its editor.
        final SharedPreferences prefs = context.getSharedPreferences(Profile.PREFS_FILE, Context.MODE_PRIVATE);
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    final KeyPair keyPair = generator.generateKeyPair();
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // a loadPrivateKey in the same process already sees the key.
                    prefs.edit().putString(KEY_PRIVATE_KEY,
                            Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP)).apply();
                    // NO_WRAP keeps the base64 text on a single line.
                    final String publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onKeysGenerated(publicKey, keyPair.getPrivate());
                        }
                    });
                } catch (final Exception e) {
                    // Covers key generation and the preferences write alike; the exception is
                    // handed to the listener unchanged.
                    Logger.e(TAG, "generateKeys failed: " + e);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onErrorGeneratingKeys(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The stored private key, or null when none was generated yet.
     */
    public static PrivateKey loadPrivateKey(Context context) {
        // Same preferences file and key name that generateKeys writes.
        String encoded = context.getSharedPreferences(Profile.PREFS_FILE, Context.MODE_PRIVATE).getString(KEY_PRIVATE_KEY, null);
        if (encoded == null) return null;
        try {
            // Base64.DEFAULT decoding also accepts the NO_WRAP text that was stored; a corrupt
            // entry throws and ends as null, the same as having no key.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(encoded, Base64.DEFAULT)));
        } catch (Exception e) {
            Logger.e(TAG, "loadPrivateKey failed: " + e);
            return null;
        }
    }

    /**
     * Throws on a wrong private key, bad base64 or a tampered payload (GCM tag mismatch). Example:
     * data decoding to 60 bytes is a 12-byte IV plus 48 bytes, the last 16 of which are the tag,
     * leaving 32 bytes of JSON.
     */
    public static String decryptPayload(String key, String data, PrivateKey privateKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey, OAEP);
        // The RSA result is the raw AES key, 32 bytes for AES-256.
        byte[] aesKey = rsa.doFinal(Base64.decode(key, Base64.DEFAULT));

        byte[] payload = Base64.decode(data, Base64.DEFAULT);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128 is the tag length in bits; the IV is taken in place from the first 12 bytes of
        // payload, so no copy is made.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, payload, 0, 12));
        // Decrypts from offset 12 to the end; doFinal checks the trailing tag before returning any
        // text. A payload shorter than 12 bytes gives a negative length and throws.
        return new String(aes.doFinal(payload, 12, payload.length - 12), StandardCharsets.UTF_8);
    }
}
