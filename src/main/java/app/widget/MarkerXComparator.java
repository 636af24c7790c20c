package app.widget;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Comparator per comparare i markers in base alla coordinate X.
 */
public final class MarkerXComparator implements Comparator {
   /**
    * Sorts ascending by x. Equal x gives 0, so the stable Collections.sort keeps their original
    * order.
    */
   @Override
   public int compare(Object o1, Object o2) {
       ArrayList m1 = (ArrayList) o1, m2 = (ArrayList) o2;
       float x1 = ((Number) ((ArrayList) m1.get(1)).get(0)).floatValue(),
             x2 = ((Number) ((ArrayList) m2.get(1)).get(0)).floatValue();
       return (x1 < x2) ? -1 : ((x1 > x2) ? 1 : 0);
   }
}
