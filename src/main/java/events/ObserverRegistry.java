/*
 * A lazily created, process-wide instance keeps theme observers in a list guarded by its monitor,
 * and sort or filter listeners in a copy-on-write list that the dispatcher walks.
 */
package events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ed.UnitManager;
import observers.ThemeObserver;

/**
 * Holds the theme observers and the listeners of the sort/filter notifications.
 */
public final class ObserverRegistry {

    public static ObserverRegistry instance;

    public final ArrayList<ThemeObserver> observers = new ArrayList<>();
    /**
     * Copy-on-write, so dispatch can iterate while listeners are added or removed, even from
     * inside onNotification.
     */
    public final List<UnitManager> listeners = new CopyOnWriteArrayList<>();
    public final Dispatcher dispatcher = new Dispatcher();

    public static synchronized ObserverRegistry getInstance() {
        if (instance == null) {
            instance = new ObserverRegistry();
        }
        return instance;
    }

    public synchronized void register(ThemeObserver observer) {
        // An observer already present (by equals) is not added again, so a single unregister
        // always removes it.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unregister(ThemeObserver observer) {
        observers.remove(observer);
    }

    public final class Dispatcher {
        public void dispatch(EventTypes.EventType type) {
            // Each listener is called synchronously on the dispatching thread, in list order.
            for (UnitManager listener : listeners) {
                listener.onNotification(type);
            }
        }
    }
}
