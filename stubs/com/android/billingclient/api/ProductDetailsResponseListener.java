/*
 * Stand-in for Google Play Billing's product details callback (the billing service is not
 * reachable here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
