package app.widget;

import android.view.View;

import renderer.FrameRenderer;

/**
 * Runnable that detaches the container's overlay renderer when executed.
 */
public final class RemoveOverlayTask2 implements Runnable {

    /**
     * A reference to the {@link SequenceView container} to remove the overlay from.
     */
    public final SequenceView container;

    /**
     * Creates an instance of {@link Runnable} removing the overlay {@link FrameRenderer} from the specified `container`
     * and cleaning the reference.
     *
     * @param container A reference to the {@link SequenceView container} to remove the overlay from
     */
    public RemoveOverlayTask2(SequenceView container) {
        this.container = container;
    }

    /**
     * Removes the overlay {@link FrameRenderer} from its {@link #container} and clears the reference.
     */
    @Override
    public final void run() {
        // The null check makes a second run a no-op.
        if (this.container.frameRenderer != null) {
            this.container.removeView((View) this.container.frameRenderer);
            // Cleared after removal so later code does not treat the overlay as present.
            this.container.frameRenderer = null;
        }

    }
}
