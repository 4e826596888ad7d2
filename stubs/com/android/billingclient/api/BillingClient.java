// Stand-in for Play Billing's client (not served here): a store where nothing has been bought.
// It holds no purchases and no SKU details but those a test adds to testPurchases and
// testSkuDetails (nothing in the app adds any), and its purchase flow ends with nothing bought
// (USER_CANCELED). Answers come on the main thread, as the store's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int FEATURE_NOT_SUPPORTED = -2;

    /** Test hooks: what the store holds. */
    public static final List<j> testPurchases = new ArrayList<>();
    public static final List<m> testSkuDetails = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ended;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private void post(Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended) answer.run();
            }
        });
    }

    /**
     * Always reports OK on the main thread, with no service to bind, where the library can report
     * setup failures.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new h_2(OK));
            }
        });
    }

    public void endConnection() {
        ended = true;
    }

    public int isFeatureSupported(String feature) {
        return "subscriptions".equals(feature) ? OK : FEATURE_NOT_SUPPORTED;
    }

    /** The purchases the store holds. */
    public List<j> queryPurchases() {
        return new ArrayList<>(testPurchases);
    }

    /** The details the store holds for those SKUs of that type ("subs" or "inapp"). */
    public void querySkuDetailsAsync(String type, List<String> skus, final o detailsListener) {
        final List<m> found = new ArrayList<>();
        for (m details : testSkuDetails) {
            if (type.equals(details.fields.optString("type")) && skus.contains(details.b())) found.add(details);
        }
        post(new Runnable() {
            @Override
            public void run() {
                detailsListener.a(new h_2(OK), found);
            }
        });
    }

    /** Opens the store's purchase screen for the SKU (replacing oldSkus); the user buys nothing. */
    public void launchBillingFlow(Activity activity, m details, List<String> oldSkus) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new h_2(USER_CANCELED), null);
            }
        });
    }

    /**
     * Marks matching purchases at once and answers no listener, where the library acknowledges
     * asynchronously through a response listener.
     */
    public void acknowledgePurchase(a_2 params) {
        for (j purchase : testPurchases) {
            if (purchase.d().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
    }
}
