/*
 * Animation updater that fades a video widget's volume in a straight line between two levels.
 */
package app.widget;

import anim.AnimationTarget;

public final class VolumeFadeListener extends AnimationTarget.Updater {
   public final VideoWidget owner;
   public final float startVolume;
   public final float endVolume;

   public VolumeFadeListener(VideoWidget owner, float startVolume, float endVolume) {
      this.owner = owner;
      this.startVolume = startVolume;
      this.endVolume = endVolume;
   }

   @Override
   public final boolean update(float progress) {
      VideoWidget owner = this.owner;
      float volume = this.startVolume;
      float range = this.endVolume - this.startVolume;
      // For a fade from 1 to 0 at progress 0.25, the volume is -1 × 0.25 + 1 = 0.75.
      owner.setVolume(range * progress + volume);
      return false;
   }
}
