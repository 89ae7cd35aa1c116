/*
 * A started service that, on each start, shows an update-available notification when the
 * UPDATE_REMINDER_SET preference is true and then stops. An unset preference counts as true.
 * getReminderIntent builds the explicit intent used to start it.
 */
package com.zenvavan.glocomgo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.zenvavan.glocomgo.utils.Logger;

public class UpdateReminderService extends Service {

    public static final String TAG = UpdateReminderService.class.getSimpleName();

    public static Intent getReminderIntent(Context context) {
        return new Intent(context, UpdateReminderService.class);
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean reminderSet = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("UPDATE_REMINDER_SET", true);

        Logger.d(TAG, "reminderSet=" + reminderSet);


        if(reminderSet) {
            CommonNotificationsManager.getInstance(this).notifyUpdateAvailable("");
        }

        // Stops only if no later start has arrived since this one.
        stopSelf(startId);

        // The service is not recreated if the system kills it, so a reminder is shown only for
        // starts actually delivered.
        return START_NOT_STICKY;
    }
}
