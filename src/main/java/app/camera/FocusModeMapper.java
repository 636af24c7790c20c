package app.camera;

import camera.FocusOption;

import function.LensSelector;

import lambda.FunctionLambda;

import t2.c_2;

/**
 * Maps a focus mode name to its FocusOption singleton.
 */
public final class FocusModeMapper extends FunctionLambda implements LensSelector {
    public static final FocusModeMapper INSTANCE = new FocusModeMapper();

    @Override
    public final Object apply(Object input) {
        String value = (String)input;
        c_2.m(value, "it");
        // Matching is exact and case-sensitive, with hyphenated names. Any other string, e.g.
        // "continuous_video" or "Macro", yields null.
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
                return null;
        }
    }

    public FocusModeMapper() {
        super(1);
    }
}
