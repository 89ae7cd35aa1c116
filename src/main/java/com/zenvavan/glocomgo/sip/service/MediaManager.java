/*
 * startRing and stopRingAndUnfocus bracket the ringing phase. setAudioInCall and unsetAudioInCall
 * bracket a call: they switch the audio mode, take and release focus, and move audio to a headset
 * when wanted. Every path uses the same focus listener, and wantsBluetooth carries the headset
 * choice from one call to the next. The headset proxy is fetched lazily and stored from a binder
 * callback under the same lock, and stop releases the tone generator and the proxy.
 */
package com.zenvavan.glocomgo.sip.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Ringing, in-call tones and the in-call audio route (mode, speaker, mute, Bluetooth headset). One
 * instance on the application context; its methods are called from the main thread and from the
 * SIP stack's callback thread, so they are synchronized.
 */
public class MediaManager {
    private static final String TAG = MediaManager.class.getSimpleName();

    private static MediaManager instance;

    private Context context;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private Ringtone ringtone;
    /**
     * startRing sets this and only stopRingAndUnfocus clears it. It blocks a second start and
     * decides whether vibration and focus need to be undone.
     */
    private boolean ringing;
    private ToneGenerator toneGenerator;
    private BluetoothHeadset bluetoothHeadset;
    /**
     * It starts true, so a call goes to a connected headset until setBluetoothOn(false) turns that
     * off.
     */
    private boolean wantsBluetooth = true;

    /**
     * This listener only logs. Losing focus stops neither the ringtone nor the call audio.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.d(TAG, "onAudioFocusChange focusChange=" + focusChange);
        }
    };

    private MediaManager(Context context) {
        // The application context is kept so that the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized MediaManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaManager(context);
        }
        return instance;
    }

    /**
     * Rings with the ringtone chosen in the settings (pref ringtoneUri) and vibrates as the ringer
     * mode allows. A second call while ringing changes nothing.
     */
    public synchronized void startRing(String contact) {
        Logger.d(TAG, "startRing contact=" + contact + " ringing=" + ringing);
        // Re-entry guard, so a second incoming call neither restarts the ringtone nor plays a
        // second one.
        if (ringing) {
            return;
        }
        ringing = true;
        // Focus is requested even in silent mode, and stopRingAndUnfocus gives it back whenever
        // ringing was set.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        int ringerMode = audioManager.getRingerMode();

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // The default ringtone URI is only a fallback, used when the preference has no value.
            String uriString = App.app.prefs.getString("ringtoneUri",
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            // getRingtone can return null for a URI it cannot open. In that case the phone only
            // vibrates, as below.
            ringtone = RingtoneManager.getRingtone(context, Uri.parse(uriString));
            if (ringtone != null) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // setLooping exists only from API 28, so on older versions the tone plays without
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }
        }
        // This vibrates in both normal and vibrate modes, so normal mode gets sound and vibration
        // together.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT && vibrator != null && vibrator.hasVibrator()) {
            // The pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms. A repeat index of 0
            // loops the whole pattern until cancel is called.
            long[] pattern = {0, 1000, 1000};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }
    }

    public synchronized void stopRingAndUnfocus() {
        Logger.d(TAG, "stopRingAndUnfocus ringing=" + ringing);
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        // Vibration and focus are undone only when ringing was set. Calling this outside a ring
        // therefore does not abandon the focus that setAudioInCall took with the same listener.
        if (ringing && vibrator != null) {
            vibrator.cancel();
        }
        if (ringing) {
            audioManager.abandonAudioFocus(focusListener);
        }
        ringing = false;
    }

    /**
     * A short tone on the voice call stream. 1: another call is ringing; 6: the network changed
     * during a call.
     */
    public synchronized void playInCallTone(int tone) {
        Logger.d(TAG, "playInCallTone tone=" + tone);
        // Created on first use and reused afterwards; stop releases it.
        if (toneGenerator == null) {
            // 80 is the volume on ToneGenerator's scale of 0 to 100.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        // Any value other than 1 plays the beep. Both tones last 1000 ms.
        toneGenerator.startTone(tone == 1 ? ToneGenerator.TONE_SUP_CALL_WAITING : ToneGenerator.TONE_PROP_BEEP2, 1000);
    }

    public synchronized void setAudioInCall() {
        Logger.d(TAG, "setAudioInCall");
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // On the first call this may find no headset, because the profile proxy connects
        // asynchronously. The audio then stays on the normal route.
        if (wantsBluetooth && !getConnectedHeadsetDevices().isEmpty()) {
            setBluetoothOn(true);
        }
    }

    public synchronized void unsetAudioInCall() {
        Logger.d(TAG, "unsetAudioInCall");
        // SCO is torn down before the mode returns to normal. Speaker and mute are reset too, so
        // the next call starts unmuted with the speaker off.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(focusListener);
    }

    public synchronized void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public synchronized boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public synchronized void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    public synchronized boolean isMicrophoneMuted() {
        return audioManager.isMicrophoneMute();
    }

    /**
     * Headsets connected through the HEADSET profile; empty without an adapter, without the
     * Bluetooth permission or until the profile proxy has connected.
     */
    public synchronized List<BluetoothDevice> getConnectedHeadsetDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // From API 31 the runtime permission is BLUETOOTH_CONNECT; on older versions the BLUETOOTH
        // permission applies.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        if (adapter == null || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return new ArrayList<>();
        }
        if (bluetoothHeadset == null) {
            // The proxy is requested and an empty list is returned for now. The callback stores
            // the proxy under this object's lock, so later calls return the real devices.
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    synchronized (MediaManager.this) {
                        bluetoothHeadset = (BluetoothHeadset) proxy;
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    synchronized (MediaManager.this) {
                        bluetoothHeadset = null;
                    }
                }
            }, BluetoothProfile.HEADSET);
            return new ArrayList<>();
        }
        // The list is copied, so callers cannot change the proxy's own list.
        return new ArrayList<>(bluetoothHeadset.getConnectedDevices());
    }

    public synchronized boolean userWantsBluetooth() {
        return wantsBluetooth;
    }

    /**
     * Routes call audio to the headset (SCO) or back, and remembers the choice.
     */
    public synchronized void setBluetoothOn(boolean on) {
        Logger.d(TAG, "setBluetoothOn on=" + on);
        // The choice is stored before routing, so it carries into setAudioInCall on later calls
        // even when no headset is connected now.
        wantsBluetooth = on;
        if (on) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            // Off runs in the reverse order of on: routing is turned off first, then the SCO link
            // is stopped.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    public synchronized void stop() {
        Logger.d(TAG, "stop");
        // Any ring is stopped first, then the tone generator is released and the proxy closed. A
        // later playInCallTone or getConnectedHeadsetDevices creates them again.
        stopRingAndUnfocus();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        if (bluetoothHeadset != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            bluetoothHeadset = null;
        }
    }
}
