package com.velvitec.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velvitec.billing.util.Security;
import com.raldatix.omgfortune.helper.PurchaseTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
class BillingManager implements PurchasesUpdatedListener {

    // Default value of mBillingClientResponseCode until BillingManager was not yeat initialized
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private static final String TAG = "BillingManager";
    /**
     * A reference to BillingClient
     **/
    private BillingClient mBillingClient;
    /**
     * True if billing service is connected now.
     */
    private boolean mIsServiceConnected;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final Activity mActivity;
    /**
     * Holds verified purchases from the latest successful update, ordered with non-pending
     * purchases first and pending ones after.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Key for app's public key, used for signature verification
     * This is the Base-64 encoded RSA public key for this application
     * Use the console in the Developer Dashboard to get automatically generated public key.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvynFciAw6j2l0NDxJdkrc2JefoUyHoi2AASo9Ai7oZ7GnlkDYxNAQOOKEWQMtmiY1mnJBLoQxYGf7PZ92KrkC0wTAlZuc7lUQu+CfPzN6Up8dp0N6O0v525wiT7J+n9H3NBq1vFZOmjfDoinUE+VEu7u8inN27W+fi0EvFDlR0NlAlR79YLr6xCCmnFEsaLV5Mcq++YzCVtrBbXBDHXRCbZ/w9cMyrT7uT1dE44RWsKrfJ2BacStKSlqDBYLAdxyN9eoiUBfdnzUt9p2sbsY7769GqSXf468Q+bcddQQmtQCvSEWplC8U9dhkYMMT4Llp6OhCfgaflMjYd87GERTVQIDAQAB";
    /**
     * Stays -1 until the first setup callback, then always holds the most recent setup response
     * code.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Null until the first consumeAsync call.
     */
    private Set<String> mTokensToBeConsumed;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult result);

        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    /**
     * Listener for the Billing client state to become connected
     */
    public interface ServiceConnectedListener {
        void onServiceConnected(BillingResult resultCode);
    }

    /**
     * Setup has no failure handler; a failed setup is only visible through
     * getBillingClientResponseCode.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        }, null);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        PurchaseTracker.trackPurchasesUpdated(responseCode, purchases);
        // Only the OK branch rebuilds mPurchases from verified purchases; every other code
        // forwards the library's list unchanged, and that list may be null.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Cleared first so that handlePurchase fills the list only from this callback's
                // purchases that pass signature verification.
                mPurchases.clear();
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                if (mPurchases.size() > 0) {
                    // Pending purchases go last; drop those whose token is also in the other list
                    List<Purchase> unclaimed = new ArrayList<>();
                    List<Purchase> claimed = new ArrayList<>();
                    for (Purchase purchase : mPurchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            unclaimed.add(purchase);
                        } else {
                            claimed.add(purchase);
                        }
                    }
                    // Walks backwards so that remove(i) cannot shift entries not yet visited. For
                    // example, with pending [A, B] and B's token also among the non-pending
                    // purchases, index 1 goes and index 0 stays.
                    for (int i = unclaimed.size() - 1; i >= 0; i--) {
                        Purchase up = unclaimed.get(i);
                        for (Purchase p : claimed) {
                            if (up.getPurchaseToken().equals(p.getPurchaseToken())) {
                                unclaimed.remove(i);
                            }
                        }
                    }
                    // Resulting order is non-pending purchases first, then pending ones whose
                    // token matched no non-pending purchase.
                    mPurchases.clear();
                    mPurchases.addAll(claimed);
                    mPurchases.addAll(unclaimed);
                }
                // Passes the internal list itself, not a copy, so its contents change when the
                // next update or query clears it.
                mBillingUpdatesListener.onPurchasesUpdated(result, mPurchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                mBillingUpdatesListener.onPurchasesUpdated(result, purchases);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                mBillingUpdatesListener.onPurchasesUpdated(result, purchases);
                break;
            default:
                Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                mBillingUpdatesListener.onPurchasesUpdated(result, purchases);
        }
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final ProductDetails productDetails) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        new ArrayList<>();

                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

                BillingFlowParams billingFlowParams =
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                // Tracked before launch, so a launch attempt is recorded even if launchBillingFlow
                // then returns an error.
                PurchaseTracker.trackBillingFlowLaunch(productDetails.getProductId(), productDetails.getProductType());

                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            }
        };

        // If the connection cannot be set up, the purchase listener receives the setup result with
        // a null purchase list.
        executeServiceRequest(purchaseFlowRequest, new ServiceFailureHandler() {
            @Override
            public void onServiceFailure(BillingResult result) {
                int responseCode = result.getResponseCode();
                PurchaseTracker.trackBillingFlowError(productDetails.getProductId(), productDetails.getProductType(), responseCode);
                mBillingUpdatesListener.onPurchasesUpdated(result, null);
            }
        });
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Clean up the billing manager, releasing all the resources
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The client is released and nulled only if it is ready; otherwise the reference is kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList, final ProductDetailsResponseListener listener) {
        Runnable queryProductDetailsAsyncRequest = new Runnable() {
            @Override
            public void run() {

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList).build();

                ProductDetailsResponseListener internalListener = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        PurchaseTracker.trackProductDetailsResponse(productList, responseCode, productDetailsList);
                        // Tracks the response first, then forwards it unchanged to the caller's
                        // listener.
                        listener.onProductDetailsResponse(billingResult, productDetailsList);
                    }
                };

                mBillingClient.queryProductDetailsAsync(params, internalListener);
            }
        };

        executeServiceRequest(queryProductDetailsAsyncRequest, new ServiceFailureHandler() {
            @Override
            public void onServiceFailure(BillingResult result) {
                int responseCode = result.getResponseCode();
                PurchaseTracker.trackProductDetailsResponse(productList, responseCode, null);
                // On connection failure the caller gets the setup result with a null details list.
                listener.onProductDetailsResponse(result, null);
            }
        });

    }

    /**
     * Mark the purchase as consumed only if user has access to valid content (e.g. Gold Coins)
     */
    public void consumeAsync(final Purchase purchase) {

        final String purchaseToken = purchase.getPurchaseToken();

        // Created lazily on the first consume. Tokens are never removed, so each token is consumed
        // at most once during this manager's lifetime, and any later call with it is ignored.
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String token) {
                int resultCode = result.getResponseCode();
                // Reports the token captured at request time, not the token argument, so success
                // and failure both carry the same value.
                PurchaseTracker.trackConsumeResult(resultCode, purchaseToken);

                // Notify the listener UI elements so that they can update themselves
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, result);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                consumeParams.setPurchaseToken(purchaseToken);
                ConsumeParams params = consumeParams.build();
                PurchaseTracker.trackFinishTransaction(purchaseToken);
                mBillingClient.consumeAsync(params, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest, new ServiceFailureHandler() {
            @Override
            public void onServiceFailure(BillingResult result) {
                // report the failure through the consume listener
                onConsumeListener.onConsumeResponse(result, purchaseToken);
            }
        });

    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    private void handlePurchase(Purchase purchase) {
        // A purchase whose signature fails to verify is left out of mPurchases, so listeners never
        // see it.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        Log.d(TAG, "Got a verified purchase: " + purchase);
        mPurchases.add(purchase);

    }

    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, then quit
        if (mBillingClient == null) {
            Log.w(TAG, "Billing client was null; result code (" + result.getResponseCode() + ")");
            return;
        }
        Log.d(TAG, "Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        onPurchasesUpdated(result, purchases);
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>
     * Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     */
    public boolean areSubscriptionsSupported() {
        // Requires a live client; calling this after destroy has nulled mBillingClient throws a
        // NullPointerException.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                PurchasesResponseListener listener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (result != null) {
                            Log.i(TAG, "Querying subscriptions result code: "
                                    + result.getResponseCode() + " res: " + (purchases != null ? String.valueOf(purchases.size()) : "(null)"));
                        } else {
                            Log.i(TAG, "Querying subscriptions result == null");
                        }

                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                        } else {
                            Log.w(TAG, "queryPurchases() got an error response code: " + result.getResponseCode());
                        }
                        onQueryPurchasesFinished(result, purchases);
                    }
                };

                // only in-app purchases are queried
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), listener);
            }
        };

        executeServiceRequest(queryToExecute, new ServiceFailureHandler() {
            @Override
            public void onServiceFailure(BillingResult result) {
                // The failure handler only ever gets a non-OK code from setup, so the OK branch,
                // which iterates purchases, never sees this null list.
                onPurchasesUpdated(result, null);
            }
        });
    }

    public List<Purchase> cachedPurchases() {
        return mPurchases;
    }

    /**
     * Every call registers a fresh state listener. The success runnable runs only on OK, and the
     * failure handler only on a non-OK code.
     */
    public void startServiceConnection(Runnable executeOnSuccess, final ServiceFailureHandler executeOnFailure) {
        // Connect to Play Store
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                final int responseCode = result.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);
                // Overwritten on every setup, including reconnects started by
                // executeServiceRequest.
                BillingManager.this.mBillingClientResponseCode = responseCode;

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else if (executeOnFailure != null) {
                    executeOnFailure.onServiceFailure(result);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag. The next executeServiceRequest sees false and reconnects
                // before running its request.
                mIsServiceConnected = false;
            }
        });

    }

    /**
     * Runs the request at once if connected; otherwise it runs only after a successful setup, or
     * the failure handler gets the setup result instead.
     */
    private void executeServiceRequest(Runnable runnable, ServiceFailureHandler executeOnFailure) {
        if (mIsServiceConnected) {
            //play store is available, running request now
            runnable.run();
        } else {
            //play store service is not connected now - connect first, then run the request
            startServiceConnection(runnable, executeOnFailure);
        }

    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>
     * Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // An IOException from verification counts as an invalid signature.
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Called with the non-OK setup result when a deferred request cannot connect.
     */
    private interface ServiceFailureHandler {
        void onServiceFailure(BillingResult result);
    }

}
