/*
 * A thin shared wrapper that configures the CoolaData SDK with a token and forwards events to it
 * after turning their JSON parameters into a map.
 */
package com.raldatix.omgfortune.analytics;

import android.content.Context;

import com.cooladata.android.CoolaDataTracker;
import com.cooladata.android.CoolaDataTrackerOptions;
import com.raldatix.omgfortune.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper for cooladata.
 */
public class CoolaTracker {

    private static CoolaTracker instance;

    public static CoolaTracker getInstance() {
        if (instance == null) {
            instance = new CoolaTracker();
        }
        return instance;
    }

    public void setupTracker(Context context, String token) {
        CoolaDataTracker.setup(context, new CoolaDataTrackerOptions(token));
    }

    public void trackEvent(String eventName, String eventUserId, JSONObject jsonParams) {
        try {
            // The map is built before the SDK call, so a JSONException from the conversion drops
            // the event silently. A null user ID is sent as "0".
            CoolaDataTracker.trackEvent(eventName, eventUserId != null ? eventUserId : "0", JsonUtils.jsonToMap(jsonParams));
        } catch (JSONException e) {}
    }
}
