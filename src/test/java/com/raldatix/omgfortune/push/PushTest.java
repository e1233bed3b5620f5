/*
 * Exercises push handling under Robolectric. deliver feeds a data map straight into a freshly
 * built FcmBroadcastReceiver, and the resulting notifications are read back from the shadow
 * NotificationManager by tag and id. Registration tests go through Host calls, await the engine
 * callback and check the token kept in the PushNotificationsController preferences. Image tests
 * inflate a notification's RemoteViews and compare one pixel's RGB with fixed colours, while
 * LocalServer serves banners, pictures and sounds over plain http. Local notifications are checked
 * through the shadow AlarmManager, and their enqueued work is run by hand.
 */
package com.raldatix.omgfortune.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.raldatix.omgfortune.Host;
import com.raldatix.omgfortune.LocalServer;
import com.raldatix.omgfortune.OmgFortune;
import com.raldatix.omgfortune.R;
import com.raldatix.omgfortune.helper.PermissionsHelper;
import com.raldatix.omgfortune.helper.PreferencesManager;
import com.raldatix.omgfortune.utils.DeviceIdentifier;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The push server delivers a data map.
     */
    private static void deliver(String... keysAndValues) {
        // Pairs up the arguments as key then value; an odd count throws when the last key has no
        // value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each delivery builds a new receiver service and calls it directly, and the tests read
        // the notifications right after it returns.
        Robolectric.buildService(FcmBroadcastReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) Host.game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification posted(String tag, int id) {
        // Null when nothing is posted under this tag and id.
        return shadowOf(notificationManager()).getNotification(tag, id);
    }

    private static int colorOf(RemoteViews views, int imageId) {
        // Inflates the views into a throwaway FrameLayout to reach the ImageView; the drawable
        // must be a BitmapDrawable or the cast fails.
        ImageView image = views.apply(Host.game, new FrameLayout(Host.game)).findViewById(imageId);
        return colorOf(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    private static int colorOf(Bitmap bitmap) {
        // Alpha is masked off, so only the RGB of the top-left pixel is compared.
        return bitmap.getPixel(0, 0) & 0xffffff;
    }

    /**
     * Expected RGB values as colorOf returns them. The banner test serves the
     * notification_gift_large.png bytes and expects GIFT_LARGE.
     */
    private static final int GIFT_LARGE = 0x966e00;
    private static final int MEGA_BONUS_LARGE = 0x641e8c;
    private static final int MEGA_BONUS_SMALL = 0x42145d;
    private static final int LAUNCHER = 0xc81e2d;

    private static SharedPreferences storedRegistration() {
        // The preferences file where the game keeps registration_id and appVersion.
        return Host.game.getSharedPreferences("PushNotificationsController", Context.MODE_PRIVATE);
    }

    @Test
    public void registrationAnswersTheEngineWithTheDeviceTokens() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("registerForNotifications", "{\"to_be_called\":\"onRegistered\"}");
        JSONObject tokens = Host.await("onRegistered");
        // The answer carries a fresh fcm- token, which is also stored, along with OS version 15,
        // app version 1.0 and the device IP. Registering also turns pushes on.
        assertTrue(tokens.getString("pushToken").startsWith("fcm-"));
        assertEquals(tokens.getString("pushToken"), storedRegistration().getString("registration_id", null));
        assertEquals("15", tokens.getString("osVersion"));
        assertEquals("1.0", tokens.getString("applicationVersion"));
        assertEquals(DeviceIdentifier.getLocalIpAddress(), tokens.getString("ipAddress"));
        assertTrue(PreferencesManager.getInstance().isPushNotificationsEnabled(Host.game));

        // Unregistering answers with the same token and turns pushes off.
        Host.call("unregisterFromNotifications", "{\"to_be_called\":\"onUnregistered\"}");
        assertEquals(tokens.getString("pushToken"), Host.await("onUnregistered").getString("pushToken"));
        assertTrue(!PreferencesManager.getInstance().isPushNotificationsEnabled(Host.game));
    }

    @Test
    public void aStoredTokenIsUsedOnlyByTheAppVersionThatStoredIt() throws Exception {
        Host.launch((android.net.Uri) null);
        // The token is written between two launches, so the second launch reads it from the
        // preferences.
        storedRegistration().edit().putString("registration_id", "stored-token").commit();
        Host.launch((android.net.Uri) null);
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        assertEquals("stored-token", Host.await("onTokens").getString("pushToken"));

        // An appVersion of 0 does not match the running version, so the stored token is ignored
        // and a new fcm- token is fetched.
        storedRegistration().edit().putInt("appVersion", 0).commit();
        Host.launch((android.net.Uri) null);
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        assertTrue(Host.await("onTokens").getString("pushToken").startsWith("fcm-"));
    }

    /**
     * push.offline is set only while the launch runs and is cleared in finally, so later launches
     * in the same test run with the server again.
     */
    private static void launchWithoutPushServer() {
        System.setProperty("push.offline", "true");
        try {
            Host.launch((android.net.Uri) null);
        } finally {
            System.clearProperty("push.offline");
        }
    }

    @Test
    public void aTokenFromTheServerAnswersAPendingRequest() throws Exception {
        launchWithoutPushServer();
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        // A token arriving while a request waits answers that request and is stored as
        // registration_id.
        Robolectric.buildService(FcmBroadcastReceiver.class).create().get().onNewToken("server-token");
        assertEquals("server-token", Host.await("onTokens").getString("pushToken"));
        assertEquals("server-token", storedRegistration().getString("registration_id", null));

        // Refreshed while no request waits: the next start gets the new token.
        Robolectric.buildService(FcmBroadcastReceiver.class).create().get().onNewToken("refreshed-token");
        Host.launch((android.net.Uri) null);
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        assertEquals("refreshed-token", Host.await("onTokens").getString("pushToken"));
    }

    @Test
    public void withoutATokenThePermissionResultOrTheTimeoutAnswers() throws Exception {
        long launched = System.currentTimeMillis();
        launchWithoutPushServer();
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        // The game holds INTERNET but not READ_PHONE_STATE, so the permission has to be asked for.
        assertTrue(PermissionsHelper.selfPermissionGranted(android.Manifest.permission.INTERNET));
        assertTrue(!PermissionsHelper.selfPermissionGranted(android.Manifest.permission.READ_PHONE_STATE));
        String[] asked = {android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.POST_NOTIFICATIONS};
        PermissionsHelper.requestPermissions(Host.game, asked, OmgFortune.PERMISSIONS_REQUEST_READ_PHONE_STATE);
        // Both permissions go out in one request, in the given order.
        assertEquals(java.util.Arrays.asList(asked), java.util.Arrays.asList(shadowOf(Host.game).getLastRequestedPermission().requestedPermissions));
        // A denied result (-1) for the phone-state request answers the waiting token request with
        // an empty token.
        Host.game.onRequestPermissionsResult(OmgFortune.PERMISSIONS_REQUEST_READ_PHONE_STATE,
                new String[] {android.Manifest.permission.READ_PHONE_STATE}, new int[] {-1});
        assertEquals("", Host.await("onTokens").getString("pushToken"));

        // With no token and no permission result to wait on, this request is answered by the
        // timeout, at least 15 seconds after launch.
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        assertEquals("", Host.await("onTokens").getString("pushToken"));
        assertTrue(System.currentTimeMillis() - launched >= 15000);
    }

    @Test
    public void aGiftShowsTheSenderAndCountsTheGiftsThatArrived() throws Exception {
        Host.launch((android.net.Uri) null);
        try (LocalServer server = new LocalServer()) {
            // The sender picture is fetched over https, which this http server does not speak.
            String picture = server.serve("/bob.png", Files.readAllBytes(Paths.get("src/main/res/drawable/notification_gift_large.png")));
            // Gift pushes use tag notification_gift and id 4097. The unreachable picture leaves
            // the launcher icon as the large icon.
            deliver("type", "3", "fullName", "Bob", "message", "Bob sent you a gift", "title", "Gift", "sndrPic", picture, "adref", "gift-push", "couponId", "c1");
            Notification gift = posted("notification_gift", 4097);
            assertEquals("Bob sent you a gift", gift.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(LAUNCHER, colorOf(gift.getLargeIcon().getBitmap()));

            // A second gift replaces the first notification under the same tag and id instead of
            // adding one.
            deliver("type", "3", "fullName", "Cid", "message", "Cid sent you a gift", "title", "Gift", "adref", "gift-2", "couponId", "c2");
        }
        Notification gifts = posted("notification_gift", 4097);
        // The text names the latest sender and counts the others, and number holds the total of
        // gifts.
        assertEquals("Cid and 1 other friends sent you a gift", gifts.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, gifts.number);
        assertEquals(1, notificationManager().getActiveNotifications().length);
        // The tap intent opens OmgFortune, with push_type holding the type behind a "type" prefix.
        Intent open = shadowOf(gifts.contentIntent).getSavedIntent();
        assertEquals(OmgFortune.class.getName(), open.getComponent().getClassName());
        assertEquals("type3", open.getStringExtra("push_type"));
        // The notification that replaced the first opens with its own extras.
        assertEquals("gift-2 c2", open.getStringExtra("adref") + " " + open.getStringExtra("couponId"));

        // Other pushes are not counted; gifts without a message or with an empty name still show.
        deliver("type", "4", "message", "Bonus");
        deliver("type", "3", "fullName", "Dan", "title", "Gift");
        deliver("type", "3", "fullName", "", "message", "A gift", "title", "Gift");
        // The type 4 push leaves the count alone, then Dan and the unnamed sender raise it from 2
        // to 4.
        assertEquals(4, posted("notification_gift", 4097).number);
    }

    @Test
    public void bannersComeFromTheirUrlsOrFallBackToTheBundledOnes() throws Exception {
        Host.launch((android.net.Uri) null);
        try (LocalServer server = new LocalServer()) {
            // The banner is served from the bundled gift image, so a banner that was fetched shows
            // GIFT_LARGE.
            String banner = server.serve("/banner.png", Files.readAllBytes(Paths.get("src/main/res/drawable/notification_gift_large.png")));
            deliver("type", "4", "message", "Bonus", "exBgImg", banner);
            // Nothing is served at these URLs, so the mega bonus falls back to its bundled large
            // and small backgrounds.
            deliver("type", "5", "message", "Mega", "exBgImg", server.url("/missing.png"), "bgImg", server.url("/missing.png"));
        }
        // Type 4 is the special bonus, with tag notification_special_bonus and id 4098.
        assertEquals(GIFT_LARGE, colorOf(posted("notification_special_bonus", 4098).bigContentView, R.id.big_background));
        Notification mega = posted("notification_special_mega_bonus", 4099);
        assertEquals(MEGA_BONUS_LARGE, colorOf(mega.bigContentView, R.id.big_background));
        assertEquals(MEGA_BONUS_SMALL, colorOf(mega.contentView, R.id.background));
    }

    @Test
    public void eachTypeHasItsTagAndIdAndOtherTypesStack() throws Exception {
        Host.launch((android.net.Uri) null);
        // Types 6 and 7 have fixed tags and ids, so the second type 7 replaces the first. Type 9
        // and a push without a type get no tag and a fresh id each.
        deliver("type", "6", "message", "Cash back");
        deliver("type", "7", "message", "Vault");
        deliver("type", "9", "message", "Other");
        deliver("message", "No type");
        deliver("type", "7", "message", "Vault again");
        Map<String, Integer> shown = new HashMap<>();
        for (StatusBarNotification notification : notificationManager().getActiveNotifications()) {
            shown.put(notification.getTag() + ":" + notification.getNotification().extras.getString(Notification.EXTRA_TEXT), notification.getId());
        }
        assertEquals(Integer.valueOf(4100), shown.get("notification_social_cashback:Cash back"));
        assertEquals(Integer.valueOf(4101), shown.get("notification_friends_vault:Vault again"));
        // Ids without a tag are above 10001 and grow by one per post; the no-type push was posted
        // right after type 9.
        assertTrue(shown.get("null:Other") > 10001);
        assertEquals(shown.get("null:Other") + 1, (int) shown.get("null:No type"));
        // Four notifications remain because the first Vault was replaced.
        assertEquals(4, shown.size());
    }

    @Test
    public void titlePrioritySoundAndExtrasFollowThePayload() throws Exception {
        Host.launch((android.net.Uri) null);
        try (LocalServer server = new LocalServer()) {
            String sound = server.serve("/chime.wav", Files.readAllBytes(Paths.get("src/main/res/raw/notification.wav")));
            // showAppName swaps the given title for the app name, and "HIGH" maps to
            // PRIORITY_HIGH.
            deliver("type", "9", "message", "With sound", "title", "Hidden", "showAppName", "true", "priority", "HIGH",
                    "sound", sound, "adref", "a1", "couponId", "c1", "couponPublisherId", "p1", "couponGuid", "g1");
        }
        deliver("type", "9", "message", "Plain", "title", "Shown");
        Notification withSound = null;
        Notification plain = null;
        // Tells the two notifications apart by their text.
        for (StatusBarNotification notification : notificationManager().getActiveNotifications()) {
            if ("Plain".equals(notification.getNotification().extras.getString(Notification.EXTRA_TEXT))) {
                plain = notification.getNotification();
            } else {
                withSound = notification.getNotification();
            }
        }
        assertEquals("OmgFortune", withSound.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationCompat.PRIORITY_HIGH, withSound.priority);
        // From Android 8 the channel's sound plays; the notification keeps no sound of its own.
        File downloaded = new File(Host.game.getFilesDir(), "chime.wav");
        // The sound is saved in the files directory under its URL's file name, with the served
        // file's size.
        assertEquals(Files.size(Paths.get("src/main/res/raw/notification.wav")), downloaded.length());
        Intent open = shadowOf(withSound.contentIntent).getSavedIntent();
        // All promotion extras and the prefixed push_type ride on the tap intent.
        assertEquals("a1 c1 p1 g1 type9", open.getStringExtra("adref") + " " + open.getStringExtra("couponId") + " "
                + open.getStringExtra("couponPublisherId") + " " + open.getStringExtra("couponGuid") + " " + open.getStringExtra("push_type"));

        assertEquals("Shown", plain.extras.getString(Notification.EXTRA_TITLE));
        // Without showAppName or priority, the given title and the default priority are used.
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, plain.priority);
    }

    @Test
    public void pushesTurnedOffPostNothingAndForeignPayloadsGoToTheNotificationsLibrary() throws Exception {
        Host.launch((android.net.Uri) null);
        // An fb_push_card payload posts no notification of its own and is handed to the Facebook
        // notifications handling, as its log shows.
        deliver("fb_push_card", "{\"title\":\"card\"}");
        assertEquals(0, notificationManager().getActiveNotifications().length);
        assertTrue(ShadowLog.getLogsForTag("FacebookNotifications").stream().anyMatch(log -> log.msg.contains("fb_push_card")));

        // After unregistering, even a plain type 4 push posts nothing.
        Host.call("unregisterFromNotifications", "{\"to_be_called\":\"onUnregistered\"}");
        deliver("type", "4", "message", "Bonus");
        assertEquals(0, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void aLocalNotificationIsScheduledCancelledAndShownWhenItsAlarmFires() throws Exception {
        Host.launch((android.net.Uri) null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.game.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        // delay is in seconds, so 60.5 schedules about 60500 ms ahead; the 2000 ms tolerance
        // covers the time spent in the call.
        Host.call("scheduleLocalNotification", "{\"type\":\"5\",\"delay\":\"60.5\",\"title\":\"Mega\",\"message\":\"Your mega bonus is ready\",\"adref\":\"local\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60500)) < 2000);
        PendingIntent operation = alarm.operation;
        // Type 5 is scheduled with its own action and request code 1.
        assertEquals("com.raldatix.omgfortune.alarm.SPECIAL_MEGA_BONUS_AVAILABLE", shadowOf(operation).getSavedIntent().getAction());
        assertEquals(1, shadowOf(operation).getRequestCode());

        // Cancelling by type removes the pending alarm.
        Host.call("cancelLocalNotifications", "{\"type\":\"5\"}");
        assertNull(alarms.peekNextScheduledAlarm());

        Host.call("scheduleLocalNotification", "{\"type\":\"5\",\"delay\":\"1\",\"title\":\"Mega\",\"message\":\"Your mega bonus is ready\",\"adref\":\"local\"}");
        // Scheduled again before it fires: the alarm carries the new text.
        Host.call("scheduleLocalNotification", "{\"type\":\"5\",\"delay\":\"2\",\"title\":\"Mega now\",\"message\":\"Your mega bonus is here\",\"adref\":\"local\"}");
        // The alarm peeked here carries the second call's title and message.
        operation = alarms.peekNextScheduledAlarm().operation;
        operation.send();
        Host.settle();
        // The system runs the enqueued work; Robolectric does not, so the host does it here.
        FcmIntentService service = Robolectric.buildService(FcmIntentService.class).create().get();
        // The alarm's saved intent holds everything the work needs to build the notification.
        service.onHandleWork(shadowOf(operation).getSavedIntent());
        Notification shown = posted("notification_special_mega_bonus", 4099);
        assertEquals("Mega now", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your mega bonus is here", shown.extras.getString(Notification.EXTRA_TEXT));
        // The adref given when scheduling reaches the tap intent.
        assertEquals("local", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("adref"));
    }

    @Test
    public void theTimeShiftIsStoredAndAnUnparsableOneIsIgnored() throws Exception {
        Host.launch((android.net.Uri) null);
        // The time shift arrives as a string and is stored as a float.
        Host.call("setNotificationsTimeShift", "{\"time_shift\":\"30.5\"}");
        assertEquals(30.5f, PreferencesManager.getInstance().getPushNotificationsTimeShift(Host.game), 0f);
        // An unparsable value leaves the stored 30.5 unchanged.
        Host.call("setNotificationsTimeShift", "{\"time_shift\":\"soon\"}");
        assertEquals(30.5f, PreferencesManager.getInstance().getPushNotificationsTimeShift(Host.game), 0f);
    }
}
