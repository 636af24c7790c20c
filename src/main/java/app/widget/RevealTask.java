/*
 * Makes an EffectLayout visible, first setting its alpha to 0 if it was hidden so it shows up
 * fully transparent.
 */
package app.widget;

public final class RevealTask implements Runnable {
    public final EffectLayout view;

    @Override
    public final void run() {
        if (!this.view.visible) {
            this.view.setAlpha(0.0f);
        }
        this.view.setVisible(true);
    }

    public RevealTask(EffectLayout view) {
        this.view = view;
    }
}
