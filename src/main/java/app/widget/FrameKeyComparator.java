/*
 * Orders marker keys numerically, parsing strings as doubles so "10" sorts after 9; a non-numeric
 * string throws from parseDouble. A first argument that is neither a string nor a number sorts
 * before the other, and such a second argument sorts after.
 */
package app.widget;

import java.util.Comparator;

public final class FrameKeyComparator implements Comparator<Object> {
    @Override
    public final int compare(Object obj, Object other) {
        Number o1 = null;
        Number o2 = null;
        if (obj instanceof String) {
            o1 = Double.parseDouble((String)obj);
        }
        else {
            if (!(obj instanceof Number)) {
                return -1;
            }
            o1 = (Number)obj;
        }

        if (other instanceof String) {
            o2 = Double.parseDouble((String)other);
        }
        else {
            if (!(other instanceof Number)) {
                return 1;
            }
            o2 = (Number)other;
        }

        return Double.compare(o1.doubleValue(), o2.doubleValue());
    }
}
