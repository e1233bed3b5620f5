/*
 * Drives the ad calls through Host as the engine would and checks the answers it sends back. Each
 * test first runs initAds, which launches the game as a fresh process and waits for the
 * initialization reply. Interstitial readiness is read from, and forced through, static fields of
 * IronSource by reflection. The rewarded-video case also calls the handler's callbacks directly,
 * acting as the ad service.
 */
package com.raldatix.omgfortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.easyndk.classes.AndroidNDKHelper;
import com.ironsource.mediationsdk.IronSource;
import com.raldatix.omgfortune.helper.NativeCodeHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Every test calls this first. The launch clears the sent messages, so the awaited success can
     * only be this call's reply.
     */
    private static void initAds() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("initAdsSdk", "{\"to_be_called\":\"onAds\",\"ironSourceAppId\":\"app-key\",\"kLFGDeviceIdKey\":\"lfg-1\"}");
        assertEquals("success", Host.await("onAds").getString("result"));
    }

    @Test
    public void interstitialsLoadAndShow() throws Exception {
        initAds();
        Host.call("checkVideoAd", "{\"to_be_called\":\"onCheck\",\"isInterstitial\":\"true\"}");
        // Host resets interstitialLoaded at each launch, so before any load the check answers
        // failed.
        assertEquals("failed", Host.await("onCheck").getString("result"));
        // No reply is awaited here; readiness is read straight from IronSource on the next line.
        Host.call("loadInterstitialAd", "{}");
        assertTrue(IronSource.isInterstitialReady());
        Host.call("checkVideoAd", "{\"to_be_called\":\"onCheck\",\"isInterstitial\":\"true\"}");
        assertEquals("success", Host.await("onCheck").getString("result"));

        Host.call("showAd", "{\"to_be_called\":\"onShown\",\"isInterstitial\":\"true\"}");
        assertEquals("success", Host.await("onShown").getString("result"));
        // The next one is preloaded, not shown.
        assertTrue(IronSource.isInterstitialReady());
        // This second show finds the ad that the first show preloaded.
        Host.call("showAd", "{\"to_be_called\":\"onShown\",\"isInterstitial\":\"true\"}");
        assertEquals("success", Host.await("onShown").getString("result"));

        // Not ready: loaded, then shown.
        ReflectionHelpers.setStaticField(IronSource.class, "interstitialLoaded", false);
        // With the flag cleared, the test expects the ad to be loaded first and still answered
        // with success under this call's name.
        Host.call("showAd", "{\"to_be_called\":\"onLoadedAndShown\",\"isInterstitial\":\"true\"}");
        assertEquals("success", Host.await("onLoadedAndShown").getString("result"));
        // This reads the full message list, including answers already awaited. Two onShown plus
        // one onLoadedAndShown make 3, so no show was answered twice.
        assertEquals(3, AndroidNDKHelper.sentMessages.stream().filter(m -> m.method.startsWith("onShown") || m.method.equals("onLoadedAndShown")).count());
    }

    @Test
    public void aRewardedVideoSucceedsOnlyWhenRewardedBeforeItCloses() throws Exception {
        initAds();
        // Unlike interstitials, a rewarded video is reported ready right after init, without a
        // load call.
        Host.call("checkVideoAd", "{\"to_be_called\":\"onCheck\",\"isInterstitial\":\"false\"}");
        assertEquals("success", Host.await("onCheck").getString("result"));
        Host.call("showAd", "{\"to_be_called\":\"onVideo\",\"isInterstitial\":\"false\",\"dynamicUserId\":\"u1\"}");
        JSONObject video = Host.await("onVideo");
        // Four fields are joined into one string, so a single assertion checks the result,
        // placement, reward name and amount.
        assertEquals("success DefaultRewardedVideo Coins 1", video.getString("result") + " " + video.getString("placementName") + " "
                + video.getString("rewardName") + " " + video.getString("rewardAmount"));
        assertTrue(Long.parseLong(video.getString("adEnd")) >= Long.parseLong(video.getString("adStart")));

        // The ad service closes a video without a reward.
        NativeCodeHandler handler = ReflectionHelpers.getField(Host.game, "nativeCodeHandler");
        // Calling opened and then closed, with no reward in between, acts as the ad service
        // closing an unrewarded video.
        handler.onRewardedVideoAdOpened();
        handler.onRewardedVideoAdClosed();
        // await skips the onVideo message it already took above, so this is the second answer.
        JSONObject unrewarded = Host.await("onVideo");
        assertEquals("failed", unrewarded.getString("result"));
        assertEquals("", unrewarded.getString("placementName"));
    }
}
