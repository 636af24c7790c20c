package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges "inapp" purchases with "subs" purchases, the latter only when subscriptions are
 * supported, and passes one result to callback.
 */
public final class QueryPurchasesTask implements Runnable {
    public final BillingManager billingManager;
    public final BillingManager.PurchasesCallback callback;

    public QueryPurchasesTask(BillingManager billingManager, BillingManager.PurchasesCallback purchasesCallback) {
        this.billingManager = billingManager;
        this.callback = purchasesCallback;
    }

    @Override
    public final void run() {
        // This list stays empty when both queries fail. The callback still receives it.
        ArrayList arrayList = new ArrayList();
        // Each list is added only when its own query's a is 0.
        Purchase.PurchasesResult inappResult = this.billingManager.billingClient.b("inapp");
        i2.d_2 billingResult = inappResult.b;
        if (billingResult.a == 0) {
            List<Purchase> list = inappResult.a;
            if (list != null) {
                arrayList.addAll(list);
            }
        }
        if (this.billingManager.isSubscriptionSupported()) {
            Purchase.PurchasesResult subsResult = this.billingManager.billingClient.b("subs");
            i2.d_2 subsBillingResult = subsResult.b;
            if (subsBillingResult.a == 0) {
                List<Purchase> list2 = subsResult.a;
                if (list2 != null) {
                    arrayList.addAll(list2);
                }
                // The subscription result is reported only when its query succeeded.
                billingResult = subsBillingResult;
            }
        }
        BillingManager.PurchasesCallback purchasesCallback = this.callback;
        // A null callback runs both queries and discards the result.
        if (purchasesCallback != null) {
            purchasesCallback.onPurchasesResult(new Purchase.PurchasesResult(billingResult, arrayList));
        }
    }
}
