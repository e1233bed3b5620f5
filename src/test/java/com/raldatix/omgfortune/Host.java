package com.raldatix.omgfortune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.AccessToken;
import com.google.firebase.FirebaseApp;
import com.ironsource.mediationsdk.IronSource;
import com.raldatix.omgfortune.analytics.BigQueryTracker;
import com.raldatix.omgfortune.analytics.GATracker;
import com.raldatix.omgfortune.helper.PreferencesManager;
import com.raldatix.omgfortune.push.PushNotificationsController;
import com.raldatix.omgfortune.push.PushNotificationsUtils;
import com.velvitec.social.SocialManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's and the engine's parts around the game, as a device and the native game do:
 * starts the app, delivers the engine's calls by method name and waits for its answers.
 */
public class Host {
    private static final long WAIT_MILLIS = 20000;

    public static ActivityController<OmgFortune> controller;
    public static OmgFortune game;
    private static final Set<AndroidNDKHelper.Message> taken = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * A new process on this device: the app's singletons start empty.
     */
    private static void newProcess() {
        for (Class<?> singleton : new Class<?>[] {PreferencesManager.class, PushNotificationsController.class,
                GATracker.class, BigQueryTracker.class, FirebaseApp.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ReflectionHelpers.setStaticField(SocialManager.class, "socialManagerInstance", null);
        ReflectionHelpers.setStaticField(PushNotificationsUtils.class, "numMessages", 0);
        ReflectionHelpers.setStaticField(IronSource.class, "initialized", false);
        ReflectionHelpers.setStaticField(IronSource.class, "interstitialLoaded", false);
        AccessToken.setCurrentAccessToken(null);
        AndroidNDKHelper.sentMessages.clear();
        taken.clear();
        // AsyncTask work runs on the calling thread; its result still arrives on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Launches the game as the launcher does, with an optional link as the intent's data.
     */
    public static OmgFortune launch(Uri link) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), OmgFortune.class.getName());
        intent.setData(link);
        return launch(intent);
    }

    public static OmgFortune launch(Intent intent) {
        newProcess();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // A device always knows the package's signing certificate; Robolectric leaves it out.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).signatures =
                new Signature[] {new Signature("3082019a30820103a003020102020101300d06092a864886f70d01010505003011")};
        // The device has an accelerometer, so the game can follow its orientation.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Install-time permissions are granted by the installer; runtime ones wait for the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.WAKE_LOCK);
        controller = Robolectric.buildActivity(OmgFortune.class, intent).setup();
        game = controller.get();
        settle();
        return game;
    }

    /**
     * The engine calls a Java method by name with one JSON payload.
     */
    public static Object call(String method, String params) throws Exception {
        Object result = AndroidNDKHelper.ReceiveCppMessage(method, new JSONObject(params));
        settle();
        return result;
    }

    /**
     * Runs what is due on the main looper, and answers each screen started for a result with what
     * that screen gives back.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (game == null) {
            return;
        }
        ShadowActivity shadow = shadowOf(game);
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() == null) {
                continue; // a system screen, such as a permission request: nobody answers it here
            }
            Activity screen = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
            shadow.receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next message the engine gets under this name, waiting for it while the main looper runs.
     */
    public static JSONObject await(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            settle();
            for (AndroidNDKHelper.Message message : AndroidNDKHelper.sentMessages) {
                if (message.method.equals(method) && taken.add(message)) {
                    return message.params;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the engine got no " + method + "; it got " + AndroidNDKHelper.sentMessages);
    }
}
