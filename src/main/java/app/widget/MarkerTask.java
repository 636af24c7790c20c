/*
 * Zooms a marker map to a marker. When the marker differs from the one stored in bounds, it stores
 * the new id and fires a MARKER script event with it. It does nothing until the tile view exists.
 */
package app.widget;

import style.FontStyleUtils;

public final class MarkerTask implements Runnable {
   public final MarkerMapView owner;
   public final String markerId;

   @Override
   public final void run() {
      MarkerMapView host = this.owner;
      if(host.tileView != null) {
         host.zoomToExtent(this.markerId);
         String bounds = host.bounds;
         // Selecting the same marker again still zooms but sends no event.
         if(bounds == null || !bounds.equals(this.markerId)) {
            host.bounds = this.markerId;
            StringBuilder append = new StringBuilder("window.core.triggerEvent(\'").append(host.proxyId).append("\', \'MARKER\', [\'");
            String markerId = this.markerId;
            String javascript = FontStyleUtils.appendAll(append, markerId, "\'])");
            host.manager.executeScript(javascript, null);
         }
      }

   }

   public MarkerTask(MarkerMapView owner, String markerId) {
      this.owner = owner;
      this.markerId = markerId;
   }
}
