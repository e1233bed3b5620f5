/*
 * Checks the game's device-facing behaviour: launch permissions and wake lock, orientation
 * redraws, volume keys, sharing intents, device queries, the rate and age dialogs, sound from a
 * URL, on-demand modules and activity tracking. Every test starts with Host.launch, which resets
 * the process singletons and clears the sent messages. Counts such as redraws() therefore see only
 * that test's messages. Dialog buttons are clicked through Robolectric shadows and followed by
 * Host.settle, so posted work runs before an answer is awaited.
 */
package com.raldatix.omgfortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Surface;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookActivity;
import com.raldatix.omgfortune.helper.NativeCodeHandler;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Counts every CallForceRedraw in the full list, including messages already taken by await.
     */
    private static long redraws() {
        return AndroidNDKHelper.sentMessages.stream().filter(m -> m.method.equals("CallForceRedraw")).count();
    }

    /**
     * The sign flips on each rotate, so consecutive sensor events never carry the same reading.
     * This field is static and not reset per test, so only the alternation matters, not the
     * starting sign.
     */
    private static float tilt = 9.8f;

    /**
     * The device turns to this display rotation.
     */
    private static void rotate(int rotation) {
        // The display rotation is set before the event is sent, so a listener that reads the
        // display on the event sees the new rotation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        tilt = -tilt;
        SensorManager sensors = (SensorManager) Host.game.getSystemService(Context.SENSOR_SERVICE);
        // The default accelerometer exists because Host.launch adds one to the sensor manager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {tilt, 0, 0}).build());
    }

    @Test
    public void theLaunchAsksForNotificationsHoldsTheScreenAndRedrawsOnLandscapeTurns() throws Exception {
        Host.launch((android.net.Uri) null);
        // Only the first permission of the last request is checked.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(Host.game).getLastRequestedPermission().requestedPermissions[0]);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Trace: 0 to 90 gives the first redraw. 90 again gives none. 0 and then 90 again give
        // none either, and 270 gives the second. So the test expects a redraw only when the
        // landscape rotation differs from the last landscape rotation seen.
        rotate(Surface.ROTATION_90);
        rotate(Surface.ROTATION_90);
        assertEquals(1, redraws());
        rotate(Surface.ROTATION_0);
        rotate(Surface.ROTATION_90);
        assertEquals(1, redraws());
        rotate(Surface.ROTATION_270);
        assertEquals(2, redraws());

        // The test expects the engine's release line to reach the log under that tag unchanged.
        Host.game.writeReleaseLog("engine release line");
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.msg.equals("engine release line")));

        // Pausing the activity is expected to release the wake lock taken at launch.
        Host.controller.pause();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void volumeKeysDriveTheMusicStreamAndOtherKeysAreNotTaken() {
        Host.launch((android.net.Uri) null);
        AudioManager audio = (AudioManager) Host.game.getSystemService(Context.AUDIO_SERVICE);
        // The volume is read back after setting it, because the comparisons below are against the
        // stored level, not the requested 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Each volume key returns true and moves the music stream by exactly one step.
        assertTrue(Host.game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(Host.game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The back key returns false, so it is left to the system.
        assertFalse(Host.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void sharingAndComposingStartTheirIntents() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("openLinkNatively", "{\"link\":\"https://omg.example/news\"}");
        Intent link = shadowOf(Host.game).getNextStartedActivity();
        // The action and the data are joined so that one assertion checks both.
        assertEquals(Intent.ACTION_VIEW + " https://omg.example/news", link.getAction() + " " + link.getDataString());

        Host.call("shareNative", "{\"body\":\"Come and play\"}");
        // The shared text sits in the intent wrapped inside EXTRA_INTENT, as a chooser carries it.
        Intent share = shadowOf(Host.game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come and play", share.getStringExtra(Intent.EXTRA_TEXT));

        Host.call("shareWithWhatsApp", "{\"body\":\"Come and play\"}");
        assertEquals("com.whatsapp", ((Intent) shadowOf(Host.game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        // With activity checking on, Robolectric starts only intents that something resolves.
        // Nothing handles this one, so the toast is expected instead. The check is switched off
        // again so later starts are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.call("shareWithWhatsApp", "{\"body\":\"Come and play\"}");
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Host.call("openNativeSmsComposer", "{\"body\":\"Join me\"}");
        Intent sms = shadowOf(Host.game).getNextStartedActivity();
        // The data is just the sms: scheme and the text travels in the sms_body extra, which gives
        // "sms: Join me".
        assertEquals("sms: Join me", sms.getDataString() + " " + sms.getStringExtra("sms_body"));

        Host.call("openNativeMailComposer", "{\"to\":[\"a@omg.example\",\"b@omg.example\"],\"subject\":\"Hi\",\"body\":\"<b>Play</b>\"}");
        Intent mail = shadowOf(Host.game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The test expects both recipients joined with a comma into the first element of the
        // array, not passed as two elements.
        assertEquals("a@omg.example,b@omg.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body's HTML tags are expected to be gone from the text extra; trim drops any
        // whitespace the conversion leaves.
        assertEquals("Hi Play", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    @Test
    public void deviceQueriesAnswerTheEngine() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("getApplicationVersion", "{\"to_be_called\":\"onVersion\"}");
        assertEquals("1.0", Host.await("onVersion").getString("version"));
        Host.call("safeInsetArea", "{\"to_be_called\":\"onInsets\"}");
        // Under Robolectric there is no cutout, so the expected inset height is "0".
        assertEquals("0", Host.await("onInsets").getString("height"));
        Host.call("handlePendingRequestChanged", "{\"to_be_called\":\"onPending\",\"requests_count\":\"2\"}");
        assertEquals("false", Host.await("onPending").getString("success"));

        ConnectivityManager connectivity = (ConnectivityManager) Host.game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the status answer is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.call("getNetworkStatus", "{\"to_be_called\":\"onNetwork\"}");
        assertEquals("offline", Host.await("onNetwork").getString("status"));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only a connectivity broadcast is sent here, with no call, yet an onNetwork answer is
        // awaited. The test expects a network change to be pushed unprompted.
        Host.game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("wifi", Host.await("onNetwork").getString("status"));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // This call names onOtherName, but the answer is awaited under onNetwork. The test expects
        // status answers to go to the name registered first.
        Host.call("getNetworkStatus", "{\"to_be_called\":\"onOtherName\"}");
        assertEquals("cellular", Host.await("onNetwork").getString("status"));
    }

    @Test
    public void theRateUsButtonsAnswerRateSkipOrNever() throws Exception {
        Host.launch((android.net.Uri) null);
        String[] answers = {"rate", "skip", "never"};
        // The buttons pair with answers by index: positive gives rate, neutral gives skip and
        // negative gives never.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < buttons.length; i++) {
            Host.call("showRateUsPopup", "{\"to_be_called\":\"onRate\"}");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Rate OmgFortune", shadowOf(dialog).getTitle().toString());
            dialog.getButton(buttons[i]).performClick();
            // The click posts its work to the main looper, and settle runs it before the answer is
            // awaited.
            Host.settle();
            assertEquals(answers[i], Host.await("onRate").getString("result"));
        }
        // Only the rate button starts an activity, so the next started one is the store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.raldatix.omgfortune",
                shadowOf(Host.game).getNextStartedActivity().getDataString());
    }

    /**
     * The user passes the age dialog and picks this birth date.
     */
    private static void pickBirthDate(Calendar birthDate) {
        // The age dialog's positive button opens the date picker, and settle lets it appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePicker expects, so the date passes through
        // unchanged.
        picker.updateDate(birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void theAgeGateAppliesTheCountrysLimit() throws Exception {
        Host.launch((android.net.Uri) null);
        // Three configs are tried: none, text that is not JSON, and an object keyed only "de,at".
        // Each one is expected to answer "0" with no dialog to click.
        for (String config : new String[] {"", ",\"ageGateConfig\":\"not json\"", ",\"ageGateConfig\":\"{\\\"de,at\\\":16}\""}) {
            Host.call("executeAgeGateCheck", "{\"to_be_called\":\"onAge\"" + config + "}");
            assertEquals("0", Host.await("onAge").getString("result"));
        }

        // Exactly 18 years before today, the earliest birth date that is 18 today.
        Calendar eighteenToday = Calendar.getInstance();
        eighteenToday.add(Calendar.YEAR, -18);
        // An 18-year-old passing here shows the test expects the country entry's 18 to apply
        // rather than the 21 under all.
        Host.call("executeAgeGateCheck", "{\"to_be_called\":\"onAge\",\"ageGateConfig\":\"{\\\"all\\\":21,\\\"de,us\\\":18}\"}");
        pickBirthDate(eighteenToday);
        assertEquals("1", Host.await("onAge").getString("result"));

        // One day later, the user is a day short of 18 and is expected to get the failure dialog
        // instead of an answer.
        Calendar eighteenTomorrow = (Calendar) eighteenToday.clone();
        eighteenTomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Host.call("executeAgeGateCheck", "{\"to_be_called\":\"onAge\",\"ageGateConfig\":\"{\\\"all\\\":18}\"}");
        pickBirthDate(eighteenTomorrow);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must be at least 18 years old to play.", shadowOf(failed).getMessage().toString());
        // Only the earlier pass sent a "1", so the failed check sent no passing answer.
        assertEquals(1, AndroidNDKHelper.sentMessages.stream().filter(m -> m.method.equals("onAge") && m.params.toString().contains("\"1\"")).count());
    }

    @Test
    public void aSoundFromAUrlPlaysUntilItEndsOrIsStopped() throws Exception {
        Host.launch((android.net.Uri) null);
        String url = "https://omg.example/jackpot.mp3";
        // The media is 1000 ms long and takes 10 ms to prepare, so the player starts only after
        // that delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 10));
        NativeCodeHandler handler = ReflectionHelpers.getField(Host.game, "nativeCodeHandler");

        Host.call("playSoundFromUrl", "{\"url\":\"" + url + "\"}");
        MediaPlayer player = ReflectionHelpers.getField(handler, "mediaPlayer");
        // 20 ms passes the 10 ms preparation, so playback has started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // 1100 ms more passes the 1000 ms duration. Completion is expected to release the player
        // and clear the handler's field.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(ReflectionHelpers.getField(handler, "mediaPlayer"));

        Host.call("playSoundFromUrl", "{\"url\":\"" + url + "\"}");
        player = ReflectionHelpers.getField(handler, "mediaPlayer");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        // A stop releases the player at once, without waiting for the end.
        Host.call("stopSoundFromUrl", "{}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // A sound that cannot be reached plays nothing.
        String unreachable = "https://omg.example/offline.mp3";
        // The data source now throws an IOException, so no player is expected to be kept.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new java.io.IOException("offline"));
        Host.call("playSoundFromUrl", "{\"url\":\"" + unreachable + "\"}");
        assertNull(ReflectionHelpers.getField(handler, "mediaPlayer"));
    }

    @Test
    public void onDemandModulesInstallThroughTheStore() throws Exception {
        Host.launch((android.net.Uri) null);
        // Host.call returns the Java method's return value, which is read here directly.
        assertEquals(false, Host.call("isOnDemandDownloaded", "{\"tags\":[\"bonus_game\"]}"));
        Host.call("loadOnDemand", "{\"to_be_called\":\"onDemand\",\"tags\":[\"bonus_game\"]}");
        JSONObject loaded = Host.await("onDemand");
        // A finished load answers success true and loading false.
        assertEquals("true false", loaded.getString("success") + " " + loaded.getString("loading"));
        assertEquals(true, Host.call("isOnDemandDownloaded", "{\"tags\":[\"bonus_game\"]}"));
        // The check needs every listed tag installed, so one missing module gives false.
        assertEquals(false, Host.call("isOnDemandDownloaded", "{\"tags\":[\"bonus_game\",\"tournament\"]}"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One answer each: a call while loading, a two-module install and an installed module.
        AndroidNDKHelper.ReceiveCppMessage("loadOnDemand", new JSONObject("{\"to_be_called\":\"onDemand\",\"tags\":[\"tournament\",\"vip\"]}"));
        // This call arrives while loading, so it is answered first with false true. Settle then
        // finishes the two-module install, which answers true false.
        Host.call("loadOnDemand", "{\"to_be_called\":\"onDemand\",\"tags\":[\"vip\"]}");
        // The module is installed by now, so it answers true false at once.
        Host.call("loadOnDemand", "{\"to_be_called\":\"onDemand\",\"tags\":[\"vip\"]}");
        // skip(1) drops the answer from the first load in this test.
        assertEquals("[false true, true false, true false]", AndroidNDKHelper.sentMessages.stream().filter(m -> m.method.equals("onDemand")).skip(1)
                .map(m -> m.params.optString("success") + " " + m.params.optString("loading")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void activitiesAreTrackedOnlyOnTheHtcOneM8() {
        Host.launch((android.net.Uri) null);
        // With the default device model, no activity is tracked.
        assertNull(OmgApplication.getApplication().getActivityContext());

        ShadowBuild.setModel("HTC One_M8");
        // The application's onCreate is run again so it reads the new model before the relaunch.
        OmgApplication.getApplication().onCreate();
        Host.launch((android.net.Uri) null);
        assertSame(Host.game, OmgApplication.getApplication().getActivityContext());
        Robolectric.buildActivity(FacebookActivity.class).setup().pause();
        // Pausing another activity is expected to log it as finished under that tag.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.msg.endsWith("<act> finished activity")));
        Host.controller.pause();
        // The game's own pause does not finish it.
        assertFalse(Host.game.isFinishing());
    }
}
