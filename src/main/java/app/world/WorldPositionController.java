/*
 * Contract for reading a current world id and for getting, setting, clearing and resetting a
 * current position.
 */
package app.world;

public interface WorldPositionController {

    String getCurrentWorldId();

    void setCurrentPosition(int position);

    int getCurrentPosition();

    void clear();

    void reset();
}
