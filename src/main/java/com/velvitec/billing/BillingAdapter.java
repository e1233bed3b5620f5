/*
 * Runs billing operations through BillingManager one at a time: product detail queries,
 * consumption, purchase flows and purchase queries. Each public request wraps its work in a
 * Runnable on a FIFO queue. When that Runnable runs, it installs a one-shot wrapper in a callback
 * field and then calls BillingManager. BillingManager answers through the listener methods here,
 * which hand the result to whichever wrapper is set. The wrapper clears its field, passes the
 * result to the caller's callback and starts the next queued request.
 */
package com.velvitec.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.LinkedList;
import java.util.List;

public class BillingAdapter implements BillingProvider, BillingManager.BillingUpdatesListener,
        ProductDetailsResponseListener {
    private final BillingManager billingManager;
    private final Activity activity;
    /**
     * Each of these four fields is non-null only while its own request is in flight; the wrapper
     * nulls it before forwarding.
     */
    private ConsumeCallback consumeCallback = null;
    private PurchaseCallback purchaseCallback = null;
    private ProductDetailsCallback productDetailsCallback = null;
    private QueryPurchasesCallback queryPurchasesCallback = null;
    /**
     * Pending work in FIFO order, guarded by synchronizing on the list itself; the running request
     * stays at the head until it finishes, so an empty list means nothing is in flight.
     */
    private final LinkedList<Runnable> requests = new LinkedList<>();

    public BillingAdapter(Activity act) {
        activity = act;
        // Passing this as listener routes every BillingManager result back into the on... methods
        // below.
        billingManager = new BillingManager(activity, this);
    }

    @Override
    public void onConsumeFinished(String token, BillingResult result) {
        // A consume result that arrives with no consume request in flight is dropped.
        if (consumeCallback != null) consumeCallback.onConsumeResult(token, result);
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (purchases != null)
            Log.d("BillingAdapter", "onPurchasesUpdated" + purchases.toString());
        else Log.d("BillingAdapter", "onPurchasesUpdated empty");

        // Purchase and query results both arrive here, for the one request in flight; each
        // callback clears itself when answered, so a later query is not taken for a purchase.
        if (purchaseCallback!=null)
            purchaseCallback.onPurchaseResult(result, purchases);
        else if (queryPurchasesCallback != null) {
            queryPurchasesCallback.onQueryPurchasesResult(result, purchases);
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult,
                                         List<ProductDetails> productDetailsList) {
        // Dropped when no product detail request is in flight.
        if (productDetailsCallback != null)
            productDetailsCallback.onProductDetailsResult(billingResult, productDetailsList);
    }

    public boolean isBillingSupported() {
        // Always reports true without consulting billingManager.
        return true;
    }

    public boolean isInitialized() {
        // Counts as initialized once BillingManager's response code differs from its
        // BILLING_MANAGER_NOT_INITIALIZED value.
        return (billingManager.getBillingClientResponseCode() != BillingManager.BILLING_MANAGER_NOT_INITIALIZED);
    }

    @Override
    public void getProductDetailsAsync(List<QueryProductDetailsParams.Product> products,
                                              ProductDetailsCallback callback) {
        // Captured so the inner Runnable passes the adapter, not itself, as the
        // ProductDetailsResponseListener.
        var adapter = this;
        enqueue(new Runnable() {
            @Override
            public void run() {
                productDetailsCallback = new ProductDetailsCallback() {
                    @Override
                    public void onProductDetailsResult(BillingResult result,
                                                       List<ProductDetails> productDetails) {
                        // Cleared before forwarding so the field is free for the next request,
                        // which dequeueNext may start at once.
                        productDetailsCallback = null;
                        if (callback != null)
                            callback.onProductDetailsResult(result, productDetails);
                        // Runs the next request on this same thread, nested inside this callback.
                        dequeueNext();
                    }
                };
                billingManager.queryProductDetailsAsync(products, adapter);
            }
        });
    }

    @Override
    public void consumePurchase(Purchase purchase, ConsumeCallback callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                consumeCallback = new ConsumeCallback() {
                    @Override
                    public void onConsumeResult(String purchaseToken, BillingResult result) {
                        consumeCallback = null;
                        if (callback != null)
                            callback.onConsumeResult(purchaseToken, result);
                        dequeueNext();
                    }
                };
                billingManager.consumeAsync(purchase);
            }
        });
    }

    public void purchase(ProductDetails productDetails,
                         String type,
                         PurchaseCallback callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                purchaseCallback = new PurchaseCallback() {
                    @Override
                    public void onPurchaseResult(BillingResult result, List<Purchase> purchases) {
                        purchaseCallback = null;
                        if (purchases != null) {
                            for (var p: purchases) {
                                if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    break;
                                }
                            }
                        }
                        if (callback != null)
                            callback.onPurchaseResult(result, purchases);
                        dequeueNext();
                    }
                };
                // The outcome returns through onPurchasesUpdated rather than a dedicated listener.
                billingManager.initiatePurchaseFlow(productDetails);
            }
        });
    }

    @Override
    public void queryPurchases(QueryPurchasesCallback callback) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                queryPurchasesCallback = new BillingProvider.QueryPurchasesCallback() {
                    @Override
                    public void onQueryPurchasesResult(BillingResult result,
                                                       List<Purchase> purchases) {
                        queryPurchasesCallback = null;
                        if (callback != null)
                            callback.onQueryPurchasesResult(result, purchases);
                        dequeueNext();
                    }
                };
                // Results also come back through onPurchasesUpdated, which routes them here
                // because purchaseCallback is null while this runs.
                billingManager.queryPurchases();
            }
        });
    }
    
    @Override
    public List<Purchase> cachedPurchases() {
        // Reads BillingManager's cache directly, bypassing the queue.
        return billingManager.cachedPurchases();
    }

    // Requests run one at a time; the next one starts when the current one's callback fires.
    private void enqueue(Runnable run) {
        synchronized (requests) {
            // Checked before adding: with A running, enqueue(B) only appends; when A's callback
            // calls dequeueNext, A is removed and B runs.
            boolean startImmediately = requests.isEmpty();
            requests.add(run);
            if (startImmediately) {
                // Only a request added to an empty queue gets a new thread; later ones run on
                // whichever thread delivers the previous callback.
                new Thread(run).start();
            }
        }
    }

    private void dequeueNext() {
        Runnable next;
        synchronized (requests) {
            if (requests.isEmpty())
                return;
            // Removes the request that just finished, which stayed at the head while it ran.
            requests.removeFirst();
            if (requests.isEmpty())
                return;
            // Left at the head while it runs, so enqueue sees a non-empty list and does not start
            // a second request.
            next = requests.getFirst();
        }
        // Run outside the lock so other threads can enqueue while this billing call is under way.
        next.run();
    }
}
