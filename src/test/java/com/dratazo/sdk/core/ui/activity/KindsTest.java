package com.dratazo.sdk.core.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import app.publication2.StandIn;
import app.util.AssetFiles;
import app.widget.EffectLayout;
import app.widget.LottieView;
import app.widget.RichTextView;
import app.widget.SnapScrollContainer;
import app.widget.TextInputView;
import app.widget.WebWidget;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** The stand-in's "Author Draft" (folders/kinds) puts one unit of each component kind in its world. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KindsTest {
    StandIn standIn;
    /**
     * Kept in a field so stop can destroy it even when the test fails.
     */
    ActivityController<PSCProjectFolderActivity> player;

    @After
    public void stop() {
        standIn.stop(player);
    }

    @Test
    public void eachKindShowsAndItsEventsReachTheScript() throws Exception {
        standIn = new StandIn();
        PublicationsActivity list = StandIn.startSignedIn("author@example.com", "author-pass");
        player = StandIn.openPlayer(list, "Author Draft", "pub-2002");
        ScriptManager units = player.get().session.scriptManager;
        // Units are looked up only once "in" exists.
        StandIn.await("units", () -> units.proxyFor("in") != null);

        EffectLayout box = (EffectLayout) units.proxyFor("box");
        // The box must both show and be laid out 100 px wide.
        StandIn.await("box shown", () -> box.isShown() && box.getWidth() == 100);
        assertEquals(box, ((View) units.proxyFor("inner")).getParent());
        // 0.5 on the box comes from its animation, 0.3 on the inner unit from the script's answer.
        StandIn.await("animated, and the script's answer", () -> box.getAlpha() == 0.5f && ((View) units.proxyFor("inner")).getAlpha() == 0.3f);

        SnapScrollContainer scroll = (SnapScrollContainer) units.proxyFor("s");
        // Scrolling 350 px in must reach the marker whose answer sets the far unit's alpha to 0.4.
        scroll.horizontalScroll.scrollTo(350, 0);
        StandIn.await("scroll marker answered", () -> ((View) units.proxyFor("far")).getAlpha() == 0.4f);

        // The pixel at (50, 50) of the drawn unit must be pure blue.
        assertEquals(Color.BLUE, PlayerTest.draw((View) units.proxyFor("sh")).getPixel(50, 50));
        StandIn.await("timer marker answered", () -> ((View) units.proxyFor("sh")).getAlpha() == 0.6f);

        RichTextView text = (RichTextView) units.proxyFor("t");
        StandIn.await("rich text", () -> text.textView != null && text.textView.getText().toString().contains("Hello kinds"));

        LottieView lottie = (LottieView) units.proxyFor("lo");
        StandIn.await("lottie loaded", () -> lottie.animationView != null && lottie.animationView.getComposition() != null);

        WebWidget web = (WebWidget) units.proxyFor("w");
        StandIn.await("module loaded", () -> web.webView != null && shadowOf((WebView) web.webView).getLastLoadedUrl() != null);
        ShadowWebView page = shadowOf((WebView) web.webView);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().endsWith(AssetFiles.getCacheFile("fold-3003/extracts/page.zip").getPath() + "/index.html"));
        // Robolectric loads no page, so the page-finished callback is called by hand with the
        // recorded URL.
        page.getWebViewClient().onPageFinished(web.webView, page.getLastLoadedUrl());
        ((ui.webview.PandaWebView.JsBridge) web.webView.getWebViewBridge()).send("{\"event\":\"triggerMarker\",\"args\":\"go\"}");
        // The message the module sends through the bridge must reach the script, whose reply is
        // evaluated as JavaScript in the page.
        StandIn.await("the script's message to the module", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("{\"from\":\"script\"}"));
        StandIn.await("the Lottie the script plays reports back", () -> lottie.getAlpha() == 0.7f);

        TextInputView input = (TextInputView) units.proxyFor("in");
        assertEquals("Name", input.inputView.getHint().toString());
        // Setting the text stands in for typing; the script must write the greeting back into the
        // rich text.
        input.inputView.setText("Ada");
        StandIn.await("typed text back from the script", () -> text.textView != null && text.textView.getText().toString().contains("Hi Ada"));
    }
}
