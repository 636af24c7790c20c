/*
 * Applies one frame seek on the UI side. It moves the drawn progress to the target frame unless
 * the view is missing or frozen, fires markers between the previous and target frame, then stores
 * and syncs the frame.
 */
package app.widget;

public final class AnimationStep implements Runnable {
    public final SeekTask seekTask;

    @Override
    public final void run() {
        if (this.seekTask.view.animationView != null && (this.seekTask.view.progressFrozen != true)) {
            this.seekTask.view.animationView.setProgress(((float)this.seekTask.frame) / this.seekTask.view.frameCount);
        }
        this.seekTask.view.fireMarkers((long)this.seekTask.frame, (long)this.seekTask.previousFrame, this.seekTask.notifySync);
        this.seekTask.view.currentFrame = this.seekTask.frame;
        this.seekTask.view.syncPosition(this.seekTask.notifySync, false);
    }

    public AnimationStep(final SeekTask seekTask) {
        super();
        this.seekTask = seekTask;
    }
}
