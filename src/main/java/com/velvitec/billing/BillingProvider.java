/*
 * Declares a billing abstraction whose purchase, product lookup, purchase query and consume
 * operations take a callback and report their outcome through it, each with a BillingResult, while
 * billing support, initialization state and the cached purchase list are read directly.
 */
package com.velvitec.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

public interface BillingProvider {
    void purchase(ProductDetails productDetails, String type, PurchaseCallback callback);

    interface PurchaseCallback {
        /**
         * The purchase list may accompany any result code, so check the result first.
         */
        void onPurchaseResult(BillingResult result, List<Purchase> purchases);
    }

    void getProductDetailsAsync(List<QueryProductDetailsParams.Product> productList, ProductDetailsCallback callback);

    boolean isBillingSupported();

    void queryPurchases(QueryPurchasesCallback callback);

    void consumePurchase(Purchase purchase, ConsumeCallback callback);

    boolean isInitialized();

    interface ProductDetailsCallback {
        void onProductDetailsResult(BillingResult result, List<ProductDetails> productDetails);
    }

    /**
     * Returns without a callback, unlike the query operations above.
     */
    List<Purchase> cachedPurchases();

    interface ConsumeCallback {
        void onConsumeResult(String purchaseToken, BillingResult result);
    }

    interface QueryPurchasesCallback {
        void onQueryPurchasesResult(BillingResult result, List<Purchase> purchases);
    }
}
