// Stand-in for Play Billing's connection listener (not served here).
package com.android.billingclient.api;

/**
 * Has no onBillingServiceDisconnected, unlike the library's listener.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(h_2 billingResult);
}
