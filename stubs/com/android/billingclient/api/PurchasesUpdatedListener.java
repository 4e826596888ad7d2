// Stand-in for Play Billing's purchases listener (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(h_2 billingResult, List<j> purchases);
}
