/*
 * Web module for a video shown in a separate activity. createChildProxy takes the video URL from
 * the import data's video resources. close posts VideoActivityCloser to the UI thread, and any
 * activity result fires OBJECT_CLOSED whatever its request or result code.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;

import panels.ActivityResultListener;
import org.jdeferred.Promise;
import app.util.AssetFiles;
import app.util.Threads;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import style.FontStyleUtils;

import java.util.ArrayList;
import java.util.Map;

public final class VideoPlayerNode extends BaseWebModule implements ActivityResultListener {
   public String videoUrl = null;

   public VideoPlayerNode(Context context) {
      super(context);
   }

   @Override
   public final Promise createChildProxy(WorldManager manager, String proxyId, Map proxyImportData) {
      super.createChildProxy(manager, proxyId, proxyImportData);
      Map resources = (Map)proxyImportData.get("resources");
      if(resources != null) {
         ArrayList videoResources = (ArrayList)resources.get("ressourceVideo");
         if(videoResources != null) {
            // With several entries, the last one that yields a non-null URL wins.
            for (Map item : (ArrayList<Map>) videoResources) {
               String url = (String)item.get("data");
               Object ext = item.get("external");
               Object local = item.get("local");
               // Only external, non-local videos keep their URL as is
               if(ext == null || !(Boolean)ext || local == null || (Boolean)local) {
                  url = AssetFiles.resolveAssetPath(url);
               }
               if(url != null) {
                  this.videoUrl = url;
               }
            }
         }
      }

      // Returns null in place of the parent's promise, so callers get nothing to wait on.
      return null;
   }

   @Override
   public final void close() {
      Threads.runOnUiThread(new VideoActivityCloser());
   }

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      String proxyId = this.proxyId;
      String javascript = FontStyleUtils.appendAll(new StringBuilder("window.core.triggerEvent(\'"), proxyId, "\', \'OBJECT_CLOSED\')");
      this.manager.executeScript(javascript, null);
   }
}
