package ed;

import events.EventTypes;

/**
 * Listener of the sort/filter notifications sent through ObserverRegistry's dispatcher.
 */
public interface UnitManager {
    void onNotification(EventTypes.EventType notification);
}
