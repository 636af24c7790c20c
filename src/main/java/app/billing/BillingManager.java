package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Play Billing for the purchase widgets: one client, bound to the project folder activity that
 * created it, the purchases it reported, the SKU details loaded so far and the listeners of each SKU.
 * Until the client reports a purchase, every product counts as not purchased.
 */
public final class BillingManager implements com.android.billingclient.api.PurchasesUpdatedListener {
    private static BillingManager instance;

    public Activity activity;
    public BillingClient billingClient;
    public final List<Purchase> purchases = new ArrayList<>();
    public final HashMap<String, List<ResponseListener>> listeners = new HashMap<>();
    public final HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    // The SKU of the last purchase flow, whose listeners hear a failed or cancelled flow.
    private String launchedSku;

    /**
     * Receives the merged purchases of QueryPurchasesTask.
     */
    public abstract static class PurchasesCallback {
        public abstract void onPurchasesResult(Purchase.PurchasesResult result);
    }

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public void startConnection(BillingClientStateListener listener) {
        this.billingClient.startConnection(listener);
    }

    /**
     * Ends the current client's connection. The activity is forgotten when it is the bound one.
     */
    public void endConnection(Activity activity) {
        if (this.billingClient != null) {
            this.billingClient.endConnection();
        }
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    /**
     * Runs the request at once when the client is connected, else after it connects.
     */
    public void executeServiceRequest(Runnable request) {
        if (this.billingClient.isReady()) {
            request.run();
        } else {
            startConnection(new ConnectionStateListener(this, request));
        }
    }

    public void queryPurchases(Runnable task) {
        executeServiceRequest(task);
    }

    public boolean isSubscriptionSupported() {
        return this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Keeps one copy of the purchase and acknowledges a completed one that is not yet, as Play
     * refunds purchases left unacknowledged.
     */
    public void handlePurchase(Purchase purchase) {
        this.purchases.remove(purchase);
        this.purchases.add(purchase);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            this.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> Log.d("BillingManager", "acknowledge: " + result.getResponseCode()));
        }
    }

    public Purchase findPurchase(ArrayList<String> skus) {
        for (Purchase purchase : this.purchases) {
            if (purchase.getSkus().equals(skus)) {
                return purchase;
            }
        }
        return null;
    }

    public Purchase getPurchase(String sku) {
        for (Purchase purchase : this.purchases) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public List<ResponseListener> getListeners(String sku) {
        return this.listeners.get(sku);
    }

    public void notifyListeners(List<ResponseListener> list, int responseCode) {
        if (list != null) {
            // A copy, as a listener may unregister while it is told.
            for (ResponseListener listener : new ArrayList<>(list)) {
                listener.onResponse(responseCode);
            }
        }
    }

    public void consume(String sku) {
        Purchase purchase = getPurchase(sku);
        if (purchase != null) {
            executeServiceRequest(new ConsumePurchaseTask(this, purchase.getPurchaseToken()));
        }
    }

    /**
     * Opens Play's purchase flow for the SKU, loading its details first when they are not known.
     */
    public void launchPurchase(final String skuType, final String sku) {
        this.launchedSku = sku;
        SkuDetails details = this.skuDetails.get(sku);
        if (details != null) {
            this.billingClient.launchBillingFlow(this.activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
            return;
        }
        executeServiceRequest(new SkuDetailsTask(this, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (BillingManager.this.skuDetails.get(sku) != null) {
                    launchPurchase(skuType, sku);
                } else {
                    notifyListeners(getListeners(sku), billingResult.getResponseCode());
                }
            }
        }, sku, skuType));
    }

    /**
     * Result of a purchase flow: each purchase is stored and the listeners of its first SKU that
     * has any are told; a failed or cancelled flow is told to the listeners of the launched SKU.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK || list == null) {
            notifyListeners(getListeners(this.launchedSku), responseCode);
            return;
        }
        for (Purchase purchase : list) {
            handlePurchase(purchase);
            for (String sku : purchase.getSkus()) {
                List<ResponseListener> skuListeners = getListeners(sku);
                if (skuListeners != null) {
                    notifyListeners(skuListeners, responseCode);
                    break;
                }
            }
        }
    }
}
