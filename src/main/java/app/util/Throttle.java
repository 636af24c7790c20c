package app.util;

import android.os.Handler;
import android.view.animation.AnimationUtils;

public final class Throttle {
    public long delayMs;
    public Handler handler;
    public long minIntervalMs;
    public long lastRunTime;

    public Throttle(final long delayMs) {
        // A Handler created without a Looper binds to the calling thread's looper, so construct a
        // Throttle on a thread that has one. The value -1 means "unset" for both the interval and
        // the burst start time.
        this.handler = new Handler();
        this.minIntervalMs = -1L;
        this.lastRunTime = -1L;
        this.delayMs = delayMs;
    }

    /**
     * Runs the runnable after the delay, restarting the delay on each call; when a minimum interval is set
     * and has elapsed since the first pending call, the runnable runs at once.
     */
    public final void runThrottled(final Runnable runnable) {
        final long interval = this.minIntervalMs;
        if (interval != -1L) {
            final long lastRunTime = this.lastRunTime;
            if (lastRunTime == -1L) {
                this.lastRunTime = AnimationUtils.currentAnimationTimeMillis();
            } else {
                // With delayMs 300 and minIntervalMs 1000, calls every 100 ms would keep pushing
                // the delayed run back forever. Here, the first call at or after 1000 ms runs the
                // runnable at once and starts a new burst.
                final long expired = AnimationUtils.currentAnimationTimeMillis() - lastRunTime >= interval ? 1 : 0;
                if (expired != 0) {
                    this.handler.removeCallbacksAndMessages((Object) null);
                    this.lastRunTime = -1L;
                    runnable.run();
                    return;
                }
            }
        }
        // Passing null drops every pending post on this handler, so only the most recent runnable
        // can still fire.
        this.handler.removeCallbacksAndMessages((Object) null);
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                Throttle.this.lastRunTime = -1L;
                runnable.run();
            }
        }, this.delayMs);
    }
}
