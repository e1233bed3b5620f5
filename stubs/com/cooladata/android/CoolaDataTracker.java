/*
 * Stand-in for the Cooladata SDK (the Cooladata server is not reachable here): events are queued
 * and flush() writes them to the Android log under the tag "CoolaData".
 */
package com.cooladata.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoolaDataTracker {
    private static final String TAG = "CoolaData";

    private static String appKey;
    private static final List<String> queue = new ArrayList<>();

    public static synchronized void setup(Context context, CoolaDataTrackerOptions options) {
        appKey = options.appKey;
        Log.i(TAG, "setup " + appKey);
    }

    public static synchronized void trackEvent(String eventName, String userId, Map<String, Object> eventProperties) {
        queue.add(eventName + " user=" + userId + " " + eventProperties);
    }

    public static synchronized void flush() {
        for (String event : queue) {
            Log.i(TAG, "event " + appKey + " " + event);
        }
        queue.clear();
    }
}
