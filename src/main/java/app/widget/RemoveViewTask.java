package app.widget;

/**
 * A Runnable that removes the imageView child from a ShapeCropView and then sets that field to
 * null.
 */
public final class RemoveViewTask implements Runnable {
    public final ShapeCropView view;

    public RemoveViewTask(ShapeCropView shapeCropView) {
        this.view = shapeCropView;
    }

    @Override
    public final void run() {
        this.view.removeView(this.view.imageView);
        this.view.imageView = null;
    }
}
