// Stand-in for the map library's ZoomEvent (not served): the map's new zoom level.
package events;

import views.MapView;

public final class ZoomEvent {
    public final MapView source;
    public final float zoomLevel;

    public ZoomEvent(MapView source, float zoomLevel) {
        this.source = source;
        this.zoomLevel = zoomLevel;
    }
}
