// Stand-in for Google Play Billing 1.x: SkuDetails (i). The stand-in client never returns any.
package com.android.billingclient.api;

public class i {
    private String sku, price;

    /** getPrice() */
    public String a() {
        return price;
    }

    /** getSku() */
    public String b() {
        return sku;
    }
}
