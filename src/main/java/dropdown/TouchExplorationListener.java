package dropdown;

import android.view.accessibility.AccessibilityManager;

import c2.x;

import com.google.android.material.internal.CheckableImageButton;

import i0.d0_2;

import u7.p_2;
import u7.r_2;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {

    public final EndIconDelegate endIconDelegate;

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        r_2 delegate = ((p_2) endIconDelegate).a;
        // Nothing happens while delegate.e is null or x.j reports true for it.
        if (delegate.e != null && !x.j(delegate.e)) {
            CheckableImageButton button = delegate.d;
            int state = enabled ? 2 : 1;
            d0_2.d_2.s(button, state);
        }
    }

    public TouchExplorationListener(EndIconDelegate endIconDelegate) {
        this.endIconDelegate = endIconDelegate;
    }

    /**
     * Equality follows the delegate, so two listeners built from the same delegate compare equal
     * and hash alike.
     */
    @Override
    public final int hashCode() {
        return endIconDelegate.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TouchExplorationListener)) {
            return false;
        }
        TouchExplorationListener other = (TouchExplorationListener) o;
        return endIconDelegate.equals(other.endIconDelegate);
    }
}
