/*
 * Detaches a MarkerMapView's tile view and clears tileView and tileSource, so a later onCreate or
 * onPause builds them again.
 */
package app.widget;

public final class TileViewRemover implements Runnable {
    public final MarkerMapView owner;

    @Override
    public final void run() {
        this.owner.removeView(this.owner.tileView);
        this.owner.tileView = null;
        this.owner.tileSource = null;
    }

    public TileViewRemover(MarkerMapView owner) {
        this.owner = owner;
    }
}
