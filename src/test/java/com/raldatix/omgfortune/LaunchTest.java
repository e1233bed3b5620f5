/*
 * Checks that the device ID and the push token survive a restart. The test launches, reads both,
 * destroys the activity and launches again. Host's relaunch nulls the preference and push
 * singletons, so matching values must come back from storage.
 */
package com.raldatix.omgfortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldatix.omgfortune.helper.OmgIdentifiers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchKeepsTheDeviceIdAndHandsThePushTokenToTheEngine() throws Exception {
        Host.launch((android.net.Uri) null);
        String deviceId = OmgIdentifiers.getLFGDeviceID();
        // "lfg-" followed by 36 characters of hex digits and hyphens.
        assertTrue(deviceId, deviceId.matches("lfg-[0-9a-f-]{36}"));

        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        JSONObject tokens = Host.await("onTokens");
        String pushToken = tokens.getString("pushToken");
        assertTrue(tokens.toString(), pushToken.startsWith("fcm-"));

        // The activity is fully torn down before the second launch.
        Host.controller.pause().stop().destroy();
        Host.launch((android.net.Uri) null);
        // The singletons were cleared, yet the same ID comes back.
        assertEquals(deviceId, OmgIdentifiers.getLFGDeviceID());
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        assertEquals(pushToken, Host.await("onTokens").getString("pushToken"));
    }
}
