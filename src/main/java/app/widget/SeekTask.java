/*
 * Runnable carrying one frame seek. Running it calls loadAnimation with an AnimationStep for this
 * seek as the callback to run when loading ends or is not needed.
 */
package app.widget;

public final class SeekTask implements Runnable {
    public final LottieView view;

    public final int frame;

    public final int previousFrame;

    public final boolean notifySync;

    @Override
    public final void run() {
        LottieView.loadAnimation(this.view, new AnimationStep(this));
    }

    public SeekTask(final LottieView view, int frame, int previousFrame, boolean notifySync) {
        super();
        this.view = view;
        this.frame = frame;
        this.previousFrame = previousFrame;
        this.notifySync = notifySync;
    }
}
