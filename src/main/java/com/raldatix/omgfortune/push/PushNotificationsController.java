package com.raldatix.omgfortune.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.raldatix.omgfortune.OmgApplication;
import com.velvitec.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the registration for the push notifications.
 */
public class PushNotificationsController {

    /**
     * The Push notifications registration listener
     */
    public interface PushNotificationsRegistrationListener {
        /**
         * Called as soon as the registration id is received
         */
        void onRegistrationIdReceived(String registrationId);

        /**
         * Called if there is an error getting the registration id
         */
        void onRegistrationIdRequestFailed();
    }

    /**
     * Created lazily by getInstance; every caller shares this one controller's listener and timer
     * state.
     */
    private static PushNotificationsController instance;

    private static final Logger logger = Logger.getLogger(PushNotificationsController.class);

    // Stores the registration id of the application
    private String regId = "";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Milliseconds: 15 * 1000 = 15000, after which a pending request is reported as failed.
     */
    private static final long TIMEOUT = 15 * 1000; // 15 seconds

    private Timer timeoutTimer;

    private Context context;

    private PushNotificationsRegistrationListener listener;

    private PushNotificationsController() {
    }

    public static synchronized PushNotificationsController getInstance() {
        if (instance == null) {
            instance = new PushNotificationsController();
        }

        return instance;
    }

    /**
     * Dropping the context too; later tokens are then stored through the application's context.
     */
    private void resetListener() {
        synchronized (PushNotificationsController.this) {
            listener = null;
            context = null;
        }
    }

    private void saveListener(PushNotificationsRegistrationListener listener, Context context) {
        synchronized (PushNotificationsController.this) {
            this.listener = listener;
            this.context = context;
        }
    }

    /**
     * With make true the token is saved with the current versionCode, also when no request is
     * pending, so a refreshed token replaces the saved one.
     */
    private void notifySuccess(final String regId, final boolean make) {
        synchronized (PushNotificationsController.this) {
            if (make) {
                storeRegistrationId(this.context != null ? this.context : OmgApplication.getContext(), regId);
            }

            // The listener is copied and cleared before the callback, so each request gets at most
            // one answer, and a later timeout or token finds none.
            PushNotificationsRegistrationListener keepListener = listener;
            resetListener();
            if (keepListener != null) {
                keepListener.onRegistrationIdReceived(regId);
            }
        }
    }

    private void notifyFailure() {
        synchronized (PushNotificationsController.this) {
            PushNotificationsRegistrationListener keepListener = listener;
            resetListener();

            if (keepListener != null) {
                keepListener.onRegistrationIdRequestFailed();
            }
        }
    }

    private void startTimeoutTimer() {
        // A timer still pending from an earlier request is stopped, and a fired one ends its
        // thread.
        cancelTimeoutTimer();
        final Timer timer = new Timer();
        timeoutTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // Runs on the Timer thread; the controller lock keeps this from interleaving with
                // a success.
                notifyFailure();
            }
        }, TIMEOUT);
    }

    private void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public void onPushTokenChanged(String newToken) {
        synchronized (PushNotificationsController.this) {
            logger.info("FCM regId: " + newToken);
            // The timer is stopped first so a token that arrives in time is not later followed by
            // a failure.
            cancelTimeoutTimer();
            // A null or empty token counts as a failure.
            if (TextUtils.isEmpty(newToken))
                notifyFailure();
            else
                notifySuccess(newToken, true);
        }
    }

    public void requestPushId(Context context, PushNotificationsRegistrationListener listener) {
        synchronized (this) {
            saveListener(listener, context);
            //do we have a fcm saved regID ?
            regId = getRegistrationId(context); //regId is read from the shared preferences
            if (TextUtils.isEmpty(regId)) {
                logger.info("Requesting FCM instance task.");
                final PushNotificationsController controller = this;
                Task<String> instanceIdResult = FirebaseMessaging.getInstance().getToken();
                // Unless the token is already available, the answer waits for the task; onComplete
                // goes through onPushTokenChanged, which saves the token.
                if (!instanceIdResult.isComplete() ||
                    !instanceIdResult.isSuccessful() ||
                    instanceIdResult.getResult() == null) {
                    instanceIdResult.addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            logger.info ("FCM instance task complete.");
                            String newToken = "";
                            if (task.isSuccessful() && task.getResult() != null) {
                                newToken = task.getResult();
                            }
                            controller.onPushTokenChanged(newToken);
                        }
                    });
                    // The listener stays saved until the task completes.
                    return;
                } else {
                    logger.info ("FCM instance task complete and successful.");
                    // An immediately available token is reported without being saved.
                    regId = instanceIdResult.getResult();
                }
            }

            //we are not registered as of yet so lets do it
            if (TextUtils.isEmpty(regId)) {
                logger.info("Requesting id in background.");
                // Reached only with an empty token; the answer then comes from onNewToken or the
                // timeout.
                registerInBackground(context);
            } else {
                logger.info("FCM saved regId: "+regId);
                notifySuccess(regId, false);
            }
        }
    }

    /**
     * Return the GCM regID for you app.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            logger.info("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the saved registration ID is ignored.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            logger.info("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("PushNotificationsController", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so this is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Waits for FCM to deliver the token through {@link #onPushTokenChanged(String)};
     * reports a failure if nothing arrives before the timeout.
     */
    private void registerInBackground(final Context context) {
        startTimeoutTimer();
        logger.info("Waiting for FCM to finish registration!");
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        logger.info("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously while the controller lock is held.
        editor.commit();
    }
}
