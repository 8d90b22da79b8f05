// Stand-in for Google Play Billing 1.x: SkuDetailsParams (j) and its Builder (j.b).
package com.android.billingclient.api;

import java.util.List;

public class j {
    final List<String> skus;

    private j(List<String> skus) {
        this.skus = skus;
    }

    /** newBuilder() */
    public static b_2 c() {
        return new b_2();
    }

    public static class b_2 {
        private List<String> skus;

        /** setSkusList(skus) */
        public b_2 a(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /** setType(skuType) */
        public b_2 a(String skuType) {
            return this;
        }

        /** build() */
        public j a() {
            return new j(skus);
        }
    }
}
