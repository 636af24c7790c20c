package app.widget;

import java.util.Map;

/**
 * Applies a background map to a LayerView when run.
 */
public final class BackgroundUpdater implements Runnable {
    public final LayerView view;
    public final Map background;

    public BackgroundUpdater(LayerView layerView, Map map) {
        this.view = layerView;
        this.background = map;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.view.setBackground(this.background);
    }
}
