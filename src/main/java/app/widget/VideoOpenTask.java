/*
 * Opens the video activity from the top activity with the player node's URL and fires
 * OBJECT_OPENED. Nothing happens if no activity is available or a video activity instance already
 * exists.
 */
package app.widget;

import android.app.Activity;
import android.content.Intent;

import app.util.ActivityUtils;
import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;
import style.FontStyleUtils;

public final class VideoOpenTask implements Runnable {
   public final VideoPlayerNode videoNode;

   @Override
   public final void run() {
      Activity act = ActivityUtils.getTopActivity();
      if(act != null && PSCVideoViewActivity.instance == null) {
         Intent intent = new Intent(act, PSCVideoViewActivity.class);
         intent.putExtra("EXTRA_VideoViewActivityUrl", this.videoNode.videoUrl);
         act.startActivityForResult(intent, 0);
         String proxyId = this.videoNode.proxyId;
         // Fires right after the start request, which Android carries out asynchronously, so the
         // event can arrive before the activity shows.
         String javascript = FontStyleUtils.appendAll(new StringBuilder("window.core.triggerEvent(\'"), proxyId, "\', \'OBJECT_OPENED\')");
         this.videoNode.manager.executeScript(javascript, null);
      }

   }

   public VideoOpenTask(VideoPlayerNode videoNode) {
      this.videoNode = videoNode;
   }
}
