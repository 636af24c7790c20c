/*
 * Connects a script runtime to native Android views for one project folder. A registry of view
 * proxies keyed by unit id is the state every other method shares, and each reads it through
 * proxyFor. createProxy and registerProxy fill it, and removeProxy empties it. Script requests
 * take three paths: applyProperty sets a value at once, animate turns keyframes into
 * AnimationTarget objects run by one AnimationManager stored under a key, and dispatch routes
 * named commands by the proxy's runtime type. Replies go back to the script as JavaScript strings
 * through executeScript, and pendingAttach and pendingFlags hold requests that arrive before their
 * proxy exists or their animation ends.
 */
package com.dratazo.sdk.core.ui.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import anim.AnimationManager;
import anim.AnimationTarget;

import analytics2.ChangeTracker;

import app.analytics.Tracker;
import app.feature.BaseSensorListener;
import app.feature.CameraPreviewManager;
import app.util.FileResources;
import app.util.GlideClearTask;
import app.util.IdGenerator;
import app.util.JsonBridge;
import app.util.Threads;
import app.util.ViewCapture;

import org.jdeferred.Promise;

import ble.BleDetector;

import camera.CameraEntry;
import camera.CaptureCallable;

import collection.ListUtils;

import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import compat.ViewSupport;

import app.reporting.ErrorReporter;

import tasks.TaskQueue;

import hardware.CameraDevice;
import hardware.CameraExecutors;

import androidx.core.view.animation.PathInterpolatorCompat;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import logging.EventLogger;

import result.PendingCallable;
import result.PendingResult;
import result.ResultDelivery;
import result.ResultHolder;
import result.ResultListener;

import save.PhotoFileWriter;

import app.sensors.AccelerometerTrack;
import app.sensors.BeaconRangeSensor;
import app.sensors.BleBeaconSensor;
import app.sensors.CompassHeadingSensor;
import app.sensors.GeofenceSensor;
import app.sensors.MarkerTrack;
import app.sensors.MicrophoneTimerSensor;
import app.sensors.TiltSensor;

import androidx.dynamicanimation.animation.SpringAnimation;

import app.component.ComponentLifecycle;
import sync.PropertyHost;

import ui.model.ProxyFactory;
import ui.model.ViewProxy;

import app.widget.AlphaTransition;
import app.widget.AttributeContainer;
import app.widget.AudioView;
import app.widget.BackgroundApplier;
import app.widget.BackgroundUpdater;
import app.widget.BaseWebModule;
import app.widget.BorderTransition;
import app.widget.CacheCleaner;
import app.widget.CameraAttachTask;
import app.widget.CameraMarkerDetector;
import app.widget.CameraNode;
import app.widget.CameraView;
import app.widget.ChildContainer;
import app.widget.ColorAnimationUpdater;
import app.widget.ContentSizeUpdater;
import app.widget.CropTask;
import app.widget.CroppingPathUpdater;
import app.widget.DownloadableModule;
import app.widget.DraggableNode;
import app.widget.EffectLayout;
import app.widget.ExtrasContainer;
import app.widget.FadeOutRunnable;
import app.widget.FieldAssigner;
import app.widget.FloatAnimationUpdater;
import app.widget.ForwardingProgressListener;
import app.widget.GradientAnimationUpdater;
import app.widget.LottieView;
import app.widget.MapBindableView;
import app.widget.MarkerAnimationView;
import app.widget.MarkerMapView;
import app.widget.MediaCacheView;
import app.widget.MessageController;
import app.widget.ModuleListener;
import app.widget.CacheEvictTask;
import app.widget.OverviewView;
import app.widget.PhotoCaptureCallback;
import app.widget.PhotoSaveCallback;
import app.widget.PlainContainer;
import app.widget.PurchaseView;
import app.widget.RadiusAnimation;
import app.widget.RateTween;
import app.widget.RecyclerContainer;
import app.widget.RevealTask;
import app.widget.RichTextView;
import app.widget.RunnableDelegate;
import app.widget.SchemaSyncController;
import app.widget.SequenceView;
import app.widget.SetContentSizeTask;
import app.widget.ShadowTween;
import app.widget.ShapeBoundsTransition;
import app.widget.ShapeCropView;
import app.widget.ShapeView;
import app.widget.SliderProgressListener;
import app.widget.SnapScrollContainer;
import app.widget.StackPager;
import app.widget.StackView;
import app.widget.TextInputView;
import app.widget.TimelineView;
import app.widget.VibrationPlayer;
import app.widget.VideoOpenTask;
import app.widget.VideoPlayerNode;
import app.widget.VideoWidget;
import app.widget.ViewTransformUpdater;
import app.widget.VolumeAnimation;
import app.widget.VolumeFadeListener;
import app.widget.WebWidget;

/**
 * Every public method is final, so a subclass cannot change how properties, animations, commands
 * or proxy registration are routed; all of them look units up in the same proxies map.
 */
public abstract class ScriptManager implements WorldManager {

    /**
     * Raw project JSON exactly as passed to the constructor, which reads it once to derive
     * portrait and sysUiVisibility for this folder.
     */
    public String json;
    /**
     * Id of the folder this manager serves; the constructor compares it with the _id of every
     * entry in the folders array.
     */
    public String folderId;
    /**
     * Registry of live proxies by unit id, a plain HashMap with no lock; removeOnMainThread posts
     * removals to the main thread when called from elsewhere.
     */
    public HashMap<String, ViewProxy> proxies = new HashMap<>();
    /**
     * Null until assigned from outside; createProxy passes whatever it holds to
     * ProxyFactory.obtain for every new proxy.
     */
    public PSCProjectFolderActivity activity = null;
    /**
     * Animation keys whose end should re-enable their manager instead of reporting the animate
     * event; the end callback in animate removes a key once it has been used.
     */
    public HashMap<String, Boolean> pendingFlags = new HashMap<>();
    /**
     * Maps a unit id to the id of the parent that asked to open it before it existed; createProxy
     * reads and removes the entry when that unit is built.
     */
    public HashMap<String, String> pendingAttach = new HashMap<>();
    /**
     * Running animation managers by key, wrapped by Collections.synchronizedMap; single calls lock
     * on their own, but iterating its values still needs the explicit lock taken in animate.
     */
    public Map<String, AnimationManager> animationManagers
            = Collections.synchronizedMap(new HashMap<String, AnimationManager>());
    /**
     * Stored as given; ScriptListener declares no members.
     */
    public ScriptListener listener;
    /**
     * True only when the folder's width is less than its height; stays false when they are equal
     * or either one is missing or not a number.
     */
    public boolean portrait = false;
    /**
     * Flags read from the folder's sysUiVisibility entry, truncated to int; 0 when the entry is
     * absent or not a number.
     */
    public int sysUiVisibility = 0;

    /**
     * Parses json as a list whose first element holds a folders array, then reads width, height
     * and sysUiVisibility from the data map of each folder whose _id equals folderId. Example:
     * data {width: 768, height: 1024} sets portrait to true. The top-level list must have at least
     * one element and every folder entry must carry an _id, or the lookup throws.
     */
    public ScriptManager(String folderId, String json, ScriptListener listener) {
        this.folderId = folderId;
        this.json = json;
        this.listener = listener;

        /* Extract some information from json data */
        ArrayList tlist = JsonBridge.fromJson(json, ArrayList.class);
        // When fromJson returns null every field keeps its default: portrait false and
        // sysUiVisibility 0.
        if (tlist != null) {
            Map<String, Object> trootmap = (Map<String, Object>) tlist.get(0);
            ArrayList<Map<String, Object>> flist = (ArrayList) trootmap.get("folders");

            if (flist != null) {
                // The loop does not stop at the first match, so a later folder with the same _id
                // overwrites values taken from an earlier one.
                for (Map<String, Object> map : flist) {
                    if (map.get("_id").equals(folderId)) {
                        Object val = map.get("data");
                        // A missing data entry, or one that is not a map, leaves portrait and
                        // sysUiVisibility as they were.
                        if (val instanceof Map) {
                            Map<String, Object> dmap = (Map<String, Object>) val;
                            Object w = dmap.get("width");
                            Object h = dmap.get("height");

                            /* Get the UI visibility flags */
                            if (dmap.containsKey("sysUiVisibility")) {
                                Object flags = dmap.get("sysUiVisibility");
                                if (flags instanceof Number) {
                                    // intValue truncates a fractional value, so 1.9 would be
                                    // stored as 1.
                                    this.sysUiVisibility = ((Number) flags).intValue();
                                }
                            }
                            // Both sides must be numbers; width 1024 with height 768 leaves
                            // portrait false, and so does a square folder.
                            if (w instanceof Number && h instanceof Number) {
                                portrait = ((Number) w).intValue() < ((Number) h).intValue();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispose all running resources
     */
    public final void cleanup() {
        // Calls onDestroy on every registered proxy, then clears the image cache on the UI thread
        // and requests a collection. requireNonNull throws when ErrorReporter.get() returns null,
        // which happens before any proxy is touched.
        Objects.requireNonNull(ErrorReporter.get());

        // A throwable from one onDestroy ends the loop and is swallowed, so the remaining proxies
        // are skipped but the cache clearing below still runs. The registry itself is left as it
        // is.
        try {
            for (ViewProxy proxy : proxies.values()) {
                proxy.onDestroy();
            }
        } catch (Throwable t) {
        }

        // GlideClearTask runs on the UI thread through Threads.runOnUiThread, while System.gc is
        // only a request that the runtime may ignore.
        Threads.runOnUiThread(new GlideClearTask());
        System.gc();
    }

    /**
     * Frees cached images and asks for a collection, on low memory or when a unit gives up loading.
     */
    public final void trimMemory() {
        // The same two steps as the end of cleanup, without touching any proxy.
        Threads.runOnUiThread(new GlideClearTask());
        System.gc();
    }

    /**
     * Moves a unit into another parent, ordered by z-index when the parent is a container
     */
    public final void reparent(String parentId, String unitId, Number zindex) {
        // Only EffectLayout proxies can be moved: the cast throws ClassCastException for any other
        // proxy type, and an unknown unit id gives null and does nothing.
        EffectLayout view = (EffectLayout) proxyFor(unitId);
        if (view != null) {
            // The view leaves its old parent first, since an Android view can have only one parent
            // at a time.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // When the new parent id is not registered, the view stays detached and appears
            // nowhere.
            EffectLayout parent = (EffectLayout) proxyFor(parentId);
            if (parent != null) {
                // -1 asks addChildAt to append at the end; it stays -1 when the parent ignores
                // z-index, zindex is null, or no child has a larger z-index.
                int idx = -1;
                if (parent.supportsZindex()) {
                    view.assignZindex(zindex);
                    if (zindex != null) {
                        // Finds the first EffectLayout child whose z-index is larger than the new
                        // one and inserts before it. Example: children with z-index 0, 2 and 5 and
                        // zindex 3 give idx 2, so the view lands between 2 and 5; an equal z-index
                        // goes after the existing children that have it. Children that are not
                        // EffectLayout are skipped.
                        for (int i = 0, n = parent.getChildCount(); i < n; i++) {
                            View c = parent.getChildAt(i);
                            if (c instanceof EffectLayout) {
                                if (((EffectLayout) c).getZindex() > zindex.intValue()) {
                                    idx = i; break;
                                }
                            }
                        }
                    }
                }
                parent.addChildAt(view, idx);
            }
        }
    }

    /**
     * Builds and starts the animations of the given keyframes
     */
    public final AnimationManager animate(final String key, final String eventId,
                                          final Map<String,ArrayList<Map>> keyframes, final Number duration, final Map config) {
        // A fresh manager is registered under key before anything is built, replacing any manager
        // already stored under that key; the replaced one is not cancelled here.
        final AnimationManager manager = new AnimationManager();
        animationManagers.put(key, manager);

        /* Convert data to objects */
        for(Map.Entry<String,ArrayList<Map>> entry : keyframes.entrySet()) {
            // A unit id missing from the registry goes to the else branch below, which only runs
            // the ErrorReporter check, so its keyframes are skipped.
            ViewProxy view = proxyFor(entry.getKey());
            if (view != null) {
                // Passes setAllowedPermissions the name of every property in this unit's
                // keyframes, in order and with duplicates, before any target is built, including
                // names whose branch adds no target.
                ArrayList<String> permissions = new ArrayList<>();
                ArrayList<Map> arr = entry.getValue();
                for(Map obj : arr) { permissions.add((String) obj.get("property")); }
                view.setAllowedPermissions(permissions);

                for(Map obj : arr) {
                    AnimationTarget animation = null;
                    /* Step 1: Create AnimationTarget */
                    String propname = (String) obj.get("property");
                    Object propval = obj.get("value");
                    // The property name becomes a method-style key by capitalising its first
                    // letter, so cornerRadius becomes animateCornerRadius; an empty name throws at
                    // charAt(0). Every branch also tests the proxy type, so a property the type
                    // does not support matches nothing and adds no target.
                    String methodName = "animate" + Character.toUpperCase(propname.charAt(0))
                            + propname.substring(1);

                    // A background has three outcomes: a colour tween between two solid or absent
                    // values, a gradient tween when both sides are the same gradient kind with
                    // equal stop counts, or an immediate jump to the new value with no target.
                    if (methodName.equals("animateBackground") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        Map newValue = (Map) propval;
                        Map oldValue = unit.background;

                        // In the solid case ColorAnimationUpdater drives the colour between the
                        // two parsed colours, and BackgroundUpdater with the new map goes into
                        // cancelCallbacks.
                        if (unit.bothSolidOrNull(oldValue, newValue)) {
                            int vfrom = unit.parseSolidColor(oldValue);
                            int vto = unit.parseSolidColor(newValue);
                            animation = new AnimationTarget(unit, "animateBackground");
                            animation.updaters.add(new ColorAnimationUpdater(unit, vfrom, vto));
                            animation.cancelCallbacks.add(new BackgroundUpdater(unit, newValue));
                        } else {
                            /* Check gradient bg */
                            boolean sameGradientType = false;
                            // When either side is null at this point, sameGradientType stays false
                            // and the new background is set directly below.
                            if (oldValue != null && newValue != null) {
                                if (oldValue.containsKey("linear") && newValue.containsKey("linear")) {
                                    Map start = (Map) oldValue.get("linear");
                                    Map end = (Map) newValue.get("linear");
                                    // Gradients tween stop by stop only: both sides need an
                                    // entries list and the lists must have the same size. Example:
                                    // three stops to three stops animates, two stops to three
                                    // jumps straight to the new value.
                                    sameGradientType = start.containsKey("entries") && end.containsKey("entries");
                                    if (sameGradientType) {
                                        ArrayList se = (ArrayList) start.get("entries");
                                        ArrayList ee = (ArrayList) end.get("entries");
                                        sameGradientType = se.size() == ee.size();
                                    }
                                } else if (oldValue.containsKey("radial") && newValue.containsKey("radial")) {
                                    Map start = (Map) oldValue.get("radial");
                                    Map end = (Map) newValue.get("radial");
                                    sameGradientType = start.containsKey("entries") && end.containsKey("entries");
                                    if (sameGradientType) {
                                        ArrayList se = (ArrayList) start.get("entries");
                                        ArrayList ee = (ArrayList) end.get("entries");
                                        sameGradientType = se.size() == ee.size();
                                    }
                                } else {
                                    sameGradientType = unit.bothSolidOrNull(oldValue, newValue);
                                }
                            }

                            if (sameGradientType) {
                                animation = new AnimationTarget(unit, "animateBackground");
                                animation.updaters.add(new GradientAnimationUpdater(unit, oldValue, newValue));
                                animation.cancelCallbacks.add(new BackgroundApplier(unit, newValue));
                            } else {
                                // With no tween possible, the new background is applied and the
                                // view invalidated at once, and no target is added for this
                                // property.
                                unit.setBackground(newValue);
                                unit.invalidate();
                            }
                        }
                    } else if (methodName.equals("animateCornerRadius") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        // A single radius is spread over four corners, so 12 becomes [12, 12, 12,
                        // 12], and the tween starts from the unit's current cornerRadii list.
                        Integer newValue = ((Number) propval).intValue();
                        ArrayList radiusTo = new ArrayList<>(Arrays.asList(new Integer[]{newValue,
                                newValue, newValue, newValue}));
                        ArrayList<Number> radiusFrom = unit.cornerRadii;
                        animation = new AnimationTarget(unit, "animateCornerRadius");
                        animation.updaters.add(new RadiusAnimation(unit, radiusFrom, radiusTo));
                    } else if (methodName.equals("animateRadius") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        ArrayList newValue = (ArrayList) propval;
                        ArrayList<Number> oldValue = unit.cornerRadii;
                        // radius takes a per-corner list as given, and its target uses the same
                        // animateCornerRadius name as the cornerRadius branch.
                        animation = new AnimationTarget(unit, "animateCornerRadius");
                        animation.updaters.add(new RadiusAnimation(unit, oldValue, newValue));
                    } else if (methodName.equals("animateShadow") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        ArrayList newValue = (ArrayList) propval;
                        ArrayList<Map<String, Object>> oldValue = unit.shadows;
                        ArrayList<Map<String, Object>> newShadows = new ArrayList<>();
                        // newShadows gets one empty map for each slot of the longer list, so 1 old
                        // and 3 new shadows give 3 maps for ShadowTween to work with; a null list
                        // counts as 0.
                        int n = Math.max(oldValue == null ? 0 : oldValue.size(),
                                newValue == null ? 0 : newValue.size());
                        for (int i = 0; i < n; i++) {
                            newShadows.add(new HashMap<String, Object>());
                        }

                        // transform is true unless the unit's disabledEffects holds "transform".
                        boolean transform = !unit.disabledEffects.contains("transform");
                        // The shadow frame starts at the view position less the shadowBounds left
                        // and top. Its right and bottom use the current size, plus the
                        // shadowBounds width and height for every unit except a ShapeView.
                        float left = unit.getX() - unit.shadowBounds.left;
                        float top = unit.getY() - unit.shadowBounds.top;
                        float right = unit.getCurrentWidth() + (unit instanceof ShapeView ? 0 : unit.shadowBounds.width());
                        float bottom = unit.getCurrentHeight() + (unit instanceof ShapeView ? 0 : unit.shadowBounds.height());

                        animation = new AnimationTarget(unit, "animateShadow");
                        animation.updaters.add(new ShadowTween(unit, newShadows,
                                oldValue, newValue, transform, left, top, right, bottom));
                        // FieldAssigner with the new shadow list goes into cancelCallbacks.
                        animation.cancelCallbacks.add(new FieldAssigner(unit, newValue));
                    } else if (methodName.equals("animateOpacity") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        Number newValue = (Number) propval;
                        // Opacity and transform leave target construction to the unit itself; if
                        // it returns null, nothing is added for that property.
                        animation = unit.animateOpacity(newValue);
                    } else if (methodName.equals("animateTransform") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        Map newValue = (Map) propval;
                        animation = unit.animateTransform(newValue);
                    } else if (methodName.equals("animateUserInteraction") && view instanceof EffectLayout) {
                        // userInteraction, zindex and includeInLayout are applied when animate is
                        // called and create no target, so they change before any tween starts.
                        EffectLayout unit = (EffectLayout) view;
                        unit.setUserInteraction((Boolean) propval);
                    } else if (methodName.equals("animateZindex") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        unit.assignZindex((Number) propval);
                    } else if (methodName.equals("animateIncludeInLayout") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        unit.setIncludeInLayout((Boolean) propval);
                    } else if (methodName.equals("animateVisible") && view instanceof EffectLayout) {
                        EffectLayout unit = (EffectLayout) view;
                        // Hiding tweens alpha down to 0 and puts FadeOutRunnable, with the unit's
                        // opacity, into cancelCallbacks; showing first posts RevealTask to the UI
                        // thread and then tweens up to the opacity.
                        boolean visible = (Boolean) propval;
                        float fixAlpha = unit.opacity.floatValue();
                        float alphaTo = visible ? unit.opacity.floatValue() : 0;

                        animation = new AnimationTarget(unit, "animateVisible");
                        animation.active = true;

                        if (!visible) {
                            animation.cancelCallbacks.add(new FadeOutRunnable(unit, fixAlpha));
                        } else {
                            Threads.runOnUiThread(new RevealTask(unit));
                        }
                        // The tween starts at 0 when the unit is currently not visible, otherwise
                        // at its current alpha; a hidden unit with opacity 0.8 that is shown fades
                        // from 0 to 0.8.
                        float alphaFrom = !unit.visible.booleanValue() ? 0 : unit.getAlpha();
                        animation.updaters.add(new AlphaTransition(unit, alphaFrom, alphaTo));
                    } else if (methodName.equals("animateDefaultContentOffset") && view instanceof SnapScrollContainer) {
                        SnapScrollContainer unit = (SnapScrollContainer) view;
                        ArrayList offsets = (ArrayList) propval;
                        // The offset list is handed to createOffsetAnimation, which builds the
                        // whole target.
                        animation = unit.createOffsetAnimation(offsets);
                    } else if (methodName.equals("animateContentSize") && view instanceof SnapScrollContainer) {
                        SnapScrollContainer unit = (SnapScrollContainer) view;
                        ArrayList newValue = (ArrayList) propval;
                        // A null or empty size list builds no target but is still stored into
                        // contentSize further down; both lists are read as [width, height].
                        if (newValue != null && newValue.size() > 0) {
                            int oldW = unit.contentSize.get(0).intValue();
                            int oldH = unit.contentSize.get(1).intValue();
                            int newW = ((Number) newValue.get(0)).intValue();
                            int newH = ((Number) newValue.get(1)).intValue();
                            animation = new AnimationTarget(unit, "animateContentSize");
                            // ContentSizeUpdater runs at the end only when either side grows, as
                            // from 400x800 to 400x1200; a pure shrink adds no end callback, while
                            // SetContentSizeTask goes into cancelCallbacks in both cases.
                            if (oldW < newW || oldH < newH) {
                                animation.endCallbacks.add(new ContentSizeUpdater(unit, oldW, newW, oldH, newH));
                            }
                            animation.cancelCallbacks.add(new SetContentSizeTask(unit, newValue));

                            /* Add new translation animation to move container to position if needed */
                            if (unit.disabledEffects.indexOf("defaultContentOffset") == -1) {
                                // Unless defaultContentOffset is in disabledEffects, each existing
                                // scroll axis is clamped into the new size. Example: scrollX 900,
                                // new width 1000 and view width 300 give min(900, 700) = 700; an
                                // axis without a scroll view gets 0.
                                ArrayList<Integer> offsets = new ArrayList<>();
                                boolean animateOffset = false;
                                if (unit.horizontalScroll != null) {
                                    offsets.add(Math.min(unit.horizontalScroll.getScrollX(), newW - unit.getWidth()));
                                    animateOffset = true;
                                } else {
                                    offsets.add(0);
                                }

                                if (unit.verticalScroll != null) {
                                    offsets.add(Math.min(unit.verticalScroll.getScrollY(), newH - unit.getHeight()));
                                    animateOffset = true;
                                } else {
                                    offsets.add(0);
                                }

                                // The offset target is built only when at least one scroll axis
                                // exists; it is wrapped in ForwardingProgressListener and added as
                                // an updater of the content-size target, not given to the manager.
                                if (animateOffset) {
                                    AnimationTarget offsetAnimation = unit.createOffsetAnimation(offsets);
                                    animation.updaters.add(new ForwardingProgressListener(offsetAnimation));
                                }
                            }
                        }

                        // contentSize takes the new list before the animation runs, so later reads
                        // see the target size; this assignment must stay after the old width and
                        // height are read above.
                        unit.contentSize = newValue;
                    } else if (methodName.equals("animateIsUserScroll") && view instanceof SnapScrollContainer) {
                        SnapScrollContainer unit = (SnapScrollContainer) view;
                        unit.setIsUserScroll((Boolean) propval);
                    } else if (methodName.equals("animateIsUserScroll") && view instanceof StackPager) {
                        StackPager unit = (StackPager) view;
                        unit.setIsUserScroll((Boolean) propval);
                    } else if (methodName.equals("animateDefaultIndex") && view instanceof StackPager) {
                        StackPager unit = (StackPager) view;
                        Number newValue = (Number) propval;
                        // The start page comes from the horizontal pager when one exists, else
                        // from the vertical one, and SliderProgressListener tweens from that page
                        // to the requested index.
                        int currentIndex = unit.horizontalPager != null
                                ? unit.horizontalPager.getCurrentItem()
                                : unit.verticalPager.getCurrentItem();
                        int index = newValue.intValue();
                        animation = new AnimationTarget(unit, "animateDefaultIndex");
                        animation.updaters.add(new SliderProgressListener(unit, currentIndex, index));
                    } else if (methodName.equals("animateIsUserScroll") && view instanceof RecyclerContainer) {
                        RecyclerContainer unit = (RecyclerContainer) view;
                        unit.setIsUserScroll((Boolean) propval);
                    } else if (methodName.equals("animateBorder") && view instanceof ShapeView) {
                        ShapeView unit = (ShapeView) view;
                        Map borderTo = (Map) propval;
                        Map solid = (Map) borderTo.get("solid");
                        // The target width comes from the weight of the border's solid entry and
                        // the target colour from parseSolidColor on the whole border map, so the
                        // map must contain solid with a numeric weight.
                        float widthFrom = unit.borderWeight;
                        float widthTo = ((Number) solid.get("weight")).floatValue();
                        int colorFrom = unit.borderColor;
                        int colorTo = unit.parseSolidColor(borderTo);
                        animation = new AnimationTarget(unit, "animateBorder");
                        animation.updaters.add(new BorderTransition(unit, widthFrom, widthTo, colorFrom, colorTo));
                    } else if (methodName.equals("animateShapeBounds") && view instanceof ShapeView) {
                        ShapeView unit = (ShapeView) view;
                        Map valuesTo = (Map) propval;
                        // Left, top, width and height are read from both the current shapeBounds
                        // and the new map, and each must be a number on both sides.
                        float leftFrom = ((Number) unit.shapeBounds.get("left")).floatValue();
                        float leftTo = ((Number) valuesTo.get("left")).floatValue();
                        float topFrom = ((Number) unit.shapeBounds.get("top")).floatValue();
                        float topTo = ((Number) valuesTo.get("top")).floatValue();
                        float widthFrom = ((Number) unit.shapeBounds.get("width")).floatValue();
                        float widthTo = ((Number) valuesTo.get("width")).floatValue();
                        float heightFrom = ((Number) unit.shapeBounds.get("height")).floatValue();
                        float heightTo = ((Number) valuesTo.get("height")).floatValue();
                        animation = new AnimationTarget(unit, "animateShapeBounds");
                        animation.updaters.add(new ShapeBoundsTransition(unit, leftFrom, leftTo,
                                topFrom, topTo, widthFrom, widthTo, heightFrom, heightTo));
                    } else if (methodName.equals("animateCrop") && view instanceof ShapeCropView) {
                        ShapeCropView unit = (ShapeCropView) view;
                        Map cropRect = (Map) propval;

                        // crop is stored first, so even a skipped or deferred crop leaves the new
                        // rectangle on the unit; without an image view, continue moves on to the
                        // next keyframe and adds no target.
                        unit.crop = cropRect;
                        ImageView imageView = unit.imageView;
                        if (imageView == null) continue;

                        /* Apply the crop later if the image has no size yet */
                        if (!ViewSupport.LayoutChecks.isLaidOut(imageView)) {
                            // An image view that is not laid out and has zero width and height
                            // gets CropTask posted to the UI thread with the rectangle, and no
                            // tween is built for it.
                            if (unit.imageView.getWidth() + unit.imageView.getHeight() == 0) {
                                Threads.runOnUiThread(new CropTask(unit, cropRect));
                                continue;
                            }
                        }

                        /* Animate all attributes */
                        boolean reset = cropRect == null || cropRect.size() == 0;
                        // A null or empty rectangle resets position to 0,0 and scale to 1.
                        // Otherwise the image moves to the crop's left and top and is scaled by
                        // the unit's resolved size over the image size, so a resolved width of 200
                        // over an image width of 400 gives scaleX 0.5.
                        float xfrom = unit.imageView.getX();
                        float xto = reset ? 0 : ((Number) cropRect.get("left")).floatValue();
                        float yfrom = unit.imageView.getY();
                        float yto = reset ? 0 : ((Number) cropRect.get("top")).floatValue();
                        float sxfrom = unit.imageView.getScaleX();
                        float sxto = reset ? 1f : (float) unit.resolveWidth(Boolean.FALSE) / unit.imageView.getWidth();
                        float syfrom = unit.imageView.getScaleY();
                        float syto = reset ? 1f : (float) unit.resolveHeight(Boolean.FALSE) / unit.imageView.getHeight();

                        animation = new AnimationTarget(unit, "animateCrop");
                        animation.cancelCallbacks.add(new CroppingPathUpdater(unit, cropRect));
                        animation.updaters.add(new ViewTransformUpdater(unit,
                                xfrom, xto, yfrom, yto, sxto, sxfrom, syto, syfrom));
                    } else if (methodName.equals("animateVolume") && view instanceof VideoWidget) {
                        VideoWidget unit = (VideoWidget) view;
                        // Volume and rate tweens start from the value stored on the widget, not
                        // from one read back from the player.
                        float volumeFrom = unit.volume;
                        float volumeTo = ((Number) propval).floatValue();
                        animation = new AnimationTarget(unit, "animateVolume");
                        animation.updaters.add(new VolumeFadeListener(unit, volumeFrom, volumeTo));
                    } else if (methodName.equals("animateRate") && view instanceof VideoWidget) {
                        VideoWidget unit = (VideoWidget) view;
                        float playRateFrom = unit.rate;
                        float playRateTo = ((Number) propval).floatValue();
                        animation = new AnimationTarget(unit, "animateRate");
                        animation.updaters.add(new RateTween(unit, playRateFrom, playRateTo));
                    } else if (methodName.equals("animateVolume") && view instanceof AudioView) {
                        AudioView unit = (AudioView) view;
                        float volumeFrom = unit.volume;
                        float volumeTo = ((Number) propval).floatValue();
                        animation = new AnimationTarget(unit, "animateVolume");
                        animation.updaters.add(new VolumeAnimation(unit, volumeFrom, volumeTo));
                    } else if (methodName.equals("animateRate") && view instanceof AudioView) {
                        AudioView unit = (AudioView) view;
                        float rateFrom = unit.playbackRate;
                        float rateTo = ((Number) propval).floatValue();
                        animation = new AnimationTarget(unit, "animateRate");
                        animation.updaters.add(new FloatAnimationUpdater(unit, rateFrom, rateTo));
                    } else if (methodName.equals("animateDefMarker") && view instanceof MarkerMapView) {
                        MarkerMapView unit = (MarkerMapView) view;
                        String markerCode = (String) propval;
                        // defMarker selects the marker at once and mIds replaces downloadIds;
                        // neither one builds a target.
                        unit.selectMarker(markerCode);
                    } else if (methodName.equals("animateMIds") && view instanceof DownloadableModule) {
                        DownloadableModule unit = (DownloadableModule) view;
                        unit.downloadIds = (ArrayList) propval;
                    }

                    // Branches that apply a value directly leave animation null, so only real
                    // tweens reach the manager.
                    if (animation != null) {
                        manager.addAnimation(animation);
                    }
                }
            } else {
                // An unregistered unit only triggers this check and contributes nothing to the
                // manager.
                Objects.requireNonNull(ErrorReporter.get());
            }
        }

        /* Start animation */
        if (manager.animations.size() > 0) {
            // Completion logic shared by the value animator and the spring. If pendingFlags holds
            // the key, the manager is enabled again, the flag is consumed and the manager stays
            // registered; otherwise the manager is dropped and the script receives a triggerEvent
            // call with eventId and 'animate'.
            Runnable callback = new Runnable() {
                public void run() {
                    if (pendingFlags != null && pendingFlags.containsKey(key)) {
                        manager.enabled = Boolean.TRUE;
                        pendingFlags.remove(key);
                    } else {
                        if (animationManagers != null) {
                            animationManagers.remove(key);
                        }
                        Objects.requireNonNull(ErrorReporter.get());
                        String js = "window.core.triggerEvent('" + eventId + "', 'animate')";
                        executeScript(js, null);
                    }
                }
            };

            // Without springDamping in config the manager's ValueAnimator is used, and duration is
            // in seconds, so 0.35 becomes 350 ms; duration must not be null on this path.
            if (config == null || !config.containsKey("springDamping")) {
                ValueAnimator anim = manager.getValueAnimator();
                anim.setDuration((long) (duration.floatValue() * 1000.0F));
                // bezier must be a list of four numbers, the control points x1, y1, x2 and y2 of
                // the cubic curve that PathInterpolatorCompat.create takes.
                if (config != null && config.containsKey("bezier")) {
                    ArrayList bezier = (ArrayList) config.get("bezier");
                    anim.setInterpolator(PathInterpolatorCompat.create(
                            ((Number) bezier.get(0)).floatValue(),
                            ((Number) bezier.get(1)).floatValue(),
                            ((Number) bezier.get(2)).floatValue(),
                            ((Number) bezier.get(3)).floatValue()
                    ));
                }
                // onAnimationCancel only removes the key, but Android's Animator calls
                // onAnimationEnd after a cancel as well, so the completion callback still runs
                // after a cancelled tween.
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback.run();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (animationManagers != null) {
                            animationManagers.remove(key);
                        }
                    }
                });
            } else {
                // With springDamping present, the manager's SpringAnimation is set up from config
                // instead, and duration and bezier are not read.
                SpringAnimation spring = manager.getSpringAnimation();
                // springTension must be present whenever springDamping is; the spring rejects a
                // tension that is not positive and a negative damping.
                spring.getSpring().setStiffness(((Number) config.get("springTension")).floatValue());
                spring.getSpring().setDampingRatio(((Number) config.get("springDamping")).floatValue());
                // RunnableCallback wraps the completion Runnable so it runs when the spring ends.
                spring.addEndListener(new RunnableCallback(callback));
            }

            /* Invalidate other animation keys */
            if (!animationManagers.isEmpty()) {
                // Removes from each other registered manager the target matching each of this
                // manager's targets, so two keys do not drive the same property of one
                // EffectLayout. Only EffectLayout targets are matched, through keyFor; targets on
                // other proxy types stay in the older managers. unmodifiableSet gives a read-only
                // view of the live set, not a copy.
                Set<AnimationTarget> animations = Collections.unmodifiableSet(manager.animations);
                // This lock is what makes the iteration over a synchronizedMap's values safe; each
                // other manager is also locked while its two collections change together.
                synchronized (animationManagers) {
                    for (AnimationManager other : animationManagers.values()) {
                        // Skips the new manager itself, which was put into the map at the start of
                        // this method.
                        if (!manager.equals(other)) {
                            for (AnimationTarget current : animations) {
                                AnimationTarget match;
                                if (current.target instanceof EffectLayout) {
                                    match = other.animationsByKey.get(other.keyFor(current));
                                } else {
                                    match = null;
                                }
                                if (match != null) {
                                    synchronized (other) {
                                        other.animations.remove(match);
                                        if (match.target instanceof EffectLayout) {
                                            other.animationsByKey.remove(other.keyFor(match));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return manager;
        } else {
            // With nothing to animate, the key is dropped and the animate event is sent at once,
            // so the script's completion handler still runs, and null is returned.
            animationManagers.remove(key);
            String js = "window.core.triggerEvent('" + eventId + "', 'animate')";
            executeScript(js, null);
        }

        return null;
    }

    /**
     * Parks an open request for a unit that does not exist yet; a second request for the same unit
     * replaces the parent stored by the first.
     */
    public final void addPendingParent(String unit, String parent) {
        pendingAttach.put(unit, parent);
    }

    /**
     * Dispatches a command from the script to a unit
     */
    public final void dispatch(String unitId, String name, ArrayList data) {
        // Picks the first branch whose command name and proxy type both match; a name with no
        // branch for this type is ignored. data carries positional arguments whose meaning differs
        // per command, and unitId must be registered.
        ViewProxy view = proxyFor(unitId);
        if (view.isCacheable()) {
            /* Do not trigger events on cached modules */
            return;
        }

        // onObjectLoaded reads three arguments, and the third, a map of units, goes to bindMap.
        if (name.equals("onObjectLoaded") && view instanceof MapBindableView) {
            MapBindableView unit = (MapBindableView) view;
            String component = (String) data.get(0);
            String dataset = (String) data.get(1);
            Map units = (Map) data.get(2);
            unit.bindMap(units);
        } else if (name.equals("startSensor") && view instanceof BaseSensorListener) {
            ((BaseSensorListener) view).startListening();
        } else if (name.equals("stopSensor") && view instanceof BaseSensorListener) {
            ((BaseSensorListener) view).stopListening();
        } else if (name.equals("refreshDropTargetUnits") && view instanceof DraggableNode) {
            DraggableNode unit = (DraggableNode) view;
            ArrayList<String> dropTargets = (ArrayList<String>) data.get(0);

            // A null list counts as no drop targets, so every current target gets released below.
            if (dropTargets == null) {
                dropTargets = new ArrayList<>();
            }

            // ListUtils.difference is called in both directions to get the ids to drop and the ids
            // to add. The ids to add are appended first; then each dropped id is released, taken
            // out of hoveredIds when present, and removed from targetIds by index rather than by
            // value.
            List<String> toRemove = ListUtils.difference(unit.targetIds, dropTargets);
            List<String> toAdd = ListUtils.difference(dropTargets, unit.targetIds);
            unit.targetIds.addAll(toAdd);
            for (String source : toRemove) {
                unit.releaseTarget(source);
                int sourceIndex = unit.hoveredIds.indexOf(source);
                if (sourceIndex != -1) {
                    unit.hoveredIds.remove(sourceIndex);
                }
                int targetIndex = unit.targetIds.indexOf(source);
                unit.targetIds.remove(targetIndex);
            }
            // Hover targets are recomputed once, after both lists have been settled.
            unit.updateHoverTargets();
        } else if (name.equals("resetDrop") && view instanceof DraggableNode) {
            DraggableNode unit = (DraggableNode) view;
            String source = (String) data.get(0);
            unit.releaseTarget(source);
        } else if (name.equals("layer") && view instanceof StackView) {
            // The optional third argument is the direction flag passed to syncPosition; when
            // absent or null it counts as false. currentStack is set first so syncPosition works
            // from the new layer.
            Boolean next = Boolean.FALSE;
            if (data.size() > 2) {
                next = (Boolean) data.get(2);
            }
            StackView unit = (StackView) view;
            String layerId = (String) data.get(0);
            Number duration = (Number) data.get(1);

            unit.currentStack = layerId;
            unit.syncPosition(next != null ? next : Boolean.FALSE, false);
        } else if (name.equals("layer") && view instanceof RecyclerContainer) {
            // For a RecyclerContainer the layer command passes the duration argument to
            // setAnimationDuration.
            Boolean next = null;
            if (data.size() > 2) {
                next = (Boolean) data.get(2);
            }
            RecyclerContainer unit = (RecyclerContainer) view;
            String layerId = (String) data.get(0);
            Number duration = (Number) data.get(1);

            unit.setAnimationDuration(duration);
        } else if (name.equals("reload") && view instanceof RecyclerContainer) {
            RecyclerContainer unit = (RecyclerContainer) view;
            unit.updateItems();
        } else if (name.equals("refresh") && view instanceof RecyclerContainer) {
            RecyclerContainer unit = (RecyclerContainer) view;
            Number duration = (Number) data.get(0);
            unit.setAnimationDuration(duration);
        } else if (name.equals("addItem") && view instanceof ChildContainer) {
            ChildContainer unit = (ChildContainer) view;
            String source = (String) data.get(0);
            String record = (String) data.get(1);
            Map mappedFields = (Map) data.get(2);
            Map overwrites = (Map) data.get(3);

            // The source unit is looked up in the container's own manager and marked as a proxy
            // before its data is set.
            EffectLayout effectLayout = (EffectLayout) ((ScriptManager) unit.manager).proxyFor(source);
            effectLayout.setProxy(Boolean.TRUE);
            // The map is inverted, each field value becoming a key that points back to its
            // property, so {title: colA} becomes {colA: title}; two properties sharing a value
            // keep only the last one seen.
            HashMap<String, String> map = new HashMap<>();
            Set<String> mapped = mappedFields.keySet();
            for (String prop : mapped) {
                String value = (String) mappedFields.get(prop);
                map.put(value, prop);
            }
            effectLayout.setData(map);

            /* Apply renderer API */
            Set<String> tuples = mappedFields.keySet();
            // For each mapped key, the unit with that id supplies its renderer properties, and
            // each one is applied through applyProperty to the unit whose id is the mapped value;
            // keys with no registered unit are skipped.
            for (String mapped2 : tuples) {
                String column = (String) mappedFields.get(mapped2);
                EffectLayout layer = (EffectLayout) ((ScriptManager) unit.manager).proxyFor(mapped2);
                if (layer != null) {
                    ArrayList<HashMap<String, Object>> props = layer.getRendererProperties();
                    if (props != null) {
                        for(HashMap<String, Object> prop : props) {
                            String property = (String) prop.get("property");
                            Object value = prop.get("value");
                            ((ScriptManager) unit.manager).applyProperty(column, property, value);
                        }
                    }
                }
            }

            /* Prepare and add pool item */
            unit.children.add(effectLayout);
        } else if (name.equals("removeItem") && view instanceof ChildContainer) {
            ChildContainer unit = (ChildContainer) view;
            String source = (String) data.get(0);
            String record = (String) data.get(1);
            Map originalFields = (Map) data.get(2);
            // Mirrors addItem: originalFields is inverted the same way and passed to restoreData,
            // and then the source leaves children.
            EffectLayout effectLayout = (EffectLayout) ((ScriptManager) unit.manager).proxyFor(source);
            HashMap<String, String> map = new HashMap<>();
            Set<String> mapped = originalFields.keySet();
            for (String prop : mapped) {
                String value = (String) originalFields.get(prop);
                map.put(value, prop);
            }
            effectLayout.restoreData(map);
            unit.children.remove(effectLayout);
        } else if (name.equals("open") && view instanceof OverviewView) {
            OverviewView unit = (OverviewView) view;
            String url = (String) data.get(0);
            /* Open the unit now, or once it is created */
            ViewProxy proxy = ((ScriptManager) unit.manager).proxyFor(url);
            if (proxy != null) {
                proxy.onCreate();
            } else {
                ((ScriptManager) unit.manager).addPendingParent(url, unit.proxyId);
            }
        } else if (name.equals("close") && view instanceof OverviewView) {
            OverviewView unit = (OverviewView) view;
            String url = (String) data.get(0);
            // The unit named by the argument must already be registered, because onDestroy is
            // called on it directly.
            ViewProxy proxy = ((ScriptManager) unit.manager).proxyFor(url);
            proxy.onDestroy();
        } else if (name.equals("open") && view instanceof VideoPlayerNode) {
            VideoPlayerNode unit = (VideoPlayerNode) view;
            // Opening is posted to the UI thread through VideoOpenTask, while close runs on the
            // calling thread.
            Threads.runOnUiThread(new VideoOpenTask(unit));
        } else if (name.equals("close") && view instanceof VideoPlayerNode) {
            VideoPlayerNode unit = (VideoPlayerNode) view;
            unit.close();
        } else if (name.equals("play") && view instanceof VideoWidget) {
            VideoWidget videoUnit = (VideoWidget) view;
            videoUnit.startPlayback(false);
        } else if (name.equals("stop") && view instanceof VideoWidget) {
            VideoWidget videoUnit = (VideoWidget) view;
            // stop takes a Boolean that selects a hard stop; togglePlayPause uses a soft stop and
            // does nothing without a videoView.
            Boolean hard = (Boolean) data.get(0);
            videoUnit.stopPlayback(hard);
        } else if (name.equals("togglePlayPause") && view instanceof VideoWidget) {
            VideoWidget videoUnit = (VideoWidget) view;
            if (videoUnit.videoView != null) {
                if (videoUnit.videoView.isPlaying()) {
                    videoUnit.stopPlayback(Boolean.FALSE);
                } else {
                    videoUnit.startPlayback(false);
                }
            }
        } else if (name.equals("rewind") && view instanceof VideoWidget) {
            VideoWidget videoUnit = (VideoWidget) view;
            // Seek offsets arrive in seconds and become milliseconds, so 2.5 gives 2500; rewind
            // subtracts that from the current position and forward adds it, with no clamping here.
            int delta = (int) (((Number)data.get(0)).floatValue() * 1000);
            if (videoUnit.videoView != null) {
                videoUnit.videoView.seekTo(videoUnit.videoView.getCurrentPosition() - delta);
            }
        } else if (name.equals("forward") && view instanceof VideoWidget) {
            VideoWidget videoUnit = (VideoWidget) view;
            int delta = (int) (((Number)data.get(0)).floatValue() * 1000);
            if (videoUnit.videoView != null) {
                videoUnit.videoView.seekTo(videoUnit.videoView.getCurrentPosition() + delta);
            }
        } else if (name.equals("toggleFullscreen") && view instanceof VideoWidget) {
            VideoWidget videoUnit = (VideoWidget) view;
        } else if (name.equals("play") && view instanceof AudioView) {
            AudioView unit = (AudioView) view;
            unit.play();
        } else if (name.equals("stop") && view instanceof AudioView) {
            AudioView unit = (AudioView) view;
            unit.stop();
        } else if (name.equals("pause") && view instanceof AudioView) {
            AudioView unit = (AudioView) view;
            // Only a prepared player that is playing is paused, reported to the script as
            // OBJECT_PAUSED and given playerState 4; the progress timer is cancelled and the
            // syncable marked clean whatever the player state.
            if (unit.isPrepared() && unit.mediaPlayer.isPlaying()) {
                unit.mediaPlayer.pause();
                String js = "window.core.triggerEvent('" + unit.proxyId + "', 'OBJECT_PAUSED')";
                ((ScriptManager) unit.manager).executeScript(js, null);
                unit.playerState = 4;
            }
            if (unit.progressTimer != null) {
                unit.progressTimer.cancel();
                unit.progressTimer = null;
            }
            unit.getSyncable().dirty = false;
        } else if (name.equals("relaunch") && view instanceof AudioView) {
            AudioView unit = (AudioView) view;
            // relaunch moves the position to startTime in milliseconds, so 1.5 s gives 1500; an
            // unprepared player only keeps that position for later.
            unit.positionMillis = (int) (unit.startTime * 1000);
            if (unit.isPrepared()) {
                unit.mediaPlayer.seekTo(unit.positionMillis);
                if (!unit.mediaPlayer.isPlaying()) {
                    unit.play();
                }
            }
        } else if (name.equals("retrieveSource") && view instanceof AudioView) {
            AudioView unit = (AudioView) view;
            Map source = (Map) data.get(0);
            unit.setAudioSource(source);
        } else if (name.equals("play") && view instanceof MarkerAnimationView) {
            MarkerAnimationView unit = (MarkerAnimationView) view;
            unit.play();
        } else if (name.equals("stop") && view instanceof MarkerAnimationView) {
            MarkerAnimationView unit = (MarkerAnimationView) view;
            Boolean clear = Boolean.FALSE;
            // clear stays false unless the first argument is a Boolean.
            if (data.size() > 0 && data.get(0) instanceof Boolean) {
                clear = (Boolean) data.get(0);
            }
            unit.stopPlayback(clear);
        } else if (name.equals("pause") && view instanceof MarkerAnimationView) {
            MarkerAnimationView unit = (MarkerAnimationView) view;
            unit.pause();
        } else if (name.equals("relaunch") && view instanceof MarkerAnimationView) {
            MarkerAnimationView unit = (MarkerAnimationView) view;
            // relaunch sets pausedAt to -1 and iteration to 0 and cancels the animator before
            // play, so playback starts again from the first pass.
            unit.pausedAt = -1L;
            unit.iteration = 0L;
            unit.animator.cancel();
            unit.play();
        } else if (name.equals("rewind") && view instanceof MarkerAnimationView) {
            MarkerAnimationView unit = (MarkerAnimationView) view;
            unit.seekBackward((Number) data.get(0));
        } else if (name.equals("forward") && view instanceof MarkerAnimationView) {
            MarkerAnimationView unit = (MarkerAnimationView) view;
            unit.seekForward((Number) data.get(0));
        } else if (name.equals("logView") && view instanceof PlainContainer) {
            // A null screen name ends the command; otherwise it goes to every non-null tracker in
            // ChangeTracker's handlers.
            String siteName = (String) data.get(0);
            if (siteName == null) return;

            ChangeTracker tracker = ChangeTracker.getInstance();
            HashMap<String, Tracker> handlers = tracker.handlers;
            if (handlers != null && handlers.size() > 0) {
                for (String key: tracker.handlers.keySet()) {
                    Tracker handler = tracker.handlers.get(key);
                    if (handler != null) {
                        handler.sendScreenView(siteName);
                    }
                }
            }
        } else if (name.equals("logEvent") && view instanceof PlainContainer) {
            String page = (String) data.get(0);
            String category = (String) data.get(1);
            String event = (String) data.get(2);
            Map options = (Map) data.get(3);

            // Page and category are required. The four known category names map to indexes 0 to 3
            // and anything else to -1; hitType is the index plus one, with -1 becoming 5, so
            // "Display" gives index 1 and hitType 2.
            if (page == null || category == null) return;
            int categoryIndex = 0;
            switch (category) {
                case "Application":
                    break;
                case "Display":
                    categoryIndex = 1;
                    break;
                case "User Interaction":
                    categoryIndex = 2;
                    break;
                case "Action":
                    categoryIndex = 3;
                    break;
                default:
                    categoryIndex = -1;
                    break;
            }
            int hitType = categoryIndex == 0 ? 1
                    : categoryIndex == 1 ? 2
                    : categoryIndex == 2 ? 3
                    : categoryIndex == 3 ? 4 : 5;
            ChangeTracker.getInstance().trackEvent(page, hitType, event, options);
        } else if (name.equals("changeLocation") && view instanceof WebWidget) {
            WebWidget unit = (WebWidget) view;
            String url = (String) data.get(0);
            unit.loadPage(url);
        } else if (name.equals("sendEvent") && view instanceof WebWidget && !(view instanceof TextInputView)) {
            // The TextInputView test above sends such a unit to its own sendEvent branch further
            // down, even when it is also a WebWidget.
            WebWidget unit = (WebWidget) view;
            // The payload is an empty list when only the event name is given.
            Object evtContent = new ArrayList<Object>();
            if (data.size() > 1) evtContent = data.get(1);
            String evtName = (String) data.get(0);
            unit.sendToWeb(evtName, evtContent);
        } else if (name.equals("sendEvent") && view instanceof LottieView) {
            // The action comes from the first argument and the optional options list from the
            // second. Only play, playPause, pause and stop work without options; every other
            // action does nothing while options is empty.
            ArrayList options = new ArrayList<>();
            if (data.size() > 1) {
                options = (ArrayList) data.get(1);
            }
            LottieView unit = (LottieView) view;
            String action = (String) data.get(0);

            if (action.equals("play")) {
                unit.play();
            } else if (action.equals("playPause")) {
                if (unit.getIsPlaying()) {
                    unit.pause();
                } else {
                    unit.play();
                }
            } else if (action.equals("pause")) {
                unit.pause();
            } else if (action.equals("stop")) {
                // stop calls stopPlayback(true) and reports OBJECT_END to the script.
                unit.stopPlayback(true);
                String js = "window.core.triggerEvent('" + unit.proxyId + "', 'OBJECT_END')";
                ((ScriptManager) unit.manager).executeScript(js, null);
            } else if (action.equals("seek") && options.size() > 0) {
                Map option = (Map) options.get(0);
                // seek sets an absolute frame, while forward and rewind add to or subtract from
                // currentFrame, so frame 40 with an option frame of 10 gives 50 or 30.
                int f = ((Number) option.get("frame")).intValue();
                unit.setFrame(f);
            } else if (action.equals("forward") && options.size() > 0) {
                Map option = (Map) options.get(0);
                int f = unit.currentFrame;
                f += ((Number) option.get("frame")).intValue();
                unit.setFrame(f);
            } else if (action.equals("rewind") && options.size() > 0) {
                Map option = (Map) options.get(0);
                int f = unit.currentFrame;
                f -= ((Number) option.get("frame")).intValue();
                unit.setFrame(f);
            } else if (action.equals("restartFromBeginning") && options.size() > 0) {
                unit.stopPlayback(true);
                unit.play();
            } else if (action.equals("__ps_setSnapshotData") && options.size() > 0) {
                Map option = (Map) options.get(0);
                // The snapshot id may be a number or a numeric string; any other type leaves f
                // null and nothing changes, and a non-numeric string throws NumberFormatException.
                Integer f = null;
                if (option.get("id") instanceof Number) {
                    f = ((Number) option.get("id")).intValue();
                } else if (option.get("id") instanceof String) {
                    f = Integer.parseInt((String) option.get("id"));
                }
                if (f != null) {
                    unit.setFrame(f);
                }
            } else if (action.equals("setSpeed") && options.size() > 0) {
                Map option = (Map) options.get(0);
                unit.setSpeed(((Number) option.get("speed")).floatValue());
            } else if (action.equals("increaseSpeed") && options.size() > 0) {
                Map option = (Map) options.get(0);
                // Speed changes are relative to unit.speed, so speed 1.0 with an option of 0.5
                // gives 1.5 here and 0.5 in decreaseSpeed.
                unit.setSpeed(((Number) option.get("speed")).floatValue() + unit.speed);
            } else if (action.equals("decreaseSpeed") && options.size() > 0) {
                Map option = (Map) options.get(0);
                unit.setSpeed(unit.speed - ((Number) option.get("speed")).floatValue());
            } else if (action.equals("synchronize") && options.size() > 0) {
                // Here options is positional: a percentage first, then a mode string, "frame" or
                // "speed".
                float percent = ((Number) options.get(0)).floatValue();
                if (options.get(1).equals("frame")) {
                    unit.getSyncable().dirty = true;
                    // Maps a percentage of the whole playback, all repeats included, onto a frame
                    // within one pass. When repeatCount is -1, totalFrames stays 0 and iteration
                    // is left alone, so the percentage covers a single pass.
                    int lastFrame = unit.frameCount - 1;
                    int totalFrames = 0;
                    // Example: 61 frames (lastFrame 60), repeatCount 1 and percent 75. The pass
                    // length 100 / 2 is integer division giving 50, 75 / 50 floors to 1,
                    // totalFrames is 60, percent becomes 75 × 120 / 100 = 90, and the frame is 90
                    // % 61 = 29.
                    if (unit.repeatCount != -1) {
                        double repeatCount = unit.repeatCount;
                        double v = Math.floor(percent / (100 / (unit.repeatCount + 1)));
                        // The passes already done, at most repeatCount. In that example it is 1.
                        unit.iteration = (long) Math.min(v, repeatCount);
                        totalFrames = unit.repeatCount * lastFrame;
                    }
                    // The int cast binds before %, so the fraction is dropped first and the modulo
                    // then wraps into one pass.
                    percent = percent * (totalFrames + lastFrame) / 100;
                    int frame = ((int) percent % (lastFrame + 1));
                    /* Clamp to the frame range */
                    frame = Math.min(Math.max(0, frame), lastFrame);
                    unit.setFrame(frame);
                } else if (options.get(1).equals("speed")) {
                    // speed mode only marks the syncable dirty and changes no frame.
                    unit.getSyncable().dirty = true;
                }
            }
        } else if (name.equals("sendEvent") && view instanceof TextInputView) {
            ArrayList options = new ArrayList();
            if (data.size() > 1) options = (ArrayList) data.get(1);
            TextInputView unit = (TextInputView) view;
            String evtName = (String) data.get(0);
            // The event name and an option list, empty by default, are handed to the input unit.
            unit.dispatchEvent(evtName, options);
        } else if (name.equals("capturePhoto") && view instanceof CameraView) {
            CameraView unit = (CameraView) view;
            // The command ends without a camera detector. The camera entry key is proxyId followed
            // by the lens position, so each lens of a unit has its own entry.
            if (unit.getCameraDetector() == null) return;
            CameraPreviewManager cameraDetector = unit.getCameraDetector();
            String cameraKey = unit.proxyId + unit.getLensPosition();
            CameraEntry cameraEntry = cameraDetector.cameras.get(cameraKey);
            ResultHolder photoResult = null;
            if (cameraEntry != null) {
                cameraEntry.logger.logCall();
                TaskQueue cameraExecutor = cameraEntry.executor;
                CameraDevice device = cameraEntry.device;
                CaptureCallable capture = new CaptureCallable(device);
                // The capture runs on the entry's own task queue and its Future is wrapped as a
                // PendingResult together with the entry's logger and
                // CameraExecutors.pendingResultExecutor.
                Future future = cameraExecutor.submit(new TaskQueue.Operation<>(true, capture));
                EventLogger logger = cameraEntry.logger;
                ExecutorService pendingExecutor = CameraExecutors.pendingResultExecutor;
                PendingResult pending = new PendingResult<>(future, logger, pendingExecutor);
                photoResult = new ResultHolder(pending);
            }

            /* Start saving photo and call JS handler in callback */
            String photoId = IdGenerator.generateId();
            // The photo is named after a generated id with a .jpg extension under the files
            // directory. If no camera entry matched, photoResult is still null and requireNonNull
            // throws before any file work.
            String fileName = File.separator + photoId + ".jpg";
            File out = new File(FileResources.getFilesDirPath() + fileName);
            Objects.requireNonNull(photoResult);
            PendingResult source = photoResult.pendingResult;
            // Saving is chained onto the capture: PhotoFileWriter runs through a PendingCallable
            // over the capture result, on that result's executor. Its FutureTask is wrapped again
            // so ResultDelivery can pass the outcome to PhotoCaptureCallback with the photo id and
            // file name.
            PhotoFileWriter writer = new PhotoFileWriter(out);
            PendingCallable saveCallable = new PendingCallable<>(source, writer);
            FutureTask saveTask = new FutureTask<>(saveCallable);
            source.executor.execute(saveTask);
            EventLogger sourceLogger = source.logger;
            Executor sourceExecutor = source.executor;
            PendingResult save = new PendingResult<>(saveTask, sourceLogger, sourceExecutor);
            PhotoCaptureCallback captureCallback = new PhotoCaptureCallback(unit, photoId, fileName);
            ResultListener listener = new ResultListener(captureCallback);
            save.executor.execute(new ResultDelivery(save, listener));
        } else if (name.equals("capturePhoto") && view instanceof CameraNode) {
            CameraNode unit = (CameraNode) view;
            // fileUrl, set through the target property, names the unit to capture; nothing happens
            // without it or when that unit is not an EffectLayout.
            String target = unit.fileUrl;
            if (target == null) return;
            ViewProxy targetProxy = ((ScriptManager) unit.manager).proxyFor(target);
            if (targetProxy instanceof EffectLayout) {
                // captureView returns a jdeferred Promise, and done runs PhotoSaveCallback only
                // when it resolves.
                Promise result = ViewCapture.captureView((EffectLayout) targetProxy);
                PhotoSaveCallback saveCallback = new PhotoSaveCallback(unit);
                result.done(saveCallback);
            }
        } else if (name.equals("capture") && view instanceof CameraMarkerDetector) {
            CameraMarkerDetector unit = (CameraMarkerDetector) view;
            CameraAttachTask captureTask = new CameraAttachTask(unit);
            // CameraAttachTask runs at once when already on the main thread, otherwise it is
            // posted to the main looper inside a RunnableDelegate.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                captureTask.run();
            } else {
                final Handler h = new Handler(Looper.getMainLooper());
                h.post(new RunnableDelegate(captureTask));
            }
        } else if (name.equals("initProcess") && view instanceof CameraMarkerDetector) {
            CameraMarkerDetector unit = (CameraMarkerDetector) view;
        } else if (name.equals("sendEvent") && view instanceof BleBeaconSensor) {
            // Values default to an empty map and are wrapped as {v: values} before JSON encoding;
            // the channel name is lower-cased, and nothing is sent without a detector or when
            // encoding returns null.
            Map values = new HashMap();
            if (data.size() > 1) values = (Map) data.get(1);
            BleBeaconSensor unit = (BleBeaconSensor) view;
            String evtName = (String) data.get(0);
            // A sensor that is not started ignores events.
            if (!unit.started) return;
            HashMap<String, Object> map = new HashMap<>();
            map.put("v", values);

            if (unit.getBleDetector() != null) {
                String json = JsonBridge.toJson(map, null);
                if (json != null) {
                    unit.getBleDetector().sendMessage(evtName.toLowerCase(), json, true);
                }
            }
        } else if (name.equals("sendData") && view instanceof BleBeaconSensor) {
            BleBeaconSensor unit = (BleBeaconSensor) view;
            String channel = (String) data.get(0);
            Object value = data.get(1);
            if (!unit.started || unit.getBleDetector() == null) {
                return;
            }
            BleDetector detector = unit.getBleDetector();
            // A string starting with 0x is read as hex pairs, so "0x1A2B" gives the two bytes 0x1A
            // and 0x2B; an odd digit count throws, and Character.digit returns -1 for a non-hex
            // character. Any other string is sent as UTF-8.
            byte[] bytes;
            if (value instanceof String) {
                String text = (String) value;
                if (text.startsWith("0x")) {
                    String s = text.substring(2);
                    int len = s.length();
                    bytes = new byte[len / 2];
                    for (int i = 0; i < len; i += 2) {
                        bytes[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                + Character.digit(s.charAt(i+1), 16));
                    }
                } else {
                    bytes = text.getBytes(Charset.forName("UTF-8"));
                }
            } else if (value instanceof Number) {
                // A number becomes the four big-endian bytes of its int value, so 258 gives 00 00
                // 01 02 and fractions are truncated; any other type sends an empty array.
                final int ivalue = ((Number) value).intValue();
                bytes = new byte[] {
                        (byte)(ivalue >>> 24),
                        (byte)(ivalue >>> 16),
                        (byte)(ivalue >>> 8),
                        (byte)ivalue
                };
            } else {
                bytes = new byte[0];
            }
            // Raw bytes go out with the last flag false, while sendEvent passes true along with
            // its JSON string.
            detector.sendMessage(channel.toLowerCase(), bytes, false);
        } else if (name.equals("download") && view instanceof DownloadableModule) {
            DownloadableModule unit = (DownloadableModule) view;
            unit.downloadModules();
        } else if (name.equals("cancel") && view instanceof DownloadableModule) {
            DownloadableModule unit = (DownloadableModule) view;
            // requireNonNull throws when the unit has no module listener; otherwise CacheEvictTask
            // runs with the unit's downloadIds on the cached thread pool.
            ModuleListener listener = unit.getModuleListener();
            ArrayList<String> ids = unit.downloadIds;
            Objects.requireNonNull(listener);
            Threads.runOnCachedPool(new CacheEvictTask(ids));
        } else if (name.equals("delete") && view instanceof DownloadableModule) {
            DownloadableModule unit = (DownloadableModule) view;
            unit.removeDownloadedModules();
        } else if (name.equals("onSchemaUpdated") && view instanceof SchemaSyncController) {
            SchemaSyncController unit = (SchemaSyncController) view;
            unit.saveUpdate(data.get(0));
        } else if (name.equals("refresh") && view instanceof SchemaSyncController) {
            SchemaSyncController unit = (SchemaSyncController) view;
            unit.fetchRemoteSchema((Boolean) data.get(0));
        } else if (name.equals("manageSubscriptions") && view instanceof PurchaseView) {
            PurchaseView unit = (PurchaseView) view;
            unit.openSubscriptions();
        } else if (name.equals("buy") && view instanceof PurchaseView) {
            PurchaseView unit = (PurchaseView) view;
            unit.verifyPurchase();
        } else if (name.equals("restore") && view instanceof PurchaseView) {
            PurchaseView unit = (PurchaseView) view;
            // restore reports the purchase state with TRUE, whereas setting productId reports it
            // with FALSE.
            unit.notifyPurchaseState(Boolean.TRUE);
        } else if (name.equals("unitChangeProperties") && view instanceof ModuleListener) {
            ModuleListener unit = (ModuleListener) view;
            String moduleId = (String) data.get(0);
            Boolean refresh = (Boolean) data.get(1);
            unit.refreshUnit(moduleId, refresh);
        } else if (name.equals("vibrate") && view instanceof VibrationPlayer) {
            VibrationPlayer unit = (VibrationPlayer) view;
            unit.vibrate((String) data.get(0));
        } else if (name.equals("log") && view instanceof MessageController) {
            MessageController unit = (MessageController) view;
            unit.showMessage((Map) data.get(0));
        } else if (name.equals("sendSynchronizationStatus") && view instanceof PropertyHost) {
            PropertyHost unit = (PropertyHost) view;
            unit.setSyncStatus((Boolean) data.get(0), (Boolean) data.get(1));
        }
    }

    /**
     * Only a registered id is removed and then announced to the script as unregistered; unknown
     * ids do nothing. removeProxy runs on the calling thread here, unlike in removeOnMainThread.
     */
    public final void unregisterProxy(String id) {
        if (this.proxies.containsKey(id)) {
            removeProxy(id);
            String jsString = "window.core.unregisterViewProxy('" + id + "')";
            executeScript(jsString, null);
        }
    }

    /**
     * Builds a proxy only for a new id with data: a factory type name is chosen from fixed unit
     * ids first, then from stype, then from type, with Unit as the fallback. The proxy is then set
     * up with createChildProxy, registered, and opened when an open request was parked for it. For
     * an existing proxy that has no data yet, createChildProxy runs again and null is returned.
     */
    public final Promise createProxy(String unit, Map data) {
        ViewProxy proxy = proxyFor(unit);
        if (proxy == null && data != null) {
            // The factory is created on first use and shared through its static instance field.
            if (ProxyFactory.instance == null) ProxyFactory.instance = new ProxyFactory();
            ProxyFactory factory = ProxyFactory.instance;
            String type = (String) data.get("type");
            // type and stype are read up front; later tests call equals on them, so each must be
            // present once its test is reached.
            String stype = (String) data.get("stype");

            // Fixed ids for listener and detector units are tested before stype, so they win
            // whatever type data carries.
            if (unit.equals("synchroListener")) {
                proxy = factory.obtain("SynchroListener", activity);
            } else if (unit.equals("analyticsListener")) {
                proxy = factory.obtain("AnalyticsListener", activity);
            } else if (unit.equals("accelerometerDetector")) {
                proxy = factory.obtain("AccelerometerDetector", activity);
            } else if (unit.equals("blowDetector")) {
                proxy = factory.obtain("BlowDetector", activity);
            } else if (unit.equals("locationDetector")) {
                proxy = factory.obtain("LocationDetector", activity);
            } else if (unit.equals("motionDetector")) {
                proxy = factory.obtain("MotionDetector", activity);
            } else if (unit.equals("networkDetector")) {
                proxy = factory.obtain("NetworkDetector", activity);
            } else if (unit.equals("beaconDetector")) {
                proxy = factory.obtain("BeaconDetector", activity);
            } else if (unit.equals("bleDetector")) {
                proxy = factory.obtain("BLEDetector", activity);
            } else if (unit.equals("cameraDetector")) {
                proxy = factory.obtain("CameraDetector", activity);
            } else if (unit.equals("moduleListener")) {
                proxy = factory.obtain("ModuleListener", activity);
            } else if (unit.equals("projectListener")) {
                proxy = factory.obtain("ProjectListener", activity);
            } else if (unit.equals("idleListener")) {
                proxy = factory.obtain("IdleListener", activity);
            } else if (unit.equals("localResourcesListener")) {
                proxy = factory.obtain("LocalResourcesListener", activity);
            } else if (unit.equals("logListener")) {
                proxy = factory.obtain("LogListener", activity);
            } else if (stype.equals("audio")) {
                proxy = factory.obtain("Audio", activity);
            } else if (stype.equals("image")) {
                proxy = factory.obtain("Image", activity);
            } else if (stype.equals("video")) {
                proxy = factory.obtain("FullVideo", activity);
            } else if (stype.equals("videoplayer")) {
                proxy = factory.obtain("Video", activity);
            } else if (stype.equals("camera")) {
                proxy = factory.obtain("Camera", activity);
            } else if (stype.equals("screenshot")) {
                proxy = factory.obtain("Screenshot", activity);
            } else if (stype.equals("sequence")) {
                proxy = factory.obtain("Sequence", activity);
            } else if (stype.equals("timer")) {
                proxy = factory.obtain("Timer", activity);
            } else if (stype.equals("html")) {
                Object customProps = data.get("properties");
                String mainUrl = (String) data.get("mainUrl");
                // An HTML unit becomes PDF when mainUrl ends in .pdf in any letter case,
                // PepperChat when its properties carry a qichatFileName, and plain HTML otherwise.
                if (mainUrl != null && mainUrl.toLowerCase().endsWith(".pdf")) {
                    proxy = factory.obtain("PDF", activity);
                } else if (customProps instanceof Map && ((Map) customProps).get("qichatFileName") != null) {
                    proxy = factory.obtain("PepperChat", activity);
                }
                if (proxy == null) {
                    proxy = factory.obtain("HTML", activity);
                }
            } else if (stype.equals("bodymovin")) {
                proxy = factory.obtain("bodymovin", activity);
            } else if (stype.equals("object3d")) {
                proxy = factory.obtain("object3d", activity);
            } else if (stype.equals("qrReader")) {
                proxy = factory.obtain("qrReader", activity);
            } else if (stype.equals("search")) {
                proxy = factory.obtain("search", activity);
            } else if (stype.equals("input")) {
                proxy = factory.obtain("input", activity);
            } else if (stype.equals("Text")) {
                proxy = factory.obtain("Text", activity);
            } else if (stype.equals("layerstack") || stype.equals("button") || stype.equals("group") || stype.equals("statestack")) {
                // Because this test comes before the separate statestack and group tests, units of
                // those two kinds get LayerStack.
                proxy = factory.obtain("LayerStack", activity);
            } else if (stype.equals("flexbox") || stype.equals("list")) {
                proxy = factory.obtain("Layout", activity);
            } else if (stype.equals("collection")) {
                proxy = factory.obtain("Collection", activity);
            } else if (stype.equals("popup") || stype.equals("popupss")) {
                proxy = factory.obtain("Popup", activity);
            } else if (stype.equals("popUpRootStateStack")) {
                proxy = factory.obtain("PopupRootStateStack", activity);
            } else if (stype.equals("dragdrop")) {
                proxy = factory.obtain("DragNDrop", activity);
            } else if (stype.equals("graphicWorld")) {
                proxy = factory.obtain("GraphicWorld", activity);
            } else if (stype.equals("statestack")) {
                proxy = factory.obtain("GraphicWorld", activity);
            } else if (stype.equals("imagehd")) {
                proxy = factory.obtain("Mapbox", activity);
            } else if (stype.equals("group")) {
                proxy = factory.obtain("GraphicWorld", activity);
            } else if (stype.equals("scrollable")) {
                // scrollFlags is a bit set: bit 1 is horizontal and bit 2 vertical. 3 gives
                // GraphicWorld, 1 gives HScroll, 2 gives VScroll and 0 gives HVScroll; missing or
                // non-numeric flags throw inside the try and leave 0.
                int directions = 0;
                try {
                    directions = ((Number) data.get("scrollFlags")).intValue();
                } catch (Exception e) { /* ignore */ }

                boolean horizontal = (directions & 1) != 0;
                boolean vertical = (directions & 2) != 0;
                if (horizontal && vertical) {
                    proxy = factory.obtain("GraphicWorld", activity);
                } else if (horizontal) {
                    proxy = factory.obtain("HScroll", activity);
                } else if (vertical) {
                    proxy = factory.obtain("VScroll", activity);
                } else {
                    proxy = factory.obtain("HVScroll", activity);
                }
            } else if (stype.equals("gallery")) {
                // direction must be present; 1 gives a vertical gallery and any other value a
                // horizontal one.
                Number direction = (Number) data.get("direction");
                if (direction.intValue() != 1) {
                    proxy = factory.obtain("HGallery", activity);
                } else {
                    proxy = factory.obtain("VGallery", activity);
                }
            } else if (stype.equals("TMWorld")) {
                proxy = factory.obtain("World", activity);
            } else if (stype.equals("module")) {
                proxy = factory.obtain("Module", activity);
            } else if (stype.equals("inapppurchase")) {
                proxy = factory.obtain("InAppPurchase", activity);
            } else if (stype.equals("recognizer")) {
                proxy = factory.obtain("Recognizer", activity);
            } else if (type.equals("primitive")) {
                // type is tested only after every earlier stype test fails, and primitive,
                // dataProvider and root come before the remaining sensor stypes.
                proxy = factory.obtain("Primitive", activity);
            } else if (type.equals("dataProvider")) {
                proxy = factory.obtain("DataProvider", activity);
            } else if (type.equals("root")) {
                proxy = factory.obtain("RootUnit", activity);
            } else if (stype.equals("motionsensor")) {
                proxy = factory.obtain("MotionSensor", activity);
            } else if (stype.equals("compasssensor")) {
                proxy = factory.obtain("CompassSensor", activity);
            } else if (stype.equals("locationsensor")) {
                proxy = factory.obtain("LocationSensor", activity);
            } else if (stype.equals("blowsensor")) {
                proxy = factory.obtain("BlowSensor", activity);
            } else if (stype.equals("shakesensor")) {
                proxy = factory.obtain("ShakeSensor", activity);
            } else if (stype.equals("beaconsensor")) {
                proxy = factory.obtain("BeaconSensor", activity);
            } else if (stype.equals("blesensor")) {
                proxy = factory.obtain("BLESensor", activity);
            } else {
                proxy = factory.obtain("Unit", activity);
            }

            /* Initialize unit */
            Promise constraints = proxy.createChildProxy(this, unit, data);

            /* Check ScriptManager pool */
            ViewProxy poolObject = proxy;
            // An entry already stored under the id is kept; the new proxy is stored only when none
            // exists.
            if (!this.proxies.containsKey(unit)) {
                this.proxies.put(unit, poolObject);
            }

            /* Check if this proxy was already requested from script */
            if (pendingAttach.containsKey(unit)) {
                String parent = pendingAttach.get(unit);
                pendingAttach.remove(unit);
                ViewProxy target = proxyFor(parent);
                if (target != null) {
                    if (target.isSameProxy(poolObject)) {
                        poolObject.onCreate();
                    }
                } else {
                    poolObject.onCreate();
                }
            }

            return constraints;
        } else {
            // For an id already registered, data is applied only when the proxy holds none yet,
            // and null is returned either way.
            if (proxy != null && proxy.getData() == null) {
                proxy.createChildProxy(this, unit, data);
            }
        }

        return null;
    }

    /**
     * Plain registry lookup that gives null for an unknown id and creates nothing.
     */
    public final ViewProxy proxyFor(String unitId) {
        return this.proxies.get(unitId);
    }

    /**
     * Handle JS API calls for methods/properties
     */
    public final Object getProperty(String unitId, String propName) {
        /* Check proxy existence */
        ViewProxy view = proxyFor(unitId);
        // Turns propName into a getter name, so position becomes getPosition, and returns the
        // result of the first branch matching the proxy's type; every other case, unknown units
        // included, gives null.
        if (view != null) {
            String methodName = "get" + Character.toUpperCase(propName.charAt(0))
                    + propName.substring(1);

            /*
             * Check existing Android-only methods
             */

            if (methodName.equals("getUserInteraction") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                return unit.getUserInteraction();
            } else if (methodName.equals("getPosition") && view instanceof VideoWidget) {
                VideoWidget unit = (VideoWidget) view;
                return unit.getPosition();
            } else if (methodName.equals("getPosition") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                // Audio position is reported in seconds, taken from the player when prepared and
                // from positionMillis otherwise, so 2500 ms gives 2.5.
                int p = unit.isPrepared() ? unit.mediaPlayer.getCurrentPosition() : unit.positionMillis;
                return p / 1000f;
            } else if (methodName.equals("getDuration") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                // Duration is -1 until the player is prepared.
                return unit.isPrepared() ? unit.mediaPlayer.getDuration() / 1000f : -1.0f;
            } else if (methodName.equals("getIsPlaying") && view instanceof MarkerAnimationView) {
                MarkerAnimationView unit = (MarkerAnimationView) view;
                return unit.getIsPlaying();
            } else if (methodName.equals("getFrame") && view instanceof SequenceView) {
                SequenceView unit = (SequenceView) view;
                return unit.getFrame();
            } else if (methodName.equals("getTime") && view instanceof TimelineView) {
                TimelineView unit = (TimelineView) view;
                return unit.getTime();
            } else if (methodName.equals("getInputValue") && view instanceof TextInputView) {
                TextInputView unit = (TextInputView) view;
                return unit.getInputValue();
            } else if (methodName.equals("getCoordinate") && view instanceof GeofenceSensor) {
                GeofenceSensor unit = (GeofenceSensor) view;
                HashMap<String, Double> mapping = null;
                // Null until a location has arrived, then a map with lat and lng.
                if (unit.lastLocation != null) {
                    mapping = new HashMap<>();
                    mapping.put("lat", unit.lastLocation.getLatitude());
                    mapping.put("lng", unit.lastLocation.getLongitude());
                }
                return mapping;
            }

            // Unhandled names fall through to this check, whose exception is swallowed, so the
            // call still returns null.
            try {
                Objects.requireNonNull(ErrorReporter.get());
            } catch (Exception e) {
                /* Fail silently */
            }
        }

        return null;
    }

    /**
     * The parent must be an EffectLayout proxy or the cast throws; a missing parent, a missing
     * child or a child of another type does nothing.
     */
    public final void removeChild(String parentId, String childId) {
        EffectLayout parent = (EffectLayout) proxyFor(parentId);
        ViewProxy child = proxyFor(childId);
        if (parent != null && child != null && child instanceof EffectLayout) {
            parent.removeChildView((EffectLayout) child);
        }
    }

    /**
     * Handle JS API calls for methods/properties
     */
    public final void applyProperty(String unitId, String propName, Object data) {
        // Turns propName into a setter name and applies data through the first branch matching
        // both the name and the proxy's type. data is cast to the type that branch expects, so a
        // value of the wrong type throws ClassCastException; unknown names and units are ignored.
        ViewProxy view = proxyFor(unitId);
        if (view != null) {
            String methodName = "set" + Character.toUpperCase(propName.charAt(0))
                    + propName.substring(1);

            // Cacheable proxies accept only the seven visual properties listed, passed on through
            // setProperty; any other property is dropped and no typed setter below runs.
            if (view.isCacheable()) {
                boolean isValid = propName.equals("transform") ||
                        propName.equals("background") ||
                        propName.equals("border") ||
                        propName.equals("shadow") ||
                        propName.equals("cornerRadius") ||
                        propName.equals("hidden") ||
                        propName.equals("opacity");
                if (isValid) view.setProperty(propName, data);
                return;
            }

            if (methodName.equals("setBackground") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                unit.setBackground((Map) data);
            } else if (methodName.equals("setCornerRadius") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                int radius = ((Number) data).intValue();
                unit.setCornerRadius(radius);
            } else if (methodName.equals("setRadius") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                ArrayList<Number> radius = (ArrayList) data;
                unit.setRadius(radius);
            } else if (methodName.equals("setShadow") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                ArrayList shadow = (ArrayList) data;
                unit.setShadow(shadow);
            } else if (methodName.equals("setHidden") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                Boolean hidden = (Boolean) data;
                unit.setHidden(hidden);
            } else if (methodName.equals("setMarkers") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                Map markers = (Map) data;
                unit.setMarkers(markers);
            } else if (methodName.equals("setOpacity") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                try {
                    // Opacity may arrive as a numeric string such as "0.5"; a string that does not
                    // parse is printed and ignored.
                    Object value = data instanceof String ? Float.valueOf((String) data) : data;
                    unit.setOpacity((Number)value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (methodName.equals("setTransform") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                unit.setTransform((Map) data);
            } else if (methodName.equals("setUserInteraction") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                unit.setUserInteraction((Boolean) data);
            } else if (methodName.equals("setAnchorPoint") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                ArrayList anchorPoint = (ArrayList) data;
                unit.setAnchorPoint(anchorPoint);
            } else if (methodName.equals("setMuted") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                unit.setMuted((Boolean) data);
            } else if (methodName.equals("setZindex") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                unit.assignZindex((Number) data);
            } else if (methodName.equals("setIncludeInLayout") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                unit.setIncludeInLayout((Boolean) data);
            } else if (methodName.equals("setVisible") && view instanceof EffectLayout) {
                EffectLayout unit = (EffectLayout) view;
                unit.setVisible((Boolean) data);
            } else if (methodName.equals("setHidden") && view instanceof BaseWebModule) {
                // Branch order matters here: a proxy that is also an EffectLayout is caught by the
                // earlier hidden, markers and muted branches. Otherwise hidden drives the module's
                // lifecycle, creating an unloaded module when shown and destroying a loaded one
                // when hidden, and other combinations only store the flag.
                BaseWebModule unit = (BaseWebModule) view;
                unit.hidden = (Boolean) data;
                if (!unit.hidden && !unit.loaded) {
                    unit.onCreate();
                } else if (unit.hidden && unit.loaded) {
                    unit.onDestroy();
                }
            } else if (methodName.equals("setMarkers") && view instanceof BaseWebModule) {
                BaseWebModule unit = (BaseWebModule) view;
                Map value = (Map) data;
                unit.restoreData2(value);
            } else if (methodName.equals("setMuted") && view instanceof BaseWebModule) {
                BaseWebModule unit = (BaseWebModule) view;
                // muted on a web module goes to setActive with the same Boolean.
                unit.setActive((Boolean) data);
            } else if (methodName.equals("setSource") && view instanceof RichTextView) {
                RichTextView unit = (RichTextView) view;
                Map source = (Map) data;
                unit.setSource(source);
            } else if (methodName.equals("setMainUrl") && view instanceof WebWidget) {
                WebWidget unit = (WebWidget) view;
                String url = (String) data;
                unit.setMainUrl(url);
            } else if (methodName.equals("setIsOnline") && view instanceof WebWidget) {
                WebWidget unit = (WebWidget) view;
                unit.setIsOnline((Boolean) data);
            } else if (methodName.equals("setIsZoom") && view instanceof WebWidget) {
                WebWidget unit = (WebWidget) view;
                unit.setIsZoom((Boolean) data);
            } else if (methodName.equals("setIsScroll") && view instanceof WebWidget) {
                WebWidget unit = (WebWidget) view;
                unit.setIsScroll((Boolean) data);
            } else if (methodName.equals("setContentSize") && view instanceof SnapScrollContainer) {
                SnapScrollContainer unit = (SnapScrollContainer) view;
                unit.setContentSize((ArrayList) data);
            } else if (methodName.equals("setDefaultContentOffset") && view instanceof SnapScrollContainer) {
                SnapScrollContainer unit = (SnapScrollContainer) view;
                ArrayList offset = (ArrayList) data;
                unit.setDefaultContentOffset(offset);
            } else if (methodName.equals("setScrollFlags") && view instanceof SnapScrollContainer) {
                SnapScrollContainer unit = (SnapScrollContainer) view;
                int newValue = ((Number) data).intValue();
                unit.setScrollFlags(newValue);
            } else if (methodName.equals("setIsUserScroll") && view instanceof SnapScrollContainer) {
                SnapScrollContainer unit = (SnapScrollContainer) view;
                unit.setIsUserScroll((Boolean) data);
            } else if (methodName.equals("setSnapMarkers") && view instanceof SnapScrollContainer) {
                SnapScrollContainer unit = (SnapScrollContainer) view;
                Map markers = (Map) data;
                unit.setSnapMarkers(markers);
            } else if (methodName.equals("setIsUserScroll") && view instanceof StackPager) {
                StackPager unit = (StackPager) view;
                unit.setIsUserScroll((Boolean) data);
            } else if (methodName.equals("setDefaultIndex") && view instanceof StackPager) {
                StackPager unit = (StackPager) view;
                Number index = (Number) data;
                unit.setDefaultIndex(index);
            } else if (methodName.equals("setIsUserScroll") && view instanceof RecyclerContainer) {
                RecyclerContainer unit = (RecyclerContainer) view;
                unit.setIsUserScroll((Boolean) data);
            } else if (methodName.equals("setBorder") && view instanceof ShapeView) {
                ShapeView unit = (ShapeView) view;
                Map newValue = (Map) data;
                unit.setBorder(newValue);
            } else if (methodName.equals("setShapeBounds") && view instanceof ShapeView) {
                ShapeView unit = (ShapeView) view;
                Map newValue = (Map) data;
                unit.setShapeBounds(newValue);
            } else if (methodName.equals("setBorder") && view instanceof ShapeCropView) {
                ShapeCropView unit = (ShapeCropView) view;
                Map options = (Map) data;
                unit.setBorder(options);
            } else if (methodName.equals("setCrop") && view instanceof ShapeCropView) {
                ShapeCropView unit = (ShapeCropView) view;
                Map cropRect = (Map) data;
                unit.setCrop(cropRect);
            } else if (methodName.equals("setCroppingPath") && view instanceof ShapeCropView) {
                ShapeCropView unit = (ShapeCropView) view;
                Map options = (Map) data;
                unit.setCroppingPath(options);
            } else if (methodName.equals("setSource") && view instanceof ShapeCropView) {
                ShapeCropView unit = (ShapeCropView) view;
                Map options = (Map) data;
                unit.setSource(options);
            } else if (methodName.equals("setSource") && view instanceof VideoWidget) {
                VideoWidget videoUnit = (VideoWidget) view;
                Map options = (Map) data;
                videoUnit.setSource(options);
            } else if (methodName.equals("setVolume") && view instanceof VideoWidget) {
                VideoWidget videoUnit = (VideoWidget) view;
                Number value = (Number) data;
                videoUnit.setVolume(value);
            } else if (methodName.equals("setMaxVolume") && view instanceof VideoWidget) {
                VideoWidget videoUnit = (VideoWidget) view;
                Number value = (Number) data;
                videoUnit.setMaxVolume(value);
            } else if (methodName.equals("setMinVolume") && view instanceof VideoWidget) {
                VideoWidget videoUnit = (VideoWidget) view;
                Number value = (Number) data;
                videoUnit.setMinVolume(value);
            } else if (methodName.equals("setRate") && view instanceof VideoWidget) {
                VideoWidget videoUnit = (VideoWidget) view;
                Number value = (Number) data;
                videoUnit.setRate(value);
            } else if (methodName.equals("setMaxRate") && view instanceof VideoWidget) {
                VideoWidget videoUnit = (VideoWidget) view;
                Number value = (Number) data;
                videoUnit.setMaxRate(value);
            } else if (methodName.equals("setMinRate") && view instanceof VideoWidget) {
                VideoWidget videoUnit = (VideoWidget) view;
                Number value = (Number) data;
                videoUnit.setMinRate(value);
            } else if (methodName.equals("setPosition") && view instanceof VideoWidget) {
                VideoWidget videoUnit = (VideoWidget) view;
                Number value = (Number) data;
                videoUnit.setPosition(value);
            } else if (methodName.equals("setPosition") && view instanceof CameraView) {
                CameraView unit = (CameraView) view;
                unit.setPosition((String) data);
            } else if (methodName.equals("setPreferredType") && view instanceof CameraView) {
                CameraView unit = (CameraView) view;
                unit.setPreferredType((String) data);
            } else if (methodName.equals("setPreviewTargets") && view instanceof CameraView) {
                CameraView unit = (CameraView) view;
                unit.setPreviewTargets((ArrayList) data);
            } else if (methodName.equals("setTarget") && view instanceof CameraNode) {
                CameraNode unit = (CameraNode) view;
                unit.fileUrl = (String) data;
            } else if (methodName.equals("setIsLoop") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                Boolean flag = (Boolean) data;
                // A null loop flag is stored as false.
                unit.loop = flag == null ? Boolean.FALSE : flag;
            } else if (methodName.equals("setVolume") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                Number value = (Number) data;
                unit.setVolume(value);
            } else if (methodName.equals("setMaxVolume") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                Number value = (Number) data;
                // maxVolume and minVolume are written straight onto the audio unit, maxVolume
                // going into baseVolume, with no call to a setter.
                unit.baseVolume = value.floatValue();
            } else if (methodName.equals("setMinVolume") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                Number value = (Number) data;
                unit.minVolume = value.floatValue();
            } else if (methodName.equals("setRate") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                Number value = (Number) data;
                unit.setPlaybackRate(value);
            } else if (methodName.equals("setMaxRate") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                Number value = (Number) data;
                unit.maxRate = value.floatValue();
            } else if (methodName.equals("setMinRate") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                Number value = (Number) data;
                unit.minRate = value.floatValue();
            } else if (methodName.equals("setPosition") && view instanceof AudioView) {
                AudioView unit = (AudioView) view;
                Number value = (Number) data;
                unit.seek(value);
            } else if (methodName.equals("setRepeatCount") && view instanceof MarkerAnimationView) {
                MarkerAnimationView unit = (MarkerAnimationView) view;
                Number value = (Number) data;
                unit.setRepeatCount(value);
            } else if (methodName.equals("setDuration") && view instanceof MarkerAnimationView) {
                MarkerAnimationView unit = (MarkerAnimationView) view;
                Number value = (Number) data;
                unit.setDuration(value);
            } else if (methodName.equals("setIsAutoPlay") && view instanceof MarkerAnimationView) {
                MarkerAnimationView unit = (MarkerAnimationView) view;
                Boolean value = (Boolean) data;
                unit.setIsAutoPlay(value);
            } else if (methodName.equals("setAutoStart") && view instanceof SequenceView) {
                SequenceView unit = (SequenceView) view;
                unit.setAutoStart(data);
            } else if (methodName.equals("setFrame") && view instanceof SequenceView) {
                SequenceView unit = (SequenceView) view;
                Number value = (Number) data;
                unit.setFrame(value);
            } else if (methodName.equals("setResourceData") && view instanceof SequenceView) {
                SequenceView unit = (SequenceView) view;
                Map resourceData = (Map) data;
                unit.setResourceData(resourceData);
            } else if (methodName.equals("setTime") && view instanceof TimelineView) {
                TimelineView unit = (TimelineView) view;
                Number time = (Number) data;
                unit.setTime(time);
            } else if (methodName.equals("setDefMarker") && view instanceof MarkerMapView) {
                MarkerMapView unit = (MarkerMapView) view;
                String markerId = (String) data;
                unit.setDefMarker(markerId);
            } else if (methodName.equals("setMinZoom") && view instanceof MarkerMapView) {
                MarkerMapView unit = (MarkerMapView) view;
                unit.setMinZoom(data);
            } else if (methodName.equals("setMaxZoom") && view instanceof MarkerMapView) {
                MarkerMapView unit = (MarkerMapView) view;
                unit.setMaxZoom(data);
            } else if (methodName.equals("setBounds") && view instanceof MarkerMapView) {
                MarkerMapView unit = (MarkerMapView) view;
                unit.setBounds((String) data);
            } else if (methodName.equals("setLinks") && view instanceof AttributeContainer) {
                AttributeContainer unit = (AttributeContainer) view;
                unit.attributes = (Map) data;
            } else if (methodName.equals("setObjectsReverse") && view instanceof AttributeContainer) {
                AttributeContainer unit = (AttributeContainer) view;
                unit.params = (Map) data;
            } else if (methodName.equals("setObjects") && view instanceof ExtrasContainer) {
                ExtrasContainer unit = (ExtrasContainer) view;
                unit.extras = (Map) data;
            } else if (methodName.equals("setObjects") && view instanceof MediaCacheView) {
                MediaCacheView unit = (MediaCacheView) view;
                ArrayList dataList = (ArrayList) data;
                // Cache cleanup for the object list runs on the cached thread pool, off the
                // calling thread.
                Threads.runOnCachedPool(new CacheCleaner(unit, dataList));
            } else if (methodName.equals("setDelegates") && view instanceof BaseSensorListener) {
                BaseSensorListener unit = (BaseSensorListener) view;
                Map delegate = (Map) data;
                unit.setCodeMap(delegate);
            } else if (methodName.equals("setSFlags") && view instanceof MarkerTrack) {
                MarkerTrack unit = (MarkerTrack) view;
                // sFlags is stored as an int in pendingIndex.
                unit.pendingIndex = ((Number) data).intValue();
            } else if (methodName.equals("setDuration") && view instanceof AccelerometerTrack) {
                AccelerometerTrack unit = (AccelerometerTrack) view;
                // Durations arrive in seconds and are stored in milliseconds, so 0.2 gives 200.
                unit.interval = (long) (((Number)data).floatValue() * 1000.0F);
            } else if (methodName.equals("setIsVelocity") && view instanceof AccelerometerTrack) {
                AccelerometerTrack unit = (AccelerometerTrack) view;
                boolean mode = ((Boolean)data).booleanValue();
            } else if (methodName.equals("setDuration") && view instanceof MicrophoneTimerSensor) {
                MicrophoneTimerSensor unit = (MicrophoneTimerSensor) view;
                // Same seconds-to-milliseconds conversion for the microphone sensor, whose
                // isVelocity value goes into repeat.
                unit.durationMs = (long) (((Number)data).floatValue() * 1000.0F);
            } else if (methodName.equals("setIsVelocity") && view instanceof MicrophoneTimerSensor) {
                MicrophoneTimerSensor unit = (MicrophoneTimerSensor) view;
                unit.repeat = (Boolean)data;
            } else if (methodName.equals("setId1") && view instanceof BeaconRangeSensor) {
                BeaconRangeSensor unit = (BeaconRangeSensor) view;
                unit.label = (String) data;
            } else if (methodName.equals("setId2") && view instanceof BeaconRangeSensor) {
                BeaconRangeSensor unit = (BeaconRangeSensor) view;
                unit.units = (String) data;
            } else if (methodName.equals("setId3") && view instanceof BeaconRangeSensor) {
                BeaconRangeSensor unit = (BeaconRangeSensor) view;
                String missing = (String) data;
            } else if (methodName.equals("setProfil") && view instanceof BeaconRangeSensor) {
                BeaconRangeSensor unit = (BeaconRangeSensor) view;
                Number missing = (Number) data;
            } else if (methodName.equals("setRadius") && view instanceof BeaconRangeSensor) {
                BeaconRangeSensor unit = (BeaconRangeSensor) view;
                Number value = (Number) data;
                // A null radius sets referenceDistance to 0.
                if (value == null) {
                    unit.referenceDistance = 0.0;
                } else {
                    unit.referenceDistance = value.doubleValue();
                }
            } else if (methodName.equals("setCharacteristicIds") && view instanceof BleBeaconSensor) {
                BleBeaconSensor unit = (BleBeaconSensor) view;
                ArrayList<String> value = (ArrayList) data;
                // The characteristic list is rebuilt from scratch; malformed UUID strings are
                // printed and skipped, so two valid ids and one malformed one give a list of two,
                // and null clears the list.
                if (value != null) {
                    unit.uuids = new ArrayList<>();
                    for (String charId : value) {
                        try {
                            unit.uuids.add(UUID.fromString(charId));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    unit.uuids = null;
                }
            } else if (methodName.equals("setServiceID") && view instanceof BleBeaconSensor) {
                BleBeaconSensor unit = (BleBeaconSensor) view;
                String value = (String) data;
                unit.beaconId = value;
            } else if (methodName.equals("setIsCentral") && view instanceof BleBeaconSensor) {
                BleBeaconSensor unit = (BleBeaconSensor) view;
                boolean value = (Boolean) data;
            } else if (methodName.equals("setIsPeripheral") && view instanceof BleBeaconSensor) {
                BleBeaconSensor unit = (BleBeaconSensor) view;
                boolean value = (Boolean) data;
            } else if (methodName.equals("setMinX") && view instanceof TiltSensor) {
                TiltSensor unit = (TiltSensor) view;
                // Tilt limits arrive in degrees and are stored in radians, so 90 gives about
                // 1.5708.
                unit.minRoll = (float) Math.toRadians(((Number)data).doubleValue());
            } else if (methodName.equals("setMaxX") && view instanceof TiltSensor) {
                TiltSensor unit = (TiltSensor) view;
                unit.maxRoll = (float) Math.toRadians(((Number)data).doubleValue());
            } else if (methodName.equals("setMinY") && view instanceof TiltSensor) {
                TiltSensor unit = (TiltSensor) view;
                unit.minPitch = (float) Math.toRadians(((Number)data).doubleValue());
            } else if (methodName.equals("setMaxY") && view instanceof TiltSensor) {
                TiltSensor unit = (TiltSensor) view;
                unit.maxPitch = (float) Math.toRadians(((Number)data).doubleValue());
            } else if (methodName.equals("setIsAccelerometer") && view instanceof TiltSensor) {
                TiltSensor unit = (TiltSensor) view;
                unit.relative = (Boolean) data;
            } else if (methodName.equals("setMotionType") && view instanceof TiltSensor) {
                TiltSensor unit = (TiltSensor) view;
                // motionType is stored as an int in mode, and isAccelerometer goes into relative.
                unit.mode = ((Number) data).intValue();
            } else if (methodName.equals("setMinValue") && view instanceof CompassHeadingSensor) {
                CompassHeadingSensor unit = (CompassHeadingSensor) view;
                // Compass limits are converted from degrees to radians the same way, and maxValue
                // is stored in fullCircle.
                unit.minAngle = (float) Math.toRadians(((Number)data).doubleValue());
            } else if (methodName.equals("setMaxValue") && view instanceof CompassHeadingSensor) {
                CompassHeadingSensor unit = (CompassHeadingSensor) view;
                unit.fullCircle = (float) Math.toRadians(((Number)data).doubleValue());
            } else if (methodName.equals("setDraggable") && view instanceof DraggableNode) {
                DraggableNode unit = (DraggableNode) view;
                unit.setDraggable((Number)data);
            } else if (methodName.equals("setMax") && view instanceof DraggableNode) {
                DraggableNode unit = (DraggableNode) view;
                unit.setMax((Number)data);
            } else if (methodName.equals("setMIds") && view instanceof DownloadableModule) {
                DownloadableModule unit = (DownloadableModule) view;
                unit.downloadIds = (ArrayList) data;
            } else if (methodName.equals("setProductId") && view instanceof PurchaseView) {
                PurchaseView unit = (PurchaseView) view;
                unit.productId = (String) data;
                // Setting productId also reports the purchase state with FALSE straight away.
                unit.notifyPurchaseState(Boolean.FALSE);
            } else if (methodName.equals("setProductType") && view instanceof PurchaseView) {
                PurchaseView unit = (PurchaseView) view;
                unit.skuType = (String) data;
            } else if (methodName.equals("setConsumable") && view instanceof PurchaseView) {
                PurchaseView unit = (PurchaseView) view;
                unit.consumable = (Boolean) data;
            } else if (methodName.equals("setSynchronisableProperties") && view instanceof PropertyHost) {
                PropertyHost unit = (PropertyHost) view;
                Map props = (Map) data;
                // The map replaces the syncable's properties as given.
                unit.getSyncable().properties = props;
            } else if (methodName.equals("setObservableUnits") && view instanceof ComponentLifecycle) {
                ComponentLifecycle unit = (ComponentLifecycle) view;
                unit.setObservableUnits((Map) data);
            }
        }
    }

    /**
     * Forward result to all active proxies
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same request code, result code and intent go to every registered proxy; none of them
        // consumes the result.
        for (ViewProxy proxy : proxies.values()) {
            proxy.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the proxy and announces its id to the script only when the id is new; a second
     * registration of the same id keeps the first proxy and sends no script call.
     */
    public final void registerProxy(String id, ViewProxy proxy) {
        if (!this.proxies.containsKey(id)) {
            if (!this.proxies.containsKey(id)) {
                this.proxies.put(id, proxy);
            }
            String jsString = "window.core.registerViewProxy('" + id + "')";
            executeScript(jsString, null);
        }
    }

    /**
     * Clears the proxy, removes it from the registry and, for an EffectLayout, detaches it from
     * its parent view; unknown ids do nothing. It changes the view tree, which Android allows only
     * on the main thread, and removeOnMainThread arranges that.
     */
    public final void removeProxy(String id) {
        ViewProxy proxy = this.proxies.get(id);
        if (proxy != null) {
            proxy.clear();
            this.proxies.remove(id);
            if (proxy instanceof EffectLayout) {
                /* Detach the view from its parent */
                View layout = (EffectLayout) proxy;
                if (layout.getParent() != null) {
                    ((ViewGroup)layout.getParent()).removeView(layout);
                }
            }
        }
    }

    /* Views are removed on the main thread */
    public final void removeOnMainThread(final String id) {
        // On the main thread removeProxy runs at once; otherwise it is posted to the main looper,
        // so the id stays registered until the posted task runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeProxy(id);
        } else {
            final Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() { public void run() {
                removeProxy(id);
            }});
        }

    }

    /**
     * What opened this manager; the subclass that runs the script reports to it.
     */
    public static class ScriptListener {}
}
