/*
 * Stand-in for a Google Analytics tracker (its collection server is not reachable here): each hit
 * sent is logged under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String propertyId;
    private boolean advertisingIdCollection;

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, "hit " + propertyId + (advertisingIdCollection ? " (ad id) " : " ") + hit);
    }
}
