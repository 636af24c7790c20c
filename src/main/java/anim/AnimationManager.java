package anim;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.view.View;

import app.widget.EffectLayout;

import java.util.HashMap;
import java.util.HashSet;

import s0.c_2;
import s0.d_2;
import s0.e_2;

public final class AnimationManager {
    public Boolean enabled = false;
    public HashSet<AnimationTarget> animations = new HashSet<>();
    public HashMap<String, AnimationTarget> animationsByKey = new HashMap<>();
    public HashSet<Object> activeTargets = new HashSet<>();
    public ValueAnimator valueAnimator = null;
    public d_2 springAnimation = null;
    public SpringUpdater springListener = new SpringUpdater();
    public AnimatorUpdater valueListener = new AnimatorUpdater();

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

    private final class SpringUpdater implements s0.b_2.d_2 {
        @Override
        public final void a(float value) {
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

    public final void addAnimation(AnimationTarget animation) {
        synchronized (this) {
            animations.add(animation);
            if (animation.target instanceof EffectLayout) {
                String key = keyFor(animation);
                animationsByKey.put(key, animation);
            }
        }
    }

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

    public final String keyFor(AnimationTarget animation) {
        if (animation.target instanceof EffectLayout) {
            return ((EffectLayout) animation.target).getProxyId() + animation.propertyName;
        } else {
            return null;
        }
    }

    public final d_2 getSpringAnimation() {
        if (springAnimation == null) {
            e_2 springForce = new e_2();
            springAnimation = new d_2(new c_2());
            springAnimation.a = 0.0F;
            springAnimation.b = 0.0F;
            springAnimation.c = true;
            springAnimation.k = springForce;
            s0.b_2.d_2 listener = springListener;
            if (springAnimation.e) {
                throw new UnsupportedOperationException("Error: Update listeners must be added beforethe animation.");
            }
            if (!springAnimation.j.contains(listener)) {
                springAnimation.j.add(listener);
            }
        }

        return springAnimation;
    }

    public final ValueAnimator getValueAnimator() {
        if (valueAnimator == null) {
            valueAnimator = ValueAnimator.ofFloat(0, 1.0F);
            valueAnimator.addUpdateListener(valueListener);
        }

        return valueAnimator;
    }

    public final void start() {
        if (springAnimation != null) {
            d_2 spring = getSpringAnimation();
            e_2 springForce = spring.k;
            if (springForce == null) {
                throw new UnsupportedOperationException("Incomplete SpringAnimation: Either final position or a spring force needs to be set.");
            }
            double finalPosition = (float) springForce.i;
            if (finalPosition > Float.MAX_VALUE) {
                throw new UnsupportedOperationException("Final position of the spring cannot be greater than the max value.");
            }
            if (finalPosition < spring.f) {
                throw new UnsupportedOperationException("Final position of the spring cannot be less than the min value.");
            }
            springForce.d = Math.abs((double) (spring.h * 0.75F));
            springForce.e = springForce.d * 62.5;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new AndroidRuntimeException("Animations may only be started on the main thread");
            }
            boolean running = spring.e;
            if (!running) {
                spring.e = true;
                if (!spring.c) {
                    spring.b = spring.d.val$j.a;
                }
                float startValue = spring.b;
                if (startValue > Float.MAX_VALUE || startValue < spring.f) {
                    throw new IllegalArgumentException("Starting value need to be in between min value and max value");
                }
                // Register with the frame handler, posting the first frame callback if it was idle
                s0.a_2 handler = s0.a_2.a();
                if (handler.b.size() == 0) {
                    if (handler.d == null) {
                        handler.d = new s0.a_2.d_2(handler.c);
                    }
                    s0.a_2.d_2 provider = handler.d;
                    provider.b.postFrameCallback(provider.c);
                }
                if (!handler.b.contains(spring)) {
                    handler.b.add(spring);
                }
            }
        } else {
            getValueAnimator().start();
        }
    }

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

        for (Object activeTarget : activeTargets) {
            if (activeTarget instanceof EffectLayout) {
                ((EffectLayout) activeTarget).updateLayerType();
            }
        }
    }

    public final synchronized void endAll() {
        for (AnimationTarget animation : animations) {
            for (Runnable callback : animation.endCallbacks) {
                callback.run();
            }
        }

        refreshActiveTargets();
    }
}
