/*
 * Stand-in for the Facebook SDK's app events (the sign-in service is not reachable here): each
 * event is written to the Android log under the tag "FacebookAppEvents".
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class AppEventsLogger {
    private static final String TAG = "FacebookAppEvents";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        Log.i(TAG, "push registration id " + registrationId);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder("event ").append(eventName);
        for (String key : new TreeSet<>(parameters.keySet())) {
            text.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i(TAG, text.toString());
    }

    public void logPushNotificationOpen(Bundle payload, String action) {
        Log.i(TAG, "push open " + action + " " + payload);
    }
}
