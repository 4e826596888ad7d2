// Stand-in for Play Billing's acknowledge parameters (not served here): the purchase token.
package com.android.billingclient.api;

public class a_2 {
    final String purchaseToken;

    a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static b_2 c() {
        return new b_2();
    }

    /** Builder. */
    public static class b_2 {
        private String purchaseToken;

        /**
         * Returns void; the library's builder setter returns the builder.
         */
        public void a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }

        public a_2 a() {
            return new a_2(purchaseToken);
        }
    }
}
