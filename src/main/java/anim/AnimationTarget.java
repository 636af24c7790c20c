/*
 * Pairs a target object and property name with a list of updaters and lists of end and cancel
 * callbacks. update(t) runs every updater and reports whether any of them needs a redraw, which
 * AnimationManager uses to decide what to invalidate.
 */
package anim;

import java.util.ArrayList;

public final class AnimationTarget {
    public Object target = null;
    public String propertyName = null;
    public boolean active = false;
    public ArrayList<Updater> updaters = new ArrayList<>();
    public ArrayList<Runnable> endCallbacks = new ArrayList<>();
    public ArrayList<Runnable> cancelCallbacks = new ArrayList<>();

    /**
     * The base updater never asks for a redraw; subclasses override update.
     */
    public static class Updater {
        public boolean update(float t) {
            return false;
        }
    }

    public AnimationTarget(Object target, String propertyName) {
        this.target = target;
        this.propertyName = propertyName;
    }

    public final boolean update(float t) {
        boolean invalidate = false;

        // There is no early exit, so every updater runs even after one has returned true.
        for (Updater upd : this.updaters) {
            if (upd.update(t)) {
                invalidate = true;
            }
        }

        return invalidate;
    }
}
