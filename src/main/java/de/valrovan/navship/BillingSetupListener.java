/*
 * Handles the end of the billing client's connection attempt. On success it builds a subscription
 * product query from the activity's premium product ids and passes the async result to
 * processSkuDetails. It then asks the activity to check cached purchases and subscriptions. Any
 * other response code, and a disconnect, is only logged.
 */
package de.valrovan.navship;

import com.android.billingclient.api.BillingClientStateListener;
import app.map.AppLog;


import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

class BillingSetupListener implements BillingClientStateListener {

    final MainActivity activity;

    BillingSetupListener(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        AppLog.error("navshipbilling", "billing returns " + billingResult.getResponseCode());
        // Response code 0 is BillingResponseCode.OK, and any other code skips every query below.
        if (billingResult.getResponseCode() == 0) {

            AppLog.error("navshipbilling", "OK");
            List<String> skuList = activity.premiumProductIds();
            // Raw list of QueryProductDetailsParams.Product entries, one per product id, each
            // typed "subs".
            List skuProductList = new ArrayList();
            for(String pid : skuList){
                skuProductList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(pid)
                                .setProductType("subs")
                                .build()
                );
            }
            AppLog.error("navshipbilling", "Added Skus");
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(skuProductList)
                            .build();

            // This callback runs later, so the two cached-purchase calls below start without
            // waiting for the product details.
            activity.billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams, (billingResult1, list) -> {
                        AppLog.error("navshipbilling", "Response sku ok");

                        // Process the result.
                        activity.processSkuDetails(billingResult1, list);
                    });

            activity.queryCachedPurchases();
            activity.checkCachedSubscriptions();

        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No reconnect is attempted here.
        AppLog.error("navshipbilling", "Disconnected");
    }
}
