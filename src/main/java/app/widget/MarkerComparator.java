/*
 * Orders two-element lists by the value at index 1, so name and time pairs sort by time. A string
 * is parsed as a float, any other Number is converted, and every other value counts as 0.
 */
package app.widget;

import java.util.ArrayList;
import java.util.Comparator;

public final class MarkerComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj1) {
        ArrayList arraylist = (ArrayList)obj;
        ArrayList arraylist1 = (ArrayList)obj1;
        Object obj2 = arraylist.get(1);
        Object obj3 = arraylist1.get(1);
        float f;
        float f1;
        int i;
        // A string that is not a number makes parseFloat throw NumberFormatException, so the sort
        // ends there.
        if(obj2 instanceof String)
            f = Float.parseFloat((String)obj2);
        else if(obj2 instanceof Number)
            f = ((Number)obj2).floatValue();
        else
            f = 0.0F;
        if(obj3 instanceof String)
            f1 = Float.parseFloat((String)obj3);
        else if(obj3 instanceof Number)
            f1 = ((Number)obj3).floatValue();
        else
            f1 = 0.0F;
        if(f < f1)
            i = -1;
        else if(f > f1)
            i = 1;
        else
            i = 0;
        return i;
    }
}
