/*
 * Declares the operations the platform side exposes to native game code, each taking its arguments
 * as a single JSONObject. The interface is package-private, so only types in this package can
 * implement it or refer to it. Every member except isOnDemandDownloaded returns void, so any
 * result they produce has to reach the caller outside a return value.
 */
package com.raldatix.omgfortune.helper;

import org.json.JSONObject;

/**
 * Methods that can be called from native code.
 */
interface NativelyAcessible {
    /**
     * A concrete implementing class has to define every member here, including ones it does not
     * support, because none has a default body.
     */
    void initAdsSdk(JSONObject jsonObject);
    void showAd(JSONObject jsonObject);
    void trackAppsFlyerEvent(JSONObject jsonObject);
    void trackGAEvent(JSONObject jsonObject);
    void disconnectFromNativeFacebook(JSONObject jsonObject);
    void invitableFacebookFriends(JSONObject jsonObject);
    void getFacebookFriends(JSONObject jsonObject);
    void executePurchase(JSONObject jsonObject);
    void setupCoolaTracker(JSONObject jsonObject);
    void trackCoolaEvent(JSONObject jsonObject);
    void requestPublishPermissions(JSONObject jsonObject);
    void verifyPublishPermissions(JSONObject jsonObject);
    void sendSCNGraphAction(JSONObject jsonObject);
    void playSoundFromUrl(JSONObject jsonObject);
    void stopSoundFromUrl(JSONObject jsonObject);
    void openLinkNatively(JSONObject jsonObject);
    void getNetworkStatus(JSONObject jsonObject);
    void requestDeviceTokens(JSONObject jsonObject);
    void showRateUsPopup(JSONObject jsonObject);
    void shareNative(JSONObject jsonObject);
    void shareGameEvent(JSONObject jsonObject);
    void getApplicationVersion(JSONObject jsonObject);
    void addCrashlyticsKeys(JSONObject jsonObject);
    void safeInsetArea(JSONObject jsonObject);
    void setNotificationsTimeShift(JSONObject jsonObject);
    void loadInterstitialAd(JSONObject jsonObject);
    void openNativeMailComposer(JSONObject jsonObject);
    void openNativeSmsComposer(JSONObject jsonObject);
    void finishPurchaseTransaction(JSONObject jsonObject);

    void updateFacebookToken(JSONObject jsonObject);

    void connectToNativeFacebook(JSONObject jsonObject);

    void loadOnDemand(JSONObject jsonObject);

    void endOnDemand(JSONObject jsonObject);

    /**
     * This is the only member whose caller receives a result directly, as a boolean.
     */
    boolean isOnDemandDownloaded(JSONObject data);

    void shareWithFacebook(JSONObject data);

    void inviteFacebookFriendsDialog(JSONObject data);

    void shareWithTwitter(JSONObject jsonObject);
    void shareWithWhatsApp(JSONObject jsonObject);

    void registerForNotifications(JSONObject jsonObject);

    void unregisterFromNotifications(JSONObject jsonObject);

    void removeGiftRequests(JSONObject data);

    void sendGiftToFacebookFriends(JSONObject data);

    /**
     * Like executePurchase and finishPurchaseTransaction, these return void, so prices and pending
     * purchases cannot come back through the return value.
     */
    void requestForPrice(JSONObject jsonObject);
    void requestForIncompletePurchases(JSONObject jsonObject);
    void executeAgeGateCheck(JSONObject jsonObject);
    void checkVideoAd(JSONObject jsonObject);
    void handleExternalPromotionEvent(JSONObject data);
    void handlePendingRequestChanged(JSONObject data);
    void scheduleLocalNotification(JSONObject data);
    void cancelLocalNotifications(JSONObject data);
    void checkUserLike(JSONObject data);
}
