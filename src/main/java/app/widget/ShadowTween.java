/*
 * Animates a view's shadows from one list of shadow maps to another and writes the blended values
 * into a shared list each frame. AnimationTarget calls update with a progress value; each entry in
 * currentShadows is filled by interpolating the from and to entries at the same index. The view is
 * then redrawn with those shadows, and the frame values are optionally pinned.
 */
package app.widget;

import anim.AnimationTarget;
import java.util.ArrayList;
import java.util.Map;

public final class ShadowTween extends AnimationTarget.Updater {
    public final EffectLayout view;
    /**
     * Changed in place every frame. Its size drives the loop, so from or to entries past its end
     * are ignored.
     */
    public final ArrayList currentShadows;
    public final ArrayList fromShadows;
    public final ArrayList toShadows;
    /**
     * When true, every frame reapplies the fixed position and clip size below.
     */
    public final boolean applyFrame;
    public final float targetX;
    public final float targetY;
    public final float clipWidth;
    public final float clipHeight;

    @Override
    public final boolean update(float value) {
        for (int index = 0; index < this.currentShadows.size(); index++) {
            Map<String, Object> shadow = null;
            if (this.fromShadows != null && index < this.fromShadows.size()) {
                shadow = (Map) this.fromShadows.get(index);
            }
            Map<String, Object> shadowUpdate = null;
            if (this.toShadows != null && index < this.toShadows.size()) {
                shadowUpdate = (Map) this.toShadows.get(index);
            }
            Map<String, Object> entry = (Map) this.currentShadows.get(index);
            int shadowX = 0;
            int shadowY = 0;
            int shadowBlur = 0;
            int shadowColor = 0;
            Double alpha = Double.valueOf(1.0d);
            int shadowSpread = 0;
            if (shadow != null) {
                // Source and target numbers are read with intValue, so fractional offsets, blur
                // and spread lose their fraction before blending.
                shadowX = ((Number) shadow.get("x")).intValue();
            }
            if (shadow != null) {
                shadowY = ((Number) shadow.get("y")).intValue();
            }
            if (shadow != null) {
                shadowBlur = ((Number) shadow.get("blur")).intValue();
            }
            if (shadow != null) {
                shadowColor = ((Number) shadow.get("color")).intValue();
            }
            if (shadow != null) {
                alpha = Double.valueOf(((Number) shadow.get("alpha")).doubleValue());
            }
            if (shadow != null) {
                shadowSpread = ((Number) shadow.get("spread")).intValue();
            }
            int targetShadowX = 0;
            int targetShadowY = 0;
            int targetBlur = 0;
            int targetColor = 0;
            Double targetAlpha = Double.valueOf(1.0d);
            int targetSpread = 0;
            if (shadowUpdate != null) {
                targetShadowX = ((Number) shadowUpdate.get("x")).intValue();
            }
            if (shadowUpdate != null) {
                targetShadowY = ((Number) shadowUpdate.get("y")).intValue();
            }
            if (shadowUpdate != null) {
                targetBlur = ((Number) shadowUpdate.get("blur")).intValue();
            }
            if (shadowUpdate != null) {
                targetColor = ((Number) shadowUpdate.get("color")).intValue();
            }
            if (shadowUpdate != null) {
                targetAlpha = Double.valueOf(((Number) shadowUpdate.get("alpha")).doubleValue());
            }
            if (shadowUpdate != null) {
                targetSpread = ((Number) shadowUpdate.get("spread")).intValue();
            }
            // Linear blend: x going from 4 to 10 at value 0.5 gives 4 + 0.5*6 = 7, stored as a
            // Float.
            entry.put("x", Float.valueOf(shadowX + (value * (targetShadowX - shadowX))));
            entry.put("y", Float.valueOf(shadowY + (value * (targetShadowY - shadowY))));
            entry.put("blur", Float.valueOf(shadowBlur + (value * (targetBlur - shadowBlur))));
            // Color is blended by the view's ARGB evaluator instead of linearly, so each channel
            // moves separately.
            entry.put("color", this.view.argbEvaluator.evaluate(value, Integer.valueOf(shadowColor), Integer.valueOf(targetColor)));
            entry.put("alpha", Double.valueOf(alpha.doubleValue() + (value * (targetAlpha.doubleValue() - alpha.doubleValue()))));
            entry.put("spread", Float.valueOf(shadowSpread + (value * (targetSpread - shadowSpread))));
        }
        // The updated list is applied, and the view's shadow bitmaps are recycled after each
        // update.
        this.view.setShadow(this.currentShadows);
        this.view.recycleShadowBitmaps();
        if (this.applyFrame) {
            this.view.setX(this.targetX);
            this.view.setY(this.targetY);
            this.view.setClipWidth(this.clipWidth);
            this.view.setClipHeight(this.clipHeight);
        }
        // Always returns true, whatever value was passed.
        return true;
    }

    public ShadowTween(EffectLayout effectLayout, ArrayList currentShadows, ArrayList fromShadows, ArrayList toShadows, boolean applyFrame, float targetX, float targetY, float clipWidth, float clipHeight) {
        this.view = effectLayout;
        this.currentShadows = currentShadows;
        this.fromShadows = fromShadows;
        this.toShadows = toShadows;
        this.applyFrame = applyFrame;
        this.targetX = targetX;
        this.targetY = targetY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }
}
