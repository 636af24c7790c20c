package app.billing;

import com.android.billingclient.api.ConsumeParams;

/**
 * Consumes the purchase identified by purchaseToken through billingManager.billingClient.
 */
public final class ConsumePurchaseTask implements Runnable {
    public final BillingManager billingManager;
    public final String purchaseToken;

    public ConsumePurchaseTask(BillingManager billingManager, String purchaseToken) {
        this.billingManager = billingManager;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public final void run() {
        // A null token throws IllegalArgumentException("Purchase token must be set"). A client
        // that is not connected, or an empty token, is reported to the listener.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(this.purchaseToken).build();
        this.billingManager.billingClient.consumeAsync(consumeParams, new ConsumeResponseListener());
    }
}
