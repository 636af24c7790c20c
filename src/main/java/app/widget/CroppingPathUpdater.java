/*
 * Hands a cropping-path map to a ShapeCropView and marks the view for redraw so the new path is
 * drawn.
 */
package app.widget;

import java.util.Map;

public final class CroppingPathUpdater implements Runnable {
    public final ShapeCropView view;
    public final Map croppingPath;

    @Override // java.lang.Runnable
    public final void run() {
        ShapeCropView shapeCropView = this.view;
        Map map = this.croppingPath;

        shapeCropView.setCroppingPath(map);
        // Without invalidate, the new path would appear only at the next redraw caused by
        // something else.
        shapeCropView.invalidate();
    }

    public CroppingPathUpdater(ShapeCropView shapeCropView, Map map) {
        this.view = shapeCropView;
        this.croppingPath = map;
    }
}
