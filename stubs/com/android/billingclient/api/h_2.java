// Stand-in for Play Billing's result (not served here): a response code of BillingClient.
package com.android.billingclient.api;

public class h_2 {
    private final int responseCode;

    h_2(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
