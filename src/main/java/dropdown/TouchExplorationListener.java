/*
 * Reacts to touch exploration being turned on or off by changing whether the end icon of a
 * TextInputLayout is important for accessibility. Equality and hash code depend only on the
 * wrapped layout. A listener created anew for the same layout therefore matches one made earlier.
 */
package dropdown;

import android.view.accessibility.AccessibilityManager;

import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputLayout;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {

    public final TextInputLayout endIconDelegate;

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        EditText editText = endIconDelegate.getEditText();
        // Nothing happens without an edit text or while it is editable (it has a key listener).
        if (editText != null && editText.getKeyListener() == null) {
            View button = endIconDelegate.findViewById(com.google.android.material.R.id.text_input_end_icon);
            // With exploration enabled, the icon is marked not important for accessibility, and
            // with it disabled, the icon is marked important again.
            int state = enabled ? ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO : ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES;
            ViewCompat.setImportantForAccessibility(button, state);
        }
    }

    public TouchExplorationListener(TextInputLayout endIconDelegate) {
        this.endIconDelegate = endIconDelegate;
    }

    @Override
    public final int hashCode() {
        // Kept consistent with equals, which also compares only the layout.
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
