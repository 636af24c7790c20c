/*
 * Gathers the in-app purchases and, when subscriptions are supported, the subscription purchases
 * into one list, and hands that list to the callback with a single BillingResult. For example, an
 * in-app query with code 0 and 2 purchases plus a subscription query with code 0 and 1 purchase
 * gives a 3-item list and the subscription result. If the subscription query fails, the list holds
 * the 2 in-app items and the in-app result is reported.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class QueryPurchasesTask implements Runnable {
    public final BillingManager billingManager;
    public final BillingManager.PurchasesCallback callback;

    public QueryPurchasesTask(BillingManager billingManager, BillingManager.PurchasesCallback purchasesCallback) {
        this.billingManager = billingManager;
        this.callback = purchasesCallback;
    }

    @Override
    public final void run() {
        ArrayList arrayList = new ArrayList();
        // Each list is added only when its own query's response code is 0.
        Purchase.PurchasesResult inappResult = this.billingManager.billingClient.queryPurchases("inapp");
        BillingResult billingResult = inappResult.getBillingResult();
        if (billingResult.getResponseCode() == 0) {
            List<Purchase> list = inappResult.getPurchasesList();
            if (list != null) {
                arrayList.addAll(list);
            }
        }
        // Without subscription support the in-app result is the one reported, even when that query
        // failed and the list is empty.
        if (this.billingManager.isSubscriptionSupported()) {
            Purchase.PurchasesResult subsResult = this.billingManager.billingClient.queryPurchases("subs");
            BillingResult subsBillingResult = subsResult.getBillingResult();
            if (subsBillingResult.getResponseCode() == 0) {
                List<Purchase> list2 = subsResult.getPurchasesList();
                if (list2 != null) {
                    arrayList.addAll(list2);
                }
                // The subscription result is reported only when its query succeeded.
                billingResult = subsBillingResult;
            }
        }
        BillingManager.PurchasesCallback purchasesCallback = this.callback;
        // With a null callback both queries still run, and their results are dropped.
        if (purchasesCallback != null) {
            purchasesCallback.onPurchasesResult(new Purchase.PurchasesResult(billingResult, arrayList));
        }
    }
}
