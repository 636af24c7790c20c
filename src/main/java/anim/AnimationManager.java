/*
 * Drives a set of AnimationTarget entries from one shared timing source. The source is either a
 * lazily built spring running from 0 toward 10000 or a ValueAnimator from 0 to 1. On each frame an
 * update listener turns progress into a fraction t and calls invalidateViews, which feeds t to
 * every entry and redraws each distinct View whose entry reported a change. start uses the spring
 * only if getSpringAnimation created it earlier, and otherwise the value animator. cancelAll and
 * endAll run each entry's cancel or end callbacks; endAll then rebuilds activeTargets, and
 * cancelAll calls updateLayerType on the activeTargets from the last rebuild.
 */
package anim;

import android.animation.ValueAnimator;
import android.view.View;

import app.widget.EffectLayout;

import java.util.HashMap;
import java.util.HashSet;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public final class AnimationManager {
    public Boolean enabled = false;
    public HashSet<AnimationTarget> animations = new HashSet<>();
    public HashMap<String, AnimationTarget> animationsByKey = new HashMap<>();
    public HashSet<Object> activeTargets = new HashSet<>();
    public ValueAnimator valueAnimator = null;
    public SpringAnimation springAnimation = null;
    public SpringUpdater springListener = new SpringUpdater();
    public AnimatorUpdater valueListener = new AnimatorUpdater();

    /**
     * Targets go into a set first, so a target shared by several entries is invalidated only once
     * per frame. Targets that are not Views are still updated but never invalidated. The manager
     * lock here is the same one that addAnimation, cancelAll and endAll hold.
     */
    public static void invalidateViews(AnimationManager manager, float t) {
        synchronized (manager) {
            HashSet<Object> toInvalidate = new HashSet<>();

            for (AnimationTarget animation : manager.animations) {
                if (animation.update(t)) {
                    toInvalidate.add(animation.target);
                }
            }

            for (Object invalidateObj : toInvalidate) {
                if (invalidateObj instanceof View) {
                    ((View) invalidateObj).invalidate();
                }
            }
        }
    }

    private final class SpringUpdater implements DynamicAnimation.OnAnimationUpdateListener {
        @Override
        public final void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
            // The spring runs on a 0..10000 scale
            invalidateViews(AnimationManager.this, value / 10000.0F);
        }
    }

    private final class AnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public final void onAnimationUpdate(ValueAnimator animationValueAnimator) {
            invalidateViews(AnimationManager.this, animationValueAnimator.getAnimatedFraction());
        }
    }

    /**
     * Only EffectLayout targets get a key. A later entry with the same key replaces the earlier
     * one in animationsByKey, but both stay in animations.
     */
    public final void addAnimation(AnimationTarget animation) {
        synchronized (this) {
            animations.add(animation);
            if (animation.target instanceof EffectLayout) {
                String key = keyFor(animation);
                animationsByKey.put(key, animation);
            }
        }
    }

    /**
     * Duplicate targets collapse in the candidate set. enableHardwareLayer is called on each
     * active EffectLayout candidate, and only those returning true are kept. This method takes no
     * lock itself; endAll calls it while holding the manager lock.
     */
    public final void refreshActiveTargets() {
        HashSet<Object> candidates = new HashSet<>();

        for (AnimationTarget animation : animations) {
            if (animation.active) {
                candidates.add(animation.target);
            }
        }

        activeTargets.clear();

        for (Object candidate : candidates) {
            if (candidate instanceof EffectLayout && ((EffectLayout) candidate).enableHardwareLayer()) {
                activeTargets.add(candidate);
            }
        }
    }

    /**
     * The key is the proxy id followed directly by the property name, so proxy id 12 and property
     * "alpha" give "12alpha". Any other target gives null.
     */
    public final String keyFor(AnimationTarget animation) {
        if (animation.target instanceof EffectLayout) {
            return ((EffectLayout) animation.target).getProxyId() + animation.propertyName;
        } else {
            return null;
        }
    }

    /**
     * The spring goes from 0 toward a final position of 10000, and the listener divides by 10000,
     * so t runs from 0 toward 1. SpringForce's default damping is bouncy, so t can briefly pass 1.
     */
    public final SpringAnimation getSpringAnimation() {
        if (springAnimation == null) {
            springAnimation = new SpringAnimation(new FloatValueHolder());
            springAnimation.setStartValue(0.0F);
            springAnimation.setSpring(new SpringForce(10000.0F));
            springAnimation.addUpdateListener(springListener);
        }

        return springAnimation;
    }

    /**
     * Built once and reused, with the update listener attached only when it is created.
     */
    public final ValueAnimator getValueAnimator() {
        if (valueAnimator == null) {
            valueAnimator = ValueAnimator.ofFloat(0, 1.0F);
            valueAnimator.addUpdateListener(valueListener);
        }

        return valueAnimator;
    }

    /**
     * The spring is chosen only if getSpringAnimation has already built it; nothing here creates
     * one.
     */
    public final void start() {
        if (springAnimation != null) {
            springAnimation.start();
        } else {
            getValueAnimator().start();
        }
    }

    /**
     * Cancel callbacks run before the animators stop. ValueAnimator.removeAllListeners clears
     * lifecycle listeners but not update listeners, so valueListener stays attached for a later
     * start.
     */
    public final synchronized void cancelAll() {
        for (AnimationTarget animation : animations) {
            for (Runnable callback : animation.cancelCallbacks) {
                callback.run();
            }
        }

        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator.removeAllListeners();
        }

        if (springAnimation != null) {
            springAnimation.cancel();
        }

        // This uses activeTargets as last rebuilt by refreshActiveTargets; cancelAll does not
        // rebuild it.
        for (Object activeTarget : activeTargets) {
            if (activeTarget instanceof EffectLayout) {
                ((EffectLayout) activeTarget).updateLayerType();
            }
        }
    }

    /**
     * End callbacks run first, so any changes they make to an entry's active flag are seen by the
     * refresh.
     */
    public final synchronized void endAll() {
        for (AnimationTarget animation : animations) {
            for (Runnable callback : animation.endCallbacks) {
                callback.run();
            }
        }

        refreshActiveTargets();
    }
}
