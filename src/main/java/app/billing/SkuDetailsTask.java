package app.billing;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;

import i2.h_2;
import i2.m_2;
import i2.n;
import i2.w_2;
import i2.y_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import k6.i_2;

/**
 * Loads SkuDetails for one SKU, caches them in skuDetailsMap and forwards the result to listener.
 */
public final class SkuDetailsTask implements Runnable {
    public final BillingManager billingManager;
    public final h_2 listener;
    public final String sku;
    public final String skuType;

    public SkuDetailsTask(BillingManager billingManager, h_2 listener, String sku, String skuType) {
        this.billingManager = billingManager;
        this.listener = listener;
        this.sku = sku;
        this.skuType = skuType;
    }

    @Override
    public final void run() {
        h_2 skuDetailsListener = new h_2() {
            @Override
            public final void a(i2.d_2 billingResult, List<SkuDetails> list) {
                // Results are cached only when billingResult.a is 0 and the list is non-empty. The
                // outer listener is called in every case.
                if (billingResult.a == 0 && list != null && list.size() > 0) {
                    for (SkuDetails skuDetails : list) {
                        SkuDetailsTask.this.billingManager.skuDetailsMap.put(skuDetails.a(), skuDetails);
                    }
                }
                h_2 callback = SkuDetailsTask.this.listener;
                if (callback != null) {
                    callback.a(billingResult, list);
                }
            }
        };
        // A null sku returns without calling any listener.
        if (this.sku != null) {
            ArrayList arrayList = new ArrayList(Collections.singletonList(this.sku));
            String str = this.skuType;
            com.android.billingclient.api.b_2 billingClient = this.billingManager.billingClient;
            // A null type throws before the client is checked. An empty type reports m_2.e to the
            // listener instead.
            if (str == null) {
                throw new IllegalArgumentException("SKU type must be set");
            } else if (!billingClient.a()) {
                skuDetailsListener.a(m_2.j, null);
            } else if (TextUtils.isEmpty(str)) {
                i_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
                skuDetailsListener.a(m_2.e, null);
            } else {
                ArrayList arrayList2 = new ArrayList();
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    String skuId = (String) it.next();
                    // An empty SKU throws rather than being reported to the listener.
                    if (TextUtils.isEmpty(skuId)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    arrayList2.add(new n(skuId));
                }
                // When g returns null, the listener receives billingClient.e() and a null list.
                if (billingClient.g(new w_2(billingClient, str, arrayList2, skuDetailsListener), 30000L, new y_2(skuDetailsListener), billingClient.c()) == null) {
                    skuDetailsListener.a(billingClient.e(), null);
                }
            }
        }
    }
}
