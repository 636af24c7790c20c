package components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.widget.TextInputView;
import app.widget.WebWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;


@RunWith(RobolectricTestRunner.class)
public class WebUnitsTest {

    static final String MARKERS = "{'m1':{'ps_type':'marker','data':{'id':'go','name':'go'}}}";

    @Test
    public void htmlModuleLoadsFromTheLocalServerAndExchangesMessages() {
        Units u = new Units();
        WebWidget w = u.create("w", "{'type':'unit','stype':'html','htmlResource':{'data':'pub/mod-extract/'},'properties':{'title':'hi'},'resources':[]}");
        u.set("w", "markers", MARKERS);
        u.show(w, 300, 200);
        ShadowWebView web = shadowOf((WebView) w.webView);
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().matches("http://localhost:\\d+/.*/index\\.html"));
        web.getWebViewClient().onPageFinished(w.webView, web.getLastLoadedUrl());
        u.layout();
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("__ps_language"));
        w.webView.getWebViewBridge();
        ((ui.webview.PandaWebView.JsBridge) w.webView.getWebViewBridge()).send("{\"event\":\"triggerMarker\",\"args\":\"go\"}");
        assertTrue(u.sent("window.core.triggerEvent('w', 'MARKER', ['m1'])"));
        assertTrue(u.sent("window.core.triggerEvent('w', 'OBJECT_"));
    }

    @Test
    public void typedTextReachesTheScript() {
        Units u = new Units();
        TextInputView t = u.create("in", "{'type':'unit','stype':'input','properties':{'placeholder':'Name','textSize':32,'textAlign':'center',"
                + "'textColor':'#000000','debounce':true,'debounceTime':300}}");
        u.set("in", "markers", "{'v':{'ps_type':'marker','data':{'id':'onValidated','name':'v'}}}");
        u.show(t, 300, 60);
        assertEquals("Name", t.inputView.getHint().toString());
        t.inputView.setText("hello");
        u.run(400);
        assertTrue(u.sent("window.core.triggerEvent('in', 'MARKER', ['v', {\"inputValue\":\"hello\"}])"));
        assertEquals("hello", u.getProperty("in", "inputValue"));
        u.call("in", "sendEvent", "clearText");
        assertEquals("", t.inputView.getText().toString());
    }
}
