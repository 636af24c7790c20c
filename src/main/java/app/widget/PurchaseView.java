/*
 * Web module tied to one Play billing product. While alive, it is registered with BillingManager
 * as a response listener for productId. It starts or checks purchases and reports the outcome to
 * the script side by firing named events on its proxy. notifyPurchaseState is the shared reporting
 * path: with true it also fires the action result (complete, pending or error), and it always
 * fires the lasting state (purchased, pending or not purchased). Lifecycle hooks call it with
 * false, and onResponse calls it with true.
 */
package app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.Purchase;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import analytics2.ChangeTracker;
import app.analytics.Tracker;
import app.billing.BillingManager;
import app.billing.ResponseListener;
import app.util.ActivityUtils;

public final class PurchaseView extends BaseWebModule implements ResponseListener {
    /**
     * Must be set before onCreate, because registration is skipped while it is null.
     */
    public String productId;
    public String skuType;
    /**
     * When true, an owned purchase is consumed instead of being reported as complete.
     */
    public Boolean consumable = Boolean.FALSE;

    public PurchaseView(Context context) {
        super(context);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        BillingManager billingManager = BillingManager.getInstance();
        String str = this.productId;
        Objects.requireNonNull(billingManager);
        // Listeners are grouped per product id. The contains check stops a repeated onCreate from
        // adding this view twice.
        if (str != null) {
            List<ResponseListener> list = billingManager.listeners.get(str);
            if (list == null) {
                list = new ArrayList<>();
                billingManager.listeners.put(str, list);
            }
            if (!list.contains(this)) {
                list.add(this);
            }
        }
        // Reports the current state without action events when the module is already started but
        // not visible.
        if (this.started && !this.visible) {
            notifyPurchaseState(Boolean.FALSE);
        }
    }

    @Override
    public final void setActive(Boolean bool) {
        boolean wasVisible = this.visible;
        this.visible = bool;
        // Refreshes state only on a change from visible to hidden, and only once the module is
        // loaded and started.
        if (this.loaded && this.started && wasVisible && !bool) {
            notifyPurchaseState(Boolean.FALSE);
        }
    }

    /**
     * Starts a purchase action. Purchase state 1 (purchased) either consumes or fires complete.
     * State 2 (pending) fires pending. Any other state, or no purchase at all, launches the
     * purchase flow for skuType and productId.
     */
    public final void verifyPurchase() {
        Purchase purchase = BillingManager.getInstance().getPurchase(this.productId);
        if (purchase != null) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == 1) {
                if (this.consumable) {
                    BillingManager.getInstance().consume(this.productId);
                } else {
                    ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_PURCHASE_COMPLETE')", null);
                }
            } else if (purchaseState == 2) {
                ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_PURCHASE_PENDING')", null);
            } else {
                BillingManager.getInstance().launchPurchase(this.skuType, this.productId);
            }
        } else {
            BillingManager.getInstance().launchPurchase(this.skuType, this.productId);
        }
    }

    /**
     * Reads the stored purchase for productId and fires events by its state. A missing purchase is
     * treated the same as a state other than 1 or 2.
     */
    public final void notifyPurchaseState(Boolean bool) {
        Purchase purchase = BillingManager.getInstance().getPurchase(this.productId);
        if (purchase != null) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == 1) {
                if (bool.booleanValue()) {
                    ChangeTracker changeTracker = ChangeTracker.getInstance();
                    BillingManager billingManager = BillingManager.getInstance();
                    ArrayList<String> skus = purchase.getSkus();
                    Objects.requireNonNull(billingManager);
                    // Finds the first sku with known details; the result is not used
                    for (String str : skus) {
                        if (billingManager.skuDetails.get(str) != null) {
                            break;
                        }
                    }
                    // On a completed purchase reported with true, resumes each registered tracker.
                    // A null or empty handler map skips this step.
                    HashMap<String, Tracker> hashMap = changeTracker.handlers;
                    if (hashMap != null && hashMap.size() > 0) {
                        for (String str2 : changeTracker.handlers.keySet()) {
                            Tracker tracker = changeTracker.handlers.get(str2);
                            if (tracker != null) {
                                tracker.resume();
                            }
                        }
                    }
                    ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_PURCHASE_COMPLETE')", null);
                }
                ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_PURCHASED')", null);
            } else if (purchaseState == 2) {
                if (bool.booleanValue()) {
                    ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_PURCHASE_PENDING')", null);
                }
                ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_PURCHASED_PENDING')", null);
            } else {
                if (bool.booleanValue()) {
                    ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_PURCHASE_ERROR')", null);
                }
                ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_NOT_PURCHASED')", null);
            }
        } else {
            if (bool.booleanValue()) {
                ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_PURCHASE_ERROR')", null);
            }
            ((ScriptManager) this.manager).executeScript("window.core.triggerEvent('" + this.proxyId + "', 'OBJECT_NOT_PURCHASED')", null);
        }
    }

    /**
     * Opens Play Store subscription management through a VIEW intent on the top activity. It does
     * nothing when there is no top activity.
     */
    public final void openSubscriptions() {
        Activity topActivity = ActivityUtils.getTopActivity();
        if (topActivity != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("http://play.google.com/store/account/subscriptions"));
            topActivity.startActivity(intent);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // On pause, refreshes state without action events only if the module is loaded and hidden.
        if (this.loaded && !this.visible) {
            notifyPurchaseState(Boolean.FALSE);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BillingManager billingManager = BillingManager.getInstance();
        String str = this.productId;
        Objects.requireNonNull(billingManager);
        if (str != null) {
            // Mirrors onCreate: removes this view and drops the product entry once no listeners
            // remain, so the map holds no empty lists.
            List<ResponseListener> list = billingManager.listeners.get(str);
            if (list != null) {
                list.remove(this);
                if (list.size() == 0) {
                    billingManager.listeners.remove(str);
                }
            }
        }
    }

    @Override
    public final void onResponse(int responseCode) {
        // 0 is success, 7 means the item is already owned
        if (responseCode == 0 || responseCode == 7) {
            // A consumable is consumed only on a fresh success (0). When the item is already owned
            // (7), it is only reported.
            if (this.consumable && responseCode == 0) {
                BillingManager.getInstance().consume(this.productId);
            }
            notifyPurchaseState(Boolean.TRUE);
            return;
        }
        // For any other code, shows the message toast on the current activity if one exists. It
        // then still notifies with true, so the state events reflect whatever purchase
        // BillingManager holds.
        Activity currentActivity = ActivityUtils.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new BillingErrorToast(currentActivity, responseCode));
        }
        notifyPurchaseState(Boolean.TRUE);
    }
}
