/*
 * Stand-in for Firebase Cloud Messaging's client (the push server is not reachable here). The
 * stand-in push server issues one token per install, kept in the app's data; getToken() answers
 * with it through a Task that completes on the main looper. With the system property
 * push.offline=true the server is out of reach and getToken() answers at once with no token ("").
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS_NAME = "FirebaseMessagingStandIn";
    private static final String TOKEN_KEY = "token";

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        if (Boolean.getBoolean("push.offline")) {
            return Tasks.forResult("");
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(issuedToken()));
        return source.getTask();
    }

    private String issuedToken() {
        SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
            preferences.edit().putString(TOKEN_KEY, token).apply();
        }
        return token;
    }
}
