package com.dratazo.sdk.core.ui.manager;

import anim.AnimationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One animateAll call: every entry maps unit ids to their keyframes, and all of them run as one
 * animation under the given id, which also names the unit that receives the 'animate' event.
 */
public final class AnimationBatchRunnable implements Runnable {
    private final PSCV8Manager manager;
    private final ArrayList<Map<String, Object>> animations;
    private final Number duration;
    private final Map<String, Object> options;
    private final String animationId;

    public AnimationBatchRunnable(PSCV8Manager manager, ArrayList<Map<String, Object>> animations, Number duration, Map<String, Object> options, String animationId) {
        this.manager = manager;
        this.animations = animations;
        this.duration = duration;
        this.options = options;
        this.animationId = animationId;
    }

    @Override
    public final void run() {
        Map<String, ArrayList<Map>> keyframes = new HashMap<>();
        for (Map<String, Object> entry : animations) {
            for (Map.Entry<String, Object> unit : entry.entrySet()) {
                ArrayList<Map> frames = keyframes.get(unit.getKey());
                if (frames == null) {
                    frames = new ArrayList<>();
                    keyframes.put(unit.getKey(), frames);
                }
                frames.addAll((ArrayList<Map>) unit.getValue());
            }
        }
        AnimationManager animation = manager.animate(animationId, animationId, keyframes, duration, options);
        if (animation != null) {
            animation.start();
        }
    }
}
