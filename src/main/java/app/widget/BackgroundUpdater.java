package app.widget;

import java.util.Map;

/**
 * Applies a background map to an EffectLayout when run.
 */
public final class BackgroundUpdater implements Runnable {
    public final EffectLayout view;
    public final Map background;

    public BackgroundUpdater(EffectLayout layerView, Map map) {
        this.view = layerView;
        this.background = map;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.view.setBackground(this.background);
    }
}
