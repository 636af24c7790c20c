/*
 * Opens the "Media" publication in the project player and follows its script through video, audio,
 * vibration, web, PDF and AR units. The script's answers show up as alpha values, started intents
 * or state read from Robolectric shadows, and the Pdfium shadows come from Config. open prepares
 * each test: it sets media durations, clears FileProvider's cache, grants the camera, signs in,
 * opens the player and waits for the units. pageFinished triggers onPageFinished by hand, because
 * Robolectric's WebView loads nothing. It then returns the module's JS bridge, so tests can send
 * messages as the page would.
 */
package components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;
import app.publication2.Pdfium;
import app.publication2.StandIn;
import app.util.AssetFiles;
import app.files.FileRequestHandler;
import app.widget.ArViewer;
import app.widget.AudioView;
import app.widget.CameraPermissionView;
import app.widget.EmptyView;
import app.widget.HtmlPageView;
import app.widget.SearchResultsModule;
import app.widget.VideoWidget;
import app.widget.WebWidget;
import androidx.core.content.FileProvider;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;
import com.dratazo.sdk.core.ui.activity.webview.PSCWebViewActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import ui.webview.PandaWebView;

/**
 * The stand-in's "Media" (folders/media): a video, a full-screen video, an audio and a vibration chained by the script's
 * answers, then the web page the script opens, a PDF page and a camera-gated web module; the web variants: an AR model,
 * search results and an empty Pepper chat; a module page's links, file chooser (a camera photo) and geolocation prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pdfium.class, Pdfium.Page.class})
public class MediaPublicationTest {
    // Assigned in open, so the @After stop can close the player.
    StandIn standIn;
    ActivityController<PSCProjectFolderActivity> player;

    @After
    public void stop() {
        standIn.stop(player);
    }

    ScriptManager open() throws Exception {
        // Robolectric's media player decodes nothing: every source it is handed lasts 6 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        standIn = new StandIn();
        // FileProvider keeps the roots it found in a static cache, while each test has new external directories.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The camera is granted before the player opens, so the camera-gated module loads its
        // page, as the last check of the first test expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        PublicationsActivity list = StandIn.startSignedIn("maker@example.com", "maker-pass");
        player = StandIn.openPlayer(list, "Media", "pub-2007");
        ScriptManager units = player.get().session.scriptManager;
        // Unit "ok" existing is taken as the sign that the script has built the units.
        StandIn.await("units", () -> units.proxyFor("ok") != null);
        return units;
    }

    @Test
    public void eachMediaUnitDoesWhatItsScriptAsks() throws Exception {
        ScriptManager units = open();

        VideoWidget video = (VideoWidget) units.proxyFor("v");
        StandIn.await("the video plays", () -> video.videoView != null && video.videoView.isPlaying());
        // The video plays from the cached copy of the publication's asset, not from a packaged
        // file.
        assertEquals(AssetFiles.getCacheFile("fold-3008/media/clip.mp4").getPath(), video.getSource());
        assertEquals("its floating controls", video, video.controls.container.getParent());
        // At 1500 ms the script both pauses and seeks, so both are checked together.
        StandIn.await("at its first marker the script pauses it and seeks", () -> !video.videoView.isPlaying() && video.videoView.getCurrentPosition() == 1500);
        // The media play key on the floating controls resumes playback at once, with no wait
        // needed.
        video.controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue("played from its controls", video.videoView.isPlaying());
        StandIn.await("at its second marker (2.5 s) the script pauses it", () -> !video.videoView.isPlaying());
        // The pause at the second marker must not come before 2500 ms.
        assertTrue("not before 2.5 s: " + video.videoView.getCurrentPosition(), video.videoView.getCurrentPosition() >= 2500);

        Intent full = StandIn.nextStarted("the full-screen video the script opens");
        assertEquals(video.getSource(), full.getStringExtra("EXTRA_VideoViewActivityUrl"));
        ActivityController<PSCVideoViewActivity> fullScreen = Robolectric.buildActivity(PSCVideoViewActivity.class, full).setup();
        // The VideoView is the first child of the first child of the content view.
        VideoView fullView = (VideoView) ((ViewGroup) ((ViewGroup) fullScreen.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(video.getSource(), shadowOf(fullView).getVideoURIString());
        assertTrue(fullView.isPlaying());

        AudioView audio = (AudioView) units.proxyFor("a");
        StandIn.await("opened, the script plays the audio", () -> audio.mediaPlayer != null && audio.mediaPlayer.isPlaying());
        // The volume is compared within 0.01, since the shadow holds a float that need not equal
        // 0.2 exactly.
        StandIn.await("at its marker the script pauses it, seeks and lowers its volume",
                () -> !audio.mediaPlayer.isPlaying() && audio.mediaPlayer.getCurrentPosition() == 2000 && Math.abs(shadowOf(audio.mediaPlayer).getLeftVolume() - 0.2f) < 0.01f);

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        StandIn.await("the volume animation's end answered: vibrates and closes the full-screen video",
                () -> shadowOf(vibrator).getPattern() != null && fullScreen.get().isFinishing());
        // In a vibration pattern, values alternate off and on: no delay, 200 ms on, 100 off, 200
        // on.
        assertArrayEquals(new long[]{0, 200, 100, 200}, shadowOf(vibrator).getPattern());
        fullScreen.pause().stop().destroy();
        // The full-screen activity is torn down by hand, and its cancelled result is handed to the
        // player, whose script answers by setting ok's alpha to 0.5.
        shadowOf(player.get()).receiveResult(full, Activity.RESULT_CANCELED, null);
        StandIn.await("closed, answered", () -> ((View) units.proxyFor("ok")).getAlpha() == 0.5f);
        Intent web = StandIn.nextStarted("the page the script opens");
        // The page is opened through a content URI from the app's FileProvider, not through a file
        // path.
        assertTrue(web.toString(), web.getStringExtra(PSCWebViewActivity.EXTRA_URL).startsWith("content://com.beingenious.pandaviewer.fileprovider/"));
        WebView page = Robolectric.buildActivity(PSCWebViewActivity.class, web).setup().get().webView;
        assertEquals(web.getStringExtra(PSCWebViewActivity.EXTRA_URL), shadowOf(page).getLastLoadedUrl());

        HtmlPageView pdf = (HtmlPageView) units.proxyFor("pdf");
        // The PDF is read from the directory that doc.zip was extracted into.
        assertEquals(AssetFiles.getCacheFile("fold-3008/extracts/doc.zip").getPath() + "/doc.pdf", pdf.pageUri);
        android.graphics.Bitmap pdfPage = ((BitmapDrawable) ((ImageView) ((ViewGroup) pdf.extractor.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
        // The rendered page is twice as wide as it is tall, matching a 200 x 100 box.
        assertEquals("the page's 200 x 100 MediaBox", pdfPage.getWidth() / 2, pdfPage.getHeight());

        WebView qr = (WebView) ((CameraPermissionView) units.proxyFor("qr")).webView;
        StandIn.await("with the camera granted, the reader's page loads", () -> shadowOf(qr).getLastLoadedUrl() != null);
    }

    @Test
    public void webVariantsAnswerTheirPages() throws Exception {
        ScriptManager units = open();
        assertTrue(units.proxyFor("pep") instanceof EmptyView);

        ArViewer ar = (ArViewer) units.proxyFor("ar");
        PandaWebView.JsBridge arPage = pageFinished(ar);
        assertEquals(AssetFiles.getCacheFile("fold-3008/extracts/scene.zip").getPath() + "/scene.glb", ar.scenePath);
        // This marker message makes the script call activateAR.
        arPage.send("{\"event\":\"triggerMarker\",\"args\":\"view\"}");
        Intent[] sceneViewer = {null};
        StandIn.await("the script's activateAR opens the Scene Viewer", () -> {
            // Other starts are skipped until one targets the package com.google.ar.core. The loop
            // ends when one is found or the queue is empty.
            for (Intent next; sceneViewer[0] == null && (next = shadowOf(player.get()).getNextStartedActivity()) != null; ) {
                sceneViewer[0] = "com.google.ar.core".equals(next.getPackage()) ? next : null;
            }
            return sceneViewer[0] != null;
        });
        // The scene is handed over as a file parameter pointing at FileRequestHandler's local port
        // and the scene path.
        assertEquals("http://localhost:" + FileRequestHandler.port + "/" + ar.scenePath, sceneViewer[0].getData().getQueryParameter("file"));
        // With checkActivities on, a start that no installed activity resolves fails, so the
        // second activateAR takes the error path that sets alpha 0.4.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        arPage.send("{\"event\":\"triggerMarker\",\"args\":\"view\"}");
        StandIn.await("no Scene Viewer installed: the arError marker answered", () -> ar.getAlpha() == 0.4f);

        SearchResultsModule search = (SearchResultsModule) units.proxyFor("s");
        // The message carries one result set, and the script's setUpdatedSchema answers it with
        // alpha 0.6.
        pageFinished(search).send("{\"event\":\"newSearchResults\",\"args\":[{\"results\":[\"a\"]}]}");
        StandIn.await("the results reach the script's setUpdatedSchema", () -> search.getAlpha() == 0.6f);
    }

    @Test
    public void modulePageOpensLinksTakesAPhotoAndLocates() throws Exception {
        ScriptManager units = open();
        PSCProjectFolderActivity activity = player.get();
        WebWidget qr = (WebWidget) units.proxyFor("qr");
        PandaWebView.JsBridge page = pageFinished(qr);
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the script's own starts so far
        page.send("{\"event\":\"__ps_openUrl\",\"args\":[\"https://example.com/a\"]}");
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getStringExtra(PSCWebViewActivity.EXTRA_URL));
        // Web links load inside the module, while the tel link is overridden and sent to the
        // dialer.
        assertFalse("web links load in the module", qr.webView.getWebViewClient().shouldOverrideUrlLoading(qr.webView, "https://example.com/b"));
        assertTrue(qr.webView.getWebViewClient().shouldOverrideUrlLoading(qr.webView, "tel:123"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:123", dial.getAction() + " " + dial.getData());

        WebChromeClient chrome = shadowOf(qr.webView).getWebChromeClient();
        Uri[][] picked = {null};
        // Returning true means the chooser is handled. The camera capture is then started for a
        // result, which the test awaits.
        assertTrue(chrome.onShowFileChooser(qr.webView, uris -> picked[0] = uris, null));
        StandIn.await("the camera is asked for a photo", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The result carries no data: the chosen file is the one the camera wrote, passed back as
        // cameraImagePath.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse(qr.webView.cameraImagePath)}, picked[0]);
        // The output the camera was given must be the FileProvider URI of the very file returned
        // to the page.
        assertEquals("the page gets the file the camera wrote", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                FileProvider.getUriForFile(activity, "com.beingenious.pandaviewer.fileprovider", new java.io.File(picked[0][0].getPath())));

        List<String> located = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("http://here", (origin, allow, retain) -> located.add(origin + " " + allow));
        // The first prompt, made without the location permission, requests it with code 1.
        // Granting it answers the pending prompt; 0 is PERMISSION_GRANTED.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission now held, the second prompt is answered at once, without a new
        // request.
        chrome.onGeolocationPermissionsShowPrompt("http://there", (origin, allow, retain) -> located.add(origin + " " + allow));
        assertEquals(List.of("http://here true", "http://there true"), located);
    }

    static PandaWebView.JsBridge pageFinished(WebWidget module) throws InterruptedException {
        // The module's page counts as loaded once its WebView has a last loaded URL. Robolectric
        // fires no page events, so onPageFinished is then called by hand with that URL.
        StandIn.await("module loaded", () -> module.webView != null && shadowOf((WebView) module.webView).getLastLoadedUrl() != null);
        module.webView.getWebViewClient().onPageFinished(module.webView, shadowOf((WebView) module.webView).getLastLoadedUrl());
        return (PandaWebView.JsBridge) module.webView.getWebViewBridge();
    }
}
