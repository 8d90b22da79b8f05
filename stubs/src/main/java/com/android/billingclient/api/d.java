// Stand-in for Google Play Billing 1.x: BillingClientStateListener (d).
package com.android.billingclient.api;

public interface d {
    /** onBillingServiceDisconnected() */
    void a();

    /** onBillingSetupFinished(responseCode) */
    void a(int responseCode);
}
