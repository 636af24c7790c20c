/*
 * Closed set of lens positions, each a singleton subclass. There are two selector functions, one
 * for the back lens and one for the front lens. Each takes the positions a device offers and
 * returns the wanted one, or null when it is not offered.
 */
package app.camera2;

import java.util.Collection;

import kotlin.jvm.functions.Function1;

public abstract class LensPosition {

    /**
     * Selects the back lens among the available ones, or none.
     */
    public static Function1<Collection<LensPosition>, LensPosition> back() {
        // contains falls back to identity equality because no subclass overrides equals, so this
        // finds only LensPositionBack.INSTANCE. An empty collection yields null.
        return positions -> positions.contains(LensPositionBack.INSTANCE) ? LensPositionBack.INSTANCE : null;
    }

    public static Function1<Collection<LensPosition>, LensPosition> front() {
        // Same rule as back(): the front singleton if present, otherwise null.
        return positions -> positions.contains(LensPositionFront.INSTANCE) ? LensPositionFront.INSTANCE : null;
    }

    public static final class LensPositionBack extends LensPosition {
        public static final LensPositionBack INSTANCE = new LensPositionBack();

        @Override
        public String toString() {
            return "LensPosition.Back";
        }
    }

    public static final class LensPositionFront extends LensPosition {
        public static final LensPositionFront INSTANCE = new LensPositionFront();

        @Override
        public String toString() {
            return "LensPosition.Front";
        }
    }

    public static final class LensPositionExternal extends LensPosition {
        /**
         * External has no selector here; it is used only as a value.
         */
        public static final LensPositionExternal INSTANCE = new LensPositionExternal();

        @Override
        public String toString() {
            return "LensPosition.External";
        }
    }
}
