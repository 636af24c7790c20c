/*
 * Marker animation that keeps its own playhead in currentTimeMs. Animator frames, sync values and
 * the time setters all move it through seekTo. seekTo fires markers between the old and new time,
 * stores the new time, and pushes a 0–100 percent to the syncable under "time". When observable
 * units exist, it also asks the script side to refresh them. The percent spans all repeats, or a
 * single iteration when repeatCount is -1.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.content.Context;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

public final class TimelineView extends MarkerAnimationView {
  /**
   * Position within the current iteration, in milliseconds.
   */
  public long currentTimeMs = 0;

  public TimelineView(Context context) {
    super(context);
  }

  @Override
  public final void onCreate() {
    super.onCreate();

    if (this.active) {
      this.fireMarkers(this.currentTimeMs, -1L, false);
    }
  }

  @Override
  public final void applySyncValue(String str, float f, boolean z) {
    super.applySyncValue(str, f, z);

    // Clamps the incoming percent to 0–100.
    float value = Math.max(Math.min(f, 100.0f), 0.0f);
    if (str.equals("time")) {
      // The percent spans all repeats, or one iteration with repeatCount -1. For example, 50 with
      // repeatCount 2 and durationMs 1000 seeks to 1500 ms.
      this.seekTo(Math.round(value * (this.repeatCount == -1 ? this.durationMs : (this.repeatCount + 1) * this.durationMs) / 100.0f), this.currentTimeMs, true);
    } else if (str.equals("markers")) {
      // Markers mode picks the nearest marker index and converts that marker's time from seconds
      // to milliseconds. For example, 5 markers at value 60 gives round(2.4) = 2, the third
      // marker. An empty markerTimes list gives index -1, and get throws.
      this.seekTo(
              this.toMillis(
                      (Number) this.markerTimes.get(
                              Math.min(
                                      Math.max(0, Math.round((value * (this.markerTimes.size() - 1)) / 100.0f)),
                                      this.markerTimes.size() - 1))),
              this.currentTimeMs,
              true);
    }
  }

  @Override
  public final void onFrame(ValueAnimator valueAnimator) {
    // The animated value is a fraction of one iteration. For example, 0.25 with durationMs 2000
    // gives 500 ms. The seek happens only when the millisecond value changes, so frames landing on
    // the same millisecond fire nothing.
    long targetTimeMs = Math.round(((Number) valueAnimator.getAnimatedValue()).floatValue() * ((float) this.durationMs));
    long currentTimeMs = this.currentTimeMs;
    if (targetTimeMs != currentTimeMs) {
      this.seekTo(targetTimeMs, currentTimeMs, false);
    }
  }

  @Override
  public long getCurrentTime() {
    long superValue = super.getCurrentTime();
    // Falls back to the view's own playhead when the superclass reports 0.
    if (superValue == 0) {
      return this.currentTimeMs;
    }
    return superValue;
  }

  @Override
  public final void onPause() {
    // Fires markers at the current time before the superclass pauses, but only while user
    // interaction is enabled.
    if (this.userInteractionEnabled) {
      this.fireMarkers(this.currentTimeMs, -1L, false);
    }
    super.onPause();
  }

  /**
   * fireMarkers runs before currentTimeMs is overwritten, and syncPosition then reads the new
   * value.
   */
  public final void seekTo(long timeMs, long previousTimeMs, boolean notify) {
    this.fireMarkers(timeMs, previousTimeMs, notify);

    this.currentTimeMs = timeMs;

    this.syncPosition(notify, false);

    // Boolean.valueOf(...).booleanValue() is the same as the plain null test.
    if (Boolean.valueOf(this.observableUnits != null).booleanValue()) {
      ((ScriptManager) this.manager).executeScript("window.core.triggerFunction('" + this.proxyId + "', 'notifyUnits')", null);
    }
  }

  @Override
  public final boolean syncPosition(boolean notify, boolean force) {
    // Inverse of the "time" sync value. For example, repeatCount 2, durationMs 1000, iteration 1
    // and currentTimeMs 500 gives (1000 + 500) * 100 / 3000 = 50.
    return getSyncable()
            .update(
                    "time",
                    this.repeatCount == -1
                            ? (float) (this.currentTimeMs * 100) / this.durationMs
                            : (float) ((this.iteration * this.durationMs + this.currentTimeMs) * 100)
                            / (this.repeatCount * this.durationMs + this.durationMs),
                    notify,
                    force);
  }

  @Override
  public void setCurrentTime(long currentTime) {
    super.setCurrentTime(currentTime);

    // When not playing, adopts the superclass time and seeks with notify on, so markers and sync
    // follow. While playing, animator frames move the playhead instead.
    if (!this.getIsPlaying()) {
      long currentTimeMs = this.currentTimeMs;
      this.currentTimeMs = super.getCurrentTime();

      if (this.active) {
        this.seekTo(this.currentTimeMs, currentTimeMs, true);
      }
    }
  }

  public void setTime(Number currentTime) {
    // Converts seconds to milliseconds with truncation. For example, 1.2345 becomes 1234.
    this.currentTimeMs = (long)(currentTime.doubleValue() * 1000);
    this.setCurrentTime(this.currentTimeMs);
    // When playing, setCurrentTime above skips the seek, so this line fires markers and syncs
    // without notifying.
    if (this.getIsPlaying()) {
      this.seekTo(this.currentTimeMs, -1L, false);
    }
  }

  @Override
  public final long toMillis(Number d) {
    return (long)(d.doubleValue() * 1000);
  }

  public double getTime() {
    // Converts back to seconds through float, so large times lose precision.
    return (float)this.currentTimeMs / 1000.0f;
  }
}
