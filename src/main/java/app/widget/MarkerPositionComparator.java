/*
 * Orders marker entries, each a list whose element 1 holds [x, y], by X and then by Y, so markers
 * sharing an X stay grouped.
 */
package app.widget;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Comparator per comparare i markers in base alla loro posizione (prima X, poi Y).
 */
public final class MarkerPositionComparator implements Comparator {
   @Override
   public int compare(Object o1, Object o2) {
       ArrayList m1 = (ArrayList) o1, m2 = (ArrayList) o2;
       float x1 = ((Number) ((ArrayList) m1.get(1)).get(0)).floatValue(),
             x2 = ((Number) ((ArrayList) m2.get(1)).get(0)).floatValue(),
             y1 = ((Number) ((ArrayList) m1.get(1)).get(1)).floatValue(),
             y2 = ((Number) ((ArrayList) m2.get(1)).get(1)).floatValue();
       // Example: (3,5) against (3,7) ties on X, so y1 < y2 gives -1.
       if (x1 < x2 || (!(x1 > x2) && y1 < y2)) {
           return -1;
       } else if (x1 > x2 || (!(x1 < x2) && y1 > y2)) {
           return 1;
       } else {
           return 0;
       }
   }
}
