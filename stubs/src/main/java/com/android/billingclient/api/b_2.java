// Stand-in for Google Play Billing 1.x: BillingClient (b), under the minified names ActivityPremium calls.
// It answers unpaid: the connection succeeds, there are no purchases, product details carry no price,
// and a purchase flow ends as cancelled by the user. Only a test's own recordPurchaseForTest adds a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static final List<g> recorded = new ArrayList<>();
    private final h listener;

    private b_2(h listener) {
        this.listener = listener;
    }

    /** Test-only: makes queryPurchases return a purchase of this SKU. Nothing in the app calls it. */
    public static void recordPurchaseForTest(String sku) {
        recordPurchaseForTest(sku, "test-token-" + sku);
    }

    /** Test-only: the same with a given purchase token. */
    public static synchronized void recordPurchaseForTest(String sku, String token) {
        recorded.add(new g(sku, "TEST." + sku, System.currentTimeMillis(), token, "test"));
    }

    /** newBuilder(Context) */
    public static b_3 a(Context context) {
        return new b_3();
    }

    /** startConnection: always set up (0 = OK). */
    public void a(d stateListener) {
        stateListener.a(0);
    }

    /** queryPurchases(skuType): the purchases a test recorded, none otherwise. */
    public g.a a(String skuType) {
        synchronized (b_2.class) {
            return new g.a(new ArrayList<>(recorded));
        }
    }

    /** consumeAsync(purchaseToken, listener) */
    public void a(String purchaseToken, f consumeListener) {
        synchronized (b_2.class) {
            for (int n = recorded.size() - 1; n >= 0; n--) {
                if (recorded.get(n).d().equals(purchaseToken)) recorded.remove(n);
            }
        }
        consumeListener.a(0, purchaseToken);
    }

    /** querySkuDetailsAsync: OK, one product detail without a price per asked SKU. */
    public void a(j params, k detailsListener) {
        List<i> details = new ArrayList<>();
        if (params.skus != null) for (String sku : params.skus) details.add(new i(sku));
        detailsListener.a(0, details);
    }

    /** launchBillingFlow: nothing is bought; the flow ends as cancelled by the user (1). */
    public int a(Activity activity, e params) {
        if (listener != null) listener.a(1, null);
        return 1;
    }

    /** BillingClient.Builder */
    public static class b_3 {
        private h listener;

        /** setListener(PurchasesUpdatedListener) */
        public b_3 a(h purchasesListener) {
            listener = purchasesListener;
            return this;
        }

        /** build() */
        public b_2 a() {
            return new b_2(listener);
        }
    }
}
