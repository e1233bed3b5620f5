/*
 * Stand-in for the Cooladata SDK's options (the Cooladata server is not reachable here).
 */
package com.cooladata.android;

public class CoolaDataTrackerOptions {
    final String appKey;

    public CoolaDataTrackerOptions(String appKey) {
        this.appKey = appKey;
    }
}
