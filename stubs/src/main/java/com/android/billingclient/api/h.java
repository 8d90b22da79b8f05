// Stand-in for Google Play Billing 1.x: PurchasesUpdatedListener (h).
package com.android.billingclient.api;

import java.util.List;

public interface h {
    /** onPurchasesUpdated(responseCode, purchases) */
    void a(int responseCode, List<g> purchases);
}
