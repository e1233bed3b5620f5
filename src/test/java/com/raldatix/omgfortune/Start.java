package com.raldatix.omgfortune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.raldatix.omgfortune.push.FcmBroadcastReceiver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric as a device does, then plays the engine and the push server:
 * -Dlink=URI is the launch intent's data, -Dcalls=FILE holds the engine's calls (one JSON object
 * per line: {"method":...,"params":{...}}), -Dpush=FILE one data map the push server delivers.
 * Every message back to the engine and every notification posted is printed; then the game is
 * closed as when the player leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link");
        Host.launch(link == null ? null : Uri.parse(link));

        String push = System.getProperty("push");
        if (push != null) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(push)), StandardCharsets.UTF_8));
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, json.getString(key));
            }
            Robolectric.buildService(FcmBroadcastReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));
            Host.settle();
        }

        String calls = System.getProperty("calls");
        if (calls != null) {
            for (String line : Files.readAllLines(Paths.get(calls))) {
                if (!line.isBlank()) {
                    JSONObject call = new JSONObject(line);
                    Object result = Host.call(call.getString("method"), call.getJSONObject("params").toString());
                    if (result != null) {
                        System.out.println("[engine] returned " + result);
                    }
                }
            }
        }
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Host.settle();
        }

        NotificationManager notificationManager = (NotificationManager) Host.game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("[notification] " + notification.extras.get(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.get(Notification.EXTRA_TEXT));
        }
        // The player leaves the game.
        Host.controller.pause().stop().destroy();
    }
}
