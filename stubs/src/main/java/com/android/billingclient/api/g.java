// Stand-in for Google Play Billing 1.x: Purchase (g) and Purchase.PurchasesResult (g.a).
package com.android.billingclient.api;

import java.util.List;

public class g {
    private final String sku, orderId, token, signature;
    private final long time;

    g(String sku, String orderId, long time, String token, String signature) {
        this.sku = sku;
        this.orderId = orderId;
        this.time = time;
        this.token = token;
        this.signature = signature;
    }

    /** getOrderId() */
    public String a() {
        return orderId;
    }

    /** getPurchaseTime() */
    public long c() {
        return time;
    }

    /** getPurchaseToken() */
    public String d() {
        return token;
    }

    /** getSignature() */
    public String e() {
        return signature;
    }

    /** getSku() */
    public String f() {
        return sku;
    }

    public static class a {
        private final List<g> purchases;

        a(List<g> purchases) {
            this.purchases = purchases;
        }

        /** getPurchasesList() */
        public List<g> a() {
            return purchases;
        }
    }
}
