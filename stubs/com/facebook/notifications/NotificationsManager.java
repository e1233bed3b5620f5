/*
 * Stand-in for the Facebook in-app notifications library (the sign-in service is not reachable
 * here, so it has no cards to show): payloads handed to it are written to the Android log under
 * the tag "FacebookNotifications".
 */
package com.facebook.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationsManager {
    private static final String TAG = "FacebookNotifications";

    public static void presentCardFromNotification(Activity activity) {
        Log.i(TAG, "no card in " + activity.getIntent());
    }

    public static void presentNotification(Context context, Bundle notificationBundle, Intent launchIntent) {
        Log.i(TAG, "notification " + notificationBundle + " for " + launchIntent.getComponent());
    }
}
