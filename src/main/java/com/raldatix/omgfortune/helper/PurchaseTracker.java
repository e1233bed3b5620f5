/*
 * Reports billing-library events to BigQueryTracker. Each public method packs its arguments into a
 * fresh JSONObject under fixed keys and hands it to the private trackEvent, which adds the session
 * launch timestamp, session event number and device ID before passing it on. Nothing is sent
 * unless BigQueryTracker has been set up enabled with a URL. A JSONException while filling an
 * object is only printed, and the event still goes out with the keys added before the failure.
 */
package com.raldatix.omgfortune.helper;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.raldatix.omgfortune.analytics.BigQueryTracker;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase module tracker
 */

public class PurchaseTracker {
    /**
     * Track all purchases updates
     *
     * @param responseCode In-app billing result
     * @param purchases    List of found purchases (null if error)
     */
    static public void trackPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonPurchases = new JSONArray();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Each purchase is added as its raw JSON text, so the array holds strings, not
                // nested objects.
                jsonPurchases.put(purchase.getOriginalJson());
            }
        }

        try {
            jsonObject.put("responseCode", responseCode);
            // The array is stored as one string, so the purchases field is text. A null list gives
            // the text [].
            jsonObject.put("purchases", jsonPurchases.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEvent("purchases_android_updated", jsonObject);
    }

    /**
     * Track finish transaction
     *
     * @param purchaseToken Google purchase token
     */
    static public void trackFinishTransaction(String purchaseToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json removes a key set to null, so a null token leaves purchaseToken out of the
            // event.
            jsonObject.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEvent("purchases_android_consume", jsonObject);
    }

    /**
     * Track finish transaction result
     *
     * @param responseCode  In-app billing result
     * @param purchaseToken Google purchase token
     */
    static public void trackConsumeResult(int responseCode, String purchaseToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("responseCode", responseCode);
            jsonObject.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEvent("purchases_android_consume_result", jsonObject);
    }

    /**
     * Track billing flow launch request
     */
    static public void trackBillingFlowLaunch(String productId, String billingType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productId);
            jsonObject.put("billingType", billingType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEvent("purchases_android_billing_flow_launch", jsonObject);
    }

    /**
     * Track billing flow error
     *
     * @param responseCode In-app billing result
     */
    static public void trackBillingFlowError(String productId, String billingType, int responseCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productId);
            jsonObject.put("billingType", billingType);
            jsonObject.put("responseCode", responseCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEvent("purchases_android_billing_flow_error", jsonObject);
    }


    /**
     * Track product details
     *
     * @param typeItem    "inapp" or "subs"
     * @param productList List of products
     */
    static public void trackProductDetailsRequest(String typeItem, List<QueryProductDetailsParams.Product> productList) {
        JSONObject jsonObject = new JSONObject();
        try {
            // typeItem is stored as given. A null productList leaves the productList key out
            // instead of sending an empty array.
            jsonObject.put("itemType", typeItem);

            if (productList != null) {
                JSONArray jsonArray = new JSONArray();
                for (QueryProductDetailsParams.Product product : productList) {
                    jsonArray.put(product);
                }
                // As with purchases, the list is stored as a single string rather than a nested
                // array.
                jsonObject.put("productList", jsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEvent("purchases_android_sku_details_request", jsonObject);
    }

    /**
     * Track product details
     *
     * @param responseCode Response code from billingResponseListener
     * @param productList  List of products
     */
    static public void trackProductDetailsResponse(List<QueryProductDetailsParams.Product> productList, int responseCode, List<ProductDetails> productDetailsList) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                // The item type comes from the first detail only. With a null or empty list the
                // key is left out.
                jsonObject.put("itemType", productDetailsList.get(0).getProductType());
            }
            jsonObject.put("responseCode", responseCode);

            if (productList != null) {
                JSONArray jsonProducts = new JSONArray();
                for (QueryProductDetailsParams.Product product : productList) {
                    jsonProducts.put(product);
                }
                jsonObject.put("productList", jsonProducts.toString());
            }

            if (productDetailsList != null) {
                JSONArray details = new JSONArray();
                for (ProductDetails pd : productDetailsList) {
                    details.put(productDetailsToString(pd));
                }
                jsonObject.put("productDetails", details.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEvent("purchases_android_sku_details_response", jsonObject);
    }

    /**
     * Throws StringIndexOutOfBoundsException if toString() yields fewer than 16 characters. In
     * trackProductDetailsResponse the catch takes only JSONException, so that error leaves the
     * method and no event is sent.
     */
    static private String productDetailsToString(ProductDetails productDetails) {
        String str = productDetails.toString();

        // Drops the leading 16 characters of the toString() output
        return str.substring(16);
    }

    static private void trackEvent(String eventName, JSONObject jsonObject) {
        // String.valueOf of a long is never null, so BigQueryTracker's "0" fallback is never used
        // for these events.
        String eventUserId = OmgIdentifiers.getUserIDString();

        try {
            // Locale.US fixes the decimal point whatever the device locale is. The format gives
            // six decimals with a minimum width of 8, so 1.5 becomes "1.500000" and 12.25 becomes
            // "12.250000".
            String sessionLaunchTimestamp = String.format(Locale.US, "%8.6f", OmgIdentifiers.getSessionClientLaunchTimeStamp());
            jsonObject.put("sessionClientLaunchTimeStamp", sessionLaunchTimestamp);
            // The number is sent as text, so 7 becomes "7".
            jsonObject.put("SessionEventNumber", String.valueOf(OmgIdentifiers.getSessionCoolaEventNumber()));
            // getLFGDeviceID creates and stores a new random ID on first use, so this step can
            // write to storage.
            jsonObject.put("lfgDeviceID", OmgIdentifiers.getLFGDeviceID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // BigQueryTracker then adds userId to this same object and posts it asynchronously.
        BigQueryTracker.getInstance().trackEvent(eventName, eventUserId, jsonObject);
    }
}
