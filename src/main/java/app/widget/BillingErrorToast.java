/*
 * Turns a billing response code into a fixed English message and shows it as a long toast on the
 * given activity. PurchaseView.onResponse creates one for every code other than 0 and 7.
 */
package app.widget;

import android.app.Activity;
import android.widget.Toast;

public final class BillingErrorToast implements Runnable {
    public final Activity activity;
    /**
     * The response code as passed to PurchaseView.onResponse. Codes 0 and 7 take the success path
     * there, so in that flow the "Success" and "already owned" messages below are not reached.
     */
    public final int responseCode;

    public BillingErrorToast(Activity activity, int responseCode) {
        this.activity = activity;
        this.responseCode = responseCode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String message;
        // Only -3 through 8 have their own text. Any other value, negative or positive, falls to
        // the default and shows "Unknown error code" rather than failing.
        switch (this.responseCode) {
            case -3:
                message = "The request has reached the maximum timeout before Google Play responds";
                break;
            case -2:
                message = "Requested feature is not supported by Play Store on the current device";
                break;
            case -1:
                message = "Play Store service is not connected now - potentially transient state";
                break;
            case 0:
                message = "Success";
                break;
            case 1:
                message = "User pressed back or canceled a dialog";
                break;
            case 2:
                message = "Network connection is down";
                break;
            case 3:
                message = "Billing API version is not supported for the type requested";
                break;
            case 4:
                message = "Requested product is not available for purchase";
                break;
            case 5:
                message = "Invalid arguments provided to the API";
                break;
            case 6:
                message = "Fatal error during the API action";
                break;
            case 7:
                message = "Failure to purchase since item is already owned";
                break;
            case 8:
                message = "Failure to consume since item is not owned";
                break;
            default:
                message = "Unknown error code";
                break;
        }
        // PurchaseView posts this Runnable through runOnUiThread, so the toast is shown on the UI
        // thread.
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }
}
