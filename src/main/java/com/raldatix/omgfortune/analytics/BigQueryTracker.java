/*
 * Builds a JSON event of the form {eventName, eventParameters} and posts it asynchronously with
 * OkHttp to a URL set on the shared instance. setupTracker must run first, because until then
 * enabled is false and trackEvent sends nothing. Callers such as PurchaseTracker fill the
 * parameters object, and trackEvent adds the user ID to it before wrapping it. The outcome of each
 * request is only logged and never reaches the caller.
 */
package com.raldatix.omgfortune.analytics;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton tracker that posts events to the configured URL.
 */
public class BigQueryTracker {

    public boolean enabled = false;
    public String requestUrl;

    private static BigQueryTracker instance;

    public static BigQueryTracker getInstance() {
        if (instance == null) {
            instance = new BigQueryTracker();
        }
        return instance;
    }

    public void setupTracker(Context context, String requestUrl, boolean enabled) {
        this.requestUrl = requestUrl;
        this.enabled = enabled;
    }

    public void trackEvent(String eventName, String eventUserId, JSONObject jsonParams) {
        if (!enabled) {
            return;
        }

        if (requestUrl == null) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            if (jsonParams != null) {
                // This writes into the caller's object. A null user ID becomes "0", and null
                // parameters mean no userId is sent at all.
                jsonParams.put("userId", eventUserId != null ? eventUserId : "0");
            }
            json.put("eventName", eventName);
            // org.json drops a key whose value is null, so with null parameters the body carries
            // only eventName.
            json.put("eventParameters", jsonParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String bqEventJson = json.toString();
            MediaType mediaType = MediaType.parse("text/plain");
            OkHttpClient client = new OkHttpClient();
            // The body is the JSON text, but it is labelled text/plain rather than JSON.
            RequestBody body = RequestBody.create(bqEventJson, mediaType);
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .post(body)
                    .addHeader("Content-Type", "text/plain")
                    .build();

            // enqueue returns at once and runs the call on OkHttp's own threads, so trackEvent
            // never waits for the reply.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Log.i("BigQueryTracker", "Response Code: " + String.valueOf(response.code()));
                    } else {
                        Log.i("BigQueryTracker", "Unsuccessful Response Code: " + String.valueOf(response.code()));
                    }
                    response.close();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
