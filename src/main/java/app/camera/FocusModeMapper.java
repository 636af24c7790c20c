/*
 * Maps a focus-mode string to the matching FocusOption singleton as a one-argument Kotlin
 * function, reached through the shared INSTANCE; only the seven listed strings, spelled exactly as
 * shown, produce an option.
 */
package app.camera;

import camera.FocusOption;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FocusModeMapper extends Lambda implements Function1 {
    public static final FocusModeMapper INSTANCE = new FocusModeMapper();

    @Override
    public final Object invoke(Object input) {
        String value = (String)input;
        // A null input fails here, before the switch is reached.
        Intrinsics.checkNotNullParameter(value, "it");
        switch(value) {
            case "edof":
                return FocusOption.Edof.INSTANCE;
            case "auto":
                return FocusOption.Auto.INSTANCE;
            case "fixed":
                return FocusOption.Fixed.INSTANCE;
            case "macro":
                return FocusOption.Macro.INSTANCE;
            case "infinity":
                return FocusOption.Infinity.INSTANCE;
            case "continuous-video":
                return FocusOption.ContinuousVideo.INSTANCE;
            case "continuous-picture":
                return FocusOption.ContinuousPicture.INSTANCE;
            default:
                // Unknown strings give null, so a caller sees a missing option instead of an
                // exception.
                return null;
        }
    }

    public FocusModeMapper() {
        super(1);
    }
}
