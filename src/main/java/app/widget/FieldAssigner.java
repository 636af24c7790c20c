/*
 * Runnable that, when run, replaces the view's shadows with the given list, so the assignment can
 * be queued to run later.
 */
package app.widget;

import java.util.ArrayList;

public final class FieldAssigner implements Runnable {
    public final EffectLayout view;
    public final ArrayList values;

    public FieldAssigner(EffectLayout view, ArrayList values) {
        this.view = view;
        this.values = values;
    }

    @Override
    public final void run() {
        this.view.shadows = this.values;
    }
}
