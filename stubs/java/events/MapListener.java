// Stand-in for the map library's MapListener (not served): told when the map scrolls or zooms.
package events;

public interface MapListener {
    void onScroll(ScrollEvent event);

    void onZoom(ZoomEvent event);
}
