package components;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import app.widget.ChildContainer;
import app.widget.EffectLayout;
import app.widget.OverviewView;
import app.widget.RecyclerContainer;
import app.widget.SnapScrollContainer;
import app.widget.StackPage;
import app.widget.StackPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainersTest {

    static final String BOX = "{'type':'unit','stype':'unit'}";

    static StackPager gallery(Units u, int direction) {
        u.create("c1", BOX);
        u.create("c2", BOX);
        StackPager g = u.create("g", "{'type':'unit','stype':'gallery','direction':" + direction + ",'stacks':['p1','p2'],"
                + "'stacksMapping':{'p1':'s1','p2':'s2'},'stacksFlatChildIds':{'s1':['c1'],'s2':['c2']},'stacksOrder':['m1','m2']}");
        u.show(g, 400, 300);
        u.reparent("p1", "c1", 0);
        u.reparent("p2", "c2", 0);
        u.layout();
        return g;
    }

    @Test
    public void horizontalGalleryShowsItsPagesAndReportsThePageReached() {
        Units u = new Units();
        StackPager g = gallery(u, 0);
        StackPage p1 = (StackPage) u.proxyFor("p1");
        assertTrue(p1.isShown());
        assertEquals(400, p1.getWidth());
        assertSame(p1, ((View) u.proxyFor("c1")).getParent());
        assertTrue(u.sent("window.core.triggerEvent('g', 'MARKER', ['m1'])"));
        g.applySyncValue("states", 100, false);
        u.layout();
        assertTrue(u.sent("window.core.triggerEvent('g', 'MARKER', ['m2'])"));
    }

    @Test
    public void verticalGalleryCreatesItsPages() {
        Units u = new Units();
        StackPager g = gallery(u, 1);
        StackPage p1 = (StackPage) u.proxyFor("p1");
        assertTrue(p1.isShown());
        assertEquals(300, p1.getHeight());
    }

    @Test
    public void horizontalScrollMovesItsContentAndSendsMarkers() {
        Units u = new Units();
        SnapScrollContainer s = u.create("s", "{'type':'unit','stype':'scrollable','scrollFlags':1,'contentSize':[2000,300],'flat_child_ids':['c']}");
        EffectLayout c = u.create("c", BOX);
        u.show(s, 500, 300);
        u.reparent("s", "c", 0);
        u.set("c", "transform", "{'left':1500,'top':0,'width':100,'height':100,'rotate':0}");
        u.set("s", "markers", "{'end':{'data':[750,0]}}");
        u.layout();
        s.horizontalScroll.scrollTo(800, 0);
        u.layout();
        int[] at = new int[2];
        c.getLocationInWindow(at);
        int[] base = new int[2];
        s.getLocationInWindow(base);
        assertEquals(1500 - 800, at[0] - base[0]);
        assertTrue(u.sent("'MARKER', ['end']"));
    }

    @Test
    public void listLaysItsItemsOutOneAfterAnother() {
        Units u = new Units();
        RecyclerContainer l = u.create("l", "{'type':'unit','stype':'list','properties':{'direction':1,'wrap':false,'isScrollBar':false,'margin':{'l':0,'r':0,'t':0,'b':0}}}");
        for (String id : new String[]{"a", "b"}) {
            u.create(id, BOX);
            u.set(id, "transform", "{'left':0,'top':0,'width':200,'height':100,'rotate':0}");
            u.reparent("l", id, 0);
        }
        u.show(l, 400, 600);
        u.call("l", "reload");
        u.layout();
        int[] a = new int[2], b = new int[2];
        ((View) u.proxyFor("a")).getLocationInWindow(a);
        ((View) u.proxyFor("b")).getLocationInWindow(b);
        assertEquals(100, b[1] - a[1]);
        assertTrue(u.sent("'rendererAllocated', ['b']"));
    }

    @Test
    public void collectionTakesTheItemsAddedToIt() {
        Units u = new Units();
        ChildContainer c = u.create("col", "{'type':'unit','stype':'collection','properties':{'direction':1,'wrap':true,'isScrollBar':false,'margin':{'l':0,'r':0,'t':0,'b':0}}}");
        u.create("a", BOX);
        u.reparent("col", "a", 0);
        assertEquals(1, c.children.size());
        u.removeChild("col", "a");
        assertEquals(0, c.children.size());
    }

    @Test
    public void popupOpensTheUnitAskedForOnceItExists() {
        Units u = new Units();
        OverviewView pop = u.create("pop", "{'type':'unit','stype':'popup'}");
        u.call("pop", "open", "later");
        u.createProxy("later", Units.json(BOX));
        assertTrue(((EffectLayout) u.proxyFor("later")).active);
    }
}
