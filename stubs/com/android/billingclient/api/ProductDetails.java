/*
 * Stand-in for Google Play Billing's product details (the billing service is not reachable here):
 * one product of the stand-in store's catalog, {"productId","type","price","price_amount_micros",
 * "price_currency_code"}. toString() is a 16-character prefix followed by that JSON.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

public final class ProductDetails {
    private final JSONObject json;

    ProductDetails(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public final class OneTimePurchaseOfferDetails {
        public long getPriceAmountMicros() {
            return json.optLong("price_amount_micros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("price_currency_code");
        }
    }

    @Override
    public String toString() {
        return "ProductDetails: " + json;
    }
}
