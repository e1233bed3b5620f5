/*
 * Stand-in for Google Play Billing's connection callbacks (the billing service is not reachable
 * here).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
