/*
 * Checks, through the Host harness, how promotion data from launch links and later intents reaches
 * the engine. Each test launches the game, registers engine callbacks by name with to_be_called,
 * and awaits the JSON the game sends back. Promotion payloads are compared as five pipe-joined
 * fields. The chosen analytics token and the reported adref are checked alongside.
 */
package com.raldatix.omgfortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.easyndk.classes.AndroidNDKHelper;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * Joins couponId, couponPublisherId, type, couponGuid and action with "|". A field sent empty
     * shows as an empty segment, and an action the intent lacks comes out as "null", as the
     * app-link case expects.
     */
    private static String promotion(JSONObject event) throws Exception {
        return event.getString("couponId") + "|" + event.getString("couponPublisherId") + "|" + event.getString("type") + "|"
                + event.getString("couponGuid") + "|" + event.getString("action");
    }

    /**
     * True if any CoolaData log line announces setup with exactly this token.
     */
    private static boolean coolaSetUpWith(String token) {
        return ShadowLog.getLogsForTag("CoolaData").stream().anyMatch(log -> log.msg.equals("setup " + token));
    }

    @Test
    public void aLaunchLinkReachesTheEngineAndKeepsItsAdref() throws Exception {
        Host.launch(Uri.parse("https://omg.example/promo?lfp_coupon_id=c1&lfp_coupon_publisher=p1&lfp_coupon_guid=g1&adref=mail&action=spin"));
        // The link has no push type, so the third field is empty.
        assertEquals("c1|p1||g1|spin", promotion(Host.await("handleExternalPromotionEvent")));
        // A link without config_suffix sets up analytics with the production token; the config
        // test expects the dev token when a suffix is present.
        assertTrue(coolaSetUpWith("YOUR_COOLADATA_PROD_TOKEN"));
        // The adref from the launch link is kept and later reported with the device tokens.
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        assertEquals("mail", Host.await("onTokens").getString("adref"));
    }

    @Test
    public void newIntentsReachTheRegisteredCallback() throws Exception {
        Host.launch((Uri) null);
        // Registers onPromotion before any intent arrives, so promotions from later intents are
        // sent to it.
        Host.call("handleExternalPromotionEvent", "{\"to_be_called\":\"onPromotion\"}");

        String inner = "https://omg.example/promo?lfp_coupon_guid=g2&action=collect";
        // The open link carries the real promotion link URL-encoded in its u parameter, and that
        // inner link's query is the one read.
        Host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://omg.example/open?u=" + URLEncoder.encode(inner, "UTF-8"))));
        assertEquals("|||g2|collect", promotion(Host.await("onPromotion")));

        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://omg.example/promo?lfp_coupon_guid=g3&adref=applink");
        // The adref inside the app link's target URL wins over the adref extra, as the token check
        // below shows.
        Host.controller.newIntent(new Intent().putExtra("al_applink_data", appLink).putExtra("adref", "extra"));
        assertEquals("|||g3|null", promotion(Host.await("onPromotion")));
        Host.call("requestDeviceTokens", "{\"to_be_called\":\"onTokens\"}");
        assertEquals("applink", Host.await("onTokens").getString("adref"));

        // push_type "type4" is reported as type "4".
        Host.controller.newIntent(new Intent().putExtra("push_type", "type4").putExtra("couponId", "c4").putExtra("action", "open"));
        assertEquals("c4||4||open", promotion(Host.await("onPromotion")));

        // An intent carrying only couponId sends no promotion: settle flushes pending work, and
        // then only the three earlier onPromotion messages are counted.
        Host.controller.newIntent(new Intent().putExtra("couponId", "c5"));
        Host.settle();
        assertEquals(3, AndroidNDKHelper.sentMessages.stream().filter(m -> m.method.equals("onPromotion")).count());
    }

    @Test
    public void theConfigSuffixIsAnsweredWhicheverOfItAndTheCallbackArrivesSecond() throws Exception {
        Host.launch(Uri.parse("https://omg.example/promo?config_suffix=_b"));
        assertTrue(coolaSetUpWith("YOUR_COOLADATA_DEV_TOKEN"));
        Host.call("handleAppConfigData", "{\"to_be_called\":\"onConfig\"}");
        assertEquals("_b", Host.await("onConfig").getString("config_suffix"));

        // On the second launch the callback is registered before the suffix arrives by intent, and
        // it is still answered.
        Host.launch((Uri) null);
        Host.call("handleAppConfigData", "{\"to_be_called\":\"onConfig\"}");
        Host.controller.newIntent(new Intent().putExtra("config_suffix", "_c"));
        assertEquals("_c", Host.await("onConfig").getString("config_suffix"));
    }
}
