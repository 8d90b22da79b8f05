// Stand-in for Google Play Billing 1.x: SkuDetails (i). The stand-in knows no prices: only the SKU is set.
package com.android.billingclient.api;

public class i {
    private String sku, price;

    i(String sku) {
        this.sku = sku;
    }

    /** getPrice() */
    public String a() {
        return price;
    }

    /** getSku() */
    public String b() {
        return sku;
    }
}
