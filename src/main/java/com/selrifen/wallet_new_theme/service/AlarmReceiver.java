/*
 * Posts a birthday greeting when its broadcast arrives. It reads the stored first name and makes
 * sure the notification channel exists on Android 8 and later. It then posts a notification that
 * clears itself when tapped.
 */
package com.selrifen.wallet_new_theme.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selrifen.wallet_new_theme.R;

import app.util.PreferenceStore;

/**
 * Woken by the alarm LoginActivity sets for the customer's birthday; greets the customer by the
 * first name stored at login.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "birthday";
    /**
     * A fixed id, so a second greeting replaces the first instead of stacking.
     */
    private static final int NOTIFICATION_ID = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceStore preferences = new PreferenceStore(context);
        // Read under the key "NAME"; the greeting is posted whatever this returns.
        String name = preferences.getStringOrEmpty("NAME");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on; creating one that already exists does not add a
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.birthday_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.birthday_notification_title))
                .setContentText(context.getString(R.string.birthday_notification_text, name))
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
