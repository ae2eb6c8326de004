/*
 * Stand-in for Firebase Instance ID's result type (com.google.firebase:firebase-iid): the push token
 * that FirebaseInstanceId hands back. See FirebaseInstanceId.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
