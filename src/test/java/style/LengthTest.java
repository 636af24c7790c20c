/*
 * Checks that Length.parse accepts px, %, em and ps with their unit codes, and returns null for a
 * non-numeric value or the pt suffix.
 */
package style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LengthTest {
    @Test
    public void parsesEachUnitAndRefusesTheRest() {
        assertEquals("12PX", Length.parse("12px").toString());
        Length percent = Length.parse("12.6%");
        // The test demands 0.13, not 0.126, so a percent is expected as a fraction rounded to two
        // decimals.
        assertEquals(0.13f, percent.getFloatValue(), 1e-6);
        assertEquals(3, percent.unit);
        assertEquals(2, Length.parse("1.5em").unit);
        assertEquals(4, Length.parse("2ps").unit);
        assertNull(Length.parse("abcpx"));
        assertNull(Length.parse("12pt"));
    }
}
