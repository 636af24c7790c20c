package components;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.widget.EffectLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitBoxTest {

    @Test
    public void boxShowsItsRoundedBackgroundAtItsTransformAndSendsTaps() {
        Units u = new Units();
        EffectLayout root = u.create("root", "{'type':'unit','stype':'unit'}");
        EffectLayout box = u.create("box", "{'type':'unit','stype':'unit'}");
        u.show(root, 1000, 1000);
        u.reparent("root", "box", 0);
        u.set("box", "transform", "{'left':100,'top':200,'width':300,'height':150,'rotate':0}");
        u.set("box", "background", "{'solid':{'rgba':{'red':255,'green':0,'blue':0,'alpha':1}}}");
        u.set("box", "cornerRadius", "40");
        box.onEvent("tap", () -> u.scripts.add("tap box"));

        Bitmap b = u.draw();
        assertEquals(300, box.getWidth());
        assertEquals(Color.RED, b.getPixel(250, 275));
        assertEquals(0, Color.alpha(b.getPixel(50, 50)));
        assertEquals(0, Color.alpha(b.getPixel(102, 202)));

        u.set("box", "opacity", "0.5");
        assertEquals(0.5f, box.getAlpha(), 0.001);
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        assertTrue(u.sent("tap box"));
    }

    @Test
    public void linearGradientRunsFromItsFirstStopToItsLast() {
        Units u = new Units();
        EffectLayout box = u.create("g", "{'type':'unit','stype':'unit'}");
        u.show(box, 100, 100);
        u.set("g", "transform", "{'left':0,'top':0,'width':100,'height':100,'rotate':0}");
        u.set("g", "background", "{'linear':{'angle':90,'entries':[{'rgba':{'red':255,'green':0,'blue':0,'alpha':1},'ratio':0},"
                + "{'rgba':{'red':0,'green':0,'blue':255,'alpha':1},'ratio':1}]}}");
        Bitmap b = u.draw();
        int top = b.getPixel(50, 2), bottom = b.getPixel(50, 97);
        assertTrue(Color.red(top) > 240 && Color.blue(top) < 15);
        assertTrue(Color.blue(bottom) > 240 && Color.red(bottom) < 15);
    }

    @Test
    public void childrenAreStackedByTheirZIndex() {
        Units u = new Units();
        EffectLayout root = u.create("root", "{'type':'unit','stype':'unit'}");
        String[] ids = {"a", "c", "b"};
        int[] z = {1, 5, 3};
        for (int i = 0; i < 3; i++) {
            u.create(ids[i], "{'type':'unit','stype':'unit'}");
            u.reparent("root", ids[i], z[i]);
        }
        assertSame(u.proxyFor("a"), root.getChildAt(0));
        assertSame(u.proxyFor("b"), root.getChildAt(1));
        assertSame(u.proxyFor("c"), root.getChildAt(2));
    }
}
