/*
 * Stand-in for the IronSource ad mediation SDK (the ad service is not reachable here). Every load
 * fills at once; a shown interstitial opens and closes; a rewarded video is available after init
 * and plays through to its reward; showing what is not ready fails through the listener. Listener
 * callbacks arrive on the main looper, as the SDK delivers them.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Loads here always fill and shows always play through, unlike the IronSource SDK, where both
 * depend on the ad networks and can fail.
 */
public class IronSource {
    private static final String TAG = "IronSource";
    /**
     * Every reward reports this fixed placement, where the SDK uses the placement configured for
     * the app.
     */
    private static final Placement REWARDED_PLACEMENT = new Placement("DefaultRewardedVideo", "Coins", 1);

    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static boolean initialized;
    private static boolean interstitialLoaded;

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "userId " + userId);
    }

    public static void setDynamicUserId(String dynamicUserId) {
        Log.i(TAG, "dynamicUserId " + dynamicUserId);
    }

    public static void init(Activity activity, String appKey) {
        Log.i(TAG, "init " + appKey);
        initialized = true;
        post(() -> rewardedVideoListener.onRewardedVideoAvailabilityChanged(true));
    }

    public static void loadInterstitial() {
        post(() -> {
            interstitialLoaded = true;
            interstitialListener.onInterstitialAdReady();
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialLoaded;
    }

    public static void showInterstitial() {
        if (!interstitialLoaded) {
            post(() -> interstitialListener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show")));
            return;
        }
        interstitialLoaded = false;
        post(() -> {
            interstitialListener.onInterstitialAdOpened();
            interstitialListener.onInterstitialAdShowSucceeded();
            interstitialListener.onInterstitialAdClosed();
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return initialized;
    }

    public static void showRewardedVideo() {
        if (!initialized) {
            post(() -> rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show")));
            return;
        }
        post(() -> {
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onRewardedVideoAdStarted();
            rewardedVideoListener.onRewardedVideoAdEnded();
            rewardedVideoListener.onRewardedVideoAdRewarded(REWARDED_PLACEMENT);
            rewardedVideoListener.onRewardedVideoAdClosed();
        });
    }

    /**
     * Only logs here, where the SDK forwards the lifecycle to its ad networks.
     */
    public static void onResume(Activity activity) {
        Log.i(TAG, "resume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause");
    }
}
