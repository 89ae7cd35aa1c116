/*
 * Watches for settings changes and reacts only to the ring-stream volume, measured against the
 * baseline in previousVolume, which the constructor captures. When the ring volume drops below
 * that baseline, the handler puts the old level back and stops the ringing through MediaManager.
 * It puts the level back only if notification policy access was seen at construction. When the
 * volume rises, the new level becomes the baseline. The isRegistered flag is only stored and
 * returned here, so whoever registers and unregisters the observer must keep it up to date.
 */
package com.zenvavan.glocomgo.pw;

import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.utils.Logger;

public class SettingsContentObserver extends ContentObserver {
    private static final String TAG = "SettingsContentObserver";
    /**
     * Starts false and changes only through setRegistered.
     */
    private boolean isRegistered = false;
    /**
     * Holds the ring level that a decrease is undone back to; it is updated only when the volume
     * rises.
     */
    private int previousVolume;
    private Context context;
    boolean hasDoNotDisturbPermission = true;

    public SettingsContentObserver(Context c, Handler handler) {
        super(handler);
        context=c;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This is read once, and only on API 23 and above, where
            // isNotificationPolicyAccessGranted exists. Below that the field keeps its default of
            // true, and access granted later is not seen by this instance.
            hasDoNotDisturbPermission = notificationManager.isNotificationPolicyAccessGranted();
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

        // For example, a baseline of 5 and a current volume of 3 give a delta of 2, which takes
        // the decrease branch. A current volume of 7 gives -2, which takes the increase branch. A
        // delta of 0 does nothing.
        int delta = previousVolume - currentVolume;

        if (delta > 0)
        {
            // Lowering the ring volume silences the ringing and restores the previous level
            Logger.d(TAG, "onChange: decreased");
            if (hasDoNotDisturbPermission) {
                try {
                    // A SecurityException from the volume change is caught here, so ringing is
                    // still stopped on the next step.
                    audio.setStreamVolume(AudioManager.STREAM_RING, previousVolume, 0);
                } catch (SecurityException s) {
                }
            }
            MediaManager.getInstance(context).stopRingAndUnfocus();
        }
        else if(delta < 0)
        {
            Logger.d(TAG, "onChange: increased");
            // Only a rise moves the baseline, so after a restored decrease the next comparison is
            // still made against the same level.
            previousVolume = currentVolume;
        }
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }
}
