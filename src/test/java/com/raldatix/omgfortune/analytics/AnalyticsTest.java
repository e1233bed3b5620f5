/*
 * Drives the analytics bridge calls through Host and checks each tracker's output in what it
 * writes to the log, read back per tag through ShadowLog. For BigQuery the check is on the body
 * posted to a LocalServer instead. Each test starts from a fresh launch with no link.
 */
package com.raldatix.omgfortune.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldatix.omgfortune.Host;
import com.raldatix.omgfortune.LocalServer;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Returns the most recent message under the tag, and fails with an index error when the tag
     * has logged nothing.
     */
    private static String last(String tag) {
        List<String> logs = logs(tag);
        return logs.get(logs.size() - 1);
    }

    @Test
    public void gaEventsAndTimingsReachTheTracker() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("trackGAEvent", "{\"category\":\"Slots\",\"action\":\"Spin\",\"label\":\"Gold\",\"value\":\"25\",\"customValues\":{\"level\":3}}");
        // The value string becomes 25, and customValues are merged into the hit beside the fixed
        // fields.
        assertEquals("hit UA-XXXXXXXX-X (ad id) {action=Spin, category=Slots, label=Gold, level=3, type=event, value=25}", last("GoogleAnalytics"));
        Host.call("trackGAEvent", "{\"category\":\"Slots\",\"action\":\"Spin\",\"label\":\"Gold\",\"value\":\"2.5\"}");
        // A value that is not a whole number is sent as 0.
        assertTrue(last("GoogleAnalytics").endsWith("type=event, value=0}"));
        Host.call("trackGAEvent", "{\"category\":\"Loading\",\"interval\":\"1500.7\",\"name\":\"Lobby\",\"label\":\"Cold\"}");
        // With interval present the hit is a timing: 1500.7 is cut to 1500 and name becomes
        // variable.
        assertTrue(last("GoogleAnalytics").endsWith("{category=Loading, label=Cold, type=timing, value=1500, variable=Lobby}"));
    }

    @Test
    public void appsFlyerEventsNeedAnObjectValue() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("trackAppsFlyerEvent", "{\"name\":\"af_purchase\",\"value\":{\"af_revenue\":\"0.99\"}}");
        assertEquals("event af_purchase {af_revenue=0.99}", last("AppsFlyer"));
        Host.call("trackAppsFlyerEvent", "{\"name\":\"af_level\",\"value\":\"5\"}");
        // A plain string value logs nothing, so the last AppsFlyer line is still the purchase.
        assertEquals("event af_purchase {af_revenue=0.99}", last("AppsFlyer"));
    }

    @Test
    public void coolaEventsDropRoutingKeysAndMayAlsoGoToFacebook() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("setupCoolaTracker", "{\"coolaKey\":\"cooła-key\"}");
        // eventName and UserId leave the parameters, to_be_called is removed, and the string
        // "NULL" becomes null. The non-ASCII key is kept as given.
        Host.call("trackCoolaEvent", "{\"eventName\":\"spin\",\"UserId\":\"u1\",\"to_be_called\":\"x\",\"bet\":\"10\",\"note\":\"NULL\"}");
        // sendFBAppEvent "true" also sends the event to Facebook App Events with userId, and the
        // expected line there has no numeric lines value.
        Host.call("trackCoolaEvent", "{\"eventName\":\"win\",\"UserId\":\"u1\",\"amount\":\"500\",\"lines\":20,\"sendFBAppEvent\":\"true\"}");
        // The activity is closed before the logs are read, so the checks cover everything logged
        // up to destroy.
        Host.controller.pause().stop().destroy();
        List<String> events = logs("CoolaData");
        assertTrue(events.contains("event cooła-key spin user=u1 {bet=10, note=null}"));
        assertTrue(events.contains("event cooła-key win user=u1 {amount=500, lines=20, sendFBAppEvent=true}"));
        assertEquals("event win amount=500 sendFBAppEvent=true userId=u1", last("FacebookAppEvents"));
    }

    @Test
    public void bigQueryEventsArePostedOnlyWhenEnabled() throws Exception {
        Host.launch((android.net.Uri) null);
        try (LocalServer server = new LocalServer()) {
            String setup = "{\"BigQueryRequestUrl\":\"" + server.url("/events") + "\",\"BigQueryEnabled\":";
            // With BigQueryEnabled false, tracking posts nothing, so nextPost gives null after its
            // wait.
            Host.call("setupBigQueryTracker", setup + "false}");
            Host.call("trackBigQueryEvent", "{\"eventName\":\"spin\",\"UserId\":\"u1\",\"bet\":\"10\"}");
            assertNull(server.nextPost(1));

            // The string "true" enables it as well; the same URL is reused.
            Host.call("setupBigQueryTracker", setup + "\"true\"}");
            Host.call("trackBigQueryEvent", "{\"eventName\":\"spin\",\"UserId\":\"u1\",\"to_be_called\":\"x\",\"bet\":\"10\",\"note\":\"null\"}");
            JSONObject posted = new JSONObject(server.nextPost(10));
            assertEquals("spin", posted.getString("eventName"));
            // Expects exactly bet, note and userId. UserId moves into the parameters as userId,
            // to_be_called is dropped, and the string "null" becomes JSON null.
            assertEquals("{\"bet\":\"10\",\"note\":null,\"userId\":\"u1\"}", posted.getJSONObject("eventParameters").toString());
        }
    }

    @Test
    public void crashlyticsKeysKeepTheirTypes() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("addCrashlyticsKeys", "{\"s\":\"x\",\"b\":true,\"d\":1.5,\"i\":3,\"l\":12345678901,\"o\":{}}");
        List<String> keys = logs("Crashlytics").stream().filter(log -> log.startsWith("key ")).collect(Collectors.toList());
        // Strings, booleans, doubles and ints are set with their own types in the given order; the
        // value beyond int range and the nested object produce no key line.
        assertEquals(List.of("key s=x (String)", "key b=true (Boolean)", "key d=1.5 (Double)", "key i=3 (Integer)"), keys);
    }
}
