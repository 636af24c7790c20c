package components;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.publication.PublicationManager;
import app.widget.DraggableNode;
import app.widget.EffectLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import stubs.api.ApiServer;
import ui.model.LoadPriority;

@RunWith(RobolectricTestRunner.class)
public class ListenerUnitsTest {

    static final String DRAG = "{'type':'unit','stype':'dragdrop','lockWhenDropped':false,'ignoreStatesWhenDropped':false,'zIndexBoost':false,'stacks':[]}";

    static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void aDragOntoATargetReachesTheScript() {
        Units u = new Units();
        EffectLayout root = u.create("root", "{'type':'unit','stype':'unit'}");
        u.show(root, 1000, 1000);
        for (String id : new String[]{"d", "t"}) {
            u.create(id, DRAG);
            u.reparent("root", id, 0);
            ((DraggableNode) u.proxyFor(id)).loadWithPriority(LoadPriority.IMMEDIATE);
        }
        u.set("d", "transform", "{'left':0,'top':0,'width':100,'height':100,'rotate':0}");
        u.set("t", "transform", "{'left':400,'top':400,'width':200,'height':200,'rotate':0}");
        u.set("d", "draggable", "1");
        u.call("d", "refreshDropTargetUnits", new java.util.ArrayList<>(java.util.Arrays.asList("t")));
        u.layout();
        DraggableNode d = (DraggableNode) u.proxyFor("d");
        d.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        d.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 500));
        u.run(50);
        d.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 500));
        assertEquals(450f, d.getX(), 1);
        assertTrue(u.sent("window.core.triggerEvent('d', 'OBJECT_DRAG_ENTER', ['t'])"));
        d.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500, 500));
        u.run(300);
        assertTrue(u.sent("window.core.triggerEvent('d', 'OBJECT_DRAG_DROP', ['t'])"));
    }

    @Test
    public void dataProviderRefreshesItsSchemaFromTheServer() throws Exception {
        ApiServer server = new ApiServer();
        server.start(0, new File("stubs/api-data"));
        System.setProperty("psc.api.url", "http://127.0.0.1:" + server.getPort());
        try {
            Units u = new Units();
            u.createProxy("hours-1", Units.json("{'type':'dataProvider','stype':'dataProvider','schema':{'title':'old'},'updatedAt':100}"));
            assertEquals("old", ((Map) PublicationManager.getInstance().getDataMap("hours-1", false).get("base")).get("title"));
            u.call("hours-1", "refresh", false);
            assertTrue(u.waitFor(() -> u.sent("window.core.triggerFunction('hours-1', 'remoteSchemaUpdated', [")));
            Object base = PublicationManager.getInstance().getDataMap("hours-1", false).get("base");
            assertEquals("Opening hours", ((Map) base).get("title"));
        } finally {
            server.stop();
            System.clearProperty("psc.api.url");
        }
    }

    @Test
    public void analyticsListenerLogsViewsAndEvents() {
        Units u = new Units();
        java.util.List<String> seen = new java.util.ArrayList<>();
        analytics2.ChangeTracker.getInstance().handlers.put("test", new app.analytics.Tracker() {
            public void clear() {}
            public void resume() {}
            public void sendEvent(String screen, String category, String action, Map attrs) { seen.add(screen + "/" + category + "/" + action); }
            public void sendScreenView(String screen) { seen.add(screen); }
            public void setReferrerUrl(String url) {}
        });
        try {
            u.createProxy("analyticsListener", Units.json("{'type':'listener','stype':'listener'}"));
            u.call("analyticsListener", "logView", "Home");
            u.call("analyticsListener", "logEvent", "Home", "User Interaction", "tap", Units.json("{}"));
            assertEquals(java.util.Arrays.asList("Home", "Home/User Interaction/tap"), seen);
        } finally {
            analytics2.ChangeTracker.getInstance().handlers.remove("test");
        }
    }
}
