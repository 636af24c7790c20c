/*
 * Reconciles a queried purchase list with the BillingManager's stored purchases, then notifies SKU
 * listeners about purchases whose state changed. Only a result with response code 0 and a non-null
 * list is processed. Each incoming purchase first has any stored purchase with the same SKUs
 * removed, and is then passed to handlePurchase. A purchase with no stored match is handled but
 * never added to the changed list, so no listener hears of it.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class PurchasesUpdatedListener extends BillingManager.PurchasesCallback {
    public final BillingManager billingManager;

    public PurchasesUpdatedListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void onPurchasesResult(Purchase.PurchasesResult result) {
        int responseCode;
        BillingResult billingResult = result.getBillingResult();
        // Both tests read the same code, so past this check responseCode is always 0, and that is
        // the value every notified listener receives.
        if (billingResult.getResponseCode() == 0 && (responseCode = billingResult.getResponseCode()) == 0) {
            List<Purchase> list = result.getPurchasesList();
            if (list != null) {
                // Collects incoming purchases whose state differs from the stored copy with the
                // same SKUs.
                ArrayList arrayList = new ArrayList();
                for (Purchase purchase : list) {
                    Purchase findPurchase = this.billingManager.findPurchase(purchase.getSkus());
                    if (findPurchase != null) {
                        if (purchase.getPurchaseState() != findPurchase.getPurchaseState()) {
                            arrayList.add(purchase);
                        }
                        // The stored copy is removed whether or not its state changed, so an
                        // unchanged purchase is still replaced by the incoming one.
                        this.billingManager.purchases.remove(findPurchase);
                    }
                    this.billingManager.handlePurchase(purchase);
                }
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    Purchase changedPurchase = (Purchase) it.next();
                    BillingManager billingManager = this.billingManager;
                    ArrayList<String> skus = changedPurchase.getSkus();
                    Objects.requireNonNull(billingManager);
                    Iterator<String> skuIterator = skus.iterator();
                    // Notify the listeners of the first SKU that has any registered.
                    List<ResponseListener> list2 = null;
                    while (skuIterator.hasNext()) {
                        List<ResponseListener> listeners = billingManager.getListeners(skuIterator.next());
                        if (listeners != null) {
                            list2 = listeners;
                            break;
                        }
                    }
                    // If none of the purchase's SKUs has listeners, list2 is still null when it is
                    // passed here.
                    billingManager.notifyListeners(list2, responseCode);
                }
                arrayList.clear();
            }
        }
    }
}
