/*
 * Stand-in for Google's push service (Firebase Cloud Messaging): the service that the push
 * service hands each message to through onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public abstract void onMessageReceived(RemoteMessage message);

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
