package app.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/** Collection helpers. */
public final class AppConfig {
    /** The shared empty map callers start from when a value map is absent. */
    public static final HashMap values = new HashMap();
    public static final HashMap defaults = values;
    public static final HashMap entries = values;

    public static ArrayList toList(Collection collection) {
        return new ArrayList(collection);
    }

    public static ArrayList copyOf(Collection collection) {
        return new ArrayList(collection);
    }

    /** The elements of a that are not in b, in a's order. */
    public static ArrayList difference(Collection a, Collection b) {
        ArrayList result = new ArrayList(a);
        result.removeAll(b);
        return result;
    }
}
