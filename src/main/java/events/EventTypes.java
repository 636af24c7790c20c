package events;

/**
 * The notifications that ObserverRegistry's dispatcher sends to its listeners.
 */
public final class EventTypes {

    public enum EventType {
        SORT_NOTIFICATION,
        FILTER_NOTIFICATION,
        FILTER_SEARCH_NOTIFICATION
    }
}
