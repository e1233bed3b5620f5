/*
 * Turns each incoming FCM message into a notification by wrapping the RemoteMessage in an intent
 * under the "message" extra for PushNotificationsUtils, and passes each new token to the
 * controller singleton.
 */
package com.raldatix.omgfortune.push;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM messages and shows them as notifications; forwards token updates
 * to the {@link PushNotificationsController}.
 */
public class FcmBroadcastReceiver extends FirebaseMessagingService {

    public static final int LOAD_ARTWORK_JOB_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("[PUSH]", "Instant showNotification");
        Intent paramsIntent = new Intent();
        paramsIntent.putExtra("message", remoteMessage);
        new PushNotificationsUtils().showNotification(paramsIntent);
    }

    @Override
    public void onNewToken(String newToken) {
        // The controller cancels its timeout and saves a non-empty token with the current
        // versionCode, but reports an empty token as a failure.
        PushNotificationsController.getInstance().onPushTokenChanged(newToken);
    }
}
