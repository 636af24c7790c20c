package collection;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    /**
     * The elements of a that b does not hold, in a's order.
     */
    public static <T> List<T> difference(List<T> a, List<T> b) {
        List<T> result = new ArrayList<>(a);
        result.removeAll(b);
        return result;
    }
}
