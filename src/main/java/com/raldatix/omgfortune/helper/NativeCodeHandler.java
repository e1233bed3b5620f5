/*
 * Bridges calls from the native game code to Android services and sends the results back as JSON.
 * Each public handler takes a JSONObject of parameters, usually reads a native method name from
 * "to_be_called", and answers through AndroidNDKHelper.SendMessageWithParameters with a hand-built
 * JSON string. The requests cover Facebook social actions, Play billing price lookups and
 * purchases, IronSource interstitial and rewarded ads, analytics trackers, local alarms, share
 * intents, network status, an age gate dialog and Play feature-module installs. Results that
 * arrive later go to callback names kept in fields. For push tokens and app config, the stored
 * callback and the data reach this object through separate calls, and whichever comes second
 * triggers the send; promotion data is sent at once, to a default method name if none was
 * registered. The ad listener methods and the split-install listener report to the most recently
 * stored method name, so a newer request redirects later events.
 */
package com.raldatix.omgfortune.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.appsflyer.AppsFlyerLib;
import com.velvitec.billing.BillingAdapter;
import com.velvitec.billing.BillingProvider;
import com.velvitec.social.SocialManager;
import com.velvitec.social.facebook.FacebookManager;
import com.velvitec.utils.Logger;
import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.raldatix.omgfortune.OmgApplication;
import com.raldatix.omgfortune.OmgFortune;
import com.raldatix.omgfortune.R;
import com.raldatix.omgfortune.alarm.AlarmBroadcastReceiver;
import com.raldatix.omgfortune.analytics.BigQueryTracker;
import com.raldatix.omgfortune.analytics.CoolaTracker;
import com.raldatix.omgfortune.analytics.GATracker;
import com.raldatix.omgfortune.constants.Constants;
import com.raldatix.omgfortune.utils.DeviceIdentifier;
import com.raldatix.omgfortune.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the IronSource rewarded-video and interstitial listener interfaces itself, so
 * initIronSource can register this same instance and the ad events can read and update the ad
 * fields below directly.
 */
public class NativeCodeHandler implements NativelyAcessible, RewardedVideoListener, InterstitialListener {
    private static final Logger logger = Logger.getLogger(NativeCodeHandler.class);

    /**
     * Host activity used for every dialog, intent launch, package lookup and receiver registration
     * in this class; it is fixed at construction.
     */
    private final Activity activity;
    /**
     * Created once in the constructor as a BillingAdapter around the activity, and read everywhere
     * through getBillingProvider.
     */
    private final BillingProvider billingProvider;
    /**
     * Shared SocialManager instance; every Facebook handler passes the activity plus a completion
     * action built by createCallbackFacebookManagerCompletionAction.
     */
    private SocialManager socialManager;
    /**
     * Native method waiting for the device-tokens JSON; null means no one is waiting, and
     * completePushIdCallback resets it after one send so each request gets a single answer.
     */
    private String pushTokenCallback;
    /**
     * Native method registered by handleAppConfigData(JSONObject); it stays set, so every later
     * suffix update is pushed to it as well.
     */
    private String handleAppConfigDataCallback;
    /**
     * Native method for coupon events; once set (by registration or by the default in
     * handlePromotion) it is never cleared.
     */
    private String handlePromotionCallback;
    /**
     * Push token delivered by handlePushIdReceived; until then the device-tokens JSON carries an
     * empty pushToken.
     */
    private String pushId;
    /**
     * Campaign reference exposed through the getter and setter, written into the device-tokens
     * JSON as "adref" ("" when null).
     */
    private String pushAdref;

    /**
     * These coupon fields hold the last promotion given to handlePromotion until
     * sendCouponCallback turns them into JSON; that method resets all of them except couponGuid,
     * which is overwritten by the next handlePromotion call.
     */
    private String couponId;
    private String couponGuid;
    private String couponPublisherId;
    private String eventType;
    private String action;
    /**
     * Null until handleAppConfigData(String) runs; the device-tokens JSON concatenates it
     * directly, so before then "config_suffix" carries the text null.
     */
    private String appConfigSuffix;
    /**
     * Empty string means no connectivity receiver is registered yet; getNetworkStatus fills it
     * once, and handleNetworkStatus sends nothing while it is empty.
     */
    private String networkStatusCallbackName;
    /**
     * At most one player exists at a time: playSoundFromUrl stops and releases any current one
     * before creating the next.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Single native method shared by SDK init, interstitial and rewarded results; initAdsSdk and
     * showAd overwrite it, so each ad event reports to whichever request stored it last.
     */
    private String interstitialCallbackCPPMethod;
    /**
     * Start and end times of the last rewarded video in milliseconds as strings; they are never
     * reset, so a later result repeats old values, and before any video they are reported as the
     * text null.
     */
    private String interstitialAdStart;
    private String interstitialAdEnd;
    /**
     * Reward placement from onRewardedVideoAdRewarded; whether it is set when the video closes
     * decides between success and failed.
     */
    private Placement mPlacement;
    private String lastAdUnitId;
    /**
     * Only read by restoreLastInerstitial; the purchase callbacks in executePurchase set it back
     * to null once a purchase result has been sent.
     */
    private InterstitialAd inAppInterstitialToRestore;
    private boolean adClosedBecauseOfPurchase;
    /**
     * When true, onInterstitialAdReady only records readiness instead of showing the ad; showAd
     * sets it false so a load it starts ends in a show.
     */
    private boolean interstitialLoadOnly = false;

    /**
     * Key under which trackCoolaEvent adds the user id to the Facebook event parameters.
     */
    private final String USERID = "userId";

    /**
     * Created in the constructor from the application context; the listener below is registered on
     * it at the same time, so install progress reaches this object from the moment it exists.
     */
    private SplitInstallManager splitInstallManager;
    /**
     * A session update may list several modules, and the status is read from the session, not per
     * module. A FAILED or INSTALLED session therefore sends the on-demand callback once, for its
     * first module.
     */
    private final SplitInstallStateUpdatedListener splitInstallStateUpdatedListener = new SplitInstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(SplitInstallSessionState state) {
            // One session can cover several modules; the status is the same for all of them, so
            // the loop only changes which name goes into the toasts and callbacks.
            List<String> moduleNames = state.moduleNames();
            boolean multiInstall = moduleNames.size() > 1;
            Toast.makeText(FacebookSdk.getApplicationContext(), "multiInstall " + multiInstall, Toast.LENGTH_LONG).show();
            for (String name : moduleNames) {
                switch (state.status()) {
                    case SplitInstallSessionStatus.DOWNLOADING:
                        Toast.makeText(FacebookSdk.getApplicationContext(), "Downloading " + name, Toast.LENGTH_LONG).show();
                        break;
                    case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                        try {
                            Toast.makeText(FacebookSdk.getApplicationContext(), "REQUIRES_USER_CONFIRMATION " + name, Toast.LENGTH_LONG).show();
                            // Hands the Play confirmation screen to the activity; the session
                            // keeps running and later status changes come back through this
                            // listener again.
                            activity.startIntentSender(state.resolutionIntent().getIntentSender(), null, 0, 0, 0);

                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                    case SplitInstallSessionStatus.INSTALLING:
                        Toast.makeText(FacebookSdk.getApplicationContext(), "INSTALLING " + name, Toast.LENGTH_LONG).show();
                        break;
                    case SplitInstallSessionStatus.FAILED:
                        onFailureOnDemandLoad(name);
                        Log.e(this.getClass().getName(), "Error: " + state.errorCode() + "for module " + name);
                        return;
                    case SplitInstallSessionStatus.INSTALLED:
                        onSuccessfulOnDemandLoad(name);
                        Toast.makeText(FacebookSdk.getApplicationContext(), "INSTALLED " + name, Toast.LENGTH_LONG).show();
                        return;
                }
            }
        }
    };

    public String getPushAdref() {
        return pushAdref;
    }

    public void setPushAdref(String adref) {
        this.pushAdref = adref;
    }

    /**
     * The order matters only in that the split-install listener is registered before any
     * loadOnDemand call can start a session; networkStatusCallbackName starts as "" so its isEmpty
     * checks never see null.
     */
    public NativeCodeHandler(final Activity theActivity) {
        super();
        activity = theActivity;
        splitInstallManager = SplitInstallManagerFactory.create(activity.getApplicationContext());
        splitInstallManager.registerListener(splitInstallStateUpdatedListener);
        billingProvider = new BillingAdapter(activity);
        socialManager = SocialManager.getInstance();
        networkStatusCallbackName = "";
    }

    /**
     * Reports versionName as {"version": ...}; if the package lookup fails the version stays ""
     * and the callback is still sent.
     */
    public void getApplicationVersion(JSONObject params)
    {
        logger.debug("getApplicationVersion called");
        PackageInfo pinfo;
        String versionName = "";
        try {
            pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            versionName = pinfo.versionName;
            logger.debug("appVersion: '" + versionName + "'");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String toBeCalled = JsonUtils.getString(params, "to_be_called");
        sendNativeCallback(toBeCalled, "{\"version\" :\"" + versionName + "\"}");
    }

    /**
     * This method shows a popup to the user, asking them if they would like to rate the app.
     * */
    public void showRateUsPopup(JSONObject params)
    {
        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.rta_dialog_title);
        alertDialog.setMessage(R.string.rta_dialog_message);
        alertDialog.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                String appPackageName = activity.getPackageName();
                // Opens the store page on the web URL for this package, then tells native code
                // "rate". Each button sends exactly one of "rate", "skip" or "never"; closing the
                // dialog with the back key sends nothing, because the builder is left cancelable.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                activity.startActivity(marketIntent);
                sendNativeCallback(callbackCPPMethod, "{\"result\":\"rate\"}");
            }
        });
        alertDialog.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendNativeCallback(callbackCPPMethod, "{\"result\":\"skip\"}");
            }
        });
        alertDialog.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendNativeCallback(callbackCPPMethod, "{\"result\":\"never\"}");
            }
        });
        alertDialog.create().show();
    }

    /**
     * Copies the notification texts into a Bundle and hands it to AlarmBroadcastReceiver together
     * with an absolute trigger time and an id.
     */
    public void scheduleLocalNotification(JSONObject params)
    {
        Bundle initBundle = new Bundle();
        initBundle.putString("type", JsonUtils.getString(params, "type"));
        initBundle.putString("adref", JsonUtils.getString(params, "adref"));

        initBundle.putString("title", JsonUtils.getString(params, "title"));
        initBundle.putString("message", JsonUtils.getString(params, "message"));
        initBundle.putString("bgImg", JsonUtils.getString(params, "bgImg"));
        initBundle.putString("exBgImg", JsonUtils.getString(params, "exBgImg"));

        // The delay is in seconds and may be fractional: "2.5" becomes now + 2500 ms. A missing or
        // non-numeric delay or type throws here and no alarm is set.
        Double delay = Double.valueOf(JsonUtils.getString(params, "delay"));
        long eventTime = System.currentTimeMillis() + (long) (delay * 1000);
        int typeInt = Integer.valueOf(JsonUtils.getString(params, "type"));
        // The alarm id is the notification type minus 4, so type 5 uses id 1;
        // cancelLocalNotifications applies the same formula, which lets a later cancel with the
        // same type reach this alarm.
        int id = typeInt - 4;


        AlarmBroadcastReceiver.SetAlarm(activity.getApplicationContext(), initBundle, eventTime, id);
    }

    /**
     * Cancels by id only, computed from "type" exactly as in scheduleLocalNotification; the other
     * fields are not needed.
     */
    public void cancelLocalNotifications(JSONObject params){
        int typeInt = Integer.valueOf(JsonUtils.getString(params, "type"));
        int id = typeInt - 4;
        AlarmBroadcastReceiver.CancelAlarm(activity.getApplicationContext(), id);
    }

    /**
     * Forwards activity results to SocialManager so login and share flows it started can finish;
     * the null check covers the case where no SocialManager instance was obtained.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (socialManager != null) {
            socialManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Wraps a native method name so whatever result string FacebookManager produces is sent on
     * unchanged; sendNativeCallback drops it silently if it does not parse as JSON.
     */
    private FacebookManager.FacebookManagerCompletionAction createCallbackFacebookManagerCompletionAction(final String methodName) {
        FacebookManager.FacebookManagerCompletionAction action = new FacebookManager.FacebookManagerCompletionAction() {
            @Override
            public void onFacebookManagerCompletion(String result) {
                sendNativeCallback(methodName, result);
            }
        };
        return action;
    }

    public void requestPublishPermissions(JSONObject params) {
        logger.debug("requestPublishPermissions called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        socialManager.requestPublishPermissinons(activity, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    public void verifyPublishPermissions(JSONObject params) {
        logger.debug("verifyPublishPermissions called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        socialManager.verifyPublishPermissions(activity, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    public void checkUserLike(JSONObject params) {
        logger.debug("checkUserLike called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        socialManager.checkUserLike(activity, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    /**
     * Logs out and answers with an empty object straight away, without waiting for any result from
     * the logout.
     */
    @Override
    public void disconnectFromNativeFacebook(JSONObject params)
    {
        logger.debug("disconnectFromNativeFacebook called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        socialManager.logoutFromSocialNetwork(activity, SocialManager.SocialServiceType.FACEBOOK);
        sendNativeCallback(callbackCPPMethod, "{}");
    }

    /**
     * Fire-and-forget: this request reads no callback name and sends no reply.
     */
    public void removeGiftRequests(JSONObject params) {
        logger.debug("removeGiftRequests called");
        logger.debug("Passed params: " + params.toString());

        JSONArray requestIdsArray = JsonUtils.getArray(params, "requestIds");
        socialManager.removeGiftRequests(activity, requestIdsArray);
    }

    /**
     * Title, message and the recipients string from "to" are handed over unchanged; the dialog's
     * outcome reaches the native method through the completion action.
     */
    public void inviteFacebookFriendsDialog(JSONObject params) {
        logger.debug("inviteFacebookFriendsDialog called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        String title =  JsonUtils.getString(params, "title");
        String message =  JsonUtils.getString(params, "message");
        String recipients =  JsonUtils.getString(params, "to");

        socialManager.inviteFacebookFriendsDialog(activity, title, message, recipients,
                createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    public void invitableFacebookFriends(JSONObject params) {
        logger.debug("invitableFacebookFriends called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");

        socialManager.inviteFacebookFriends(activity, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    public void getFacebookFriends(JSONObject params) {
        logger.debug("getFacebookFriends called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");

        socialManager.getFacebookFriends(activity, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    public void sendSCNGraphAction(JSONObject params) {
        logger.debug("sendSCNGraphAction called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        String scnUrl =  JsonUtils.getString(params, "url");

        socialManager.sendFacebookGraphUrl(activity, scnUrl, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    public void updateFacebookToken(JSONObject params) {
        logger.debug("updateFacebookToken called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        socialManager.updateFacebookToken(activity, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    public void connectToNativeFacebook(JSONObject params) {
        logger.debug("connectToNativeFacebook called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        final String permissions = JsonUtils.getString(params, "permissions");

        socialManager.connectToFacebook(activity, permissions, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    /**
     * Renames the native keys to the share bundle keys: title becomes name, descr becomes
     * description and url becomes link; caption and picture keep their names.
     */
    public void shareGameEvent(JSONObject params) {
        logger.debug("shareGameEvent called");
        logger.debug("Passed params: " + params.toString());

        Bundle shareParams = new Bundle();
        shareParams.putCharSequence("name", JsonUtils.getString(params, "title"));
        shareParams.putCharSequence("caption", JsonUtils.getString(params, "caption"));
        shareParams.putCharSequence("description", JsonUtils.getString(params, "descr"));
        shareParams.putCharSequence("link", JsonUtils.getString(params, "url"));
        shareParams.putCharSequence("picture", JsonUtils.getString(params, "picture"));

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");

        socialManager.silentPostToFacebook(activity, shareParams, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    @Override
    public void shareWithFacebook(JSONObject params) {
        String link = JsonUtils.getString(params, "link");
        String body = JsonUtils.getString(params, "body");
        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");

        socialManager.postToFacebook(activity, body, link, createCallbackFacebookManagerCompletionAction(callbackCPPMethod));
    }

    public void sendGiftToFacebookFriends(JSONObject params) {
        logger.debug("sendGiftToFacebookFriends called");
        logger.debug("Passed params: " + params.toString());

        // The friend ids arrive as a JSON array and are flattened into one comma-separated string,
        // for example ["12","34"] becomes "12,34".
        FacebookManager.FacebookManagerCompletionAction actionBlock = createCallbackFacebookManagerCompletionAction(JsonUtils.getString(params, "to_be_called"));

        String friendsIdsStr =  convertJsonArrayToCommaSeparatedString(JsonUtils.getArray(params, "friendsIds"));

        socialManager.sendGiftToFacebookFriends(activity, friendsIdsStr, actionBlock);
    }

    /**
     * Saves the enabled flag, then answers at once with the device-tokens JSON built from the
     * current pushId; the callback is cleared right away, so a token that arrives later is not
     * sent to this method.
     */
    public void registerForNotifications(JSONObject params) {
        PreferencesManager.getInstance().setPushNotificationsEnabled(activity, true);

        pushTokenCallback = JsonUtils.getString(params, "to_be_called");
        sendPushIdCallback();
        pushTokenCallback = null;
    }

    /**
     * Mirrors registerForNotifications with the flag set to false, including the immediate
     * one-time reply.
     */
    public void unregisterFromNotifications(JSONObject params) {
        PreferencesManager.getInstance().setPushNotificationsEnabled(activity, false);

        pushTokenCallback = JsonUtils.getString(params, "to_be_called");
        sendPushIdCallback();
        pushTokenCallback = null;
    }

    /**
     * Parses the shift as a float, for example "1.5"; a non-numeric value is ignored and the
     * stored shift keeps its previous value.
     */
    public void setNotificationsTimeShift(JSONObject params) {
        String timeShift = JsonUtils.getString(params, "time_shift");
        try {
            Float timeShiftFloat = Float.valueOf(timeShift);
            PreferencesManager.getInstance().setPushNotificationsTimeShift(activity, timeShiftFloat);
        }
        catch (NumberFormatException e) {
            // wrong params
        }
    }

    /**
     * Only records where coupons should go; the coupon data itself arrives through
     * handlePromotion.
     */
    public void handleExternalPromotionEvent(JSONObject params)
    {
        logger.debug("handleExternalPromotionEvent called");
        logger.debug("Passed params: " + params.toString());
        handlePromotionCallback = JsonUtils.getString(params, "to_be_called");
    }

    /**
     * Registers the native side of the config handshake; if the suffix already arrived through the
     * String overload, the reply goes out now, otherwise that overload sends it later.
     */
    public void handleAppConfigData(JSONObject params)
    {
        logger.debug("handleAppConfigData called");
        logger.debug("Passed params: " + params.toString());
        handleAppConfigDataCallback = JsonUtils.getString(params, "to_be_called");
        if (handleAppConfigDataCallback != null) {
            if (appConfigSuffix != null) {
                sendAppConfigCallback();
            }
        }
    }

    /**
     * Java side of the same handshake: stores the suffix and sends it only if native code already
     * registered a callback. With the callback set first and the suffix arriving later, this call
     * sends; in the reverse order the JSONObject overload sends.
     */
    public void handleAppConfigData(String configSuffix)
    {
        appConfigSuffix = configSuffix;
        if (handleAppConfigDataCallback != null) {
            if (appConfigSuffix != null) {
                sendAppConfigCallback();
            }
        }
    }

    /**
     * Stores the coupon in fields and sends it at once. The eventType field receives the eventId
     * argument, so the JSON "type" carries eventId.
     */
    public void handlePromotion(String event_type, String adId, String publisherId, String guid, String couponUrl, String eventId, String actionToPerform)
    {
        couponId = adId;
        couponPublisherId = publisherId;
        couponGuid = guid;
        eventType = eventId;
        action = actionToPerform;
        logger.debug("handlePromotion called");
        if (handlePromotionCallback != null)
        {
            sendCouponCallback();
        }
        else
        {
            logger.debug("handlePromotionCallback == null called");
            logger.debug("trying to create feedback for handleExternalPromotionEvent");
            // With no registered callback, the coupon goes to a native method with this fixed
            // name, and the name then stays stored for later events.
            handlePromotionCallback = "handleExternalPromotionEvent";
            sendCouponCallback();
        }
    }

    /**
     * Sends immediately when a token is already known; otherwise the request waits in
     * pushTokenCallback until handlePushIdReceived or onRequestPermissionsResult calls
     * completePushIdCallback.
     */
    public void requestDeviceTokens(JSONObject params)
    {
        logger.debug("requestDeviceTokens called");
        logger.debug("Passed params: " + params.toString());
        pushTokenCallback = JsonUtils.getString(params, "to_be_called");
        if (pushId != null) {
            completePushIdCallback();
        }
    }

    /**
     * One-shot delivery: sends only while a request is pending and then clears it, so an early
     * token and a late request, or the reverse, still produce exactly one reply.
     */
    private void completePushIdCallback() {
        if (pushTokenCallback != null) {
            sendPushIdCallback();
            pushTokenCallback = null;
        }
    }

    /**
     * Builds the device report by string concatenation: every value is inserted as-is between
     * quotes. deviceId and both IDFV fields are fixed empty strings, and "success" is always the
     * text true.
     */
    private String createDeviceTokensJson(String pushToken) {
        if (pushToken == null) pushToken = "";
        String campaignName = pushAdref != null ? pushAdref : "";
        String advertisingIdfa = "";
        String osVersion = Build.VERSION.RELEASE;
        String deviceType = Build.DEVICE;
        String deviceModel = Build.MODEL;
        String deviceManufacturer = Build.MANUFACTURER;
        String buildType = Build.TYPE;
        String deviceIp = DeviceIdentifier.getLocalIpAddress();

        logger.debug("device info MODEL" + deviceModel);
        logger.debug("device info MANUFACTURER" + deviceManufacturer);
        logger.debug("device info DEVICE" + deviceType);
        logger.debug("device info TYPE" + buildType);

        // The version falls back to "" when the package lookup fails, as in getApplicationVersion.
        String versionName = "";
        PackageInfo pinfo;
        try {
            pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        OmgApplication app = (OmgApplication) activity.getApplication();
        // Start-up timestamps read from the Application object are nested as a JSON object, which
        // is why it is appended without surrounding quotes further down.
        String timestamps = "{\"app_open\" : \"" + app.appLaunchTime + "\", \"crashlytics_init\" : \"" + app.crashlyticsInitTimestamp + "\", \"appsflyer_init\" : \"" + app.appsflyerInitTimestamp + "\", \"googleanalytics_init\" : \"" + app.gaInitTimestamp + "\"}";

        String json = "{\"pushToken\" : \"" + pushToken + "\",\"deviceId\" : \"" + advertisingIdfa + "\",\"previous_IDFV\" : \"\",\"current_IDFV\" : \"\",\"AndroidKeyHash\" : \"" + FacebookSdk.getApplicationSignature(activity.getApplicationContext()) + "\",\"adref\" : \"" + campaignName + "\",\"osVersion\" : \"" + osVersion + "\",\"deviceType\" : \"" + deviceType + "\",\"applicationVersion\" : \"" + versionName + "\",\"ipAddress\" : \"" + deviceIp + "\",\"config_suffix\" : \"" + appConfigSuffix + "\",\"timestamps\" : " + timestamps + ",\"model\" : \"" + deviceManufacturer + " " + deviceModel + "\",\"success\" : \"" + true + "\"}";
        return json;
    }

    /**
     * Entry point for a newly received push token; it answers any request that was waiting for it.
     */
    public void handlePushIdReceived(String pushToken)
    {
        pushId = pushToken;
        completePushIdCallback();
    }

    private void sendPushIdCallback()
    {
        // A null pushId is turned into an empty pushToken by createDeviceTokensJson, so register
        // and unregister calls can answer before any token exists.
        String jsonStr = createDeviceTokensJson(pushId);
        logger.debug("json params: " + jsonStr);

        sendNativeCallback(pushTokenCallback, jsonStr);
    }

    /**
     * Null coupon fields become empty strings, except action, which is inserted directly and reads
     * as the text null when unset.
     */
    private void sendCouponCallback()
    {
        String idStr = couponId;
        if (idStr == null)
            idStr = "";

        String cpStr = couponPublisherId;
        if (cpStr == null)
            cpStr = "";

        String coupon_guidStr = couponGuid;
        if (coupon_guidStr == null)
            coupon_guidStr = "";

        String event_typeStr = eventType;
        if (event_typeStr == null)
            event_typeStr = "";


        String json = "{\"couponId\" : \"" + idStr + "\",\"couponPublisherId\" : \"" + cpStr + "\",\"type\" : \"" + event_typeStr + "\",\"couponGuid\" : \"" + coupon_guidStr + "\",\"action\" : \"" + action +"\"}";

        sendNativeCallback(handlePromotionCallback, json);
        couponId = null;
        couponPublisherId = null;
        eventType = null;
        action = null;
    }

    /**
     * Wraps the suffix as {"config_suffix": ...}; both handleAppConfigData overloads call it only
     * once callback and suffix are both non-null.
     */
    private void sendAppConfigCallback()
    {
        String json = "{\"config_suffix\" : \"" + appConfigSuffix + "\"}";

        sendNativeCallback(handleAppConfigDataCallback, json);
    }

    /**
     * Looks up prices for a list of product ids and answers through handleRequestForPriceResponse.
     */
    public void requestForPrice(JSONObject params) {
        logger.debug("requestForPrice called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        JSONArray productIds =  JsonUtils.getArray(params, "productIds");
        // A missing or empty id list, or billing not supported, answers "{}" at once without
        // querying the store.
        if (productIds == null || productIds.length() <= 0 || !getBillingProvider().isBillingSupported()) {
            handleRequestForPriceResponse(callbackCPPMethod, null);
        }
        else {
            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < productIds.length(); i++) {
                try {
                    // Each id is queried as a one-time in-app product; an entry that cannot be
                    // read is skipped rather than failing the whole request.
                    String productId = productIds.get(i).toString();

                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    productList.add(product);
                }
                catch (JSONException e) {

                }
            }

            getBillingProvider().getProductDetailsAsync(productList, new BillingProvider.ProductDetailsCallback() {
                @Override
                public void onProductDetailsResult(BillingResult result, List<ProductDetails> productDetailsList) {
                    List<String> listOfJsons = new LinkedList<>();
                    for (ProductDetails productDetails : productDetailsList) {
                        // The string form of each ProductDetails is cut after a fixed 16-character
                        // prefix, and the rest is parsed as JSON by handleRequestForPriceResponse
                        // for productId, price, price_amount_micros and price_currency_code.
                        listOfJsons.add(productDetails.toString().substring(16));
                    }
                    handleRequestForPriceResponse(callbackCPPMethod, listOfJsons);
                }
            });
        }
    }

    /**
     * Turns the product JSON strings into {"currencyCode", "currencySymbol", "products": {id:
     * {"price", "formatted"}}, "serviceActive", "raw"}; a null or empty list answers "{}".
     */
    private void handleRequestForPriceResponse(final String methodName, final List<String> detailedListOfJsonStrings) {
        String resultJson;

        StringBuilder productsBuilder = new StringBuilder();
        if (detailedListOfJsonStrings != null && detailedListOfJsonStrings.size() > 0) {
            String currencyCode = null;
            for (String json : detailedListOfJsonStrings) {
                try {
                    JSONObject obj = new JSONObject(json);
                    String productId = obj.getString("productId");
                    String skuPrice = obj.getString("price");
                    // Micros are divided by one million, so 1990000 gives 1.99, sent as the string
                    // "1.99" next to the store's formatted price.
                    double skuPriceFloat = obj.getLong("price_amount_micros") / 1000000.;
                    // The currency code comes from the first entry that parses, and all products
                    // are reported under that single currency.
                    if (currencyCode == null)
                        currencyCode = obj.getString("price_currency_code");

                    productsBuilder.append("\"");
                    productsBuilder.append(productId);
                    productsBuilder.append("\":{\"price\":\"");
                    productsBuilder.append(Double.toString(skuPriceFloat));
                    productsBuilder.append("\",\"formatted\":\"");
                    productsBuilder.append(skuPrice);
                    productsBuilder.append("\"},");
                } catch (JSONException e) {

                }
            }

            String currencySymbol;
            if (currencyCode != null) {
                currencySymbol = Currency.getInstance(currencyCode).getSymbol();
            } else {
                currencyCode = "";
                currencySymbol = "";
            }

            // Removes the comma after the last product entry so the products object stays valid
            // JSON.
            if (productsBuilder.length() > 0) {
                productsBuilder.setLength(productsBuilder.length() - 1);
            }

            // The response is built twice: first without raw, then again with that first text
            // embedded as the "raw" value.
            String responseJson = createProductsResponse(currencyCode, currencySymbol, productsBuilder.toString(), null);
            resultJson = createProductsResponse(currencyCode, currencySymbol, productsBuilder.toString(), responseJson);
        }
        else {
            resultJson = "{}";
        }

        sendNativeCallback(methodName, resultJson);
    }

    /**
     * serviceActive is read from the billing provider at the moment the JSON is built, not when
     * the query started.
     */
    private String createProductsResponse(String currencyCode, String currencySymbol, String productsJson, String rawJson) {
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append("{\"currencyCode\":\"");
        resultBuilder.append(currencyCode);
        resultBuilder.append("\", \"currencySymbol\":\"");
        resultBuilder.append(currencySymbol);
        resultBuilder.append("\", \"products\":{");
        resultBuilder.append(productsJson);
        resultBuilder.append("}, \"serviceActive\":");
        resultBuilder.append(getBillingProvider().isInitialized());
        if (rawJson != null) {
            resultBuilder.append(", \"raw\":\"");
            // Double quotes become single quotes so the nested response fits inside a JSON string
            // value: {"a":"b"} becomes {'a':'b'}.
            resultBuilder.append(rawJson.replace("\"","\'"));
            resultBuilder.append("\"");
        }
        resultBuilder.append("}");
        return resultBuilder.toString();
    }

    /**
     * Consumes the cached purchase whose external transaction id equals the given one, using the
     * same getExternalTransactionId rule that produced the id native code received. An empty id or
     * no match does nothing, and no callback is sent.
     */
    public void finishPurchaseTransaction(JSONObject params) {
        String  externaltransactionIdStr = JsonUtils.getString(params, "transactionId");
        if (externaltransactionIdStr == null || externaltransactionIdStr.isEmpty()) {
            return;
        }
        for (Purchase purchase : getBillingProvider().cachedPurchases()) {
            if (externaltransactionIdStr.equals(getExternalTransactionId(purchase))) {
                getBillingProvider().consumePurchase(purchase, null);
                break;
            }
        }
    }

    /**
     * Runs in two asynchronous steps: product details are fetched first, then the purchase flow
     * starts with the first returned product. Every outcome answers the native method once with
     * createPurchasesResultJson and carries internalOrderId as payload.
     */
    public void executePurchase(JSONObject params) {
        logger.debug("executePurchase called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        final String productIdStr =  JsonUtils.getString(params, "externalProductId");
        final String internalOrderIdStr = JsonUtils.getString(params, "internalOrderId");

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIdStr)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        getBillingProvider().getProductDetailsAsync(Arrays.asList(product),
                new BillingProvider.ProductDetailsCallback() {
                    @Override
                    public void onProductDetailsResult(BillingResult result, List<ProductDetails> productDetails) {
                        // Process the result.
                        int responseCode = result.getResponseCode();
                        // Details failure sends the response code with an empty purchases array,
                        // so native code learns the purchase never started.
                        if (responseCode != BillingClient.BillingResponseCode.OK || productDetails == null || productDetails.isEmpty()) {
                            sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(responseCode, null, null, internalOrderIdStr));
                            return;
                        }
                        final ProductDetails properProductDetails = productDetails.get(0);
                        final String properProductId = properProductDetails.getProductId();
                        getBillingProvider().purchase(properProductDetails, BillingClient.ProductType.INAPP, new BillingProvider.PurchaseCallback() {
                            @Override
                            public void onPurchaseResult(BillingResult result, List<Purchase> purchases) {
                                int purchasesResponseCode = result.getResponseCode();
                                // No purchases returned (for example a cancel): the product
                                // details are still listed, so native code receives price and
                                // product id entries with empty purchase fields.
                                if (purchases == null || purchases.isEmpty()) {
                                    sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(purchasesResponseCode, null, productDetails, internalOrderIdStr));
                                    inAppInterstitialToRestore = null;
                                }
                                else if (purchases.size() != 1 || !purchases.get(0).getProducts().contains(properProductId)) {
                                    // purchase does not belong to the product
                                    List<QueryProductDetailsParams.Product> productList = new LinkedList<>();
                                    for (Purchase purchase : purchases) {
                                        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(purchase.getProducts().get(0))
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build();
                                        productList.add(product);
                                    }
                                    getBillingProvider().getProductDetailsAsync(productList,
                                            new BillingProvider.ProductDetailsCallback() {
                                                @Override
                                                public void onProductDetailsResult(BillingResult result, List<ProductDetails> productDetailsList2) {
                                                    // Process the result.
                                                    int productDetailsResult = result.getResponseCode();
                                                    sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(productDetailsResult, purchases, productDetailsList2, internalOrderIdStr));
                                                    inAppInterstitialToRestore = null;
                                                }
                                            });
                                }
                                else {
                                    // Normal case: exactly one purchase for the requested product,
                                    // reported with the purchase flow's response code.
                                    sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(purchasesResponseCode, Arrays.asList(purchases.get(0)), Arrays.asList(properProductDetails), internalOrderIdStr));
                                    inAppInterstitialToRestore = null;
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Lists owned purchases that native code still has to finish. Each purchase's first product is
     * looked up so that prices can be paired with the purchases; the payload field reads the text
     * null on this path.
     */
    public void requestForIncompletePurchases(JSONObject params) {
        logger.debug("requestForIncompletePurchases called");
        logger.debug("Passed params: " + params.toString());

        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        getBillingProvider().queryPurchases(new BillingProvider.QueryPurchasesCallback() {
            @Override
            public void onQueryPurchasesResult(BillingResult result, List<Purchase> purchasesResult) {
                logger.debug("<purchase> onQueryPurchasesResult received");
                int purchasesResultCode = result.getResponseCode();
                if (purchasesResult == null || purchasesResult.isEmpty()) {
                    logger.debug("<purchase> onQueryPurchasesResult empty!!!!");
                    // An empty query still answers, with the query's code and an empty purchases
                    // array.
                    sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(purchasesResultCode, null, null, null));
                }
                else {
                    List<QueryProductDetailsParams.Product> productList = new LinkedList<>();
                    for (Purchase purchase : purchasesResult) {
                        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(purchase.getProducts().get(0))
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                        productList.add(product);
                    }
                    logger.debug("<purchase> onQueryPurchasesResult start calling SKU");
                    getBillingProvider().getProductDetailsAsync(productList,
                            new BillingProvider.ProductDetailsCallback() {
                                @Override
                                public void onProductDetailsResult(BillingResult result, List<ProductDetails> productDetailsList) {
                                    // Process the result.
                                    int productDetailsResult = result.getResponseCode();
                                    logger.debug("<purchase> onQueryPurchasesResult onProductDetailsResult:" + result + " productDetails:" + productDetailsList.toString());
                                    sendNativeCallback(callbackCPPMethod, createPurchasesResultJson(productDetailsResult, purchasesResult, productDetailsList, null));
                                }
                            });
                }
            }
        });
    }

    /**
     * Maps a billing response code to a readable message for the "errorMessage" field; codes not
     * listed keep the unknown-error text.
     */
    private String getErrorMessage(int responseCode) {
        String errorMessage = "Unknown error (code out of known BillingClient.BillingResponse values)";
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                errorMessage = "Success";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorMessage = "User pressed back or canceled a dialog";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errorMessage = "Billing API version is not supported for the type requested";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errorMessage = "Requested product is not available for purchase";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errorMessage = "Invalid arguments provided to the API";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                errorMessage = "Fatal error during the API action";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errorMessage = "Failure to purchase since item is already owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errorMessage = "Failure to consume since item is not owned";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorMessage = "Play Store service is not connected now - potentially transient state.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorMessage = "Requested feature is not supported by Play Store on the current device.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errorMessage = "Network connection is down";
                break;
        }
        return errorMessage;
    }

    /**
     * Formats the purchase time in the device's default time zone. hh is a 12-hour clock with no
     * AM/PM field, so 14:05:09 is written as 02:05:09. A missing purchase or a zero time gives "".
     */
    private String getExternalStatusCreateDate(Purchase purchase) {
        String dateStr = "";
        if (purchase != null && purchase.getPurchaseTime() > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
            dateStr = dateFormat.format(purchase.getPurchaseTime());
        }
        return dateStr;
    }

    /**
     * The receipt sent to native code is the purchase token, or "" when there is none.
     */
    private String getReceipt(Purchase purchase) {
        String receipt = "";
        if (purchase != null && purchase.getPurchaseToken() != null) {
            receipt = purchase.getPurchaseToken();
        }
        return receipt;
    }

    /**
     * The payload field carries the caller's order id, which is internalOrderId from
     * executePurchase and null from requestForIncompletePurchases.
     */
    private String getPayload(Purchase purchase, String orderId) {
        return orderId;
    }

    /**
     * Prefers the order id; without one, uses the purchase token up to its first dot, so a token
     * "abc.def" gives "abc" and a token without a dot is used whole. A null purchase gives "".
     */
    private String getExternalTransactionId(Purchase purchase)
    {
        String transactionId = "";
        if (purchase != null && purchase.getOrderId() != null && !purchase.getOrderId().isEmpty())
        {
            transactionId = purchase.getOrderId();
        }
        else if (purchase != null && purchase.getPurchaseToken() != null && !purchase.getPurchaseToken().isEmpty())
        {
            String[] tokenParts = purchase.getPurchaseToken().split("\\.");
            if (tokenParts.length > 0)
                transactionId = tokenParts[0];
        }
        return transactionId;
    }

    /**
     * With a real purchase, the id is its first product; otherwise it falls back to the product
     * details, which fills entries created for details without a purchase.
     */
    private String getPurchaseId(Purchase purchase, ProductDetails productDetails) {
        String purchaseId = "";
        if (purchase != null && purchase.getPurchaseToken() != null) {
            purchaseId = purchase.getProducts().get(0);
        }
        else if (productDetails != null) {
            purchaseId = productDetails.getProductId();
        }
        return purchaseId;
    }

    /**
     * One-time offer price in major units from micros, for example 990000 becomes "0.99"; "" when
     * no details are paired.
     */
    private String getPrice(Purchase purchase, ProductDetails productDetails) {
        String price = "";
        if (productDetails != null) {
            price = String.valueOf(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.);
        }
        return price;
    }

    private String getCurrency(Purchase purchase, ProductDetails productDetails) {
        String currency = "";
        if (productDetails != null) {
            currency = String.valueOf(productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        }
        return currency;
    }

    /**
     * "0" stands in when no purchase is paired with the entry; otherwise the numeric Purchase
     * state is sent as text.
     */
    private String getPurchaseState(Purchase purchase) {
        String state = "0";
        if (purchase != null) {
            state = String.valueOf(purchase.getPurchaseState());
        }
        return state;
    }

    /**
     * ITEM_ALREADY_OWNED counts as success, so buying an owned item is reported like a completed
     * purchase.
     */
    private boolean isSuccessCode(int responseCode) {
        if (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            return true;
        }
        return false;
    }

    /**
     * One purchase entry; each field comes from a helper above that returns "" or "0" for a null
     * purchase or null details, so the entry always has the same keys.
     */
    private String createPurchaseResultJson(int responseCode, Purchase purchase, ProductDetails productDetails, String purchasePayload) {
        String jsonStr = "{\"externalTransactionId\" : \"" + getExternalTransactionId(purchase) + "\",\"externalStatusCode\" : \"" + responseCode + "\",\"externalStatusCreateDate\" : \"" + getExternalStatusCreateDate(purchase) + "\",\"errorMessage\" : \"" + getErrorMessage(responseCode) + "\",\"receipt\" : \"" + getReceipt(purchase) + "\",\"payload\" : \"" + getPayload(purchase, purchasePayload) + "\",\"purchaseId\" : \"" + getPurchaseId(purchase, productDetails) + "\",\"price\" : \"" + getPrice(purchase, productDetails) + "\",\"currency\" : \"" + getCurrency(purchase, productDetails) + "\",\"purchaseState\" : \"" + getPurchaseState(purchase) + "\",\"success\" : \"" + isSuccessCode(responseCode) + "\"}";
        return jsonStr;
    }

    /**
     * Pairs purchases and details by index up to the longer list and fills gaps with null. For
     * example, 2 purchases and 1 detail give two entries, and the second has an empty price and
     * currency. Null or empty lists give "purchases":[].
     */
    private String createPurchasesResultJson(int responseCode, List<Purchase> purchases, List<ProductDetails> productDetails, String purchasePayload) {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"success\" : \"");
        builder.append(isSuccessCode(responseCode));
        builder.append("\",\"purchases\" : [");
        int purchasesCount = purchases != null ? purchases.size() : 0;
        int productsCount = productDetails != null ? productDetails.size() : 0;
        int count = Math.max(purchasesCount, productsCount);
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                builder.append(",");
            }
            Purchase purchase = i < purchasesCount ? purchases.get(i) : null;
            ProductDetails productDetail = i < productsCount ? productDetails.get(i) : null;
            builder.append(createPurchaseResultJson(responseCode, purchase, productDetail, purchasePayload));
        }
        builder.append("]}");
        return builder.toString();
    }

    /**
     * With "interval" present, sends a timing event instead of a regular event.
     */
    public void trackGAEvent(JSONObject params) {
        logger.debug("trackGAEvent called");
        logger.debug("Passed params: " + params.toString());
        String category =  JsonUtils.getString(params, "category");
        String label =  JsonUtils.getString(params, "label");

        String interval = JsonUtils.getString(params, "interval");
        if (interval != null)
        {
            String timingName = JsonUtils.getString(params, "name");
            // The interval is truncated toward zero, so "12.7" is sent as 12.
            long time = (long)Double.parseDouble(interval);
            GATracker.getInstance().trackTimingEvent(category, time, timingName, label);
        }
        else {
            String action = JsonUtils.getString(params, "action");

            String value = JsonUtils.getString(params, "value");
            JSONObject customValues = JsonUtils.getObject(params, "customValues");

            if (value != null) {
                Long longValue = null;
                try {
                    // Only whole numbers are kept as the event value: "1.5" leaves it null, and
                    // the event is still sent.
                    longValue = Long.valueOf(value);
                } catch (NumberFormatException e) {
                    // not an integer value
                }
                GATracker.getInstance().trackEvent(category, action, label, longValue, customValues);
            }
            else
                GATracker.getInstance().trackEvent(category, action, label, null, customValues);
        }
    }

    /**
     * A missing or non-object "value" throws before logging, so no AppsFlyer event is sent in that
     * case.
     */
    public void trackAppsFlyerEvent(JSONObject params)
    {
        logger.debug("trackAppsFlyerEvent called");
        logger.debug("Passed params: " + params.toString());

        String name = JsonUtils.getString(params, "name");
        try {
            JSONObject subJson = params.getJSONObject("value");
            Map<String, Object> eventValue = JsonUtils.jsonToMap(subJson);

            AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), name, eventValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setupBigQueryTracker(JSONObject params) {
        logger.debug("setupBigQueryTracker called");
        logger.debug("Passed params: " + params.toString());

        String trackerUrl =  JsonUtils.getString(params, "BigQueryRequestUrl");
        boolean enabled = JsonUtils.getBoolean(params, "BigQueryEnabled");

        BigQueryTracker.getInstance().setupTracker(activity, trackerUrl, enabled);
    }

    /**
     * Removes the routing keys from params itself, so the caller's object is changed and the
     * remaining keys become the event properties.
     */
    public void trackBigQueryEvent(JSONObject params) {
        logger.debug("trackBigQueryEvent called");
        logger.debug("Passed params: " + params.toString());

        String eventName = JsonUtils.getString(params, "eventName");
        String userId = JsonUtils.getString(params, "UserId");
        params.remove("eventName");
        params.remove("UserId");
        params.remove("to_be_called");
        Iterator<String> paramKeys = params.keys();
        while(paramKeys.hasNext())
        {
            String key = paramKeys.next();
            Object value = null;
            try {
                value = params.get(key);
            } catch (JSONException e) {
                // empty catch
            }
            if (value instanceof String) {
                // Any string equal to "null", ignoring case, is replaced by a real JSON null
                // before the event is handed on.
                if (((String) value).equalsIgnoreCase("null")) {
                    try {
                        params.put(key, JSONObject.NULL);
                    } catch (JSONException e) {
                        // empty catch
                    }
                }
            }
        }

        // The player id is only read for the debug log; the event uses UserId from params.
        long playerId = NativeCodeReader.getUserID();
        logger.debug("ActivePlayerID = " + String.valueOf(playerId));


        BigQueryTracker.getInstance().trackEvent(eventName, userId, params);
    }

    public void setupCoolaTracker(JSONObject params) {
        logger.debug("setupCoolaTracker called");
        logger.debug("Passed params: " + params.toString());

        String coolaKey =  JsonUtils.getString(params, "coolaKey");

        CoolaTracker.getInstance().setupTracker(activity, coolaKey);
    }

    /**
     * Same parameter cleanup as trackBigQueryEvent, followed by an optional copy of the event to
     * Facebook app events.
     */
    public void trackCoolaEvent(JSONObject params) {
        logger.debug("trackCoolaEvent called");
        logger.debug("Passed params: " + params.toString());

        String eventName = JsonUtils.getString(params, "eventName");
        String userId = JsonUtils.getString(params, "UserId");
        params.remove("eventName");
        params.remove("UserId");
        params.remove("to_be_called");
        Iterator<String> paramKeys = params.keys();
        while(paramKeys.hasNext())
        {
            String key = paramKeys.next();
            Object value = null;
            try {
                value = params.get(key);
            } catch (JSONException e) {
                // empty catch
            }
            if (value instanceof String) {
                if (((String) value).equalsIgnoreCase("null")) {
                    try {
                        params.put(key, JSONObject.NULL);
                    } catch (JSONException e) {
                        // empty catch
                    }
                }
            }
        }

        long playerId = NativeCodeReader.getUserID();
        logger.debug("ActivePlayerID = " + String.valueOf(playerId));

        CoolaTracker.getInstance().trackEvent(eventName, userId, params);
        String sendFbAppEvent = null;

        try {
            sendFbAppEvent = params.getString("sendFBAppEvent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing "sendFBAppEvent" leaves null, which parses as false, so no Facebook event is
        // sent.
        boolean needToSendFBEvent = Boolean.parseBoolean(sendFbAppEvent);

        if (needToSendFBEvent)
        {
            // This local logger shadows the class logger inside this block.
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            Bundle facebookParams = new Bundle();
            Iterator<String> paramKeysForLog = params.keys();
            while(paramKeysForLog.hasNext()) {
                String key = paramKeysForLog.next();
                Object value = null;
                try {
                    value = params.get(key);
                } catch (JSONException e) {
                    // empty catch
                }
                // Only string values are copied; values turned into JSON null above, and numbers
                // or booleans, are left out of the Facebook bundle.
                if (value instanceof String) {
                    facebookParams.putString(key, (String)value);
                }
            }
            if (userId != null) {
                facebookParams.putString(USERID, userId);
            }
            logger.logEvent(eventName, facebookParams);
        }
    }

    /**
     * Copies each parameter into Crashlytics as a custom key, choosing the overload by the value's
     * runtime type.
     */
    public void addCrashlyticsKeys(JSONObject params) {

        Iterator<String> paramKeys = params.keys();
        while(paramKeys.hasNext())
        {
            String key = paramKeys.next();
            Object value = null;
            try {
                value = params.get(key);
            } catch (JSONException e) {
                // empty catch
            }
            // value was read before the "null" conversion, so such a key is still stored in
            // Crashlytics as the string "null".
            if (value instanceof String) {
                if (((String) value).equalsIgnoreCase("null")) {
                    try {
                        params.put(key, JSONObject.NULL);
                    } catch (JSONException e) {
                        // empty catch
                    }
                }
            }
            if (value instanceof String)
            {
                FirebaseCrashlytics.getInstance().setCustomKey(key, (String)value);
            }
            else if (value instanceof Boolean)
            {
                FirebaseCrashlytics.getInstance().setCustomKey(key, (Boolean)value);
            }
            else if (value instanceof Double)
            {
                FirebaseCrashlytics.getInstance().setCustomKey(key, (Double) value);
            }
            else if (value instanceof Float)
            {
                FirebaseCrashlytics.getInstance().setCustomKey(key, (Float) value);
            }
            else if (value instanceof Integer)
            {
                // Values of other types, such as Long, nested objects or arrays, set no key.
                FirebaseCrashlytics.getInstance().setCustomKey(key, (Integer) value);
            }
        }
    }

    @Override
    public void openLinkNatively(JSONObject params) {
        logger.debug("openLinkNatively called");
        logger.debug("Passed params: " + params.toString());

        String link = JsonUtils.getString(params, "link");
        // Starts a VIEW intent for the link with no exception handling, unlike the share methods
        // below.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity.startActivity(browserIntent);
    }

    @Override
    public void shareWithTwitter(JSONObject params) {

    }

    @Override
    public void shareWithWhatsApp(JSONObject params) {
        logger.debug("shareWithWhatsApp called");
        logger.debug("Passed params: " + params.toString());

        String body = JsonUtils.getString(params, "body");

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        // Restricts the share to the com.whatsapp package; any exception while starting the
        // chooser is shown as a short toast.
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(whatsappIntent, "Share with"));
        } catch (Exception ex) {
            Toast.makeText(activity, "WhatsApp not Installed", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void shareNative(JSONObject params) {
        logger.debug("shareNative called");
        logger.debug("Passed params: " + params.toString());

        String body = JsonUtils.getString(params, "body");

        // Plain-text share through the system chooser; any exception while starting it shows a
        // short toast.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(shareIntent, "Share with"));
        } catch (Exception ex) {
            Toast.makeText(activity, "Sharing failed", Toast.LENGTH_SHORT)
                    .show();
        }
    }
    @Override
    public void openNativeSmsComposer(JSONObject params) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // The "sms:" URI has no recipient, so the user picks one; the text goes in the sms_body
        // extra.
        smsIntent.setData(Uri.parse("sms:"));
        String body = JsonUtils.getString(params, "body");
        smsIntent.putExtra("sms_body", body);
        activity.startActivity(smsIntent);
    }
    @Override
    public void openNativeMailComposer(JSONObject params) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // All recipients are joined into one comma-separated string and passed as a single address
        // entry; the body is treated as HTML.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{convertJsonArrayToCommaSeparatedString(JsonUtils.getArray(params, "to"))});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, JsonUtils.getString(params, "subject"));
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(JsonUtils.getString(params, "body")));
        try {
            activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The first call stores the callback and registers a receiver that reports every later
     * connectivity change; later calls keep that first callback name. Every call also reports the
     * current status at once.
     */
    @Override
    public void getNetworkStatus(JSONObject params) {
        logger.debug("<netstat>getNetworkStatus");
        if (networkStatusCallbackName.isEmpty()) {
            logger.debug("<netstat>getNetworkStatus not isEmpty");
            networkStatusCallbackName = JsonUtils.getString(params, "to_be_called");
            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logger.debug("<netstat>getNetworkStatus onReceive");
                    // Ignores broadcasts with any other action, even though the filter only admits
                    // this one.
                    if ( !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;

                    handleNetworkStatus();
                    logger.debug("<netstat>getNetworkStatus handleNetworkStatus OK");
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        handleNetworkStatus();
        logger.debug("<netstat>getNetworkStatus handleNetworkStatus");
    }

    /**
     * Sends {"status": ...} with "offline", "wifi" or "cellular"; a connected network of another
     * type, such as ethernet, is reported with an empty status.
     */
    public void handleNetworkStatus() {
        // doesn't check for data saver
        if (networkStatusCallbackName.isEmpty()) return;

        String statusStr = "";
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (!isConnected) {
            statusStr = "offline";
        } else {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                statusStr = "wifi";
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                statusStr = "cellular";
        }
        logger.debug("<netstat>" + "handleNetworkStatus: " + statusStr);
        String resultJson = "{\"status\":\"" + statusStr + "\"}";
        sendNativeCallback(networkStatusCallbackName, resultJson);
    }

    /**
     * Stores the callback that receives the init result and, until showAd replaces it, the ad
     * results that follow.
     */
    public void initAdsSdk(JSONObject params) {
        logger.debug("AdSdk initAdsSdk called");
        final String ironSourceAppId = JsonUtils.getString(params, "ironSourceAppId");
        final String lfgDeviceId = JsonUtils.getString(params, "kLFGDeviceIdKey");
        logger.debug("AdSdk initAdsSdk parameters: (ironSourceAppId: '" + ironSourceAppId + "', kLFGDeviceIdKey: '" + lfgDeviceId + "')");
        interstitialCallbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        startIronSourceInitTask(ironSourceAppId, lfgDeviceId);
    }

    private void startIronSourceInitTask(final String ironsourceAppId, final String deviceId) {
        logger.debug("AdSdk startIronSourceInitTask called");
        // The background step does nothing, so initIronSource runs in onPostExecute on the main
        // thread after one trip through the task executor.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                initIronSource(ironsourceAppId, deviceId);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                return null;
            }
        }.execute();
    }

    private void initIronSource(String ironsourceAppId, String deviceId) {
        logger.debug("AdSdk initIronSource called " + ironsourceAppId);
        // Listeners are set before init so no ad event is missed; the user id is set only when a
        // device id was passed.
        IronSource.setInterstitialListener(this);
        IronSource.setRewardedVideoListener(this);
        if (deviceId != null) {
            IronSource.setUserId(deviceId);
        }
        IronSource.init(activity, ironsourceAppId);
        // Success is reported as soon as init is called, without waiting for the SDK to finish;
        // any stored placement and timestamps are included.
        handleInterstitialResult(interstitialCallbackCPPMethod, true);
    }

    /**
     * Preloads an interstitial without showing it: interstitialLoadOnly makes
     * onInterstitialAdReady skip the show.
     */
    public void loadInterstitialAd(JSONObject params) {
        interstitialLoadOnly = true;
        IronSource.loadInterstitial();
    }

    public void checkVideoAd(JSONObject params) {
        String isInterstitialStr = JsonUtils.getString(params, "isInterstitial");
        // doesn't check dynamicUserId
        boolean isInterstitial = isInterstitialStr.equals("true");
        String toBeCalled = JsonUtils.getString(params, "to_be_called");
        boolean isReady = false;
        if (isInterstitial) {
            isReady = IronSource.isInterstitialReady();
        }
        else {
            isReady = IronSource.isRewardedVideoAvailable();
        }
        handleCheckResult(toBeCalled, isReady);
    }

    /**
     * Interstitials are shown at once if ready, otherwise loaded and shown from
     * onInterstitialAdReady. A rewarded video is shown only if available; when it is not, nothing
     * is shown and no callback is sent.
     */
    public void showAd(JSONObject params) {
        logger.debug("AdSdk showAd called");
        logger.debug("AdSdk Passed params: " + params.toString());
        String isInterstitialStr = JsonUtils.getString(params, "isInterstitial");
        boolean isInterstitial = isInterstitialStr.equals("true");
        interstitialCallbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        interstitialLoadOnly = false;
        if (isInterstitial) {
            if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            }
            else {
                IronSource.loadInterstitial();
            }
        } else {
            if (IronSource.isRewardedVideoAvailable()) {
                String dynamicUserId = JsonUtils.getString(params, "dynamicUserId");
                if (dynamicUserId != null) {
                    IronSource.setDynamicUserId(dynamicUserId);
                }
                IronSource.showRewardedVideo();
            }
        }
    }

    /**
     * Shows the stored interstitial once and clears it.
     */
    private void restoreLastInerstitial() {
        if (inAppInterstitialToRestore != null) {
            inAppInterstitialToRestore.show(activity);
            inAppInterstitialToRestore = null;
        }
    }

    /**
     * Adds the reward placement, when one is stored, and the video timestamps. For example, a
     * completed rewarded video sends {"result":"success", "placementName":..., "rewardAmount":...,
     * "adStart":"<ms>", "adEnd":"<ms>"}.
     */
    private void handleInterstitialResult(String callbackMethodName, boolean result) {
        String resultValue = result ? "success" : "failed";
        logger.debug("AdSdk handleInterstitialResult " + result);
        String placementName = "";
        String rewardName = "";
        String rewardAmount = "";
        if (mPlacement != null) {
            placementName = "" + mPlacement.getPlacementName();
            rewardName = "" + mPlacement.getRewardName();
            rewardAmount = "" + mPlacement.getRewardAmount();
        }
        String adStart = "" + interstitialAdStart;
        String adEnd = "" + interstitialAdEnd;
        AndroidNDKHelper.SendMessageWithParameters(callbackMethodName, JsonUtils.createJson("{\"result\":\"" + resultValue + "\",\"placementName\":\"" + placementName + "\",\"rewardName\":\"" + rewardName + "\",\"rewardAmount\":\"" + rewardAmount + "\",\"adStart\":\"" + adStart + "\",\"adEnd\":\"" + adEnd + "\"}"));
    }

    /**
     * Answers checkVideoAd with only "success" or "failed".
     */
    private void handleCheckResult(String callbackMethodName, boolean result) {
        String resultValue = result ? "success" : "failed";
        logger.debug("AdSdk handleCheckResult " + result);
        AndroidNDKHelper.SendMessageWithParameters(callbackMethodName, JsonUtils.createJson("{\"result\":\"" + resultValue + "\"}"));
    }

    // Rewarded Video
    @Override
    public void onRewardedVideoAdOpened() {
        logger.debug("AdSdk onRewardedVideoAdOpened");
    }

    /**
     * Success needs a reward placement recorded before the close; clearing it afterwards keeps one
     * reward from being reported twice. If the reward event comes after the close, this close
     * reports failed.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        logger.debug("AdSdk onRewardedVideoAdClosed");
        if (mPlacement != null) {
            handleInterstitialResult(interstitialCallbackCPPMethod, true);
            mPlacement = null;
        }
        else {
            handleInterstitialResult(interstitialCallbackCPPMethod, false);
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        logger.debug("AdSdk onRewardedVideoAvailabilityChanged " + available);
    }

    @Override
    public void onRewardedVideoAdStarted() {
        logger.debug("AdSdk onRewardedVideoAdStarted");
        // Times are milliseconds since the epoch, stored as text for the result JSON.
        interstitialAdStart = "" + System.currentTimeMillis();
    }

    @Override
    public void onRewardedVideoAdEnded() {
        logger.debug("AdSdk onRewardedVideoAdEnded");
        interstitialAdEnd = "" + System.currentTimeMillis();
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        logger.debug("AdSdk onRewardedVideoAdRewarded " + placement);
        mPlacement = placement;
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        logger.debug("AdSdk onRewardedVideoAdShowFailed " + error);
        handleInterstitialResult(interstitialCallbackCPPMethod, false);
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {

    }

    // Interstitial
    @Override
    public void onInterstitialAdClicked() {
        logger.debug("AdSdk onInterstitialAdClicked");
    }

    /**
     * Shows the loaded ad only when showAd asked for it; after a preload the ad waits for the next
     * showAd.
     */
    @Override
    public void onInterstitialAdReady() {
        logger.debug("AdSdk onInterstitialAdReady");
        if (interstitialLoadOnly) return;
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {
        // A failed load, including one started by showAd, is reported as failed to the current
        // callback.
        logger.debug("AdSdk onInterstitialAdLoadFailed " + error);
        handleInterstitialResult(interstitialCallbackCPPMethod, false);
    }

    @Override
    public void onInterstitialAdOpened() {
        logger.debug("AdSdk onInterstitialAdOpened");
    }

    /**
     * Reports success on close, then preloads the next interstitial in load-only mode so it waits
     * for the next showAd.
     */
    @Override
    public void onInterstitialAdClosed() {
        logger.debug("AdSdk onInterstitialAdClosed");
        handleInterstitialResult(interstitialCallbackCPPMethod, true);
        interstitialLoadOnly = true;
        IronSource.loadInterstitial();
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        logger.debug("AdSdk onInterstitialAdShowSucceeded");
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        logger.debug("AdSdk onInterstitialAdShowFailed " + error);
        handleInterstitialResult(interstitialCallbackCPPMethod, false);
    }

    private void sendNativeCallback(final String methodName, final JSONObject params)
    {
        // Every callback ends up here with an already parsed JSONObject.
        AndroidNDKHelper.SendMessageWithParameters(methodName, params);
    }

    /**
     * Logs the whole payload at warn level, then parses it; text that JsonUtils.createJson cannot
     * turn into an object is dropped without sending anything.
     */
    private void sendNativeCallback(final String methodName, final String jsonString)
    {
        logger.warn("Sending: " + methodName + ", size: " + jsonString.length() + " with params: " + jsonString);
        JSONObject jsonMessage = JsonUtils.createJson(jsonString);
        if (jsonMessage != null)
            sendNativeCallback(methodName, jsonMessage);
    }

    /**
     * Joins the array entries with commas, for example ["a","b"] becomes "a,b"; numbers are taken
     * in their text form.
     */
    private String convertJsonArrayToCommaSeparatedString(JSONArray array) {
        StringBuilder resultBuilder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String entry = null;
            try {
                entry = array.getString(i);
            } catch (JSONException e) {
            }
            if (entry == null) continue;

            if (i > 0) {
                resultBuilder.append(",");
            }
            resultBuilder.append(entry);
        }
        return resultBuilder.toString();
    }

    /**
     * Same joining rule for a CharSequence array; null elements are skipped.
     */
    private String convertCharSequenceArrayToCommaSeparatedString(CharSequence[] array) {
        StringBuilder resultBuilder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) continue;

            if (i > 0) {
                resultBuilder.append(",");
            }
            resultBuilder.append(array[i]);
        }
        return resultBuilder.toString();
    }

    /**
     * Plays one URL at a time: any current player is released first, preparation runs
     * asynchronously, playback starts when prepared and the player is released when it finishes.
     */
    @Override
    public void playSoundFromUrl(JSONObject params) {
        stopSoundFromUrl(null);
        String urlStr = JsonUtils.getString(params, "url");

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(urlStr);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            // Without a data source the player cannot be prepared; no sound plays.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopSoundFromUrl(null);
            }
        });
        mediaPlayer.prepareAsync();
    }

    /**
     * params is not read, so internal callers pass null; with no current player nothing happens.
     */
    public void stopSoundFromUrl(JSONObject params) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Answers "0" when no age check applies and "1" when the entered birth date meets the limit; a
     * date below the limit shows a blocking dialog and sends nothing.
     */
    @Override
    public void executeAgeGateCheck(JSONObject params) {
        final String callbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        String ageGateConfig = JsonUtils.getString(params, "ageGateConfig");
        // no agc params means no agc check at all
        if (ageGateConfig == null) {
            sendNativeCallback(callbackCPPMethod, "{\"result\":\"0\"}");
            return;
        }
        // The config arrives as a JSON string inside params; if it cannot be parsed or converted
        // to a map, no check is made and "0" is sent.
        JSONObject agcJson = JsonUtils.createJson(ageGateConfig);
        if (agcJson == null) {
            sendNativeCallback(callbackCPPMethod, "{\"result\":\"0\"}");
            return;
        }
        Map<String, Object> ageGateMap = null;
        try {
            ageGateMap = JsonUtils.toMap(agcJson);
        } catch (JSONException e) {
            // wrong AGC config
        }
        if (ageGateMap == null) {
            sendNativeCallback(callbackCPPMethod, "{\"result\":\"0\"}");
            return;
        }
        // The device locale's country is lower-cased, so "DE" becomes "de", to match lower-cased
        // config keys.
        String countryCode = activity.getResources().getConfiguration().locale.getCountry().toLowerCase();
        boolean ageGateEnabled = false;
        // "all" moves behind the country entries, so a country's own limit wins over it.
        for (String key : new ArrayList<>(ageGateMap.keySet())) {
            if (key.equalsIgnoreCase("all")) {
                ageGateMap.put(key, ageGateMap.remove(key));
            }
        }
        for (Map.Entry<String, Object> entry : ageGateMap.entrySet())
        {
            // The country test is a substring match on the key, so a key such as "de,at" matches
            // both "de" and "at". Among the countries, the first matching entry in the config's
            // order wins. For example, {"de,at":16} on a device whose country is "at" gives a
            // limit of 16. If the locale has no country, countryCode is "" and every key contains
            // it, so the first country entry applies.
            if (entry.getKey().equalsIgnoreCase("all") || entry.getKey().toLowerCase().contains(countryCode))
            {
                // The limit must be a number; a null value for the matching key ends the search
                // with "0".
                Number ageLimitNumber = (Number) entry.getValue();
                if (ageLimitNumber == null) {
                    sendNativeCallback(callbackCPPMethod, "{\"result\":\"0\"}");
                    break;
                }
                int ageLimit = ageLimitNumber.intValue();
                proceedToAgeGateCheck(callbackCPPMethod, ageLimit);
                ageGateEnabled = true;
                break;
            }
        }
        // No key matched the country and there is no "all" entry, so the check is skipped.
        if (!ageGateEnabled) {
            sendNativeCallback(callbackCPPMethod, "{\"result\":\"0\"}");
        }
    }

    /**
     * Both dialogs are non-cancelable. The OK button opens a date picker set to today, and the
     * picker's negative button, which has an empty label, runs this same OK handler again and
     * opens a new picker.
     */
    private void proceedToAgeGateCheck(final String toBeCalled, final int ageLimit) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.agc_dialog_title);
        alertDialog.setMessage(R.string.agc_dialog_message);
        alertDialog.setPositiveButton(R.string.agc_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar now = new GregorianCalendar();
                        GregorianCalendar birthDay = new GregorianCalendar(year, month, day);
                        // Counts full years: a birthday later in the year than today lowers the
                        // difference by one, so someone born 18 calendar years ago whose birthday
                        // is tomorrow counts as 17.
                        int diffYear = now.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
                        if (birthDay.get(Calendar.MONTH) > now.get(Calendar.MONTH) ||
                                (birthDay.get(Calendar.MONTH) == now.get(Calendar.MONTH) && birthDay.get(Calendar.DATE) > now.get(Calendar.DATE))) {
                            diffYear--;
                        }
                        if (diffYear >= ageLimit) {
                            sendNativeCallback(toBeCalled, "{\"result\":\"1\"}");
                        }
                        else {
                            showAgeGateNotPassedDialog(ageLimit);
                        }
                    }
                };

                DatePickerDialog dialog = new DatePickerDialog(activity, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", this);
                dialog.show();
            }
        });
        alertDialog.create().show();
    }

    /**
     * The message is formatted with the limit, and its only button finishes the activity and ends
     * the process.
     */
    private void showAgeGateNotPassedDialog(int ageLimit)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.agc_failed_dialog_title);
        alertDialog.setMessage(activity.getString(R.string.agc_failed_dialog_message, ageLimit));
        alertDialog.setPositiveButton(R.string.agc_failed_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                activity.finish();
                System.exit(0);
            }
        });alertDialog.create().show();
    }

    /**
     * Any result for the phone-state permission request releases a pending device-tokens request,
     * granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case OmgFortune.PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                completePushIdCallback();
            }
        }
    }

    /**
     * The count is parsed, and a non-numeric value throws before any reply; otherwise the answer
     * is always success false.
     */
    @Override
    public void handlePendingRequestChanged(JSONObject jsonObject) {
        String toBeCalled = JsonUtils.getString(jsonObject, "to_be_called");
        String requestsCountStr = JsonUtils.getString(jsonObject, "requests_count");
        int requestsCount = Integer.valueOf(requestsCountStr);
        String resultJson = "{\"success\":\"false\"}";
        sendNativeCallback(toBeCalled, resultJson);
    }

    /**
     * Reports zero for every inset and for the size.
     */
    @Override
    public void safeInsetArea(JSONObject jsonObject) {
        String toBeCalled = JsonUtils.getString(jsonObject, "to_be_called");
        String resultJson = "{\"left\":\"0\",\"right\":\"0\",\"top\":\"0\",\"bottom\":\"0\",\"width\":\"0\",\"height\":\"0\"}";
        sendNativeCallback(toBeCalled, resultJson);
    }

    /**
     * Native method of the latest loadOnDemand call; the split-install listener and the
     * start-failure path report to it.
     */
    private String onDemandCallbackCPPMethod;
    /**
     * Set just before startInstall and cleared by either result handler; while it is true, new
     * requests are answered with loading true.
     */
    private boolean isOnDemandLoading = false;

    /**
     * Makes a freshly installed module's assets visible: a new package context gets SplitCompat,
     * and its AssetManager is handed to the Cocos2dx native side. Reading a known asset then tests
     * access, and success is reported whatever the read returns.
     */
    private void onSuccessfulOnDemandLoad(String moduleName){
        Context context = null;
        AssetManager assetManager = null;
        try {
            context = activity.createPackageContext(activity.getPackageName(), 0);
            SplitCompat.install(context);
            assetManager = context.getAssets();
            Cocos2dxHelper.nativeAAssetManager(assetManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            String rowsMusicFilesMapRawFileName = "speed_bonus_audio_filename_lookup_ios.plist";
            // If createPackageContext failed, assetManager is still null here. The resulting
            // exception falls into the catch below, the text stays empty, and success is still
            // reported.
            inputStream = assetManager.open(rowsMusicFilesMapRawFileName, AssetManager.ACCESS_RANDOM);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;

            // Lines are appended without separators, so the text is only useful for the debug
            // dialog.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            // One try covers all three closes, so an exception in an earlier close skips the later
            // ones.
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        String loadedStr = stringBuilder.toString();
        // The loaded text is shown only in debug builds.
        if (Constants.DEBUG) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("Result on demand");
            alertDialog.setMessage(loadedStr);
            alertDialog.show();
        }


        String resultJson = "{\"success\":\"true\",\"loading\":\"false\"}";
        sendNativeCallback(onDemandCallbackCPPMethod, resultJson);
        isOnDemandLoading = false;
    }

    /**
     * Shared by the listener's FAILED status and a failure to start the install; the module name
     * is not part of the reply.
     */
    private void onFailureOnDemandLoad(String moduleName){
        String resultJson = "{\"success\":\"false\",\"loading\":\"false\"}";
        sendNativeCallback(onDemandCallbackCPPMethod, resultJson);
        isOnDemandLoading = false;
    }

    /**
     * The callback name is replaced even when the request is rejected as busy, so the running
     * install reports to the newest caller.
     */
    public void loadOnDemand(JSONObject params) {
        logger.debug("loadOnDemand called");
        logger.debug("Passed params: " + params.toString());

        onDemandCallbackCPPMethod = JsonUtils.getString(params, "to_be_called");
        if (isOnDemandLoading) {
            String resultJson = "{\"success\":\"false\",\"loading\":\"true\"}";
            sendNativeCallback(onDemandCallbackCPPMethod, resultJson);
            return;
        }
        // Missing or empty tags count as downloaded, so such a request succeeds at once without
        // starting an install.
        if (isOnDemandDownloaded(params)) {
            String resultJson = "{\"success\":\"true\",\"loading\":\"false\"}";
            sendNativeCallback(onDemandCallbackCPPMethod, resultJson);
            return;
        }
        isOnDemandLoading = true;
        SplitInstallRequest.Builder requestBuilder = SplitInstallRequest.newBuilder();
        JSONArray tagsArray = JsonUtils.getArray(params, "tags");
        if (tagsArray != null && tagsArray.length() > 0) {
            for (int i = 0; i < tagsArray.length(); i++) {
                try {
                    String tagStr = tagsArray.get(i).toString();
                    // Each tag is used as a module name for the install request.
                    requestBuilder.addModule(tagStr);
                } catch (JSONException e) {

                }

            }
        }
        SplitInstallRequest request = requestBuilder.build();
        // The task listeners only log, apart from the failure case; progress and the final success
        // come through the state listener registered in the constructor.
        Task<Integer> task = splitInstallManager.startInstall(request);
        task.addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer sessionId) {
                Log.d("omDemand", "onSuccess" + sessionId);
            }
        })
        .addOnCompleteListener(new OnCompleteListener<Integer>() {
            @Override
            public void onComplete(Task<Integer> task) {
                Log.d("omDemand", "onComplete" + task.toString());

            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("omDemand", "onFailure " + e.toString());
                // A start failure frees the loading guard and reports failure with loading false.
                onFailureOnDemandLoad(null);
            }
        });
    }

    public void endOnDemand(JSONObject params) {

    }

    /**
     * True only if every readable tag is among the installed modules: tags ["a","b"] with only "a"
     * installed give false. Unreadable entries are skipped, and a missing or empty list gives
     * true.
     */
    public boolean isOnDemandDownloaded(JSONObject params) {
        logger.debug("isOnDemandDownloaded called");
        logger.debug("Passed params: " + params.toString());

        JSONArray tagsArray = JsonUtils.getArray(params, "tags");
        if (tagsArray != null && tagsArray.length() > 0) {
            for (int i = 0; i < tagsArray.length(); i++) {
                try {
                    String tagStr = tagsArray.get(i).toString();
                    boolean contains = splitInstallManager.getInstalledModules().contains(tagStr);
                    if (!contains) {
                        return false;
                    }
                } catch (JSONException e) {

                }

            }
        }
        return true;
    }

    /**
     * Single access point for billing; it returns the adapter created in the constructor.
     */
    private BillingProvider getBillingProvider()
    {
        return billingProvider;
    }
}
