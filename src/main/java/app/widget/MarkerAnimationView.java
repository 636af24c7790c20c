/*
 * Runs a timeline as a linear 0-to-1 ValueAnimator of durationMs that is set to repeat forever.
 * The view counts passes in iteration itself and ends the animator after repeatCount + 1 passes,
 * unless repeatCount is -1. Pausing cancels the animator and keeps the play time in pausedAt,
 * which play restores. The cancelled flag separates a cancel-driven end from a natural one, so
 * only a natural end sends OBJECT_END. Markers from setMarkers form a sorted list of times, and
 * fireMarkers reports those hit between two positions as MARKER events.
 */
package app.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import sync.PropertyHost;
import app.config.AppConfig;
import sync.Syncable;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

public class MarkerAnimationView extends LayerView implements PropertyHost {
    /**
     * Length of one pass, in ms.
     */
    public long durationMs;
    /**
     * Number of passes after the first, or -1 for no limit.
     */
    public int repeatCount;
    public ValueAnimator animator;
    /**
     * Play time kept while paused, or set while not playing; otherwise -1.
     */
    public long pausedAt;
    /**
     * Zero-based pass number, advanced on each animator repeat unless paused.
     */
    public long iteration;
    /**
     * Set by onAnimationCancel, so the end callback that follows a cancel is not treated as
     * finishing.
     */
    public boolean cancelled;
    /**
     * Set when the update listener ends the animator, so the update raised by end() itself passes
     * through.
     */
    public boolean endReached;
    public ValueAnimator.AnimatorUpdateListener updateListener;
    public Animator.AnimatorListener animatorListener;
    public ArrayList markerTimes;
    public Syncable syncable;

    public MarkerAnimationView(Context context) {
        super(context);
        this.durationMs = 2000;
        this.repeatCount = 0;
        this.markerTimes = new ArrayList();
        this.syncable = null;
        this.animator = ValueAnimator.ofFloat(0f, 1f);
        this.pausedAt = -1;
        this.iteration = 0;
        this.cancelled = false;
        this.endReached = false;

        // With durationMs 2000 and repeatCount 1, frames pass during pass 0 and during pass 1 up
        // to a play time of 4000 ms. The first later frame sets endReached and ends the animator.
        this.updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Ends the animation once the requested number of repeats has been played.
                if ((MarkerAnimationView.this.repeatCount == -1 || MarkerAnimationView.this.iteration < (long) MarkerAnimationView.this.repeatCount || (MarkerAnimationView.this.iteration == (long) MarkerAnimationView.this.repeatCount && valueAnimator.getCurrentPlayTime() <= MarkerAnimationView.this.durationMs * (long) (MarkerAnimationView.this.repeatCount + 1))) || MarkerAnimationView.this.endReached) {
                    if (MarkerAnimationView.this.getIsPlaying() && MarkerAnimationView.this.pausedAt == -1) {
                        MarkerAnimationView.this.onFrame(valueAnimator);
                    }
                    return;
                }
                MarkerAnimationView.this.endReached = true;
                valueAnimator.end();
            }
        };

        this.animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A natural end finishes playback, sending OBJECT_STOPED and then OBJECT_END. An
                // end after a cancel only clears the flag.
                if (!MarkerAnimationView.this.cancelled) {
                    MarkerAnimationView.this.finish();
                    ((ScriptManager) MarkerAnimationView.this.manager).executeScript("window.core.triggerEvent('" + MarkerAnimationView.this.proxyId + "', 'OBJECT_END')", null);
                } else {
                    MarkerAnimationView.this.cancelled = false;
                }
                MarkerAnimationView.this.endReached = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                MarkerAnimationView.this.cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                if (MarkerAnimationView.this.pausedAt == -1) {
                    MarkerAnimationView.this.iteration += 1;
                }
            }
        };

        this.animator.setRepeatMode(ValueAnimator.RESTART);
        this.animator.setInterpolator(new LinearInterpolator());
        this.animator.addUpdateListener(this.updateListener);
        this.animator.addListener(this.animatorListener);
        this.animator.setDuration(this.durationMs);
    }

    /**
     * Empty per-frame hook, called by the update listener while playing and not paused.
     */
    public void onFrame(ValueAnimator valueAnimator) {

    }

    @Override
    public void applySyncValue(String str, float f, boolean z) {
        // Incoming sync values only mark the syncable dirty.
        getSyncable().dirty = true;
    }

    public void setIsAutoPlay(Boolean bool) {
        // Auto play is not started from here.
        bool.booleanValue();
    }

    /**
     * currentPosition is the new time and oldPosition is the previous one. When the new time is
     * earlier, markers are visited from latest to earliest, and the order is restored afterward.
     */
    public void fireMarkers(long currentPosition, long oldPosition, boolean z) {
        boolean isGoingForward = currentPosition < oldPosition;
        if (isGoingForward) {
            Collections.reverse(this.markerTimes);
        }

        for (Iterator it = this.markerTimes.iterator(); it.hasNext(); ) {
            Number obj = (Number) it.next();
            if (isMarkerHit(toMillis(obj), currentPosition, oldPosition)) {
                ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + (String) markers.get(obj) + "'])", null);
                if (this.markerTimes.size() > 1) {
                    int indexOf = this.markerTimes.indexOf(obj);
                    if (isGoingForward) {
                        indexOf = (this.markerTimes.size() - 1) - indexOf;
                    }
                    // The markers value is the ascending index as a percent of the last index: the
                    // second of three markers gives 1 * 100 / 2 = 50.
                    getSyncable().update("markers", (float) (indexOf * 100) / (this.markerTimes.size() - 1), z, false);
                }
            }
        }
        if (isGoingForward) {
            Collections.reverse(this.markerTimes);
        }
    }

    public long toMillis(Number number) {
        // Marker times are used as ms, truncated to long.
        return number.longValue();
    }

    public boolean isMarkerHit(long j, long j2, long j3) {
        return app.config.AppGlobals.passedMarker(j, j2, j3, this.durationMs, -1);
    }

    public void setDuration(Number number) {
        // Converts seconds to ms: 1.5 gives 1500. The animator's pass length follows.
        this.durationMs = (long) (number.doubleValue() * 1000.0d);
        this.animator.setDuration(this.durationMs);
    }

    public long getCurrentTime() {
        return this.pausedAt != -1 ? this.pausedAt : this.animator.getCurrentPlayTime();
    }

    public void setCurrentTime(long j) {
        // Negative times become 0. The total is split into a pass and an offset: with durationMs
        // 2000 and repeatCount 1, 3500 gives pass 1 at 1500. A total of 5000 is past the last pass
        // and is clamped to pass 1 at 2000.
        long j2 = j < 0 ? 0 : j;
        if (this.durationMs != 0) {
            this.iteration = ((int) j2) / this.durationMs;
            // An offset exactly equal to durationMs on the last pass is kept whole instead of
            // wrapping to 0.
            if (!(this.iteration == ((long) this.repeatCount) && this.durationMs == j2)) {
                j2 %= this.durationMs;
            }
            if (this.repeatCount != -1 && this.iteration > ((long) this.repeatCount)) {
                this.iteration = (long) this.repeatCount;
                j2 = this.durationMs;
            }
        }
        // When not playing, the time waits in pausedAt until play applies it.
        if (getIsPlaying()) {
            this.animator.setCurrentPlayTime(j2);
        } else {
            this.pausedAt = j2;
        }
    }

    public void seekForward(Number number) {
        // Adds the seconds offset, plus the time of the passes already counted, and lets
        // setCurrentTime split the total again.
        setCurrentTime(getCurrentTime() + ((int) (number.floatValue() * 1000.0f)) + (this.durationMs * this.iteration));
    }

    public void seekBackward(Number number) {
        // Same as seekForward, but with the offset subtracted.
        setCurrentTime(getCurrentTime() - ((int) (number.floatValue() * 1000.0f)) + (this.durationMs * this.iteration));
    }

    @Override
    public void setMarkers(Map<String, Object> map) {
        // Each entry's data value becomes a marker key mapped to the entry's own key. A null or
        // empty map leaves no markers.
        if (map != null && map.size() > 0) {
            markers = new HashMap<>();
            for (String str : map.keySet()) {
                markers.put(((Map) map.get(str)).get("data"), str);
            }
        } else {
            markers = new HashMap<>();
        }
        HashMap<Object, Object> data = markers;
        HashMap defaults = AppConfig.defaults;
        Set keys = data.keySet();
        this.markerTimes = new ArrayList(keys);
        Collections.sort(this.markerTimes, new AnimationMarkerComparator());
    }

    public final void play() {
        if (!getIsPlaying()) {
            // Starting resets the play time, so a stored pause time is applied afterward and then
            // cleared.
            this.animator.start();
            if (this.pausedAt != -1) {
                this.animator.setCurrentPlayTime(this.pausedAt);
                this.pausedAt = -1;
            }
            ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PLAYED')", null);
        }
    }

    public final void pause() {
        this.pausedAt = this.animator.getCurrentPlayTime();
        // Cancelling raises onAnimationCancel, so the end callback that follows does not send
        // OBJECT_END.
        this.animator.cancel();
        ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PAUSED')", null);
    }

    public final void finish() {
        stopPlayback(false);
    }

    public final void stopPlayback(Boolean bool) {
        this.animator.cancel();
        this.pausedAt = -1;
        this.iteration = 0;
        // Passing true skips OBJECT_STOPED. pausedAt and iteration are reset either way, so the
        // next play starts from the beginning.
        if (!bool.booleanValue()) {
            ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_STOPED')", null);
        }
    }

    public void setRepeatCount(Number number) {
        this.repeatCount = number.intValue();
        // The animator repeats without limit, and the update listener enforces the count.
        this.animator.setRepeatCount(-1);
    }

    public boolean getIsPlaying() {
        return this.animator.isStarted() && this.animator.isRunning();
    }

    @Override
    public void clear() {
        onDestroy();
        this.pausedAt = -1;
        this.iteration = 0;
        // The animator is cancelled on the main thread.
        Runnable cancelTask = new Runnable() {
            @Override
            public final void run() {
                MarkerAnimationView.this.animator.cancel();
            }
        };
        // Off the main thread, the cancel is queued with post, so it runs after clear returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            cancelTask.run();
        } else {
            post(cancelTask);
        }
    }

    @Override
    public Syncable getSyncable() {
        if (this.syncable == null) {
            this.syncable = new Syncable(this);
        }
        return this.syncable;
    }

    @Override
    public boolean syncPosition(boolean notify, boolean force) {
        // No position is pushed to the syncable.
        return false;
    }
}
