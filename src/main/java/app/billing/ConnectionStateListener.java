package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Runs a request once the billing client has connected. By default the request reads the
 * purchases Play already holds, through PurchasesUpdatedListener.
 */
public final class ConnectionStateListener implements BillingClientStateListener {
    public final BillingManager billingManager;
    public final Runnable request;

    public ConnectionStateListener(BillingManager billingManager) {
        this(billingManager, new QueryPurchasesTask(billingManager, new PurchasesUpdatedListener(billingManager)));
    }

    public ConnectionStateListener(BillingManager billingManager, Runnable request) {
        this.billingManager = billingManager;
        this.request = request;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        // Without Play billing (no store, no account) nothing runs and nothing counts as purchased.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            this.request.run();
        } else {
            Log.w("BillingManager", "Billing setup failed: " + billingResult.getResponseCode());
            // A purchase waiting for its SKU details hears the failure, so its widgets can show it.
            if (this.request instanceof SkuDetailsTask && ((SkuDetailsTask) this.request).listener != null) {
                ((SkuDetailsTask) this.request).listener.onSkuDetailsResponse(billingResult, null);
            }
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
        Log.w("BillingManager", "Billing service disconnected");
    }
}
