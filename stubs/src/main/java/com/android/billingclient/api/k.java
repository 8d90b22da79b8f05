// Stand-in for Google Play Billing 1.x: SkuDetailsResponseListener (k).
package com.android.billingclient.api;

import java.util.List;

public interface k {
    /** onSkuDetailsResponse(responseCode, skuDetailsList) */
    void a(int responseCode, List<i> skuDetailsList);
}
