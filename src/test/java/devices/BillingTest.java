package devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.billing.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends DeviceTest {
    private final Scripts scripts = new Scripts();
    private BillingManager billing;

    @Before
    public void purchaseUnit() {
        // the player binds the billing client to itself as it opens
        billing = BillingManager.getInstance();
        billing.purchases.clear();
        billing.skuDetails.clear();
        billing.activity = scripts.activity;
        billing.billingClient = BillingClient.newBuilder(scripts.activity).enablePendingPurchases().setListener(billing).build();
        scripts.unit("fullEdition", "inapppurchase", "productId", "edition.full", "productType", "inapp");
    }

    @Test
    public void buyingWithoutAStoreEndsUnpaidWithTheErrorToast() {
        scripts.dispatch("fullEdition", "buy", new ArrayList());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scripts.saw("triggerEvent('fullEdition', 'OBJECT_PURCHASE_ERROR')"));
        assertTrue(scripts.saw("triggerEvent('fullEdition', 'OBJECT_NOT_PURCHASED')"));
        assertFalse(scripts.saw("'OBJECT_PURCHASED'"));
        assertEquals("Billing API version is not supported for the type requested", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoringWithNothingBoughtEndsUnpaid() {
        scripts.dispatch("fullEdition", "restore", new ArrayList());
        assertTrue(scripts.saw("triggerEvent('fullEdition', 'OBJECT_NOT_PURCHASED')"));
        assertFalse(scripts.saw("'OBJECT_PURCHASED'"));
    }

    @Test
    public void aPurchaseReportedByTheClientUnlocksTheUnit() throws Exception {
        Purchase bought = new Purchase("{\"productId\":\"edition.full\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "signature");
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(bought));
        assertTrue(scripts.saw("triggerEvent('fullEdition', 'OBJECT_PURCHASE_COMPLETE')"));
        assertTrue(scripts.saw("triggerEvent('fullEdition', 'OBJECT_PURCHASED')"));
    }
}
