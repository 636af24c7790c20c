/*
 * Cancels a module download that is already running: rebuilds the task key from the module id
 * list, as ModuleDownloadTask does, and cancels the registered task if there is one.
 */
package app.widget;

import app.download.DownloadTask;
import app.registry.ItemRegistry;

import java.util.ArrayList;

public final class CacheEvictTask implements Runnable {
   public final ArrayList moduleIds;

   @Override
   public final void run() {
      String activeId = DownloadTask.createTaskId(this.moduleIds, (String)null, 0L);
      DownloadTask existing = ItemRegistry.getInstance().find(activeId);
      if(existing != null) {
         existing.cancel();
      }

   }

   public CacheEvictTask(ArrayList moduleIds) {
      this.moduleIds = moduleIds;
   }
}
