// Stand-in for Play Billing's purchase (not served here): the purchase JSON and its signature.
// Only a test makes one (new j(json, signature)) and hands it to BillingClient.testPurchases.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class j {
    private final String json;
    private final String signature;
    private final JSONObject fields;
    boolean acknowledged;

    public j(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        fields = new JSONObject(json);
        acknowledged = fields.optBoolean("acknowledged");
    }

    /** Purchase JSON. */
    public String a() {
        return json;
    }

    /** Package name. */
    public String b() {
        return fields.optString("packageName");
    }

    /** Purchase state: 1 purchased, 2 pending. */
    public int c() {
        // Returns the stored JSON value as it is; the library maps a stored 4 to pending (2) and
        // every other value to purchased.
        return fields.optInt("purchaseState", 1);
    }

    /** Purchase token. */
    public String d() {
        return fields.optString("purchaseToken");
    }

    /** Signature. */
    public String e() {
        return signature;
    }

    /** SKU. */
    public String f() {
        return fields.optString("productId");
    }

    /** Whether it is acknowledged. */
    public boolean g() {
        return acknowledged;
    }
}
