/*
 * Stand-in for Firebase Crashlytics (its crash server is not reachable here): log lines and
 * custom keys are written to the Android log under the tag "Crashlytics"; the keys are kept, as a
 * crash report would carry them.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, Object> customKeys = new TreeMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, double value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, float value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        putKey(key, value);
    }

    private synchronized void putKey(String key, Object value) {
        customKeys.put(key, value);
        Log.i(TAG, "key " + key + "=" + value + " (" + value.getClass().getSimpleName() + ")");
    }
}
