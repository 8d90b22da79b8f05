// Stand-in for Google Play Billing 1.x: ConsumeResponseListener (f).
package com.android.billingclient.api;

public interface f {
    /** onConsumeResponse(responseCode, purchaseToken) */
    void a(int responseCode, String purchaseToken);
}
