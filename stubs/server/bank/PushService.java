/*
 * Stand-in for the push service (Firebase Cloud Messaging and Google Play services' delivery on
 * the phone), which needs Google's servers: the bank-server stand-in hands it a message for a
 * wallet, and it gives the message to the app in this process, on its main thread, through the
 * app's FirebaseMessagingService (the service the manifest registers for MESSAGING_EVENT).
 */
package bank;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

final class PushService {
    private static int nextId;

    private PushService() {
    }

    /** Sends the data message (kind, wallet, trace number, text) meant for wallet's phone. */
    static void send(String kind, String wallet, String traceNumber, String message) {
        Bundle data = new Bundle();
        data.putString("kind", kind);
        data.putString("wallet", wallet);
        data.putString("traceNumber", traceNumber);
        data.putString("message", message);
        data.putString("from", "bank");
        data.putString("google.message_id", "bank:" + (++nextId));
        // The message reaches onMessageReceived later, on the main looper, after send has
        // returned. On a device, the Firebase SDK calls onMessageReceived on a background thread
        // instead.
        new Handler(Looper.getMainLooper()).post(() -> deliver(new RemoteMessage(data)));
    }

    private static void deliver(RemoteMessage message) {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (ResolveInfo receiver : app.getPackageManager().queryIntentServices(event, 0)) {
            Class<? extends FirebaseMessagingService> type;
            try {
                type = Class.forName(receiver.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends FirebaseMessagingService> service = Robolectric.buildService(type).create();
            service.get().onMessageReceived(message);
            service.destroy();
        }
    }
}
