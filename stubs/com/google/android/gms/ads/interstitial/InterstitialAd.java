/*
 * Stand-in for a Google Mobile Ads interstitial (the ad service is not reachable here). Nothing
 * here loads one, so none is ever shown.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

public abstract class InterstitialAd {
    public abstract void show(Activity activity);
}
