/*
 * Detaches a LottieView's animation view and clears the reference, so CompositionLoadListener
 * later finds null and skips setup. Running it twice does nothing extra because of the null check.
 */
package app.widget;

import com.airbnb.lottie.LottieAnimationView;

public final class ViewRemover implements Runnable {
    public final LottieView host;

    public ViewRemover(LottieView lottieView) {
        this.host = lottieView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LottieView lottieView = this.host;
        LottieAnimationView animationView = lottieView.animationView;
        if (animationView != null) {
            lottieView.removeView(animationView);
            this.host.animationView = null;
        }
    }
}
