/*
 * Hides an EffectLayout and then sets its alpha to the stored value. Both steps go through
 * Threads.runOnUiThread, so run() can be called from any thread.
 */
package app.widget;

import app.util.Threads;

public final class FadeOutRunnable implements Runnable {
    public final EffectLayout layer;
    public final float alpha;

    public FadeOutRunnable(EffectLayout layerView, float alpha) {
        this.layer = layerView;
        this.alpha = alpha;
    }

    @Override
    public final void run() {
        Threads.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                FadeOutRunnable.this.layer.setVisible(false);
                FadeOutRunnable.this.layer.setAlpha(FadeOutRunnable.this.alpha);
            }
        });
    }
}
