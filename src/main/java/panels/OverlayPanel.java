package panels;

import org.jdeferred.Promise;

/**
 * A unit the player covers with a progress overlay until it has loaded.
 */
public interface OverlayPanel {
    Promise loadResult();
}
