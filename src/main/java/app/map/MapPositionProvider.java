package app.map;

import listeners.ClearListener;

/**
 * Provides access to an object's position on a map.
 */
public interface MapPositionProvider
{
    ClearListener getPosition();
}
