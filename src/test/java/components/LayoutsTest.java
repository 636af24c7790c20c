/*
 * Opens the "Layouts" publication in the project player after a signed-in start through StandIn,
 * then drives its units with touches, scrolls, pager moves and a fling. Results are checked in two
 * ways: pixels of views drawn into bitmaps, and the alpha a unit has been set to, which the wait
 * labels treat as the script's answer to an event. Each such step waits through StandIn.await
 * until the unit reaches that exact alpha. The NATIVE graphics mode makes drawing produce real
 * pixels to read.
 */
package components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.publication2.StandIn;
import app.widget.ChildContainer;
import app.widget.EffectLayout;
import app.widget.ShapeCropView;
import app.widget.SnapScrollContainer;
import app.widget.StackPager;
import app.widget.StackView;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The stand-in's "Layouts" (folders/layouts): gestures, backgrounds, stacks, galleries, scrolls, lists, worlds, springs, images, sequences, shadows, snapping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutsTest {
    StandIn standIn;
    ActivityController<PSCProjectFolderActivity> player;
    ScriptManager units;

    @After
    public void stop() {
        standIn.stop(player);
    }

    /**
     * proxyFor returns an Object. Each unit used here is a View, and it is null until the script
     * has created it.
     */
    View unit(String id) {
        return (View) units.proxyFor(id);
    }

    void alpha(String what, String id, float alpha) throws InterruptedException {
        // The comparison is exact, so the expected value must be the same float the unit was set
        // to.
        StandIn.await(what, () -> unit(id) != null && unit(id).getAlpha() == alpha);
    }

    static Bitmap draw(View view) {
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero size for a
        // view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View view, long at, int action, float x, float y) {
        // downTime and eventTime are both at, and metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0));
    }

    @Test
    public void eachLayoutShowsAndItsEventsReachTheScript() throws Exception {
        standIn = new StandIn();
        PublicationsActivity list = StandIn.startSignedIn("maker@example.com", "maker-pass");
        player = StandIn.openPlayer(list, "Layouts", "pub-2006");
        units = player.get().session.scriptManager;
        // The bitmaps below need g laid out with a real width, not just created.
        StandIn.await("units", () -> unit("sq") != null && unit("g").isShown() && unit("g").getWidth() > 0);

        EffectLayout g = (EffectLayout) unit("g");
        int w = g.getWidth();
        Bitmap linear = draw(g);
        assertEquals(0, Color.alpha(linear.getPixel(1, 1)));
        // w is used for both axes, so these checks assume g is as tall as it is wide. (w/2, 3)
        // lies near the top middle and must be red; (w/2, w-4) lies near the bottom and must be
        // blue.
        assertTrue(Color.red(linear.getPixel(w / 2, 3)) > 200 && Color.blue(linear.getPixel(w / 2, w - 4)) > 200);
        Bitmap radial = draw(unit("r"));
        // The radial gradient is strongly red at the centre and weak near the bottom edge, and its
        // corner at (w-2, w-2) is transparent.
        assertTrue(Color.red(radial.getPixel(w / 2, w / 2)) > 240 && Color.red(radial.getPixel(w / 2, w - 4)) < 100);
        assertEquals(0, Color.alpha(radial.getPixel(w - 2, w - 2)));

        long t = SystemClock.uptimeMillis();
        touch(g, t, MotionEvent.ACTION_DOWN, 20, 20);
        touch(g, t + 50, MotionEvent.ACTION_UP, 20, 20);
        alpha("tap answered", "g", 0.9f);
        t = SystemClock.uptimeMillis();
        // The two taps are 90 ms apart, inside the double-tap timeout, so they make one double
        // tap, answered with 0.8.
        touch(g, t, MotionEvent.ACTION_DOWN, 20, 20);
        touch(g, t + 30, MotionEvent.ACTION_UP, 20, 20);
        touch(g, t + 90, MotionEvent.ACTION_DOWN, 20, 20);
        touch(g, t + 120, MotionEvent.ACTION_UP, 20, 20);
        alpha("double tap answered", "g", 0.8f);
        View r = unit("r");
        t = SystemClock.uptimeMillis();
        // A touch-down is answered on its own, before the finger lifts.
        touch(r, t, MotionEvent.ACTION_DOWN, 60, 40);
        alpha("touch down answered", "r", 0.9f);
        touch(r, t + 40, MotionEvent.ACTION_UP, 60, 40);
        alpha("touch up answered", "r", 0.8f);
        t = SystemClock.uptimeMillis() + 400; // past the double tap timeout
        for (int i = 0; i < 5; i++) {
            // Five events 10 ms apart share downTime t: a down at x 90, three moves and an up at x
            // 30. x drops by 15 each step, giving a 60 px leftward swipe in 40 ms.
            r.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 90 - 15 * i, 40, 0));
        }
        alpha("swipe answered", "r", 0.7f);

        StandIn.await("the linked stack follows", () -> "t2".equals(((StackView) unit("ls")).currentStack));
        alpha("the linked stack's layer answered", "ls", 0.5f);

        StackPager gh = (StackPager) unit("gh");
        // In a gallery each page holds its content: c1 sits in page p1 and is shown before any
        // paging.
        assertSame(unit("p1"), unit("c1").getParent());
        assertTrue(unit("c1").isShown());
        // Moving to page 1 brings in the page holding c2, whose answer is then awaited.
        gh.horizontalPager.setCurrentItem(1);
        alpha("horizontal gallery page answered", "c2", 0.6f);
        StackPager gv = (StackPager) unit("gv");
        // The vertical pages must fill the pager's height before the move, so that page 1 is laid
        // out when it is selected.
        StandIn.await("vertical gallery pages", () -> unit("d1") != null && unit("d1").isShown() && unit("d1").getHeight() == gv.getHeight());
        gv.verticalPager.setCurrentItem(1, false);
        alpha("vertical gallery page answered", "d2", 0.6f);

        ((SnapScrollContainer) unit("sv")).verticalScroll.scrollTo(0, 350);
        alpha("vertical scroll marker answered", "vf", 0.4f);
        SnapScrollContainer hv = (SnapScrollContainer) unit("hv");
        // This scroll moves on both axes before hf's answer is awaited.
        hv.verticalScroll.scrollTo(0, 300);
        hv.horizontalScroll.scrollTo(350, 0);
        alpha("both-ways scroll marker answered", "hf", 0.4f);

        alpha("list item allocated, answered", "b", 0.5f);
        // The list items sit edge to edge: b lies exactly one of a's heights below a.
        int[] a = new int[2], b = new int[2];
        unit("a").getLocationInWindow(a);
        unit("b").getLocationInWindow(b);
        assertEquals(unit("a").getHeight(), b[1] - a[1]);
        int[] e = new int[2], f = new int[2], h = new int[2];
        unit("e").getLocationInWindow(e);
        unit("f").getLocationInWindow(f);
        unit("h").getLocationInWindow(h);
        // In the grid, f is one width to the right of e, and h is one height below e.
        assertEquals(unit("e").getWidth(), f[0] - e[0]);
        assertEquals(unit("e").getHeight(), h[1] - e[1]);

        ChildContainer col = (ChildContainer) unit("col");
        // The collection's item must be both dropped from its children and detached from any
        // parent.
        StandIn.await("collection item shown, then removed by the script", () -> col.children.isEmpty() && unit("it").getParent() == null);

        assertTrue(((EffectLayout) unit("later")).active);
        StandIn.await("world children", () -> unit("gwc").isShown() && unit("twc").isShown());

        alpha("spring end answered", "sp", 0.2f);
        alpha("tween end answered", "tn", 0.3f);
        assertEquals(Color.GREEN, draw(unit("tn")).getPixel(5, 5));

        ShapeCropView img = (ShapeCropView) unit("img");
        // The image loads asynchronously, so its drawable is awaited before the pixel check.
        StandIn.await("image loaded", () -> img.imageView != null && img.imageView.getDrawable() != null);
        assertEquals(Color.RED, draw(img).getPixel(img.getWidth() / 2, img.getHeight() / 2));

        alpha("sequence marker answered", "sq", 0.5f);
        assertEquals(Color.BLUE, draw(unit("sq")).getPixel(unit("sq").getWidth() / 2, unit("sq").getHeight() / 2));

        // The shadow (6 up and left) shows in the unit's margin, behind its content.
        int[] at = new int[2];
        unit("sh").getLocationInWindow(at);
        // The whole window is drawn so that sh's margin is included. From sh's top-left, offset 6
        // reads the shadow, 25 the content and 2 the uncovered margin.
        Bitmap screen = draw(player.get().getWindow().getDecorView());
        assertEquals(Color.RED, screen.getPixel(at[0] + 6, at[1] + 25));
        assertEquals(Color.GREEN, screen.getPixel(at[0] + 25, at[1] + 25));
        assertTrue(screen.getPixel(at[0] + 2, at[1] + 25) != Color.RED);

        SnapScrollContainer ss = (SnapScrollContainer) unit("ss");
        // The fling starts at 3000 px/s. It must come to rest on the marker at scroll 100, which
        // sf answers.
        ss.verticalScroll.fling(3000);
        alpha("the fling snapped to its marker, answered", "sf", 0.4f);
        assertEquals(100, ss.verticalScroll.getScrollY());

        // The world (360x640) overflows the 320x470 window, so these are read from the world's own bitmap. img is clipped
        // to a diamond path, im3 to a rounded rect; im2's crop (scaled 2x from statesInfo) shows the left (red) half of
        // halves.png in an ellipse with a green border, and a tap answers with an animated crop to the right (blue) half;
        // ps fills an SVG triangle.
        View world = (View) img.getParent();
        ShapeCropView im2 = (ShapeCropView) unit("im2");
        StandIn.await("second image loaded", () -> im2.imageView != null && im2.imageView.getDrawable() != null);
        View ps = unit("ps");
        Bitmap all = draw(world);
        // s is img's width and is also used as im2's size. bg is sampled 2 px past im2's right
        // edge and serves as the world's background colour in the clip checks.
        int s = img.getWidth(), x = (int) im2.getX(), y = (int) im2.getY(), bg = all.getPixel(x + s + 2, y + 2);
        // img's corner lies outside the diamond clip, so it shows the background.
        assertEquals(bg, all.getPixel((int) img.getX() + 2, (int) img.getY() + 2));
        assertEquals(Color.RED, all.getPixel((int) img.getX() + s / 2, (int) img.getY() + s / 2));
        assertEquals(Color.RED, all.getPixel(x + s / 2, y + s / 2));
        // One pixel below im2's top, at its middle, falls on the ellipse's green border. Its
        // corner at (2, 2) lies outside the ellipse.
        assertEquals(Color.GREEN, all.getPixel(x + s / 2, y + 1));
        assertEquals(bg, all.getPixel(x + 2, y + 2));
        // A point near the triangle's top-left is filled blue, and (40, 40) lies outside the
        // triangle.
        assertEquals(Color.BLUE, all.getPixel((int) ps.getX() + 10, (int) ps.getY() + 10));
        assertEquals(bg, all.getPixel((int) ps.getX() + 40, (int) ps.getY() + 40));
        View im3 = unit("im3");
        // The rounded image draws its red pixel only some time after the view exists, so this is
        // awaited before the world is drawn again.
        StandIn.await("rounded image drawn", () -> draw(im3).getPixel(20, 20) == Color.RED);
        all = draw(world);
        assertEquals(bg, all.getPixel((int) im3.getX() + 1, (int) im3.getY() + 1));
        assertEquals(Color.RED, all.getPixel((int) im3.getX() + 4, (int) im3.getY() + 10));
        t = SystemClock.uptimeMillis();
        // The tap lands on im2's centre. The centre pixel then turns from red to blue once the
        // crop has moved to the other half.
        touch(im2, t, MotionEvent.ACTION_DOWN, s / 2, s / 2);
        touch(im2, t + 50, MotionEvent.ACTION_UP, s / 2, s / 2);
        StandIn.await("the crop animated to the other half", () -> draw(world).getPixel(x + s / 2, y + s / 2) == Color.BLUE);
    }
}
