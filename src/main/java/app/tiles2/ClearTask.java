/*
 * Deactivates every ClearListener registered on a TileLayer and empties its list. TileLayer posts
 * this task after each drawTiles pass, and the list must hold only ClearListener objects.
 */
package app.tiles2;

import java.util.ArrayList;

import listeners.ClearListener;

public final class ClearTask implements Runnable {
    public final TileLayer tileLayer;

    public ClearTask(TileLayer tileLayer) {
        this.tileLayer = tileLayer;
    }

    @Override
    public final void run() {
        for (ClearListener listener : (ArrayList<ClearListener>) this.tileLayer.listeners) {
            listener.setActive(false);
        }
        this.tileLayer.listeners.clear();
    }
}
