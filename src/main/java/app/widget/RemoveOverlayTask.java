package app.widget;

/**
 * A Runnable that removes an HtmlPageView's extractor child and clears the field. It does nothing
 * when no extractor is attached.
 */
public final class RemoveOverlayTask implements Runnable {
    public final HtmlPageView view;

    public RemoveOverlayTask(HtmlPageView webContentView) {
        this.view = webContentView;
    }

    @Override
    public final void run() {
        if (this.view.extractor != null) {
            this.view.removeView(this.view.extractor);
            this.view.extractor = null;
        }
    }
}
