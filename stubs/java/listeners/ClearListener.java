// Stand-in for the map library's in-use marker (not served): something a tile layer marks active
// while it is drawn and inactive once the frame is done.
package listeners;

public interface ClearListener {
    void setActive(boolean active);
}
