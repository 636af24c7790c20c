/*
 * Checks that an AnimationManager tween moves a unit built with the Units helper to its end values
 * and that the page's script is told when it ends.
 */
package components;

import static org.junit.Assert.*;

import anim.AnimationManager;
import app.widget.EffectLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    /**
     * Units.json parses an object, so the keyframe array is wrapped as the value of "f" and taken
     * back out, then keyed by the unit's id.
     */
    static Map<String, ArrayList<Map>> frames(String unit, String json) {
        Map<String, ArrayList<Map>> k = new HashMap<>();
        k.put(unit, (ArrayList<Map>) Units.json("{'f':" + json + "}").get("f"));
        return k;
    }

    @Test
    public void tweenReachesItsEndValuesAndTellsTheScript() {
        Units u = new Units();
        EffectLayout box = u.create("box", "{'type':'unit','stype':'unit'}");
        u.show(box, 100, 100);
        u.set("box", "transform", "{'left':0,'top':0,'width':100,'height':100,'rotate':0}");
        u.set("box", "background", "{'solid':{'rgba':{'red':0,'green':0,'blue':255,'alpha':1}}}");
        AnimationManager m = u.animate("k1", "box", frames("box",
                "[{'property':'opacity','value':0.25},{'property':'transform','value':{'left':40,'top':30,'width':100,'height':100,'rotate':90}}]"),
                0.3, Units.json("{'bezier':[0.25,0.1,0.25,1]}"));
        m.start();
        // Idles 400 ms of looper time, more than the 0.3 duration read as seconds, so the end
        // values and the end event are in place.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0.25f, box.getAlpha(), 0.01);
        // 40 is the end transform's left value, and 90 below is its rotate value.
        assertEquals(40f, box.getX(), 0.5);
        assertEquals(90f, box.getRotation(), 0.5);
        assertTrue(u.sent("window.core.triggerEvent('box', 'animate')"));
    }
}
