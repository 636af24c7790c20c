package app.map;

import app.listener.ClearListener;

/**
 * Provides access to an object's position on a map.
 */
public interface MapPositionProvider
{
    ClearListener getPosition();
}
