/*
 * Stand-in for Google Play Billing's client (the billing service is not reachable here). The
 * stand-in store sells the products of its catalog, a JSON array of product objects in the file
 * named by the system property billing.catalog; ids it does not list are left out. The user pays
 * for nothing: a billing flow ends USER_CANCELED with no purchases, nothing is owned, and
 * consuming answers ITEM_NOT_OWNED. Every answer arrives on the main looper. Response codes keep
 * the library's documented values.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /**
     * What the store holds as owned by this user and not yet consumed.
     */
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored and no service is bound, whereas the library uses it to connect to
     * the Play Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No listener check is made, unlike the library, whose build rejects a missing
         * purchases-updated listener; here a null one fails only when a billing flow posts its
         * outcome.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always reports OK and onBillingServiceDisconnected is never called, whereas the
     * library can report errors such as BILLING_UNAVAILABLE or lose the service.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The stand-in store sells one-time products only.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            int responseCode = BillingResponseCode.OK;
            try {
                JSONArray catalog = readCatalog();
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    for (int i = 0; i < catalog.length(); i++) {
                        if (product.getProductId().equals(catalog.getJSONObject(i).getString("productId"))) {
                            found.add(new ProductDetails(catalog.getJSONObject(i)));
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                responseCode = BillingResponseCode.ERROR;
            }
            listener.onProductDetailsResponse(new BillingResult(responseCode), found);
        });
    }

    private static JSONArray readCatalog() throws IOException, JSONException {
        String path = System.getProperty("billing.catalog");
        if (path == null) {
            return new JSONArray();
        }
        return new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /**
     * The flow is shown; its outcome reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductDetails().getProductId();
        mainHandler.post(() -> {
            synchronized (ownedPurchases) {
                for (Purchase owned : ownedPurchases) {
                    if (owned.getProducts().contains(productId)) {
                        purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                        return;
                    }
                }
            }
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mainHandler.post(() -> {
            int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
            synchronized (ownedPurchases) {
                for (Purchase owned : ownedPurchases) {
                    if (owned.getPurchaseToken().equals(params.getPurchaseToken())) {
                        ownedPurchases.remove(owned);
                        responseCode = BillingResponseCode.OK;
                        break;
                    }
                }
            }
            listener.onConsumeResponse(new BillingResult(responseCode), params.getPurchaseToken());
        });
    }

    /**
     * The product type in the params is ignored and every owned purchase is returned, unlike the
     * library, which lists purchases of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        mainHandler.post(() -> {
            List<Purchase> owned;
            synchronized (ownedPurchases) {
                owned = new ArrayList<>(ownedPurchases);
            }
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
        });
    }
}
