// Stand-in for Google Play Billing 1.x: BillingFlowParams (e) and its Builder (e.b).
package com.android.billingclient.api;

public class e {
    private e() {
    }

    /** newBuilder() */
    public static b_2 i() {
        return new b_2();
    }

    public static class b_2 {
        /** setSkuDetails(SkuDetails) */
        public b_2 a(i skuDetails) {
            return this;
        }

        /** build() */
        public e a() {
            return new e();
        }
    }
}
