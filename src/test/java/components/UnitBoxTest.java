/*
 * Checks that children reparented into a container unit are ordered by z index rather than by
 * insertion: inserted as a(1), c(5), b(3), they end up as a, b, c.
 */
package components;

import static org.junit.Assert.*;

import app.widget.EffectLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitBoxTest {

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
