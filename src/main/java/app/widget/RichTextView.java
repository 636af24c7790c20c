/*
 * Shows rich text described by a source map either as spans in a TextView or as generated HTML in
 * a WebView, choosing the renderer per source. setSource resets the cached content and builds it
 * through buildContent, either at once or on a background task; the build fills text, html,
 * useWebView and hasLines. ensureViews then creates the matching child view on the main thread,
 * and applyContent hands it the content. After layout, the TextView path checks for cut-off text
 * and may grow the view in scaled mode or switch to the WebView, while the WebView path reports
 * its height back through the JavaScript bridge.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import anim.AnimationTarget;
import app.files.FileRequestHandler;
import app.config.AppPaths;
import app.reporting.ErrorReporter;
import app.util.AssetFiles;
import app.util.TypefaceCache;
import androidx.core.widget.TextViewCompat;
import text.spans.FixedLineHeightSpan;
import text.spans.HtmlSpanFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds at most one child of each kind at a time; ensureViews adds the WebView or TextView only
 * while its field is null.
 */
public final class RichTextView extends EffectLayout
{
    /**
     * Created lazily for span rendering; stays invisible until the layout listener has checked its
     * height.
     */
    public AppCompatTextView textView = null;

    /**
     * Created lazily for HTML rendering and registered with this object as the PSCTextView
     * interface, so page script can call receivedFromJavascript.
     */
    public WebView webView = null;

    /**
     * Source map currently shown; setSource compares it by reference, so passing the same map
     * again does nothing.
     */
    public Map source = null;

    /**
     * Full HTML document from buildContent, loaded into the WebView.
     */
    public String html = null;

    /**
     * Spanned text from buildContent for the TextView; stays null when the WebView is chosen.
     */
    public SpannableStringBuilder text = null;

    public String fontStyle = null;

    /**
     * True only after every font file of the current source loaded, so a failed load is retried on
     * the next loadFonts call.
     */
    public Boolean fontsLoaded = false;

    /**
     * Chooses the renderer; set by buildContent and switched to true later if the TextView cuts
     * off text.
     */
    public Boolean useWebView = false;

    /**
     * Whether the source supplies per-line layout; buildContent clears it again when those lines
     * are rendered as HTML.
     */
    public Boolean hasLines = false;

    /**
     * Number of supplied lines, or -1 before line-based spans are built; compared with the
     * TextView's line count after layout.
     */
    public int lastLineCount = -1;

    /**
     * Pending background build, or null; while one is set, later sources are built in the
     * background too.
     */
    private ContentBuildTask buildTask = null;

    public RichTextView(Context context)
    {
        super(context);
        // The layout draws nothing of its own; what shows comes from the child view.
        setWillNotDraw(true);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ensureViews();
    }

    public void ensureViews()
    {
        // Adds the child matching useWebView if it is missing, then pushes the current content
        // into it; the TextView also needs a source, the WebView does not.
        Runnable r = new Runnable() {
            public void run()
            {
                if (useWebView) {
                    if (webView == null) {
                        // In scaled mode the child wraps its content height; otherwise it fills
                        // this layout vertically.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                isScaledMode() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        params.gravity = Gravity.CENTER;
                        webView = new WebView(getContext());
                        // Page scale 100 with a transparent background and no scroll bars lets the
                        // page sit inside the layout as plain content.
                        webView.setInitialScale(100);
                        webView.setBackgroundColor(0);
                        webView.setVerticalScrollBarEnabled(false);
                        webView.setHorizontalScrollBarEnabled(false);
                        webView.setLayerType(WebView.LAYER_TYPE_NONE, null);
                        webView.getSettings().setJavaScriptEnabled(true);
                        // Exposes receivedFromJavascript to page script under the name
                        // HeightReportClient calls.
                        webView.addJavascriptInterface(RichTextView.this, "PSCTextView");
                        addView(webView, params);
                    }
                } else {
                    if (textView == null && source != null) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                isScaledMode() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        params.gravity = Gravity.CENTER;
                        textView = new AppCompatTextView(getContext(), null);
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.LINEAR_TEXT_FLAG);
                        // Pivot at the top-left corner so any scale on the TextView grows right
                        // and down.
                        textView.setPivotX(0);
                        textView.setPivotY(0);
                        // Kept hidden until the layout listener has measured it and either sized
                        // it or switched to the WebView.
                        textView.setVisibility(View.INVISIBLE);

                        // Both setters exist from API level 21 only.
                        if (Build.VERSION.SDK_INT >= 21) {
                            textView.setIncludeFontPadding(false);
                            textView.setElegantTextHeight(true);
                        }

                        addView(textView, params);
                    }
                }

                // Runs even when no child was added; applyContent checks for a usable view itself.
                applyContent();
            }
        };

        // View changes must happen on the main thread, so calls from other threads post the work
        // to this view's queue.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    /**
     * Removes both children; the WebView is also destroyed to free its resources.
     */
    public void releaseViews()
    {
        if (webView != null) {
            Runnable r = new Runnable() {
                public void run()
                {
                    // Checked again because a posted runnable may run after another release
                    // already cleared the field.
                    if (webView != null) {
                        removeView(webView);
                        webView.destroy();
                        webView = null;
                    }
                }
            };

            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                r.run();
            } else {
                post(r);
            }
        }

        if (textView != null) {
            Runnable r = new Runnable() {
                public void run()
                {
                    if (textView != null) {
                        removeView(textView);
                        textView = null;
                    }
                }
            };

            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                r.run();
            } else {
                post(r);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        releaseViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // With interaction off, touches are neither handled nor passed to the children.
        if (!getUserInteraction()) {
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // In WebView mode every touch is intercepted, so the WebView never receives touch input;
        // the TextView still gets them.
        return useWebView;
    }

    @JavascriptInterface
    public void receivedFromJavascript(final int height)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                // The WebView may have been released before the post ran.
                if (webView != null) {
                    applyHeight(webView, height, (FrameLayout.LayoutParams)webView.getLayoutParams());
                    updateViewHeight(RichTextView.this, height);
                }
            }
        });
    }

    /**
     * Resets all derived state for a new source map. The first source, any source with per-line
     * layout, or any arriving while a build is pending is built on a background task; otherwise
     * the build runs on the calling thread and the content is applied at once to the existing
     * children.
     */
    public void setSource(Map source)
    {
        boolean justCreated = this.source == null;

        if (this.source != source) {
            this.source = source;
            text = null;
            html = null;
            fontStyle = null;
            fontsLoaded = false;
            useWebView = false;
            hasLines = false;
            lastLineCount = -1;

            if (source != null) {
                // Local flag, separate from the field of the same name that buildContent sets.
                boolean hasLines = source.get("lines") != null;

                if (!justCreated && !hasLines && buildTask == null) {
                    ArrayList<Object> collection = buildContent(this.source);
                    text = (SpannableStringBuilder)collection.get(0);
                    html = (String)collection.get(1);
                    applyContent();
                } else {
                    // Each new task replaces the reference, so only the latest one clears
                    // buildTask when it completes.
                    buildTask = new ContentBuildTask();
                    buildTask.execute(this.source);
                }
            }
        }
    }

    /**
     * Builds content off the main thread and installs it only if the source it was created for is
     * still current.
     */
    public final class ContentBuildTask extends AsyncTask<Map, Void, ArrayList<Object>>
    {
        /**
         * Captured at construction, which happens right after setSource stored the new source.
         */
        private final Map built = RichTextView.this.source;

        @Override
        public ArrayList<Object> doInBackground(Map... data) {
            return buildContent(data[0]);
        }

        @Override
        public void onPostExecute(ArrayList<Object> collection) {
            // Cleared only if no newer task has taken its place.
            if (buildTask == this) {
                buildTask = null;
            }

            // A newer setSource has replaced the source, so this result is dropped.
            if (built != source) {
                return;
            }

            text = (SpannableStringBuilder)collection.get(0);
            html = (String)collection.get(1);

            // Recreating both children lets the renderer follow the useWebView value chosen during
            // the build.
            releaseViews();
            ensureViews();
        }
    }

    /**
     * Returns a two-element list: spans for the TextView (null when the WebView is chosen) and an
     * HTML string. Also sets useWebView, hasLines and lastLineCount, and through loadFonts and
     * buildFontStyle the font state. The source must hold a constraint map with scaleX, scaleY and
     * width.
     */
    public ArrayList<Object> buildContent(Map source)
    {
        ArrayList<Object> collection = new ArrayList<>();
        SpannableStringBuilder text = null;

        String prepHtml = (String)source.get("html");
        ArrayList<Map<String, Object>> lines = (ArrayList<Map<String, Object>>)source.get("lines");
        String textFlowMarkup = (String)source.get("textflow");
        Number scaleX = (Number)((Map)source.get("constraint")).get("scaleX");
        Number scaleY = (Number)((Map)source.get("constraint")).get("scaleY");
        Number width = (Number)((Map)source.get("constraint")).get("width");

        // Decide between WebView and TextView rendering
        hasLines = lines != null;
        // A data map holding "source" forces the TextView. Otherwise, with lines or one shared
        // line spacing, the WebView is used only for justified text, checked per paragraph on API
        // 26+ in scaled mode; without either, the WebView is used. Example: no lines and spans
        // with lineHeight 120% and 150% give null spacing, so the WebView is chosen.
        useWebView = this.data != null && this.data.containsKey("source") ? false : (hasLines || findLineSpacing(textFlowMarkup) != null ? hasJustifiedText(textFlowMarkup, isScaledMode() && Build.VERSION.SDK_INT >= 26) : true);

        // Line mode: each supplied line becomes one paragraph of spans with its own fixed height
        // and alignment, or an absolutely placed div in HTML.
        if (hasLines) {
            if (!useWebView) {
                loadFonts(source);
                lastLineCount = lines.size();

                int lineIndex = 1;
                String origFlow;
                SpannableStringBuilder segment;
                Float lineHeight;
                Layout.Alignment alignment;
                String applyJustify;
                String whiteSpace;
                FixedLineHeightSpan lineHeightSpan;
                AlignmentSpan.Standard alignSpan;

                for (Map<String, Object> line: lines) {
                    origFlow = (String)line.get("flatContent");
                    applyJustify = (String)line.get("textAlign");
                    // The height is floored to whole pixels, then scaled by scaleX and floored
                    // again: h "23.7" with scaleX 1.5 gives 23, then floor(34.5) = 34.
                    lineHeight = (float)(int)(Math.floor(Float.parseFloat((String)line.get("h"))));
                    lineHeightSpan = new FixedLineHeightSpan((int)Math.floor(scaleX.floatValue() * lineHeight));
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    alignSpan = new AlignmentSpan.Standard(alignment);
                    // Each line keeps its white space unless it is justified; right and center map
                    // to the opposite and center layout alignments, anything else stays normal.
                    whiteSpace = "white-space=\"pre\"";

                    if (applyJustify != null) {
                        if (applyJustify.equalsIgnoreCase("right")) {
                            alignment = Layout.Alignment.ALIGN_OPPOSITE;
                            alignSpan = new AlignmentSpan.Standard(alignment);
                        } else if (applyJustify.equalsIgnoreCase("center")) {
                            alignment = Layout.Alignment.ALIGN_CENTER;
                            alignSpan = new AlignmentSpan.Standard(alignment);
                        } else if (applyJustify.equalsIgnoreCase("justify")) {
                            whiteSpace = "";
                        }
                    }

                    // Every span tag gets the white-space rule and the horizontal scale with three
                    // decimals in English format, e.g. scaleX 0.75 gives scale="0.750".
                    segment = HtmlSpanFactory.parseHtml(
                            origFlow.replace("<span",
                                    "<span " + whiteSpace + " scale=\"" +
                                            String.format(Locale.ENGLISH, "%.3f", scaleX.floatValue()) + "\""
                            )
                    );

                    // Separators go between lines only, so the last line adds no empty paragraph
                    // at the end.
                    if (lineIndex != lines.size()) {
                        segment.append(System.getProperty("line.separator"));
                    }

                    // Both spans cover the whole segment including its separator, so each line
                    // forms a paragraph with its own height and alignment.
                    segment.setSpan(lineHeightSpan, 0, segment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    segment.setSpan(alignSpan, 0, segment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (text != null) {
                        text.append(segment);
                    } else {
                        text = segment;
                    }

                    lineIndex++;
                }
            } else {
                // The outer div starts from a bare style tag; the replacement adds clipping, a
                // top-left scale transform and the width, leaving %f, %f and %d for String.format.
                // Example: scales 0.5 and 0.5 with width 300 yield scaleX(0.500000)
                // scaleY(0.500000) and width: 300.
                String divStyle = "<div style=\" \">".replace("%", "%%").replaceFirst(
                        "<div style=\" ",
                        "<div style=\" overflow: hidden; transform-origin: 0px 0px; transform: scaleX(%f) scaleY(%f); width: %d; height: 100%%; "
                );

                String bodyContent = String.format(
                        Locale.ENGLISH,
                        divStyle,
                        scaleX.doubleValue(),
                        scaleY.doubleValue(),
                        width.intValue()
                );

                for (Map<String, Object> line: lines) {
                    String innerHtml = (String)line.get("content");
                    String align = (String)line.get("textAlign");
                    // The y value is rounded to whole pixels for the absolute top, e.g. "12.5"
                    // becomes 13.
                    int ypos = Math.round(Float.parseFloat((String)line.get("y")));

                    if (align == null) {
                        align = "left";
                    }

                    String justify = "";
                    String whiteSpace = "pre";

                    // Each div holds a single line, which is therefore its own last line;
                    // text-align-last stretches it and nowrap keeps it from wrapping.
                    if (align.equalsIgnoreCase("justify")) {
                        // CSS provides justified text
                        justify = "text-align-last: justify;";
                        whiteSpace = "nowrap";
                    }

                    // Each line is an absolutely placed div at its own top offset, inside the
                    // scaled outer div that is closed after the loop.
                    bodyContent += "<div style=" +
                            "\"text-align: " + align + "; " + justify +
                            " display: block; white-space: " + whiteSpace + "; position: absolute; " +
                            "top: " + ypos + "px; " +
                            "width: " + width + "px;" +
                            "\">" + innerHtml + "</div>";
                }

                bodyContent = bodyContent + "</div>";
                // Wraps everything in a document with a paragraph margin rule, the font faces and
                // a body that ignores pointer events and clips overflow.
                prepHtml = String.format(
                        Locale.ENGLISH,
                        "<html><head><style type=\"text/css\">%s</style>%s</head><body style=\"margin: 0; pointer-events: none; overflow: hidden;\">%s</body></html>",
                        "p { margin: 0px 0px 0.1em 0px; padding: 0; }",
                        buildFontStyle(source),
                        bodyContent
                );

                // Cleared once the lines are part of the HTML, so hasLines stays true only for
                // span-built lines.
                hasLines = false;
            }
        } else {
            // Free-flow markup: spans get the scale attribute, and empty spans get a non-breaking
            // space so they are not empty.
            if (!useWebView) {
                loadFonts(source);
                text = HtmlSpanFactory.parseHtml(textFlowMarkup.replace("<span",
                        "<span scale=\"" + String.format(Locale.ENGLISH, "%.3f", scaleX.floatValue()) + "\"")
                        .replace("></span>", ">&nbsp;</span>"));
            }

            // Percent signs already in the source HTML are doubled so String.format prints them
            // literally; only the first div whose style begins with a space is rewritten. The
            // source must supply this html string.
            String divStyle = prepHtml.replace("%", "%%").replaceFirst(
                    "<div style=\" ",
                    "<div style=\" overflow: hidden; transform-origin: 0px 0px; transform: scaleX(%f) scaleY(%f); width: %d; height: 100%%; "
            );

            String bodyContent = String.format(
                    Locale.ENGLISH,
                    divStyle,
                    scaleX.doubleValue(),
                    scaleY.doubleValue(),
                    width.intValue()
            );

            // After formatting, everything between the first div opening tag and the last </div>
            // on the same line is wrapped in an extra inner div.
            prepHtml = String.format(
                    Locale.ENGLISH,
                    "<html><head><style type=\"text/css\">%s</style>%s</head><body style=\"margin: 0; pointer-events: none; overflow: hidden;\">%s</body></html>",
                    "p { margin: 0px 0px 0.1em 0px; padding: 0; }",
                    buildFontStyle(source),
                    bodyContent
            ).replaceFirst(
                    "(<div[^>]+>)(.*)(<\\/div>)",
                    "$1<div>$2</div>$3"
            );
        }

        // Callers read index 0 as the spans and index 1 as the HTML.
        collection.add(text);
        collection.add(prepHtml);

        return collection;
    }

    /**
     * Returns the lineHeight value shared by every span, counting a span without one as 120%, or
     * null as soon as two spans differ; markup with no matching spans also yields 120%. Example:
     * lineHeight="150%" on all spans gives "150%", while one at 150% and one bare gives null.
     */
    public String findLineSpacing(String textFlowMarkup)
    {
        String lspacing = null;
        // Only span tags with attributes match, since at least one character must follow span
        // before the closing bracket; closing tags are skipped.
        Matcher matchFlow = Pattern.compile("span([^>]+)>").matcher(textFlowMarkup);

        while (matchFlow.find()) {
            String spec = "120%";
            Matcher matchSpan = Pattern.compile("lineHeight=\"([^\"]+)\"").matcher(matchFlow.group(1));

            if (matchSpan.find()) {
                spec = matchSpan.group(1);
            }

            if (lspacing != null && !spec.equals(lspacing)) {
                return null;
            }

            lspacing = spec;
        }

        return lspacing == null ? "120%" : lspacing;
    }

    /**
     * Without paraFlow, true if any attribute value is justify. With paraFlow, each <p occurrence
     * takes the next justify match, and the result is true when a successful match is followed by
     * a failed one. Example: two paragraphs and one justify give true; two paragraphs and two
     * justify give false.
     */
    public Boolean hasJustifiedText(String textFlowMarkup, Boolean paraFlow)
    {
        Pattern pattern = Pattern.compile("=\"justify\"");
        Matcher matchSpan = pattern.matcher(textFlowMarkup);

        if (paraFlow) {
            Pattern pattern2 = Pattern.compile("<p");
            Matcher matchParagraph = pattern2.matcher(textFlowMarkup);
            boolean lastResult = false;

            while (matchParagraph.find()) {
                boolean result = matchSpan.find();

                if (lastResult && !result) {
                    return true;
                }

                lastResult = result;
            }

            return false;
        } else {
            return matchSpan.find();
        }
    }

    public String buildFontStyle(Map source)
    {
        String fontStyle = "";

        if (this.fontStyle == null) {
            getContext().getApplicationContext().getFilesDir().getAbsolutePath();
            ArrayList<Map<String, Object>> fonts = (ArrayList<Map<String, Object>>) source.get("fonts");

            if (fonts != null) {
                fontStyle = "<style type=\"text/css\">";

                for (Map<String, Object> font: fonts) {
                    String fontToken = (String) font.get("_id");

                    for (Map<String, Object> fontInfo: (ArrayList<Map<String, Object>>) font.get("fonts")) {
                        // Each file is served over http on localhost at the handler's port, the
                        // same host and port as the page base URL in applyContent.
                        String filePath = AppPaths.getBasePath() + "/fonts/" + fontToken + '/' + fontInfo.get("filename");
                        String fullPath = "http://localhost:" + FileRequestHandler.port + "/" +
                             AssetFiles.resolveAssetPath(filePath);

                        fontStyle += String.format(
                                Locale.ENGLISH,
                                "@font-face { " +
                                        "font-family: '%s'; font-style: %s; font-weight: %s; " +
                                        "src: url('%s') format('truetype'); }",
                                fontInfo.get("fullName"), fontInfo.get("style"), fontInfo.get("weight"),
                                fullPath
                        );
                    }
                }

                fontStyle += "</style>";
                this.fontStyle = fontStyle;
            }
        } else {
            fontStyle = this.fontStyle;
        }

        return fontStyle;
    }

    /**
     * Only in scaled mode, and only for a non-zero height that differs from the current one, the
     * params get this height and the layout's current width; returns whether they changed.
     */
    public boolean applyHeight(View view, int height, FrameLayout.LayoutParams params)
    {
        if (isScaledMode()) {
            if (height != 0 && params != null && params.height != height) {
                params.width = getCurrentWidth();
                params.height = height;
                view.setLayoutParams(params);
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the height to the RichTextView itself, so the layout follows its child's height.
     */
    public static boolean updateViewHeight(RichTextView view, int height)
    {
        return view.applyHeight(view, height, (FrameLayout.LayoutParams)view.getLayoutParams());
    }

    /**
     * One-shot check after the TextView lays out; it removes itself first, so a relayout caused by
     * the changes here does not run it again. applyContent adds it before each setText.
     */
    public final View.OnLayoutChangeListener layoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            RichTextView.this.post(new Runnable() {
                public void run() {
                    if (textView != null) {
                        textView.removeOnLayoutChangeListener(layoutListener);
                        int lineCount = textView.getLineCount();
                        if (!hasLines && (data == null || !data.containsKey("source"))) {
                            int tvHeight = textView.getHeight();
                            int lineNum = lineCount >= 2 ? lineCount - 2 : 0;
                            Rect lineBounds = new Rect();
                            int lineEnd = textView.getLineBounds(lineNum, lineBounds);

                            // A view shorter than that baseline cuts off text: scaled mode grows
                            // to the baseline and shows the view, otherwise rendering moves to the
                            // WebView. Either way the steps below are skipped.
                            if (tvHeight < lineEnd) {
                                if (isScaledMode()) {
                                    applyHeight(textView, lineEnd, (FrameLayout.LayoutParams)textView.getLayoutParams());
                                    updateViewHeight(RichTextView.this, lineEnd);
                                    textView.setVisibility(View.VISIBLE);
                                } else if (!useWebView) {
                                    useWebView = true;
                                    releaseViews();
                                    ensureViews();
                                }

                                return;
                            }
                        }

                        // If the text wrapped into a different number of lines than were supplied,
                        // wrapping is turned off so each supplied line stays on one line.
                        if (hasLines) {
                            if (lineCount != lastLineCount) {
                                textView.setHorizontallyScrolling(true);
                            }
                        }

                        // Otherwise the layout takes the TextView's height, in scaled mode only,
                        // and the text becomes visible.
                        updateViewHeight(RichTextView.this, textView.getHeight());
                        textView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Creates typefaces from cached font files into the shared TypefaceCache keyed by full name,
     * skipping names already cached. A failed file is logged and leaves fontsLoaded false so the
     * next call tries again; the loop still goes on with the other files.
     */
    public void loadFonts(Map source)
    {
        if (!fontsLoaded) {
            boolean allLoaded = true;
            ArrayList<Map<String, Object>> fonts = (ArrayList<Map<String, Object>>)source.get("fonts");

            if (fonts != null) {
                for (Map<String, Object> font: fonts) {
                    String fontToken = (String)font.get("_id");

                    ArrayList<Map<String, Object>> fontInfos =
                            (ArrayList<Map<String, Object>>)font.get("fonts");
                    for (Map<String, Object> fontInfo : fontInfos) {
                        String fontName = (String)fontInfo.get("fullName");
                        Typeface typeFace = TypefaceCache.typefaces.containsKey(fontName) ?
                                (Typeface)TypefaceCache.typefaces.get(fontName) : null;

                        if (typeFace == null) {
                            fontName = (String)fontInfo.get("fullName");

                            if (!TypefaceCache.typefaces.containsKey(fontName)) {
                                String fileName = (String)fontInfo.get("filename");
                                File destFile = AssetFiles.getCacheFile(AppPaths.getBasePath() + "/fonts/" +
                                        fontToken + "/" + fileName);

                                try {
                                    typeFace = Typeface.createFromFile(destFile);
                                    TypefaceCache.typefaces.put(fontName, typeFace);
                                } catch (Exception e) {
                                    Objects.requireNonNull(ErrorReporter.getInstance());
                                    Log.e("RichTextView", "Failed to load typeface " + fileName, e);
                                    allLoaded = false;
                                }
                            }
                        }
                    }
                }
            }

            fontsLoaded = allLoaded;
        }
    }

    /**
     * Scaled mode means data holds mode as a number whose integer value is 1; a missing or
     * non-numeric mode is unscaled.
     */
    public boolean isScaledMode()
    {
        return this.data != null && this.data.get("mode") instanceof Number &&
                ((Number)this.data.get("mode")).intValue() == 1;
    }

    /**
     * Only the first shadow is used, applied as the TextView's shadow layer rather than drawn on
     * the canvas.
     */
    @Override
    public void drawShadows(Canvas canvas)
    {
        int width = getCurrentWidth() + shadowBounds.width();
        int height = getCurrentHeight() + shadowBounds.height();

        if (width != 0 && height != 0 && shadows.size() > 0) {
            Map<String, Object> shadow = shadows.get(0);
            float dx = ((Number)shadow.get("x")).floatValue();
            float dy = ((Number)shadow.get("y")).floatValue();
            float radius = ((Number)shadow.get("blur")).floatValue();

            // A zero radius would remove the shadow layer, so it becomes a tiny blur that keeps a
            // sharp shadow.
            if (radius == 0) {
                radius = 0.01f;
            }

            if (textView != null) {
                textView.setShadowLayer(radius, dx, dy, colorFromMap(shadow, true));
            }
        }
    }

    @Override
    public void setTransform(Map transformData)
    {
        // Scaled mode enlarges the box by 5 in each dimension, e.g. width 200 becomes 205.0; a
        // copy is changed so the caller's map stays as it was.
        if (isScaledMode()) {
            Map newTransform = new HashMap(transformData);
            newTransform.put("width", ((Number)transformData.get("width")).doubleValue() + 5);
            newTransform.put("height", ((Number)transformData.get("height")).doubleValue() + 5);
            transformData = newTransform;
        }

        super.setTransform(transformData);
    }

    @Override
    public AnimationTarget animateTransform(Map params)
    {
        // Once the layout has a size, the animation uses the current width and height instead of
        // those passed in.
        if ((getCurrentWidth() + getCurrentHeight()) != 0) {
            Map newParams  = new HashMap(params);
            newParams.put("width", getCurrentWidth());
            newParams.put("height", getCurrentHeight());
            params = newParams;
        }

        // Scaled mode animates through a clip rectangle; otherwise the inherited transform
        // animation is used.
        if (isScaledMode()) {
            return buildClipRectAnimation(params);
        } else {
            return super.animateTransform(params);
        }
    }

    @Override
    public AnimationTarget animateOpacity(Number opacity)
    {
        AnimationTarget target = super.animateOpacity(opacity);
        target.active = false;
        return target;
    }

    /**
     * Pushes the built content into the child matching useWebView; does nothing if that content or
     * that child is missing.
     */
    public void applyContent()
    {
        if (useWebView && html != null && webView != null) {
            if (isScaledMode()) {
                // Only scaled mode needs the page height reported back for applyHeight.
                webView.setWebViewClient(new HeightReportClient());
            }

            // Relative URLs in the page resolve against the local file server.
            webView.loadDataWithBaseURL(
                    "http://localhost:" + FileRequestHandler.port + "/",
                    html, "text/html", "UTF-8", null
            );
        } else if (!useWebView && text != null && textView != null) {
            // The listener is added before setText so the layout that follows the new text runs
            // the overflow and height checks.
            textView.addOnLayoutChangeListener(layoutListener);
            textView.setText(text);
            String textFlowMarkup = (String)this.source.get("textflow");

            // Implement justification
            if (isScaledMode() && Build.VERSION.SDK_INT >= 26) {
                // Inter-word justification exists from API 26 only, and is used when any attribute
                // in the markup is justify.
                if (hasJustifiedText(textFlowMarkup, false)) {
                    textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                }
            }

            // Implement line spacing
            String lspacing = findLineSpacing(textFlowMarkup);

            // 120% counts as the default and leaves spacing untouched. Otherwise spacing is reset
            // so getLineHeight reports the plain font height, then scaled relative to 1.2: 150%
            // with a line height of 48 gives 48 × 1.5 / 1.2 = 60, and the first baseline sits at
            // 60 / 1.8 = 33 from the top.
            if (lspacing != null && !lspacing.equals("120%")) {
                textView.setLineSpacing(0, 1.0f);

                float ratio = Float.parseFloat(lspacing.substring(0, lspacing.length() - 1)) / 100;
                int lineHeight = (int)(textView.getLineHeight() * ratio / 1.2f);
                TextViewCompat.setLineHeight(textView, lineHeight);
                textView.setFirstBaselineToTopHeight((int)(textView.getLineHeight() / 1.8f));
            }
        }
    }
}
