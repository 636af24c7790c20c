/*
 * Makes a stack view draggable by touch and lets it be dropped onto other DraggableNode instances
 * listed as targets. onTouchEvent drives each gesture. Down records the start, move repositions
 * the view with parent rotations undone and calls updateHoverTargets to fire drag-enter and
 * drag-exit script events, and up or cancel calls handleDrop. A drop centres the view on the
 * winning hovered target and records it in that target's droppedMarks; with nothing hovered,
 * resetPosition sends it back to its stored transform. The dragging flag, currentTargetId and the
 * lockWhenDropped and ignoreStatesWhenDropped data flags decide whether transforms set from
 * outside move the view or are only stored.
 */
package app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import anim.AnimationManager;
import anim.AnimationTarget;
import app.config.AppConfig;
import app.script.ScriptBuilder;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import style.FontStyleUtils;
import ui.model.ViewProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DraggableNode extends StackView {
    /**
     * Negated raw touch position from the down event, so adding the current raw position gives the
     * finger's travel since the press.
     */
    public float dragOffsetX = 0;
    public float dragOffsetY = 0;
    /**
     * View position at the press; each move adds the rotated finger travel to it.
     */
    public float originX = 0;
    public float originY = 0;
    public Boolean dragging = false;
    /**
     * Ids of targets this node can be dropped on; each must resolve to a DraggableNode through the
     * manager, because updateHoverTargets and handleDrop cast without a check.
     */
    public ArrayList<String> targetIds = new ArrayList<>();
    /**
     * Targets whose box currently holds this node's centre, in the order they were entered.
     */
    public ArrayList<String> hoveredIds = new ArrayList<>();
    /**
     * Target this node was last dropped on, or null while it rests at its own transform.
     */
    public String currentTargetId = null;
    /**
     * Used when this node is a target: the keys are the ids of dragged nodes resting on it, and
     * the map's size is checked against maxCount.
     */
    public HashMap<String, Boolean> droppedMarks = new HashMap<>();
    public Boolean draggable = false;
    /**
     * Capacity of this node as a target; -1 means unlimited.
     */
    public int maxCount = -1;
    /**
     * Down time of a gesture already handled through onInterceptTouchEvent, so that the same down
     * event reaching onTouchEvent directly is skipped.
     */
    private long interceptedDownTime = -1L;

    public DraggableNode(Context context) {
        super(context);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Runs this node's drag handling on events bound for its children, yet returns false so
        // the children still receive them. The down time is stored after the call, so this first
        // pass still handles the down.
        onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.interceptedDownTime = event.getDownTime();
        }
        return false;
    }

    /**
     * Called on every move. It tests this node's centre against each target's box, firing
     * OBJECT_DRAG_ENTER once on entry and OBJECT_DRAG_EXIT once on leaving, and keeps hoveredIds
     * in step.
     */
    public final void updateHoverTargets() {
        for (String targetId : this.targetIds) {
            DraggableNode target = (DraggableNode) ((ScriptManager) this.manager).proxyFor(targetId);
            int hoverIndex = this.hoveredIds.indexOf(targetId);
            String dragId = this.proxyId;
            int max = target.maxCount;
            // A target that already holds this node gets one extra slot, so the node may hover a
            // full target it already rests on. With maxCount 2 and marks {this, other}, max
            // becomes 3, and size 2 < 3 passes.
            if (target.droppedMarks.containsKey(dragId)) {
                ++max;
            }

            // A max of -1 means the target accepts any number of dropped items
            boolean shouldEnter = target.maxCount == -1 || target.droppedMarks.size() < max;

            // Full or muted targets get neither an enter nor an exit event on this move.
            if (shouldEnter && !target.muted) {
                boolean intersect = false;
                if (this.active && target.active) {
                    // A node never counts as inside itself, even if it lists its own id.
                    if (this != target) {
                        Rect selfBox = this.getBoundingBox();
                        Rect targetBox = target.getBoundingBox();
                        // The test uses this node's centre point, not overlapping areas.
                        intersect = targetBox.contains(selfBox.left + selfBox.width() / 2, selfBox.top + selfBox.height() / 2);
                    }

                    if (intersect) {
                        if (hoverIndex == -1) {
                            String proxyId = this.proxyId;
                            String javascript = ScriptBuilder.appendAll(new StringBuilder("window.core.triggerEvent('"), proxyId, "', 'OBJECT_DRAG_ENTER', ['", targetId, "'])");
                            manager.executeScript(javascript, null);
                            this.hoveredIds.add(targetId);
                        }
                        // While the centre stays inside, the exit branch below is skipped.
                        continue;
                    }
                }

                // Reached when the centre is outside or either node is inactive; only a target
                // that was entered gets the exit event.
                if (this.active && target.active && hoverIndex != -1) {
                    String proxyId = this.proxyId;
                    String javascript = ScriptBuilder.appendAll(new StringBuilder("window.core.triggerEvent('"), proxyId, "', 'OBJECT_DRAG_EXIT', ['", targetId, "'])");
                    this.manager.executeScript(javascript, null);
                    this.hoveredIds.remove(hoverIndex);
                }
            }
        }
    }

    /**
     * Ends a gesture. With nothing hovered the node returns home. Otherwise it picks the first
     * hovered target after sorting, centres on it unless it is already fully inside, moves the
     * drop mark from any earlier target, and runs the drop action once per new target.
     */
    public final void handleDrop() {
        if (this.hoveredIds.size() == 0) {
            resetPosition();
        }
        else {
            ArrayList<DraggableNode> sorted = new ArrayList<>();
            Rect selfBox = getBoundingBox();
            int selfArea = selfBox.width() * selfBox.height();
            ArrayList<String> candidateIds = this.targetIds;
            HashMap config = AppConfig.values;
            ArrayList<String> hoveredNodes = this.hoveredIds;

            ArrayList<String> targetIds = new ArrayList<>();

            // Filters to the hovered targets while keeping the order of targetIds.
            for (String value: candidateIds) {
                if (hoveredNodes.indexOf(value) != -1) {
                    targetIds.add(value);
                }
            }

            for (String id: targetIds) {
                sorted.add((DraggableNode) ((ScriptManager) manager).proxyFor(id));
            }

            // DistanceComparator receives this node and its area, and its ordering decides which
            // target lands at index 0.
            Collections.sort(sorted, new DistanceComparator(this, selfArea));

            DraggableNode closestTarget = sorted.get(0);

            Rect targetBox = closestTarget.getBoundingBox();
            Rect selfBounds = this.getBoundingBox();

            Boolean needsAnimation = false;

            if (!targetBox.contains(selfBounds)) {
                HashMap<String, Float> params = new HashMap<>();

                // Shifts the node so its centre meets the target's centre. With centres at x 300
                // and x 250 and getX 200, left becomes 250.
                params.put("left", getX() + (targetBox.centerX() - selfBounds.centerX()));
                params.put("top", getY() + (targetBox.centerY() - selfBounds.centerY()));

                animateTo(params, null);

                needsAnimation = true;
            }

            // Dropping on a different target frees the slot on the old one.
            if (this.currentTargetId != null && !this.currentTargetId.equals(closestTarget.proxyId)) {
                ViewProxy current = ((ScriptManager) manager).proxyFor(this.currentTargetId);

                if (current instanceof DraggableNode) {
                    String dragId = this.proxyId;
                    ((DraggableNode) current).droppedMarks.remove(dragId);
                }
            }

            this.currentTargetId = closestTarget.proxyId;

            // Dropping again on the same target neither repeats the action nor applies the lock
            // again.
            if (!closestTarget.droppedMarks.containsKey(this.proxyId)) {
                closestTarget.droppedMarks.put(this.proxyId, true);

                Runnable action = new DragDropRunnable(this);

                // Waits 200 ms, the length of the centring animation, so the action runs after the
                // move.
                if (needsAnimation) {
                    postDelayed(action, 200L);
                }
                else {
                    action.run();
                }

                // data must hold lockWhenDropped as a Boolean; unboxing a missing entry throws.
                if ((Boolean) data.get("lockWhenDropped")) {
                    setDraggable(0);
                }
            }
        }

        dragging = false;
    }

    /**
     * Any nonzero number enables dragging; the lock logic passes 0 and 1.
     */
    public void setDraggable(Number val) {
        draggable = val.intValue() != 0;
    }

    public void setMax(Number val) {
        maxCount = val.intValue();
    }

    /**
     * If this node rests on the given target, it is sent home, which also clears its mark there,
     * and the target is removed from hoveredIds.
     */
    public final void releaseTarget(String dragId) {
        String currentId = this.currentTargetId;

        if (currentId != null && currentId.equals(dragId)) {
            dragging = false;
            this.resetPosition();

            int hoverIndex = this.hoveredIds.indexOf(dragId);

            if (hoverIndex != -1) {
                this.hoveredIds.remove(hoverIndex);
            }
        }
    }

    /**
     * Animates back to the stored transform and fires OBJECT_DRAG_RETURN when that animation ends;
     * if there is nothing to animate, no event is fired. Then it detaches from the current target
     * and, if the drop locked dragging, unlocks it.
     */
    public final void resetPosition() {
        final Map savedTransform = this.transform;

        animateTo(savedTransform, new Runnable() {
            @Override
            public final void run() {
                String script = DraggableNode.this.proxyId;
                String javascript = FontStyleUtils.appendAll(new StringBuilder("window.core.triggerEvent('"), script, "', 'OBJECT_DRAG_RETURN')");
                DraggableNode.this.manager.executeScript(javascript, null);
            }
        });

        String currentId = this.currentTargetId;
        if (currentId != null) {
            ViewProxy current = ((ScriptManager) manager).proxyFor(currentId);

            if (current instanceof DraggableNode) {
                ((DraggableNode) current).droppedMarks.remove(this.proxyId);
            }

            this.currentTargetId = null;

            if ((Boolean) data.get("lockWhenDropped")) {
                setDraggable(1);
            }
        }
    }

    /**
     * Plays a 200 ms animation to the given values, then restores this.transform, so a snap target
     * never replaces the stored home transform. The callback runs only when an animation was
     * created.
     */
    public final void animateTo(final Map transformValues, final Runnable callback) {
        final Map previousTransform = this.transform;
        AnimationTarget target = super.animateTransform(transformValues);

        if (target != null) {
            final AnimationManager animator = new AnimationManager();
            animator.addAnimation(target);
            animator.getValueAnimator().setDuration(200L);
            animator.endAll();

            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    animator.cancelAll();
                    DraggableNode.this.transform = previousTransform;

                    if (callback != null) {
                        callback.run();
                    }
                }
            };

            animator.getValueAnimator().addListener(listener);
            animator.start();
        }
        else {
            this.transform = previousTransform;
        }
    }

    public final Boolean canDrag() {
        // The ignoreStatesWhenDropped flag is read only while currentTargetId is set.
        return !dragging && (currentTargetId == null || !(Boolean) data.get("ignoreStatesWhenDropped"));
    }

    @Override
    public final AnimationTarget animateTransform(Map params) {
        AnimationTarget result = null;

        // While blocked, the new transform is only stored as the home position, and the next
        // return to home uses it.
        if (this.canDrag()) {
            result = super.animateTransform(params);
        }
        else {
            this.transform = params;
        }

        return result;
    }

    @Override
    public void setTransform(Map params) {
        if (this.canDrag()) {
            super.setTransform(params);
        }
        else {
            this.transform = params;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        if (!getUserInteraction()) {
            return false;
        }
        if (!draggable) {
            return super.onTouchEvent(motionEvent);
        }

        // Stops ancestors from taking over the gesture; the claim is released on up or cancel.
        this.getParent().requestDisallowInterceptTouchEvent(true);

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Already handled through onInterceptTouchEvent for this gesture.
                if (motionEvent.getDownTime() == this.interceptedDownTime) {
                    break;
                }
                if (this.gestureHandlers.containsKey("touchdown")) {
                    Runnable handler = this.gestureHandlers.get("touchdown");
                    handler.run();
                }

                this.dragOffsetX = -motionEvent.getRawX();
                this.dragOffsetY = -motionEvent.getRawY();
                this.originX = getX();
                this.originY = getY();

                // Brings the node above its siblings and forces the parent to redraw and lay out
                // again, so the new order shows during the drag.
                if ((Boolean) data.get("zIndexBoost")) {
                    this.bringToFront();
                    this.invalidate();

                    ViewParent parentView = this.getParent();
                    parentView.requestLayout();

                    if (parentView instanceof ViewGroup) {
                        ((ViewGroup) parentView).invalidate();
                    }
                }

                dragging = true;

                String script = proxyId;
                String javascript = FontStyleUtils.appendAll(new StringBuilder("window.core.triggerEvent('"), script, "', 'OBJECT_DRAG_START')");
                manager.executeScript(javascript, null);
                break;

            case MotionEvent.ACTION_MOVE:
                // Finger travel since the press, in screen pixels.
                PointF currentQuadrant = new PointF(motionEvent.getRawX() + this.dragOffsetX, motionEvent.getRawY() + this.dragOffsetY);

                // Undo the accumulated rotation of all parent views so the drag follows the finger
                double totalAngleRadians = 0.0;

                for (ViewParent parentViewRef = this.getParent(); parentViewRef != null; parentViewRef = parentViewRef.getParent()) {
                    if (parentViewRef instanceof View) {
                        View view = (View) parentViewRef;
                        totalAngleRadians += (double) view.getRotation() * 3.141592653589793 / (double) 180.0F;
                    }
                }

                double cosValue = Math.cos(totalAngleRadians);
                double sinValue = Math.sin(totalAngleRadians);

                // Rotates the travel into the parent's frame by the summed angle. With 90 degrees
                // in total, a travel of (10, 0) becomes (0, -10).
                currentQuadrant.set((float) ((double) currentQuadrant.x * cosValue + (double) currentQuadrant.y * sinValue), (float) ((double) currentQuadrant.x * -sinValue + (double) currentQuadrant.y * cosValue));

                // A zero duration moves the view at once.
                this.animate().x(this.originX + currentQuadrant.x).y(this.originY + currentQuadrant.y).setDuration(0L).start();

                this.updateHoverTargets();
                break;

            case MotionEvent.ACTION_CANCEL:
                this.handleDrop();
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;

            // touchup runs only on up, never on cancel.
            case MotionEvent.ACTION_UP:
                this.handleDrop();
                this.getParent().requestDisallowInterceptTouchEvent(false);

                if (this.gestureHandlers.containsKey("touchup")) {
                    Runnable handler = this.gestureHandlers.get("touchup");
                    handler.run();
                }

            default:
        }

        // Consumes every event while dragging is enabled, so move and up keep arriving.
        return true;
    }
}
