// Stand-in for Fotoapparat's FocusMode modes (not served): one instance per mode.
package camera;

public abstract class FocusOption {
    public static final class Edof extends FocusOption {
        public static final Edof INSTANCE = new Edof();
    }

    public static final class Auto extends FocusOption {
        public static final Auto INSTANCE = new Auto();
    }

    public static final class Fixed extends FocusOption {
        public static final Fixed INSTANCE = new Fixed();
    }

    public static final class Macro extends FocusOption {
        public static final Macro INSTANCE = new Macro();
    }

    public static final class Infinity extends FocusOption {
        public static final Infinity INSTANCE = new Infinity();
    }

    public static final class ContinuousVideo extends FocusOption {
        public static final ContinuousVideo INSTANCE = new ContinuousVideo();
    }

    public static final class ContinuousPicture extends FocusOption {
        public static final ContinuousPicture INSTANCE = new ContinuousPicture();
    }
}
