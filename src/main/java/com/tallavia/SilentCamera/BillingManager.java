/*
 * Wraps one billing client bound to one activity. The constructor creates the client and starts
 * connecting at once, so the other methods only work once the setup callback has succeeded.
 * Results reach the single BillingListener from two places: the setup callback and the client's
 * update callback. destroy() ends the connection opened here.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.j;
import com.android.billingclient.api.m;
import com.android.billingclient.api.o;

import java.util.List;

/**
 * Talks to the store: once connected it tells the listener, then reports the owned purchases;
 * purchases bought through a flow are reported the same way.
 */
public class BillingManager {
    /**
     * Both methods are called only for OK results; every other response is dropped without a
     * callback.
     */
    public interface BillingListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<j> purchases);
    }

    Activity activity;
    BillingClient client;

    BillingManager(Activity activity, final BillingListener listener) {
        this.activity = activity;
        client = new BillingClient(activity, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(h_2 billingResult, List<j> purchases) {
                // A result other than OK never reaches the listener.
                if (billingResult.getResponseCode() == BillingClient.OK) listener.onPurchasesUpdated(purchases);
            }
        });
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(h_2 billingResult) {
                if (billingResult.getResponseCode() != BillingClient.OK) return;
                // Setup is announced first, and the owned list then arrives through the same
                // method that reports new purchases.
                listener.onBillingClientSetupFinished();
                // The list returned by queryPurchases() is passed straight on, so the listener
                // gets the owned items right after setup.
                listener.onPurchasesUpdated(client.queryPurchases());
            }
        });
    }

    void querySkuDetails(String type, List<String> skuList, o listener) {
        client.querySkuDetailsAsync(type, skuList, listener);
    }

    void acknowledgePurchase(a_2 params) {
        client.acknowledgePurchase(params);
    }

    boolean areSubscriptionsSupported2() {
        // Any response other than OK, not only an explicit refusal, reads as not supported.
        return client.isFeatureSupported("subscriptions") == BillingClient.OK;
    }

    void launchPurchase(m details, String type) {
        // A fresh purchase has no earlier SKUs to replace, hence the null.
        launchPurchaseFlow(details, null, type);
    }

    void launchPurchaseFlow(m details, List<String> oldSkus, String type) {
        // Always runs on the activity given to the constructor.
        client.launchBillingFlow(activity, details, oldSkus);
    }

    void destroy() {
        client.endConnection();
    }
}
