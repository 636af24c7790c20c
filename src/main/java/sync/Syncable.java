package sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.model.ViewProxy;

/**
 * The synchronised values of one unit. properties, set by the script, maps each synchronised
 * property to its targets: a list of unit ids (same property) or a map of unit id to the target
 * property. update sends a new value on to every target unless this unit is itself being driven.
 */
public class Syncable {
    public final PropertyHost host;
    public Map properties = new HashMap();
    /** Set while the unit follows values sent from outside, so it does not send them back. */
    public boolean dirty = false;
    /** Set while an incoming value is being applied. */
    public boolean syncing = false;
    public final Map<String, Float> values = new HashMap<>();

    public Syncable(PropertyHost host) {
        this.host = host;
    }

    public final boolean isSynchronized(String property) {
        return properties != null && properties.containsKey(property);
    }

    public final boolean update(String property, float value, boolean notify, boolean force) {
        if (dirty || syncing || !isSynchronized(property)) {
            return false;
        }
        Float previous = values.put(property, value);
        if (!force && previous != null && previous == value) {
            return false;
        }
        ViewProxy unit = (ViewProxy) host;
        if (unit.getManager() == null) {
            return false;
        }
        Object targets = properties.get(property);
        Map<Object, Object> links = new HashMap<>();
        if (targets instanceof Map) {
            links.putAll((Map) targets);
        } else if (targets instanceof List) {
            for (Object id : (List) targets) {
                links.put(id, property);
            }
        }
        boolean sent = false;
        for (Map.Entry<Object, Object> link : links.entrySet()) {
            ViewProxy target = unit.getManager().proxyFor(String.valueOf(link.getKey()));
            if (target instanceof PropertyHost && target != unit) {
                ((PropertyHost) target).applySyncValue(String.valueOf(link.getValue()), value, notify);
                sent = true;
            }
        }
        return sent;
    }
}
