/*
 * Runnable that creates a PDFView on the host's context, stores it in the host's extractor field,
 * and adds it to the host, sized by contentSize's width and height or match-parent (-1, -1) when
 * contentSize is null.
 */
package app.widget;

import android.widget.FrameLayout;

import com.github.barteksc.pdfviewer.PDFView;

public final class ImageViewInitializer implements Runnable {
    private final HtmlPageView host;

    @Override
    public final void run() {
        host.extractor = new PDFView(host.getContext());

        FrameLayout.LayoutParams layoutParams = host.contentSize != null ? new FrameLayout.LayoutParams(((Number) host.contentSize.get("width")).intValue(), ((Number) host.contentSize.get("height")).intValue()) : new FrameLayout.LayoutParams(-1, -1);
        host.addView(host.extractor, layoutParams);
    }

    public ImageViewInitializer(final HtmlPageView host) {
        super();
        this.host = host;
    }
}
