package app.camera2;

/**
 * Closed set of lens positions, each a single INSTANCE. Equality is Object identity, so compare
 * against the INSTANCE fields.
 */
public abstract class LensPosition {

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
        public static final LensPositionExternal INSTANCE = new LensPositionExternal();

        @Override
        public String toString() {
            return "LensPosition.External";
        }
    }
}
