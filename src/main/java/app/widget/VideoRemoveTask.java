/*
 * Tears down a video widget's player view: stops and releases its media player, resets the
 * playback position and length, removes the view and clears the widget's references.
 */
package app.widget;

import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

public final class VideoRemoveTask implements Runnable {
   public final VideoWidget owner;

   public VideoRemoveTask(VideoWidget owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      PSCPandaVideoView videoView = this.owner.videoView;
      if(videoView != null) {
         if(videoView.mediaPlayer != null) {
            videoView.mediaPlayer.stop();
            videoView.mediaPlayer.release();
            videoView.mediaPlayer = null;
            videoView.setKeepScreenOn(false);
            videoView.position = 0;
            videoView.length = 0;
         }

         this.owner.removeView(this.owner.videoView);
      }

      // The references are cleared even when there was no view, so the widget ends with no player
      // either way.
      this.owner.videoView = null;
      this.owner.mediaPlayer = null;
   }
}
