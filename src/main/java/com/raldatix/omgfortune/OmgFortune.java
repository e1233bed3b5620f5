/*
 * Main game activity that hosts the cocos2d-x OpenGL view and bridges Android services to the
 * native game through a NativeCodeHandler registered with AndroidNDKHelper. onCreate runs setup
 * first, which creates that handler before starting Firebase, AppsFlyer and push registration,
 * then parses the launch intent for promotion data; later intents take the same path through
 * onNewIntent. handlePromotionDeepLink merges values from the intent URI, an optional encoded "u"
 * link, nested extras and top-level extras, forwards them to the handler, and picks the CoolaData
 * token. Lifecycle callbacks keep the screen awake while resumed, pause and resume IronSource, and
 * report start and stop to Google Analytics.
 */
package com.raldatix.omgfortune;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.velvitec.utils.Logger;
import com.cooladata.android.CoolaDataTracker;
import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.notifications.NotificationsManager;
import com.getkeepsafe.relinker.ReLinker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.raldatix.omgfortune.analytics.CoolaTracker;
import com.raldatix.omgfortune.analytics.GATracker;
import com.raldatix.omgfortune.constants.Constants;
import com.raldatix.omgfortune.helper.NativeCodeHandler;
import com.raldatix.omgfortune.helper.OmgIdentifiers;
import com.raldatix.omgfortune.push.PushNotificationsController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class OmgFortune extends Cocos2dxActivity {

    private static final Logger logger = Logger.getLogger(OmgFortune.class);

    public static final String PREFS_NAME = "PREFS_NAME";
    private WindowManager mWindowManager;
    /**
     * Last landscape rotation that triggered a redraw; it starts at 0, which equals
     * Surface.ROTATION_0, so the first landscape reading always redraws.
     */
    private int mLastRotation;
    private OrientationEventListener mOrientationListener;
    private PowerManager.WakeLock wakeLock;
    private NativeCodeHandler nativeCodeHandler;
    /**
     * Obtained in setup; onKeyDown uses it to change volume for the volume keys.
     */
    private AudioManager audio;

    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 10002;

    static {
        // Load the native game library.
        ReLinker.loadLibrary(OmgApplication.getApplication().getApplicationContext(), "game");
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        View v = decorView.findViewById(android.R.id.content);
        // Immersive sticky mode: layout extends under the status and navigation bars, and both
        // stay hidden, reappearing only briefly on a swipe.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        v.setSystemUiVisibility(flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything else here, because it creates nativeCodeHandler, which the
        // deep-link and push paths depend on.
        setup();

        logger.error("ON CREATE");

        logSignature();

        // app may be started from notification - check the intent
        Intent intent = getIntent();
        // Extras under "push" mark a launch from a notification and are reported as a push open;
        // the local logger inside this block shadows the class logger.
        Bundle pushBundle = intent.getBundleExtra("push");
        if (pushBundle != null) {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logPushNotificationOpen(pushBundle, intent.getAction());
        }

        // handle rotation
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        logger.error("<rot> mWindowManager");
        mOrientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int nCurrent = mWindowManager.getDefaultDisplay().getRotation();
                // Only landscape rotations count: e.g. 90 then 270 triggers two redraws, a
                // repeated 270 triggers none, and portrait readings neither redraw nor update
                // mLastRotation.
                if ((nCurrent == Surface.ROTATION_90 || nCurrent == Surface.ROTATION_270) && (nCurrent != mLastRotation)) {
                    logger.info("<rot> changed >>> "+nCurrent);
                    AndroidNDKHelper.CallForceRedraw();
                    mLastRotation = nCurrent;
                }
            }
        };
        // Devices without a usable orientation sensor get no listener, and so no forced redraws.
        if (mOrientationListener.canDetectOrientation() == true) {
            //<rot> register orientation events
            mOrientationListener.enable();
        }

        NotificationsManager.presentCardFromNotification(this);

        AssetManager assetManager = getAssets();
        String[] files = new String[0];
        try {
            // The asset root listing is only printed; on IOException the empty array is kept and
            // the loop prints nothing.
            files = assetManager.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if( files != null )
            for(String file : files) {
                System.out.println("LLF2: file: " + file);
            }


        checkAndRequestNotificationPermission( this );
    }

    public static void checkAndRequestNotificationPermission( Activity activity )
    {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request; the result arrives in onRequestPermissionsResult with request code 1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.error("ON DESTROY");
        // Unregisters the sensor listener enabled in onCreate and flushes queued CoolaData events
        // before the activity goes away.
        mOrientationListener.disable();
        CoolaDataTracker.flush();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // request an 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        hideSystemUI();
        return glSurfaceView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can show the bars again while focus is away, so the immersive flags are
        // reapplied each time focus returns.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void setup() {
        FirebaseApp.initializeApp(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        nativeCodeHandler = new NativeCodeHandler(this);
        // Registers the handler as the receiver of calls from native code; the deep-link and push
        // callbacks below also call into it.
        AndroidNDKHelper.SetNDKReciever(nativeCodeHandler);

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        GATracker.getInstance().setContext(this);

        // AppsFlyer
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // The conversion and attribution callbacks only log each key and value; nothing is
                // passed on to the game.
                for ( String attrName : conversionData.keySet()){
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for ( String attrName : attributionData.keySet()){
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }

        };


        // AppsFlyer dev key from the string resources
        String afDevKey = getResources().getString(R.string.af_dev_key);

        // Init sdk
        AppsFlyerLib.getInstance().init(afDevKey, conversionDataListener, getApplicationContext());


        // Set userId for data tracking.
        AppsFlyerLib.getInstance().setCustomerUserId(OmgIdentifiers.getLFGDeviceID());

        // Start sdk
        AppsFlyerLib.getInstance().start(getApplication());
        // Overwrites the timestamps first recorded in OmgApplication.onCreate with the time after
        // AppsFlyer start returns; the null check covers a process where the application instance
        // was not set.
        if(OmgApplication.getApplication() != null){
            OmgApplication.getApplication().gaInitTimestamp = System.currentTimeMillis();
        }

        if(OmgApplication.getApplication() != null){
            OmgApplication.getApplication().appsflyerInitTimestamp = System.currentTimeMillis();
        }

        // Any exception from parsing the launch intent is swallowed here so startup continues;
        // onNewIntent calls the same method without this guard.
        try {
            handlePromotionDeepLink(getIntent());
        } catch (Exception e) {
        }

        PushNotificationsController.getInstance().requestPushId(this, new PushNotificationsController.PushNotificationsRegistrationListener() {

            @Override
            public void onRegistrationIdRequestFailed() {
                logger.debug("Failed to receive push id");
                // A failed request still reaches native code, as an empty id, so the game gets a
                // callback either way.
                OmgFortune.this.nativeCodeHandler.handlePushIdReceived("");
            }

            @Override
            public void onRegistrationIdReceived(String registrationId) {
                logger.debug("Push id received: " + registrationId);
                AppEventsLogger.setPushNotificationsRegistrationId(registrationId);
                OmgFortune.this.nativeCodeHandler.handlePushIdReceived(registrationId);
            }
        });

    }

    public void handlePromotionDeepLink(Intent intent) {
        // Host comes from the intent's own data before any target_url or "u" replacement, so later
        // URI changes do not affect it.
        String host = null;
        if (intent.getData() != null) {
            host = intent.getData().getHost();
        }
        Bundle bundle = intent.getExtras();
        Uri uri = intent.getData();

        logger.warn("Intent: " + intent);
        logger.warn("Data: " + uri);
        logger.warn("Extras: " + bundle);

        if (bundle != null) {
            Set<String> bundleKeys = bundle.keySet();
            if (bundleKeys != null) {
                for (String key : bundleKeys) {
                    Object object = bundle.get(key);
                    logger.warn("Extras key: " + key + ", value: " + object);

                    // Only one level of nested bundles is searched; a "target_url" key, matched
                    // case-insensitively, replaces the URI, and the last such key found wins.
                    if (object instanceof Bundle) {
                        Bundle subBundle = (Bundle) object;
                        Set<String> subBundleKeys = subBundle.keySet();
                        if (subBundleKeys != null) {
                            for (String subKey : subBundleKeys) {

                                logger.warn("Sub extras key: " + subKey + ", value: " + subBundle.get(subKey));

                                if (subKey.equalsIgnoreCase("target_url")) {
                                    uri = Uri.parse((String) subBundle.get(subKey));
                                }
                            }
                        }
                    }
                }
            }
        }

        String adref = null;
        String couponId = null;
        String couponPublisherId = null;
        String couponGuid = null;
        String config_suffix = null;
        String action = null;
        String pushType = null;

        if (uri != null) {

            logger.warn("Incoming deep link: " + uri);

            // read "u" query param
            // this value is encoded and must be decoded
            String uValue = uri.getQueryParameter("u");
            if (uValue != null) {
                String decodedValue = null;
                try {
                    decodedValue = URLDecoder.decode(uValue, "UTF-8");
                    logger.debug("Incoming encoded deep link: " + decodedValue);
                } catch (UnsupportedEncodingException e) {
                }
                if (decodedValue != null) {
                    uri = Uri.parse(decodedValue);
                }
            }

            // read promotion values
            couponId = uri.getQueryParameter("lfp_coupon_id");
            couponPublisherId = uri.getQueryParameter("lfp_coupon_publisher");
            couponGuid = uri.getQueryParameter("lfp_coupon_guid");
            adref = uri.getQueryParameter("adref");
            config_suffix = uri.getQueryParameter("config_suffix");
            action = uri.getQueryParameter("action");
        }

        // Extras fill only values the URI left null, so URI parameters take precedence; push_type
        // is read only from extras.
        if (bundle != null) {

            if (adref == null) {
                adref = bundle.getString("adref");
            }
            if (couponId == null) {
                couponId = bundle.getString("couponId");
            }
            if (couponPublisherId == null) {
                couponPublisherId = bundle.getString("couponPublisherId");
            }
            if (couponGuid == null) {
                couponGuid = bundle.getString("couponGuid");
            }
            pushType = bundle.getString("push_type");
            if (config_suffix == null) {
                config_suffix = bundle.getString("config_suffix");
            }
            if (action == null) {
                action = bundle.getString("action");
            }
        }

        if (pushType != null) {
            // Removes every "type" substring, e.g. "type5" becomes "5"; a push click is also
            // tracked under adref.
            pushType = pushType.replaceAll("type", "");
            GATracker.getInstance().trackEvent("Push", "Click", adref);
        }

        // Tracked on every call, including each onNewIntent, with a possibly null adref.
        GATracker.getInstance().trackEvent("Login", "All", adref);

        logger.debug("adref: " + adref);
        logger.debug("couponId: " + couponId);
        logger.debug("couponGuid: " + couponGuid);
        logger.debug("couponPublisherId: " + couponPublisherId);
        logger.debug("push_type: " + pushType);
        logger.debug("action: " + action);

        nativeCodeHandler.setPushAdref(adref);

        // Promotion handling needs at least one of a deep-link host, a coupon GUID or a push type;
        // coupon id, publisher and action alone are not enough.
        if (host != null || couponGuid != null || pushType != null) {
            nativeCodeHandler.handlePromotion(host, couponId, couponPublisherId, couponGuid, adref, pushType, action);
        }

        if (config_suffix != null) {
            nativeCodeHandler.handleAppConfigData(config_suffix);
        }

        String appconfig = null;
        try {
            AssetManager assetManager = getContext().getAssets();
            // Read on every call; any failure leaves appconfig null, which the check below treats
            // as having no suffix.
            InputStream inputStream = assetManager.open("application_configuration.plist");
            appconfig = convertStreamToString(inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.debug("appconfig: " + appconfig);

        boolean hasAppConfigSuffix = false;
        // The absence of this exact text counts as a suffix, e.g. a Suffix value of "qa", or the
        // same element with different indentation, both make indexOf return -1; the newline
        // matches because convertStreamToString joins lines with "\n".
        if (appconfig != null && appconfig.indexOf("<key>Suffix</key>\n" +
                "\t\t\t<string></string>") == -1) {
            logger.debug("appconfig has appConfigSuffix");
            hasAppConfigSuffix = true;
        }

        // Either source selects the development CoolaData token; when only the asset file has a
        // suffix, the config_suffix passed below is null.
        if (config_suffix != null || hasAppConfigSuffix == true) {
            CoolaTracker.getInstance().setupTracker(this, Constants.COOLADATA_TOKEN_DEV);
            logger.debug("CoolaTracker COOLADATA_TOKEN_DEV");

            nativeCodeHandler.handleAppConfigData(config_suffix);
        } else {
            CoolaTracker.getInstance().setupTracker(this, Constants.COOLADATA_TOKEN_PROD);
            logger.debug("CoolaTracker: COOLADATA_TOKEN_PROD");
        }
    }

    public static String convertStreamToString(InputStream is)
            throws Exception {
        // Decodes with the platform default charset and ends every line, including the last, with
        // "\n", so "a\r\nb" becomes "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.error("ON ACTIVITY RESULT");
        // Results are forwarded only once setup has created the handler.
        if (nativeCodeHandler != null) {
            nativeCodeHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.error("ON NEW INTENT");
        // getIntent is not updated here, so the new intent is passed directly.
        handlePromotionDeepLink(intent);
        NotificationsManager.presentCardFromNotification(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.error("ON START");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // Logs an "open" event to AppsFlyer on every start, including returns from the background.
        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "open", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.error("ON STOP");
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.error("ON PAUSE");
        IronSource.onPause(this);
        // Pausing releases the screen wake lock that onResume acquires.
        setScreenLock(false);
    }

    /**
     * Set to true in onResume; onPause leaves it unchanged, so it records that the activity has
     * resumed at least once.
     */
    public boolean isResumed;

    @Override
    protected void onResume() {
        super.onResume();
        logger.error("ON RESUME");
        IronSource.onResume(this);
        setScreenLock(true);
        isResumed = true;
    }
    private void logSignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Logs a Base64 SHA digest of each signing certificate; Base64.DEFAULT appends a line
            // break, and lookup or digest failures are ignored.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                logger.debug("Hash to copy ==> " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
    }

    @SuppressLint("WakelockTimeout")
    @SuppressWarnings("deprecation")
    protected void setScreenLock(boolean lock) {
        // The lock is created lazily and discarded on release, so each lock call after an unlock
        // builds a fresh one; lock and unlock are expected to alternate through onResume and
        // onPause.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Keeps the screen on at full brightness; ON_AFTER_RELEASE resets the user activity
            // timer on release so the screen does not turn off immediately.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "raldatix:DoNotDimScreen");
        }
        if (lock) {
            // Acquired without a timeout, so the screen stays on until onPause releases it.
            wakeLock.acquire();
        } else {
            if (wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.debug("" + event);
        // Volume keys change the music stream and show the system volume panel; returning true
        // consumes them, and every other key returns false without reaching the superclass
        // handler.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        return false;
    }

    @Override
    public void writeReleaseLog(String message) {
        // Messages go into the Crashlytics log, which is attached to the next crash report.
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // All permission results, including the notification request with code 1, go to the native
        // handler; the superclass method is not called.
        nativeCodeHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
