/*
 * Makes a set of modules available and then tells the script side. If the owner cannot turn the
 * ids into JSON, onFailure runs. If the publication metadata already holds every id, onSuccess
 * runs and notifyModules fires at once. Otherwise a DownloadTask keyed by the id list is
 * registered and started on the folder; its listener forwards progress and reports the result. A
 * download already registered under the same key is left alone, so repeated calls start no
 * duplicate.
 */
package app.widget;

import com.dratazo.sdk.external.PSCException;
import app.download.DownloadTask;
import app.listeners.DownloadListener;
import app.publication.FolderState;
import app.publication.PublicationManager;
import app.registry.ItemRegistry;
import app.script.ScriptBuilder;
import style.FontStyleUtils;

import java.util.ArrayList;
import java.util.TreeSet;

public final class ModuleDownloadTask implements Runnable {
   public final ModuleListener owner;
   public final ArrayList moduleIds;
   public final ModuleListener.ProgressCallback progressListener;
   public final Runnable onSuccess;
   public final Runnable onFailure;

   @Override
   public final void run() {
      final String json = owner.toJsonArray(this.moduleIds);
      if(json == null) {
         if(this.onFailure != null) {
            this.onFailure.run();
         }

      } else {
         boolean allMetaLoaded = false;
         FolderState folder = owner.findModuleInfo();
         if(folder != null) {
            TreeSet metaIds = PublicationManager.getInstance().getMetaIds(folder.id, folder.time);
            // A missing or empty meta set counts as not loaded, even when moduleIds is empty.
            if(metaIds != null && metaIds.size() > 0 && metaIds.containsAll(this.moduleIds)) {
               allMetaLoaded = true;
            }
         }

         if(!allMetaLoaded) {
            // CacheEvictTask builds the same key, which lets it find and cancel this download.
            String activeId = DownloadTask.createTaskId(this.moduleIds, (String)null, 0L);
            Object existing = ItemRegistry.getInstance().find(activeId);
            // If a download is already running, nothing is called here; that download's own
            // listener reports its result.
            if(existing == null) {
               FolderState folder1 = owner.findModuleInfo();
               if(folder1 != null) {
                  DownloadTask task = new DownloadTask(activeId, folder1.id, folder1.time, false);
                  ItemRegistry.getInstance().register(task);
                  // The listener is attached before folder1.start, so it is in place when the
                  // download begins.
                  task.listener = new DownloadListener() {
                     @Override
                     public final void onComplete() {
                        // Progress is forced to 100, then the downloaded ids are added, unit
                        // states are refreshed, onSuccess runs and notifyModules fires, in that
                        // order.
                        ModuleDownloadTask.this.progressListener.onProgress(100.0F);
                        StringBuilder append = new StringBuilder("window.core.triggerFunction(\'").append(ModuleDownloadTask.this.owner.proxyId).append("\', \'addDownloadedModuleIds\', [");
                        String javascript = FontStyleUtils.appendAll(append, json, "])");
                        ModuleDownloadTask.this.owner.manager.executeScript(javascript, null);
                        String javascript1 = FontStyleUtils.appendAll(new StringBuilder("window.core.triggerFunction(\'"), ModuleDownloadTask.this.owner.proxyId, "\', \'changeUnitsPropertiesByStatus\')");
                        ModuleDownloadTask.this.owner.manager.executeScript(javascript1, null);
                        ModuleDownloadTask.this.onSuccess.run();
                        StringBuilder append2 = new StringBuilder("window.core.triggerFunction(\'").append(ModuleDownloadTask.this.owner.proxyId).append("\', \'notifyModules\', [");
                        String javascript2 = FontStyleUtils.appendAll(append2, json, "])");
                        ModuleDownloadTask.this.owner.manager.executeScript(javascript2, null);
                     }

                     @Override
                     public final void onError(PSCException exception) {
                        // A cancel by the user skips onFailure, but notifyModules still fires, so
                        // the script side sees the attempt end.
                        if(exception.getType() != PSCException.PSCExceptionType.CanceledByUser && ModuleDownloadTask.this.onFailure != null) {
                           ModuleDownloadTask.this.onFailure.run();
                        }

                        StringBuilder append = new StringBuilder("window.core.triggerFunction(\'").append(ModuleDownloadTask.this.owner.proxyId).append("\', \'notifyModules\', [");
                        String javascript = FontStyleUtils.appendAll(append, json, "])");
                        ModuleDownloadTask.this.owner.manager.executeScript(javascript, null);
                     }

                     @Override
                     public final void onProgress(float progress) {
                        ModuleDownloadTask.this.progressListener.onProgress(progress);
                     }
                  };
                  folder1.start(this.moduleIds, task);
               }
            }
         } else {
            // onSuccess is called without a null check here and on completion, so callers must
            // supply it.
            this.onSuccess.run();
            String javascript = ScriptBuilder.appendAll(new StringBuilder("window.core.triggerFunction(\'"), this.owner.proxyId, "\', \'notifyModules\', [", json, "])");
            this.owner.manager.executeScript(javascript, null);
         }
      }
   }

   public ModuleDownloadTask(ModuleListener owner, ArrayList moduleIds, ModuleListener.ProgressCallback progressListener, Runnable onSuccess, Runnable onFailure) {
      this.owner = owner;
      this.moduleIds = moduleIds;
      this.progressListener = progressListener;
      this.onSuccess = onSuccess;
      this.onFailure = onFailure;
   }
}
