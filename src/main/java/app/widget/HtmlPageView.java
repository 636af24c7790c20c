/*
 * Shows page content in a PDFView held in extractor, choosing the source from the data map when
 * the proxy is created. createChildProxy turns mainUrl into pageUri: an http or https URL becomes
 * a Uri, and anything else becomes a String path built from an asset path. extractContent then
 * runs on the main thread. It loads a String or File through extractor.fromFile, or starts a
 * FileDownloadTask thread for a Uri. onCreate and the first visible layout change trigger
 * extraction, and onDestroy clears that flag and queues RemoveOverlayTask.
 */
package app.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.URLUtil;

import com.dratazo.sdk.core.ui.manager.WorldManager;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import app.util.AssetFiles;
import org.jdeferred.Promise;
import app.reporting.ErrorReporter;
import com.github.barteksc.pdfviewer.PDFView;

public final class HtmlPageView extends SizedView {

    public PDFView extractor = null;
    public Map contentSize = null;
    public boolean lazyLoad = false;
    public Comparable pageUri = null;
    /**
     * Set by the first extraction from onLayoutChanged and cleared in onDestroy.
     */
    private boolean layoutExtracted = false;

    public HtmlPageView(Context context) {
        super(context);
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Off the main thread, the initializer and the extraction runnable are both posted to this
        // view's queue, which runs them in order, so the initializer comes first. extractContent
        // checks extractor only when its runnable executes.
        if (extractor == null && pageUri != null) {
            ImageViewInitializer initializer = new ImageViewInitializer(this);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                initializer.run();
            } else {
                this.post(initializer);
            }
        }

        if (! lazyLoad) {
            extractContent(pageUri);
        }
    }

    @Override
    public final Promise createChildProxy(WorldManager worldManager, String uuid, Map p) {
        super.createChildProxy(worldManager, uuid, p);

        try {
            Object mainUrl = this.data.get("mainUrl");
            if (mainUrl instanceof String) {
                if (URLUtil.isHttpsUrl((String) mainUrl) || URLUtil.isHttpUrl((String) mainUrl)) {
                    this.pageUri = Uri.parse((String) mainUrl);
                } else {
                    // A missing htmlResource or a non-map value throws, and the catch below leaves
                    // pageUri null.
                    Map<String, Object> htmlResource = (Map<String, Object>) this.data.get("htmlResource");

                    Object dataResource = htmlResource.get("data");
                    if (dataResource instanceof String && mainUrl instanceof String) {
                        // For data pages/a-extract/, the path passed to AssetFiles is pages/a.zip,
                        // and /index.html is appended for mainUrl index.html. The result is a
                        // String, so extractContent loads it as a file path instead of downloading
                        // it.
                        this.pageUri = AssetFiles.resolveAssetPath( ((String) dataResource).replace("-extract/", ".zip")) + "/" + mainUrl;
                    }
                }
            }
        } catch (Exception e) {
            this.pageUri = null;
        }

        return null;
    }

    /**
     * Does nothing for a null content or extractor, and for content other than a String, File or
     * Uri.
     */
    public final void extractContent(final Object content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (extractor != null && content != null) {
                    try {
                        if (content instanceof String) {
                            File contentFile = new File((String) content);
                            extractor.fromFile(contentFile).load();
                        } else {
                            if (content instanceof File) {
                                File contentFile = (File) content;
                                extractor.fromFile(contentFile).load();
                            } else if (content instanceof Uri) {
                                String contentUrl = content.toString();
                                // A Uri ending in /docs/a.pdf yields filename a.pdf; one ending in
                                // a slash yields an empty name.
                                String filename = contentUrl.substring(contentUrl.lastIndexOf('/') + 1);
                                final Context context = getContext();
                                final Thread downloadThread = new Thread(new FileDownloadTask(HtmlPageView.this, context, filename, contentUrl));
                                downloadThread.start();
                            }
                        }
                    } catch (Exception e) {
                        Objects.requireNonNull(ErrorReporter.getInstance());
                        Log.e("HtmlPageView", "Failed to load page content", e);
                    }
                }
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            this.post(runnable);
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // With user interaction off, returning false keeps the event from this view and its
        // children.
        if (! getUserInteraction()) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public final void onLayoutChanged() {
        // The first layout change while visible extracts once; later layout changes do not
        // extract or download again.
        if (extractor != null && visible && !layoutExtracted) {
            layoutExtracted = true;
            extractContent(pageUri);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cleared so that, after a destroy, the next visible layout change extracts again.
        layoutExtracted = false;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (extractor != null) {
                    Runnable runnable = new RemoveOverlayTask(HtmlPageView.this);

                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        runnable.run();
                    } else {
                        HtmlPageView.this.post(runnable);
                    }
                }
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            this.post(runnable);
        }
    }

}
