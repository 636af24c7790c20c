/*
 * Draws units built through Units and checks their pixels, their rendering fallback and the
 * scripts they send back. Each test makes a fresh Units, sets properties as JSON written with
 * single quotes, shows the unit on the stage, then draws it or runs the main looper forward.
 */
package components;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.widget.RichTextView;
import app.widget.ShapeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {

    /**
     * A transform with no rotation that puts the unit at the origin, 100 by 100.
     */
    static final String T100 = "{'left':0,'top':0,'width':100,'height':100,'rotate':0}";

    @Test
    public void shapeFillsAndStrokesItsEllipse() {
        Units u = new Units();
        ShapeView s = u.create("sh", "{'type':'primitive','stype':'ellipse'}");
        u.set("sh", "transform", T100);
        u.set("sh", "background", "{'solid':{'rgba':{'red':0,'green':0,'blue':255,'alpha':1}}}");
        u.set("sh", "border", "{'solid':{'weight':10,'rgba':{'red':255,'green':0,'blue':0,'alpha':1}}}");
        u.show(s, 100, 100);
        Bitmap b = u.draw();
        // The centre is blue fill, (50, 3) falls in the 10-pixel red border at the top of the
        // ellipse, and the corner (2, 2) lies outside the ellipse and stays transparent.
        assertEquals(Color.BLUE, b.getPixel(50, 50));
        assertEquals(Color.RED, b.getPixel(50, 3));
        assertEquals(0, Color.alpha(b.getPixel(2, 2)));
        // The border animates to 20 pixels of green over 0.2; 300 ms of frames carries it past its
        // end, so (50, 15), fill before, is now border, and an 'animate' event was sent.
        u.animate("k", "sh", AnimationTest.frames("sh", "[{'property':'border','value':{'solid':{'weight':20,'rgba':{'red':0,'green':255,'blue':0,'alpha':1}}}}]"), 0.2, null).start();
        u.run(300);
        assertEquals(Color.GREEN, u.draw().getPixel(50, 15));
        assertTrue(u.sent("window.core.triggerEvent('sh', 'animate')"));
    }

    @Test
    public void justifiedTextFallsBackToAWebPage() {
        Units u = new Units();
        RichTextView t = u.create("j", "{'type':'unit','stype':'Text'}");
        u.set("j", "transform", "{'left':0,'top':0,'width':300,'height':100,'rotate':0}");
        u.set("j", "source", "{'textflow':'<p textAlign=\\\"justify\\\"><span>Hello world</span></p>',"
                + "'html':'<div style=\\\" \\\"><p>Hello world</p></div>','constraint':{'scaleX':1,'scaleY':1,'width':300},'fonts':[]}");
        u.show(t, 300, 100);
        // A justified textflow is shown by a web view loaded with the html, and no text view is
        // made.
        assertTrue(u.waitFor(() -> t.webView != null && org.robolectric.Shadows.shadowOf(t.webView).getLastLoadDataWithBaseURL() != null));
        assertTrue(org.robolectric.Shadows.shadowOf(t.webView).getLastLoadDataWithBaseURL().data.contains("Hello world"));
        assertNull(t.textView);
    }

    @Test
    public void timerPlaysAndReportsItsMarkersAndItsEnd() {
        Units u = new Units();
        u.create("tm", "{'type':'unit','stype':'timer'}");
        u.set("tm", "duration", "1");
        u.set("tm", "markers", "{'half':{'data':0.5}}");
        u.show((android.view.View) u.proxyFor("tm"), 10, 10);
        u.call("tm", "play");
        // 1200 ms runs past the one-unit duration, so both the marker at 0.5 and the end event
        // were sent.
        u.run(1200);
        assertTrue(u.sent("window.core.triggerEvent('tm', 'MARKER', ['half'])"));
        assertTrue(u.sent("window.core.triggerEvent('tm', 'OBJECT_END')"));
    }
}
