/*
 * Sends Google Analytics event and timing hits through one lazily created Tracker held by the
 * single shared instance. setContext must be called before the first send, because getOmgTracker
 * builds the tracker from the context present at that moment and keeps it. Later setContext calls
 * do not rebuild it. Event parameters that arrive as JSON are flattened to string pairs and
 * attached to the hit.
 */
package com.raldatix.omgfortune.analytics;

import static com.raldatix.omgfortune.constants.Constants.GA_PROPERTY_ID;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.raldatix.omgfortune.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper for google analytics.
 */
public class GATracker {

    private static GATracker instance;
    private Context context;
    private Tracker mTracker;

    private GATracker() {

    }

    public static GATracker getInstance() {
        if (instance == null) {
            instance = new GATracker();
        }
        return instance;
    }

    public void trackEvent(String category, String action, String label) {
        // This overload sends a value of 0 and no extra parameters.
        trackEvent(category, action, label, null, null);
    }

    public void trackEvent(String category, String action, String label, Long value, JSONObject jsonParams) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        // A null value is sent as 0, so a missing value and an explicit zero look the same in the
        // hit.
        builder.setValue(value != null ? value : 0);
        if (jsonParams != null) {
            try {
                Map<String, Object> params = JsonUtils.jsonToMap(jsonParams);
                Map<String, String> stringParams = new HashMap<>();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    try {
                        // Each value is turned into text with String.valueOf, because setAll takes
                        // only string pairs.
                        stringParams.put(entry.getKey(), String.valueOf(entry.getValue()));
                    } catch (ClassCastException castExceprion) {}
                }
                builder.setAll(stringParams);
            } catch (JSONException jsonException) {}
        }
        getOmgTracker().send(builder.build());
    }

    public void trackTimingEvent(String category, Long value, String variable, String label) {
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();
        builder.setCategory(category);
        builder.setValue(value != null ? value: 0);
        builder.setVariable(variable);
        builder.setLabel(label);
        getOmgTracker().send(builder.build());
    }

    /**
     * The method is synchronized so that concurrent first calls cannot create two trackers.
     */
    synchronized public Tracker getOmgTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(GA_PROPERTY_ID);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
