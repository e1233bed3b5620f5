/*
 * Tests billing through Host calls against the product catalog named by the billing.catalog
 * property: price queries, purchases, incomplete-purchase queries and the BigQuery events they
 * send. A purchase is planted by reflection in BillingClient's static ownedPurchases list to check
 * how the game treats a signature that is not the store's. Security.verifyPurchase and the private
 * getExternalTransactionId are called directly.
 */
package com.velvitec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.easyndk.classes.AndroidNDKHelper;
import com.raldatix.omgfortune.Host;
import com.raldatix.omgfortune.LocalServer;
import com.raldatix.omgfortune.helper.NativeCodeHandler;
import com.velvitec.billing.util.Security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Purchase JSON shared by the forged-purchase and signature tests; the signature test
     * generates its own key to sign it.
     */
    private static final String FORGED = "{\"orderId\":\"GPA.forged\",\"productIds\":[\"coins_small\"],\"purchaseToken\":\"forged.token\",\"purchaseTime\":1}";

    @BeforeClass
    public static void store() {
        // Set before any test in the class launches, so every launch here reads the test catalog.
        System.setProperty("billing.catalog", "src/test/resources/catalog.json");
    }

    /**
     * Test code alone makes the store hold a purchase for this user: one whose signature is not
     * the store's.
     */
    private static Purchase ownForgedPurchase() throws Exception {
        // The signature is the Base64 of a plain word, not a signature made with the store's key.
        Purchase forged = new Purchase(FORGED, Base64.getEncoder().encodeToString("forged".getBytes(StandardCharsets.UTF_8)));
        List<Purchase> owned = ReflectionHelpers.getStaticField(BillingClient.class, "ownedPurchases");
        // Clearing first leaves the forged purchase as the only one owned.
        owned.clear();
        owned.add(forged);
        return forged;
    }

    private static List<Purchase> owned() {
        return ReflectionHelpers.getStaticField(BillingClient.class, "ownedPurchases");
    }

    @Test
    public void pricesComeFromTheStoreForTheProductsItHas() throws Exception {
        Host.launch((android.net.Uri) null);
        // Four ids are asked for and the store has no not_sold, so three products come back.
        Host.call("requestForPrice", "{\"to_be_called\":\"onPrices\",\"productIds\":[\"coins_small\",\"not_sold\",\"coins_big\",\"gems\"]}");
        JSONObject prices = Host.await("onPrices");
        assertEquals("USD", prices.getString("currencyCode"));
        assertEquals("$", prices.getString("currencySymbol"));
        assertTrue(prices.getBoolean("serviceActive"));
        JSONObject products = prices.getJSONObject("products");
        assertEquals(3, products.length());
        assertEquals("0.99", products.getJSONObject("coins_small").getString("price"));
        assertEquals("4.99", products.getJSONObject("coins_big").getString("price"));
        // formatted keeps the store's localized price text as it is.
        assertEquals("1,49 €", products.getJSONObject("gems").getString("formatted"));
        // raw holds the whole answer as text in single-quote form.
        assertTrue(prices.getString("raw").startsWith("{'currencyCode':'USD'"));

        // An empty or missing productIds list is answered with an empty object.
        Host.call("requestForPrice", "{\"to_be_called\":\"onNoPrices\",\"productIds\":[]}");
        assertEquals(0, Host.await("onNoPrices").length());
        Host.call("requestForPrice", "{\"to_be_called\":\"onNoPrices\"}");
        assertEquals(0, Host.await("onNoPrices").length());
    }

    @Test
    public void requestsRunOneAtATimeAndEachGetsItsOwnAnswer() throws Exception {
        Host.launch((android.net.Uri) null);
        // Three requests go out back to back, and each callback must get only its own product.
        Host.call("requestForPrice", "{\"to_be_called\":\"onFirst\",\"productIds\":[\"coins_small\"]}");
        Host.call("requestForPrice", "{\"to_be_called\":\"onSecond\",\"productIds\":[\"gems\"]}");
        Host.call("requestForPrice", "{\"to_be_called\":\"onThird\",\"productIds\":[\"coins_big\"]}");
        assertTrue(Host.await("onFirst").getJSONObject("products").has("coins_small"));
        assertTrue(Host.await("onSecond").getJSONObject("products").has("gems"));
        assertTrue(Host.await("onThird").getJSONObject("products").has("coins_big"));
    }

    @Test
    public void aPurchaseEndsUnpaidAndEveryBillingEventIsSent() throws Exception {
        Host.launch((android.net.Uri) null);
        try (LocalServer server = new LocalServer()) {
            Host.call("setupBigQueryTracker", "{\"BigQueryRequestUrl\":\"" + server.url("/events") + "\",\"BigQueryEnabled\":true}");
            Host.call("executePurchase", "{\"to_be_called\":\"onPurchase\",\"externalProductId\":\"coins_small\",\"internalOrderId\":\"order-7\"}");
            JSONObject result = Host.await("onPurchase");
            // The purchase ends unpaid: success is "false" with status 1. The entry carries the
            // product, price, currency and the internal order id as payload.
            assertEquals("false", result.getString("success"));
            JSONObject entry = result.getJSONArray("purchases").getJSONObject(0);
            assertEquals("1", entry.getString("externalStatusCode"));
            assertEquals("coins_small 0.99 USD order-7", entry.getString("purchaseId") + " " + entry.getString("price") + " "
                    + entry.getString("currency") + " " + entry.getString("payload"));

            Map<String, JSONObject> events = new HashMap<>();
            // Drains posts until none arrives within the wait; a later event with the same name
            // overwrites an earlier one.
            for (String post; (post = server.nextPost(2)) != null; ) {
                JSONObject event = new JSONObject(post);
                events.put(event.getString("eventName"), event.getJSONObject("eventParameters"));
            }
            assertEquals("coins_small", events.get("purchases_android_billing_flow_launch").getString("productId"));
            JSONObject updated = events.get("purchases_android_updated");
            assertEquals(1, updated.getInt("responseCode"));
            // With no user set up, userId is "0"; the launch timestamp has ten digits of seconds
            // and six decimals.
            assertEquals("0", updated.getString("userId"));
            assertTrue(updated.getString("lfgDeviceID").startsWith("lfg-"));
            assertTrue(updated.getString("sessionClientLaunchTimeStamp").matches("\\d{10}\\.\\d{6}"));
            assertTrue(events.get("purchases_android_sku_details_response").getString("productDetails").contains("coins_small"));

            Host.call("executePurchase", "{\"to_be_called\":\"onMissing\",\"externalProductId\":\"not_sold\",\"internalOrderId\":\"order-8\"}");
            // A product the store lacks yields an empty purchases list.
            assertEquals(0, Host.await("onMissing").getJSONArray("purchases").length());
        }
    }

    @Test
    public void aQueryAfterAPurchaseIsAnsweredOnItsOwnCallback() throws Exception {
        Host.launch((android.net.Uri) null);
        Host.call("executePurchase", "{\"to_be_called\":\"onPurchase\",\"externalProductId\":\"coins_small\",\"internalOrderId\":\"order-7\"}");
        Host.await("onPurchase");
        Host.call("requestForIncompletePurchases", "{\"to_be_called\":\"onIncomplete\"}");
        JSONObject incomplete = Host.await("onIncomplete");
        assertEquals("true", incomplete.getString("success"));
        assertEquals(0, incomplete.getJSONArray("purchases").length());
        // The incomplete query is answered on its own callback, and onPurchase has still been sent
        // exactly once.
        assertEquals(1, AndroidNDKHelper.sentMessages.stream().filter(m -> m.method.equals("onPurchase")).count());
    }

    @Test
    public void aForgedPurchaseNeverReachesTheEngineNorIsConsumed() throws Exception {
        Host.launch((android.net.Uri) null);
        Purchase forged = ownForgedPurchase();
        Host.call("requestForIncompletePurchases", "{\"to_be_called\":\"onIncomplete\"}");
        // The forged purchase fails the signature check and is left out, which gives an empty
        // array.
        assertEquals(new JSONArray().toString(), Host.await("onIncomplete").getJSONArray("purchases").toString());

        Host.call("finishPurchaseTransaction", "{\"transactionId\":\"GPA.forged\"}");
        Host.settle();
        // Finishing the forged order id does not consume it, so it stays owned.
        assertTrue(owned().contains(forged));

        // Owned is answered as a success, with no purchase data.
        Host.call("executePurchase", "{\"to_be_called\":\"onPurchase\",\"externalProductId\":\"coins_small\",\"internalOrderId\":\"order-9\"}");
        JSONObject result = Host.await("onPurchase");
        // The shared list is cleared before the assertions, so a failing check cannot leave the
        // forged purchase owned.
        owned().clear();
        assertEquals("true", result.getString("success"));
        JSONObject entry = result.getJSONArray("purchases").getJSONObject(0);
        assertEquals("7", entry.getString("externalStatusCode"));
        assertEquals("", entry.getString("receipt"));
    }

    @Test
    public void theSignatureCheckTakesOnlyTheKeysOwnSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit RSA pair signs FORGED with SHA1withRSA, and verifyPurchase accepts that
        // with the matching public key.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(FORGED.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(Security.verifyPurchase(publicKey, FORGED, signature));
        // Changed data, the app's own public key, or an empty signature each fail the check.
        assertFalse(Security.verifyPurchase(publicKey, FORGED.replace("coins_small", "coins_big"), signature));
        assertFalse(Security.verifyPurchase(BillingConstants.base64EncodedPublicKey, FORGED, signature));
        assertFalse(Security.verifyPurchase(publicKey, FORGED, ""));
        try {
            // A key that is not RSA must throw IOException instead of returning a result.
            Security.verifyPurchase("bm90IGEga2V5", FORGED, signature);
            throw new AssertionError("a key that is not RSA was taken");
        } catch (IOException expected) {
        }
    }

    @Test
    public void theExternalTransactionIdIsTheOrderIdOrTheTokensFirstPart() throws Exception {
        Host.launch((android.net.Uri) null);
        // Reads the activity's private handler field so the private method can be called.
        NativeCodeHandler handler = ReflectionHelpers.getField(Host.game, "nativeCodeHandler");
        // orderId is used when it is non-empty. An empty orderId falls back to the purchaseToken's
        // text before the first dot, and a purchase with neither field gives an empty id.
        String[][] cases = {
                {"{\"orderId\":\"GPA.1\",\"purchaseToken\":\"a.b\"}", "GPA.1"},
                {"{\"orderId\":\"\",\"purchaseToken\":\"a.b\"}", "a"},
                {"{}", ""}};
        for (String[] c : cases) {
            assertEquals(c[1], ReflectionHelpers.callInstanceMethod(handler, "getExternalTransactionId",
                    ReflectionHelpers.ClassParameter.from(Purchase.class, new Purchase(c[0], ""))));
        }
    }
}
