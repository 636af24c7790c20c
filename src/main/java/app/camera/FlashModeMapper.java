/*
 * Maps a flash-mode string to its FlashOption singleton as a one-argument Kotlin function, used
 * through the shared INSTANCE; matching is exact and case-sensitive, and an unknown string gives
 * null rather than an exception.
 */
package app.camera;

import camera.FlashOption;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FlashModeMapper extends Lambda implements Function1 {
    public static final FlashModeMapper INSTANCE = new FlashModeMapper();

    @Override
    public final Object invoke(Object input) {
        String value = (String)input;
        Intrinsics.checkNotNullParameter(value, "it");
        switch(value) {
            case "off":
                return FlashOption.Off.INSTANCE;
            case "on":
                return FlashOption.On.INSTANCE;
            case "auto":
                return FlashOption.Auto.INSTANCE;
            case "torch":
                return FlashOption.Torch.INSTANCE;
            case "red-eye":
                return FlashOption.RedEye.INSTANCE;
            default:
                // Any other string, including "Off" or "redeye", ends here.
                return null;
        }
    }

    public FlashModeMapper() {
        super(1);
    }
}
