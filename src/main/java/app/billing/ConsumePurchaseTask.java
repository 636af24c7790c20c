package app.billing;

import android.text.TextUtils;

import i2.m_2;
import i2.q;
import i2.s_2;

import k6.i_2;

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
        String str = this.purchaseToken;
        // A null token skips everything and reaches the exception at the end.
        if (str != null) {
            i2.a_2 consumeParams = new i2.a_2();
            consumeParams.a = str;
            com.android.billingclient.api.b_2 billingClient = this.billingManager.billingClient;
            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener();
            // In this branch and the next two, the method returns without calling
            // consumeResponseListener.
            if (!billingClient.a()) {
                i2.d_2 result = m_2.j;
                return;
            }
            // An empty token is logged and not sent.
            if (TextUtils.isEmpty(consumeParams.a)) {
                i_2.f("BillingClient", "Please provide a valid purchase token.");
                i2.d_2 result = m_2.g;
                return;
            } else if (!billingClient.k) {
                i2.d_2 result = m_2.b;
                return;
            } else if (billingClient.g(new s_2(billingClient, consumeParams, consumeResponseListener), 30000L, new q(consumeResponseListener, 0), billingClient.c()) != null) {
                return;
            } else {
                billingClient.e();
                return;
            }
        }
        throw new IllegalArgumentException("Purchase token must be set");
    }
}
