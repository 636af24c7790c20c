/*
 * Receives the result of a Lottie composition load. When both the composition and the owner's
 * animation view exist, it installs the composition, records the frame span, and applies the
 * speed, loop count and autoplay flag from the options map. It then runs the callback in every
 * case.
 */
package app.widget;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;

import java.util.Map;

public final class CompositionLoadListener implements LottieListener<LottieComposition> {
    public final LottieView owner;
    public final Object data;
    public final Runnable callback;

    public CompositionLoadListener(LottieView lottieView, Object obj, Runnable runnable) {
        this.owner = lottieView;
        this.data = obj;
        this.callback = runnable;
    }

    @Override
    public final void onResult(LottieComposition composition) {
        if (composition != null && this.owner.animationView != null) {
            this.owner.animationView.setComposition(composition);
            // Stores the frame count as end minus start, truncated to an int. For example, start 0
            // and end 120.5 gives 120.
            owner.frameCount = (int)(composition.getEndFrame() - composition.getStartFrame());

            // data must be a Map holding numeric "speed" and "loop" values and a Boolean
            // "autoPlay". If any of these keys is missing, the unboxing throws
            // NullPointerException.
            this.owner.setSpeed(((Number) ((Map) this.data).get("speed")).floatValue());
            this.owner.setRepeatCount(((Number) ((Map) this.data).get("loop")).intValue());
            if ((Boolean) ((Map) this.data).get("autoPlay")) {
                this.owner.play();
            }
        }
        // Runs even when the composition is null or the animation view was removed, so the caller
        // is told that loading ended either way.
        this.callback.run();
    }
}
