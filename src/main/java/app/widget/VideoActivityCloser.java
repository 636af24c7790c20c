/*
 * Finishes the open video activity instance, if any; VideoPlayerNode.close posts this to the UI
 * thread.
 */
package app.widget;

import android.app.Activity;

import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;

public final class VideoActivityCloser implements Runnable {
   @Override
   public final void run() {
      Activity activity = PSCVideoViewActivity.instance;
      if(activity != null) {
         activity.finish();
      }

   }
}
