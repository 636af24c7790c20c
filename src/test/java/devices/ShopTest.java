/*
 * Opens the "Shop" publication in a player and reads the purchase unit's answers from the alpha of
 * the "lock" and "err" views. No store answers under Robolectric, so buy and restore end in an
 * error with the lock still shown. The third tap opens Play's subscriptions page. Then a purchase
 * handed straight to the billing manager's listener unlocks the content.
 */
package devices;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.billing.BillingManager;
import app.publication2.StandIn;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The stand-in's "Shop" (folders/shop): a purchase unit for "edition.full" whose buy and restore the script calls on
 * taps, as it opens Play's subscriptions on a third; its answers show NOT_PURCHASED/PURCHASED on "lock" (0.8/0) and ERROR/COMPLETE on "err" (0.5/0.2).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    StandIn standIn;
    ActivityController<PSCProjectFolderActivity> player;

    /**
     * The billing manager is a shared instance, so its purchases are cleared for the next test
     * before the player stops.
     */
    @After
    public void stop() {
        BillingManager.getInstance().purchases.clear();
        standIn.stop(player);
    }

    @Test
    public void buyingAndRestoringWithoutAStoreEndUnpaidAndAPurchaseFromTheClientUnlocks() throws Exception {
        standIn = new StandIn();
        player = StandIn.openPlayer(StandIn.startSignedIn("maker@example.com", "maker-pass"), "Shop", "pub-2005");
        ScriptManager units = player.get().session.scriptManager;
        StandIn.await("units", () -> units.proxyFor("err") != null);
        View lock = (View) units.proxyFor("lock");
        View err = (View) units.proxyFor("err");
        // Opening must first settle on not purchased, with no error shown.
        StandIn.await("not purchased as it opens", () -> lock.getAlpha() == 0.8f && err.getAlpha() == 1f);

        tap((View) units.proxyFor("buy"));
        StandIn.await("buy: error, not purchased", () -> err.getAlpha() == 0.5f && lock.getAlpha() == 0.8f);
        // The billing client's error is shown as a toast.
        assertEquals("Billing API version is not supported for the type requested", ShadowToast.getTextOfLatestToast());

        // Reset so the restore's answer shows as a change of its own, not the buy's leftover
        // alphas.
        lock.setAlpha(1f);
        err.setAlpha(1f);
        tap((View) units.proxyFor("restore"));
        StandIn.await("restore: error, not purchased", () -> err.getAlpha() == 0.5f && lock.getAlpha() == 0.8f);
        // Still one toast: the restore's error added none.
        assertEquals(1, ShadowToast.shownToastCount());

        tap((View) units.proxyFor("manage"));
        assertEquals("http://play.google.com/store/account/subscriptions", StandIn.nextStarted("subscriptions").getDataString());

        // What the billing client tells its listener once Play reports the purchase
        Purchase bought = new Purchase("{\"productId\":\"edition.full\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "signature");
        // OK, with an acknowledged purchase of the shop's product, as the billing client reports
        // one.
        BillingManager.getInstance().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(bought));
        StandIn.await("complete and unlocked", () -> err.getAlpha() == 0.2f && lock.getAlpha() == 0f);
    }

    /**
     * Down then up 50 ms later at (10, 10) in the view's own coordinates, dispatched to the view
     * directly rather than through its window.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
