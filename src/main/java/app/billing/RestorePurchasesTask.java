/*
 * Restores purchases by scheduling a QueryPurchasesTask through the manager's
 * executeServiceRequest. Every purchase in a successful result goes to handlePurchase. Unlike
 * PurchasesUpdatedListener, this path neither compares against stored purchases nor notifies SKU
 * listeners.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Objects;

public final class RestorePurchasesTask implements Runnable {
    public final BillingManager billingManager;

    public RestorePurchasesTask(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        BillingManager billingManager = this.billingManager;
        // The callback reaches the manager through RestorePurchasesTask.this, so purchases are
        // handled by the same manager that runs the query.
        BillingManager.PurchasesCallback restorePurchasesCallback = new BillingManager.PurchasesCallback() {
            @Override
            public final void onPurchasesResult(Purchase.PurchasesResult result) {
                // The result is ignored unless its response code is 0, so a failed query changes nothing.
                if (result.getResponseCode() == 0) {
                    List<Purchase> purchases = result.getPurchasesList();
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            RestorePurchasesTask.this.billingManager.handlePurchase(purchase);
                        }
                    }
                }
            }
        };
        Objects.requireNonNull(billingManager);
        billingManager.executeServiceRequest(new QueryPurchasesTask(billingManager, restorePurchasesCallback));
    }
}
