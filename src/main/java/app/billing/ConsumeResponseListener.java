package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;

/**
 * It is passed as the consume listener in ConsumePurchaseTask. The stored purchase is kept either
 * way; a failure is only logged.
 */
public final class ConsumeResponseListener implements com.android.billingclient.api.ConsumeResponseListener {
    @Override
    public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() != 0) {
            Log.w("BillingManager", "Consume failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }
}
