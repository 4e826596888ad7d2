// Stand-in for Play Billing's SKU details (not served here): read from the store's JSON.
// Only a test makes one (new m(json)) and hands it to BillingClient.testSkuDetails.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class m {
    final JSONObject fields;

    public m(String json) throws JSONException {
        fields = new JSONObject(json);
    }

    /** Price. */
    public String a() {
        return fields.optString("price");
    }

    /** SKU. */
    public String b() {
        return fields.optString("productId");
    }

    /** Title. */
    public String d() {
        return fields.optString("title");
    }
}
