// Stand-in for Play Billing's SKU details listener (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface o {
    void a(h_2 billingResult, List<m> skuDetailsList);
}
