// Stand-in for Fotoapparat's Flash modes (not served): one instance per mode.
package camera;

/**
 * Unlike the library's Kotlin objects, these constructors are public, so more instances can exist.
 */
public abstract class FlashOption {
    public static final class Off extends FlashOption {
        public static final Off INSTANCE = new Off();
    }

    public static final class On extends FlashOption {
        public static final On INSTANCE = new On();
    }

    public static final class Auto extends FlashOption {
        public static final Auto INSTANCE = new Auto();
    }

    public static final class Torch extends FlashOption {
        public static final Torch INSTANCE = new Torch();
    }

    public static final class RedEye extends FlashOption {
        public static final RedEye INSTANCE = new RedEye();
    }
}
