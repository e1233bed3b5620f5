/*
 * Stand-in for the Facebook SDK's Graph requests (the sign-in service is not reachable here). The
 * stand-in Graph answers a GET from a local JSON file named by the system property facebook.graph,
 * an object whose keys are paths exactly as requested ("me", "/me/friends", ...) and whose values
 * are the answers; an answer {"error":{"message":...}} is a Graph error, and so is a path the file
 * lacks. POST and DELETE succeed with a new id. Callbacks arrive on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    /**
     * A new Graph object id.
     */
    public static String newObjectId() {
        return String.valueOf(lastId.incrementAndGet());
    }

    public GraphResponse executeAndWait() {
        try {
            JSONObject answer;
            if (httpMethod != HttpMethod.GET) {
                answer = new JSONObject().put("id", newObjectId());
            } else {
                String graphFile = System.getProperty("facebook.graph");
                JSONObject graph = graphFile == null ? new JSONObject()
                        : new JSONObject(new String(Files.readAllBytes(Paths.get(graphFile)), StandardCharsets.UTF_8));
                answer = graph.optJSONObject(graphPath);
                if (answer == null) {
                    answer = new JSONObject().put("error", new JSONObject().put("message", "Unknown path components: " + graphPath));
                }
            }
            JSONObject error = answer.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(null, new FacebookRequestError(error.optString("message")), answer.toString());
            }
            return new GraphResponse(answer, null, answer.toString());
        } catch (IOException | JSONException e) {
            return new GraphResponse(null, new FacebookRequestError("Graph not reachable: " + e), null);
        }
    }

    void complete(GraphResponse response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    public void executeAsync() {
        new GraphRequestBatch(this).executeAsync();
    }

    public static void executeBatchAsync(GraphRequestBatch batch) {
        batch.executeAsync();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
