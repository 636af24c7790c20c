/*
 * Hides the dimming overlay when the popup it is attached to is dismissed; PublicationsActivity
 * makes the overlay visible when it opens that popup. With a null layout, dismissal changes
 * nothing.
 */
package com.dratazo.viewer.activity.publications;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public final class DimDismissListener implements PopupWindow.OnDismissListener {

    /* =============================================
     = POPUP DISMISS LISTENER IMPLEMENTATION =
     ============================================= */

    @Override
    public void onDismiss() {
        if (dimLayout != null) {
            dimLayout.setVisibility(View.GONE);
        }
    }

    public DimDismissListener(final FrameLayout dimLayout) {
        this.dimLayout = dimLayout;
    }

    public final FrameLayout dimLayout;

}
