package app.widget;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Comparator per comparare i markers in base alla coordinate Y.
 */
public final class MarkerYComparator implements Comparator {
  /**
   * Sorts ascending by y. Equal y gives 0 and keeps the original order.
   */
  @Override
  public int compare(Object o1, Object o2) {
      ArrayList m1 = (ArrayList) o1, m2 = (ArrayList) o2;
      float y1 = ((Number) ((ArrayList) m1.get(1)).get(1)).floatValue(),
            y2 = ((Number) ((ArrayList) m2.get(1)).get(1)).floatValue();
      return (y1 < y2) ? -1 : ((y1 > y2) ? 1 : 0);
  }
}
