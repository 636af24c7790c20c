package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Loads SkuDetails for one SKU, caches them in skuDetails and forwards the result to listener.
 */
public final class SkuDetailsTask implements Runnable {
    public final BillingManager billingManager;
    public final SkuDetailsResponseListener listener;
    public final String sku;
    public final String skuType;

    public SkuDetailsTask(BillingManager billingManager, SkuDetailsResponseListener listener, String sku, String skuType) {
        this.billingManager = billingManager;
        this.listener = listener;
        this.sku = sku;
        this.skuType = skuType;
    }

    @Override
    public final void run() {
        SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Results are cached only when the response code is 0 and the list is non-empty. The
                // outer listener is called in every case.
                if (billingResult.getResponseCode() == 0 && list != null && list.size() > 0) {
                    for (SkuDetails skuDetails : list) {
                        SkuDetailsTask.this.billingManager.skuDetails.put(skuDetails.getSku(), skuDetails);
                    }
                }
                SkuDetailsResponseListener callback = SkuDetailsTask.this.listener;
                if (callback != null) {
                    callback.onSkuDetailsResponse(billingResult, list);
                }
            }
        };
        // A null sku returns without calling any listener. A null type throws
        // IllegalArgumentException; a client that is not connected or an empty type is reported
        // to the listener, and an empty sku throws.
        if (this.sku != null) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(this.sku)).setType(this.skuType).build();
            this.billingManager.billingClient.querySkuDetailsAsync(params, skuDetailsListener);
        }
    }
}
