/*
 * Sorts two-element entries ascending by the "name" string in each entry's index-1 map; an entry
 * of another shape, or without a name, throws during comparison.
 */
package app.widget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

public final class NameComparator implements Comparator {
    @Override
    public int compare(Object o2, Object o1) {
        ArrayList marker2 = (ArrayList)o2;
        ArrayList marker1 = (ArrayList)o1;
        Map data2 = (Map)marker2.get(1);
        Map data1 = (Map)marker1.get(1);
        String name2 = (String)data2.get("name");
        String name1 = (String)data1.get("name");

        return name2.compareTo(name1);
    }
}
