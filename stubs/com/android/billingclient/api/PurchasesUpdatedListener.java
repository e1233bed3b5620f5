/*
 * Stand-in for Google Play Billing's purchase flow callback (the billing service is not reachable
 * here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
