/*
 * Runnable that applies a background description map to an effect layout, then invalidates the
 * layout so it redraws.
 */
package app.widget;

import java.util.Map;

public final class BackgroundApplier implements Runnable {
    public final EffectLayout view;
    public final Map background;

    @Override
    public final void run() {
        this.view.setBackground(this.background);
        view.invalidate();
    }

    public BackgroundApplier(EffectLayout view, Map background) {
        this.view = view;
        this.background = background;
    }
}
