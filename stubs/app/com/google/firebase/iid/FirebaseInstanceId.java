/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid). The served package needs an
 * initialised FirebaseApp and Google's servers to issue a push token; neither exists here, so the
 * token request always fails, as it does on a device without Google services.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE: no Google servers here"));
    }
}
