/*
 * Receives data messages and routes them by their "kind" value. A purchase is checked against the
 * logged-in wallet, recorded for Home and posted as a TYPE "2" notification. A money request posts
 * a TYPE "1" notification. A purchase answer goes out as an in-process local broadcast instead of
 * a notification. Any other kind, or none, is ignored.
 */
package com.selrifen.wallet_new_theme.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.HomeActivity;

import java.util.Map;

import app.api.ApiRequestTask;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * The bank's push messages. Their data holds "kind", "wallet", "traceNumber" and "message": a
 * merchant's purchase for the logged-in customer to approve (Home opens it with TYPE "2"), a money
 * request to the payee (TYPE "1"), or the customer's answer, which ends the merchant's wait in
 * PurchaseActivity.
 */
public class WalletMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "wallet";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String kind = data.get("kind");
        String message = data.get("message");
        if ("PURCHASE".equals(kind)) {
            PreferenceStore preferences = new PreferenceStore(this);
            String wallet = data.get("wallet");
            // The stored logged-user value goes through LegacyAesCipher.decrypt before the
            // comparison; a purchase for any other wallet is dropped with no notification.
            if (!wallet.equals(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getString(R.string.logged_user))))) {
                return;
            }
            // HomeFragment opens the approval for this trace number when the flag is set.
            preferences.putUserString("TRACE_N0", wallet + "-" + data.get("traceNumber"));
            ApiRequestTask.useCustomClient = true;
            showNotification("2", message);
        } else if ("REQUEST_MONEY".equals(kind)) {
            showNotification("1", message);
        } else if ("PURCHASE_ANSWER".equals(kind)) {
            // Sent with action "IntentFilterAction" and the text under "MESSAGE"; only receivers
            // registered with LocalBroadcastManager in this process get it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("IntentFilterAction").putExtra("MESSAGE", message));
        }
    }

    /** A notification whose tap opens Home with this TYPE. */
    private void showNotification(String type, String message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.push_notification_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(this, HomeActivity.class).putExtra("TYPE", type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The TYPE doubles as the request code, so "1" and "2" get separate PendingIntents, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent tap = PendingIntent.getActivity(this, Integer.parseInt(type), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(tap)
                .setAutoCancel(true);
        // The same number serves as the notification id, so a new message of one type replaces the
        // previous one of that type and leaves the other type in place.
        manager.notify(Integer.parseInt(type), builder.build());
    }
}
