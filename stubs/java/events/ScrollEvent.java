// Stand-in for the map library's ScrollEvent (not served): the map's new scroll position.
package events;

import views.MapView;

public final class ScrollEvent {
    public final MapView source;
    public final int x;
    public final int y;

    public ScrollEvent(MapView source, int x, int y) {
        this.source = source;
        this.x = x;
        this.y = y;
    }
}
