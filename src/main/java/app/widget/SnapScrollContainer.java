/*
 * Hosts children in one or two nested scroll views wrapped around a content layout of fixed size,
 * and tracks the scroll offset in pixels, restoring it per proxy id from a static map that every
 * instance shares. Children load in growing rectangles around the viewport. onCreate chains one
 * deferred task per level until the rectangle stops growing, and each scroll change loads or
 * unloads children against the level-1 or maxLoadLevel rectangle. Scrolling fires MARKER script
 * events for the markers it passes and pushes percentage sync values, while applySyncValue turns
 * incoming percentages back into offsets. animateScrollTo snaps animated scrolls to nearby snap
 * markers.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import anim.AnimationManager;
import anim.AnimationTarget;
import app.scrollview.ObservableHorizontalScrollView;
import app.scrollview.ObservableVerticalScrollView;
import app.scrollview.ScrollListener;
import app.util.DeviceInfo;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import app.reporting.ErrorReporter;
import ui.model.LoadPriority;
import ui.model.ViewProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

/** Scroll container that loads its children level by level around the visible area and fires marker events.
 *
 */
public final class SnapScrollContainer extends StackView implements ScrollListener {
  // Lazy loading
  public int maxLoadLevel = 1;
  /**
   * Level of the last load task that ran; onFail compares it with maxLoadLevel to pick the render
   * priority.
   */
  public int currentLevel = 0;

  /**
   * Set in createChildProxy when the world view is a WorldContainerNode; while it is null, or its
   * memoryWarning is set, loading is held to level 1.
   */
  public WorldContainerNode parentWorld = null;

  /**
   * Map from "x" and "y" to lists of entries whose element 1 is a map holding a "data" coordinate
   * list; read by findSnapPosition, and while it is null animateScrollTo does nothing.
   */
  public Map snapMarkers = null;

  /**
   * Static and shared by all instances, keyed by proxy id, each value a two-element [x, y] list;
   * the entry is created in createChildProxy and written back in clear.
   */
  public static HashMap<String, ArrayList> savedOffsets = new HashMap<>();

  public ObservableVerticalScrollView verticalScroll = null;
  public ObservableHorizontalScrollView horizontalScroll = null;
  /**
   * Innermost view; the addView override routes every child here, so child counts and visibility
   * passes read this layout, not the container.
   */
  public SizeLimitedView contentLayout = null;

  /**
   * Id of the last marker whose event fired, used to suppress repeats; onDestroy and onStop clear
   * it.
   */
  public String lastMarkerId = null;
  public boolean autoScroll = true;
  /**
   * When true, onScrollChanged still syncs, but without animation.
   */
  public boolean skipSync = false;
  /**
   * [width, height] in pixels; computeLevelRect and applySyncValue index it directly, so it must
   * be set before they run.
   */
  public ArrayList<Number> contentSize = null;
  /**
   * The three lists hold the same [id, coordinates] entries built by setMarkers, each sorted by
   * its own comparator.
   */
  public ArrayList markersByX = new ArrayList();
  public ArrayList markersByY = new ArrayList();
  public ArrayList markersByPosition = new ArrayList();

  /**
   * Last scroll position in pixels; onScrollChanged passes the new value to marker triggering
   * before it overwrites these fields, so the old value is still readable there.
   */
  public int scrollOffsetX = 0;
  public int scrollOffsetY = 0;

  /**
   * Whether the last findSnapPosition call on that axis found a marker; animateScrollTo reads both
   * before overwriting them.
   */
  public boolean snappedX = false;
  public boolean snappedY = false;

  public SnapScrollContainer(Context context, final int flags) {
    super(context);

    // lazy loading
    if (DeviceInfo.isArtRuntime()) {
      // ART runtimes allow four levels when the parent world has no memory warning; otherwise
      // updateChildVisibility uses level 1 here, or 1.
      maxLoadLevel = 4;
    }

    // The views are built on the main thread; when the constructor runs elsewhere the build is
    // posted, so the scroll fields and contentLayout stay null until it runs.
    Runnable createRunnable = new Runnable() {
        @Override
        public void run() {
          // bit 1 disables the vertical scroll view
          if ((flags & 1) == 0) {
            verticalScroll = new ObservableVerticalScrollView(getContext());
            verticalScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            verticalScroll.setScrollBarSize(3);
            verticalScroll.setScrollViewListener(SnapScrollContainer.this);
            verticalScroll.setFillViewport(true);
            verticalScroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                      ViewGroup.LayoutParams.MATCH_PARENT));
          }

          // bit 2 disables the horizontal scroll view
          if ((flags & 2) == 0) {
            horizontalScroll = new ObservableHorizontalScrollView(getContext());
            horizontalScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            horizontalScroll.setScrollBarSize(3);
            horizontalScroll.setScrollViewListener(SnapScrollContainer.this);
            horizontalScroll.setFillViewport(true);
            horizontalScroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                        ViewGroup.LayoutParams.MATCH_PARENT));
          }

          contentLayout = new SizeLimitedView(context);

          // With both scroll views, the vertical one is the root and holds the horizontal one,
          // which holds contentLayout; with only one, that view holds contentLayout directly.
          if (verticalScroll != null) {
            // super.addView is needed because this class's addView sends views into contentLayout.
            SnapScrollContainer.super.addView(verticalScroll, -1);
          } else {
            SnapScrollContainer.super.addView(horizontalScroll, -1);
          }

          if (horizontalScroll != null) {
            if (verticalScroll != null) {
              verticalScroll.addView(horizontalScroll);
            }
            horizontalScroll.addView(contentLayout);
          } else {
            verticalScroll.addView(contentLayout);
          }
        }
      };

    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      createRunnable.run();
    } else {
      post(createRunnable);
    }
  }

  @Override
  public final void onCreate() {
    // Without data nothing loads; before start the allocation is only flagged as needed and done
    // later.
    if (data == null) {
      return;
    }

    if (!started) {
      needToBeAllocated = true;
      return;
    }

    org.jdeferred.DonePipe firstLevelTask = createLevelTask(1);
    org.slf4j.LoggerFactory.getLogger(org.jdeferred.impl.AbstractDeferredManager.class);
    Executors.newCachedThreadPool();

    // chain one load task per level until a level adds no new area
    org.jdeferred.DonePipe levelTask = firstLevelTask;
    // Level 1 runs first, then the loop appends each further level with then, so levels run one
    // after another. It stops when createLevelTask returns null because the rectangle no longer
    // grows. A rejected level fails the rest of the chain, so onFail runs instead of onDone.
    org.jdeferred.Promise task = firstLevelTask.pipeDone(null);
    int workerLevel = 1;
    while (levelTask != null) {
      workerLevel++;
      levelTask = createLevelTask(workerLevel);
      if (levelTask != null) {
        task = task.then(levelTask);
      }
    }

    task.done(new org.jdeferred.DoneCallback() {
        @Override
        public void onDone(Object result) {
          Objects.requireNonNull(ErrorReporter.getInstance());

          applyRenderMode(true, renderMode);
        }
      }).fail(new org.jdeferred.FailCallback() {
        @Override
        public void onFail(Object error) {
          Objects.requireNonNull(ErrorReporter.getInstance());

          // Setting the memory warning makes isWorldLoaded true from then on, so later loads stay
          // at level 1; the priority drops to NORMAL only when the failing run had gone past
          // maxLoadLevel.
          if (parentWorld != null) {
            parentWorld.setMemoryWarning(true);
          }

          LoadPriority lp = LoadPriority.IMMEDIATE;
          if (currentLevel > maxLoadLevel) {
            lp = LoadPriority.NORMAL;
          }
          applyRenderMode(false, lp);
        }
      });

    active = true;
  }

  /**
   * Returns null once this level's rectangle equals the previous one. Example: offset 0, viewport
   * 400 wide, content 1000 wide gives right edges 400, 800 and 1000 for levels 1 to 3, and level 4
   * also reaches 1000, so it returns null. The rectangle is computed now, from the current
   * offsets, and the pipe uses that captured rectangle.
   */
  public final org.jdeferred.DonePipe createLevelTask(int level) {
    Rect rect = computeLevelRect(level);

    // check for empty levels
    if (level > 1 && rect.equals(computeLevelRect(level-1))) {
      return null;
    }

    return new org.jdeferred.DonePipe() {
      @Override
      public org.jdeferred.Promise pipeDone(Object previous) {
        // Level 1 maps to the first LoadPriority constant and level 2 to the second; any level
        // past the end of the enum uses its last constant.
        LoadPriority lp = LoadPriority.values()[Math.min(level-1, LoadPriority.values().length-1)];

        // only level 1 is loaded when there is no parent world or it reported a memory warning
        if(level > 1 && isWorldLoaded()) {
          org.jdeferred.impl.DeferredObject holder = new org.jdeferred.impl.DeferredObject();
          holder.reject(null);
          return holder;
        }

        String proxyId = null;
        ViewProxy viewProxy = null;

        ArrayList loadResults = new ArrayList();
        // Visible children that are not ready get loaded. Ids the manager has no proxy for yet get
        // this container registered as their pending parent.
        Object childIds = data.get("flat_child_ids");
        if (childIds != null && childIds instanceof ArrayList) {
          Iterator<String> iterator = ((ArrayList<String>) childIds).iterator();
          while (iterator.hasNext()) {
            proxyId = iterator.next();
            viewProxy = ((ScriptManager) manager).proxyFor(proxyId);
            if (viewProxy != null && !viewProxy.isReady() && isChildVisible(viewProxy, rect)) {
              loadResults.add(viewProxy.loadWithPriority(lp));
            } else if (viewProxy == null) {
              ((ScriptManager) manager).addPendingParent(proxyId, SnapScrollContainer.this.proxyId);
            }
          }
        }

        Objects.requireNonNull(ErrorReporter.getInstance());

        // Recorded even when nothing loads, so onFail sees the level that ran last.
        currentLevel = level;

        // The child load promises are combined into one MasterDeferredObject, which resolves when
        // all of them are done and rejects when any of them fails.
        if (!loadResults.isEmpty()) {
          org.slf4j.LoggerFactory.getLogger(org.jdeferred.impl.AbstractDeferredManager.class);
          Executors.newCachedThreadPool();
          org.jdeferred.Promise[] results = (org.jdeferred.Promise[]) loadResults.toArray(new org.jdeferred.Promise[loadResults.size()]);
          if (results == null || results.length == 0) {
            throw new IllegalArgumentException("Arguments is null or its length is empty");
          }
          return new org.jdeferred.multiple.MasterDeferredObject(results);
        }
        // With nothing to load, the level resolves at once so the chain moves on to the next
        // level.
        org.jdeferred.impl.DeferredObject holder = new org.jdeferred.impl.DeferredObject();
        holder.resolve(null);
        return holder;
      }
    };
  }

  /**
   * EffectLayout children are judged by their bounding box against the level rectangle; any other
   * proxy counts as visible unless it is hidden.
   */
  public final boolean isChildVisible(ViewProxy p, Rect levelRect) {
    if (p instanceof EffectLayout) {
      Rect rect = ((EffectLayout) p).getBoundingBox();
      // child is visible in scroll if it's boundingbox is inside or overlapping level boundingbox
      if (Rect.intersects(levelRect, rect) || levelRect.contains(rect)) {
        return true;
      } else {
        return false;
      }
    } else {
      return !((ViewProxy) p).getHidden();
    }
  }

  /**
   * Rectangle in content coordinates covering the viewport scaled by the level. Example: offset
   * (100, 0), viewport 400x300, content 1000x1000, level 3: left 100 - 400 = -300 is clamped to 0,
   * width 1200 is capped to 1000, so the result is (0, 0, 1000, 900).
   */
  public final Rect computeLevelRect(int level) {
    // content offsets
    float scrollX = (float) scrollOffsetX;
    float scrollY = (float) scrollOffsetY;

    float contentWidth = (float) getCurrentWidth();
    float contentHeight = (float) getCurrentHeight();

    if (level > 1) {
      // Level L widens the viewport L times and moves its origin back by half of the added size,
      // centring the area on the viewport before clamping.
      scrollX -= contentWidth * (level-1)/2.0f;
      scrollY -= contentHeight * (level-1)/2.0f;

      contentWidth *= level;
      contentHeight *= level;
    }

    // calculate current content bounding rect
    scrollX = Math.max(scrollX, 0);
    scrollY = Math.max(scrollY, 0);

    float contentRight = Math.min(contentWidth, contentSize.get(0).intValue()) + scrollX;
    float contentBottom = Math.min(contentHeight, contentSize.get(1).intValue()) + scrollY;

    // bounding rect of the four corner points

    Point p0 = new Point((int) scrollX, (int) scrollY);
    Point p1 = new Point((int) contentRight, (int) scrollY);
    Point p2 = new Point((int) scrollX, (int) contentBottom);
    Point p3 = new Point((int) contentRight, (int) contentBottom);

    Rect rect = new Rect(Math.min(Math.min(p0.x, p1.x), Math.min(p2.x, p3.x)),
                         Math.min(Math.min(p0.y, p1.y), Math.min(p2.y, p3.y)),
                         Math.max(Math.max(p0.x, p1.x), Math.max(p2.x, p3.x)),
                         Math.max(Math.max(p0.y, p1.y), Math.max(p2.y, p3.y)));
    return rect;
  }

  @Override
  public final void clear() {
    // Offsets are written back only when createChildProxy has already made an entry for this proxy
    // id, so a later instance with the same id resumes at this position.
    onDestroy();
    // save scroll offsets in map
    ArrayList offsets = (ArrayList) savedOffsets.get(proxyId);
    if (offsets != null) {
      offsets.set(0, scrollOffsetX);
      offsets.set(1, scrollOffsetY);
    }
  }

  @Override
  public final org.jdeferred.Promise createChildProxy(WorldManager manager, String proxyId, Map parameters) {
    // The child proxy is created both on this container and on contentLayout.
    super.createChildProxy(manager, proxyId, parameters);
    contentLayout.createChildProxy(manager, proxyId, parameters);

    // get scroll offsets from map
    if (savedOffsets.get(proxyId) != null) {
      scrollOffsetX = ((Number) savedOffsets.get(proxyId).get(0)).intValue();
      scrollOffsetY = ((Number) savedOffsets.get(proxyId).get(1)).intValue();
    } else {
      ArrayList offsets = new ArrayList();
      offsets.add(0);
      offsets.add(0);
      savedOffsets.put(proxyId, offsets);
    }
    if (parameters.get("contentSize") != null) {
      setContentSize((ArrayList) parameters.get("contentSize"));
    }

    // track for parent worldcontainer
    ViewProxy worldView = getWorldView();
    if (worldView != null && worldView instanceof WorldContainerNode) {
      parentWorld = (WorldContainerNode) worldView;
    }
    // Always returns null, with no promise for the caller.
    return null;
  }

  @Override
  public final void onPause() {
    super.onPause();

    // notify synced children
    int cnt = contentLayout.getChildCount();
    View child = null;
    for (int i = 0; i < cnt; i++) {
      child = contentLayout.getChildAt(i);
      if (child instanceof SyncView) {
        ((SyncView) child).onContainerPause();
      }
    }

    applyScrollOffset();

    // trigger marker events if necessary (x, y)
    cnt = markersByX.size();
    float scrollY = 0;
    ArrayList m = null;
    for (int i = 0; i < cnt; i++) {
      scrollY = cnt > 1 ? (float) (i * 100 / (cnt - 1)) : 0;
      m = (ArrayList) markersByX.get(i);
      if (!m.get(0).equals(lastMarkerId) &&
          this.scrollOffsetX == ((Number) ((ArrayList) m.get(1)).get(0)).intValue() &&
          this.scrollOffsetY == ((Number) ((ArrayList) m.get(1)).get(1)).intValue()) {
        ((ScriptManager) manager).executeScript("window.core.triggerEvent('" +
                                     proxyId + "', 'MARKER', ['" + m.get(0) + "'])",
                                     null);
        getSyncable().update("markers", scrollY, true, false);
        lastMarkerId = (String) m.get(0);
        syncPosition(true, false);
      }
    }
  }

  /**
   * At offset (0, 0) nothing is pushed, so scroll views that have moved elsewhere are left where
   * they are.
   */
  public final void applyScrollOffset() {
    if (this.scrollOffsetY != 0 || this.scrollOffsetX != 0) {
      ArrayList offsets = new ArrayList();
      offsets.add(this.scrollOffsetX);
      offsets.add(this.scrollOffsetY);
      setDefaultContentOffset(offsets);
    }
  }

  @Override
  public final void addView(View child, int index) {
    contentLayout.addView(child, index);
  }

  /**
   * Pushes each axis as a percentage of the scrollable range, offset * 100 / (content - view).
   * Example: content 1000, width 400, offset 300 gives 50. Axes whose content fits the view are
   * skipped. Returns true when any update reports a change.
   */
  @Override
  public final boolean syncPosition(boolean animate, boolean forceEvent) {
    if (contentSize == null || contentSize.size() <= 0) {
      return false;
    }

    int cW = contentSize.get(0).intValue();
    int cH = contentSize.get(1).intValue();
    int wW = getWidth();
    int wH = getHeight();
    boolean hasScrolled = false;
    if(cW - wW > 0 && getSyncable().update("x", (float) (scrollOffsetX * 100) / (cW - wW), animate, forceEvent)) {
      hasScrolled = true;
    }
    if(cH - wH > 0 && getSyncable().update("y", (float) (scrollOffsetY * 100) / (cH - wH), animate, forceEvent)) {
      hasScrolled = true;
    }
    return hasScrolled;
  }

  /**
   * Markers are triggered before the offset field is updated, so the trigger sees both the old and
   * the new position. Children are loaded on every scroll but unloaded only when loading is held
   * to level 1.
   */
  public final void onScrollChanged(FrameLayout view, int x, int y) {
    if (view == horizontalScroll) {
      triggerMarkersForScroll(x, scrollOffsetY);
      scrollOffsetX = x;
    } else {
      triggerMarkersForScroll(scrollOffsetX, y);
      scrollOffsetY = y;
    }

    updateChildVisibility(true, isWorldLoaded() == true);

    syncPosition(!skipSync, false);
  }

  /**
   * Uses the axis that moved further, and Y on a tie. Markers are walked forward when the offset
   * grows and backward when it shrinks, so they fire in the order they are passed; with no
   * movement on the chosen axis, none fire.
   */
  public final void triggerMarkersForScroll(int x, int y) {
    ArrayList markers = markersByY;
    int off = y - scrollOffsetY;
    if (Math.abs(x - scrollOffsetX) > Math.abs(y - scrollOffsetY)) {
      markers = markersByX;
      off = x - scrollOffsetX;
    }
    int cnt = markers.size();

    if (off > 0) {
      float scrollY = 0;
      for (int i = 0; i < cnt; i++) {
        // The percentage is the marker's index in the chosen list scaled to 0 to 100 with integer
        // division.
        scrollY = cnt > 1 ? (float) (i * 100 / (cnt - 1)) : 0;
        triggerMarker((ArrayList) markers.get(i), x, y, scrollY);
      }
    } else if (off < 0) {
      float scrollY = 0;
      for (int i = markers.size() - 1; i >= 0; i--) {
        scrollY = cnt > 1 ? (float) (i * 100 / (cnt - 1)) : 0;
        triggerMarker((ArrayList) markers.get(i), x, y, scrollY);
      }
    }
  }

  /**
   * Fires when each marker coordinate lies between the old offset and the new position on its
   * axis. On the axis that did not move, the coordinate must match exactly: scrolling X from 100
   * to 250 at Y 0 fires (200, 0) but not (200, 10). The last fired marker repeats only if the old
   * offset was not already sitting on it.
   */
  public final void triggerMarker(ArrayList m, int x, int y, float scrollY) {
    if (this.isBetween(((Number) ((ArrayList) m.get(1)).get(0)).intValue(), x, scrollOffsetX)
        && this.isBetween(((Number) ((ArrayList) m.get(1)).get(1)).intValue(), y, scrollOffsetY)) {
      if (!m.get(0).equals(lastMarkerId) ||
          this.scrollOffsetX != ((Number) ((ArrayList) m.get(1)).get(0)).intValue() ||
          this.scrollOffsetY != ((Number) ((ArrayList) m.get(1)).get(1)).intValue()) {
        ((ScriptManager) manager).executeScript("window.core.triggerEvent('" +
                                     proxyId + "', 'MARKER', ['" + m.get(0) + "'])",
                                     null);
        getSyncable().update("markers", scrollY, true, false);
        lastMarkerId = (String) m.get(0);
      }
    }
  }

  /**
   * Inclusive on both ends, and the order of the limits does not matter.
   */
  public final boolean isBetween(int val, int limit1, int limit2) {
    if (val < Math.min(limit1, limit2) || val > Math.max(limit1, limit2)) {
      return false;
    }
    return true;
  }

  /* public methods */

  public void setContentSize(ArrayList size) {
    // A null or empty size is stored, but the layout stays unchanged. Otherwise contentLayout is
    // pinned to exactly w x h through its layout params and both its minimum and maximum sizes.
    contentSize = size;

    if (contentSize != null && contentSize.size() > 0) {
      int w = contentSize.get(0).intValue();
      int h = contentSize.get(1).intValue();

      FrameLayout.LayoutParams newLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
      if (newLayoutParams == null) {
        newLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      newLayoutParams.width = w;
      newLayoutParams.height = h;
      contentLayout.setLayoutParams(newLayoutParams);

      contentLayout.setMinimumWidth(w);
      contentLayout.setMinimumHeight(h);
      contentLayout.setMaximumWidth(w);
      contentLayout.setMaximumHeight(h);
    }
  }

  public void setDefaultContentOffset(ArrayList coordinates) {
    // The offset fields change only while the syncable is not syncing. The scroll views move only
    // after start, and a value of -1 leaves that axis untouched.
    int x = ((Number) coordinates.get(0)).intValue(),
    y = ((Number) coordinates.get(1)).intValue();
    if (!getSyncable().syncing) {
      scrollOffsetX = x;
      scrollOffsetY = y;
    }

    if (started) {
      if (horizontalScroll != null && x != -1) {
        horizontalScroll.scrollTo(x, 0);
      }
      if (verticalScroll != null && y != -1) {
        verticalScroll.scrollTo(0, y);
      }
    }
  }

  public void setIsUserScroll(Boolean isTouchable) {
    // rejects null
    isTouchable.booleanValue();
    if (horizontalScroll != null) {
      horizontalScroll.scrollEnabled = isTouchable;
    }
    if (verticalScroll != null) {
      verticalScroll.scrollEnabled = isTouchable;
    }
  }

  @Override
  public void setMarkers(Map markers) {
    // super.setMarkers fills this.markers, which is turned here into [id, coordinates] entries.
    // The three lists are shallow copies that share the entries; Collections.sort is stable, so
    // entries with equal keys keep the map's iteration order.
    super.setMarkers(markers);
    ArrayList markersList = new ArrayList();
    Iterator it = this.markers.keySet().iterator();
    ArrayList marker = null;
    while (it.hasNext()) {
      String key = (String) it.next();
      marker = new ArrayList();
      marker.add(key);
      marker.add(this.markers.get(key));
      markersList.add(marker);
    }
    markersByX = (ArrayList) markersList.clone();
    markersByY = (ArrayList) markersList.clone();
    markersByPosition = (ArrayList) markersList.clone();
    Collections.sort(markersByX, new MarkerXComparator());
    Collections.sort(markersByY, new MarkerYComparator());
    Collections.sort(markersByPosition, new MarkerPositionComparator());
  }

  public void setScrollFlags(Integer flags) {
    // A null value leaves the scroll bar settings unchanged.
    if (flags != null) {
      // bit 4 hides the scroll bars
      Boolean scrollbars = (flags & 4) != 0;
      // apply scrollbars
      if (horizontalScroll != null) {
        horizontalScroll.setVerticalScrollBarEnabled(!scrollbars);
        horizontalScroll.setHorizontalScrollBarEnabled(!scrollbars);
      }
      if (verticalScroll != null) {
        verticalScroll.setVerticalScrollBarEnabled(!scrollbars);
        verticalScroll.setHorizontalScrollBarEnabled(!scrollbars);
      }
    }
  }

  public void setSnapMarkers(Map markers){
    snapMarkers = markers;
  }

  /**
   * True when there is no parent world or it has reported a memory warning; callers then limit
   * loading to level 1 and allow unloading.
   */
  public final Boolean isWorldLoaded() {
    return parentWorld == null || parentWorld.memoryWarning;
  }

  /**
   * Iterates children from last to first. Visible children that are not ready load at IMMEDIATE
   * when load is set, and ready children outside the rectangle are destroyed when unload is set.
   * EffectLayouts are blinded whenever they fall outside, whatever the flags.
   */
  public final void updateChildVisibility(boolean load, boolean unload) {
    Boolean loaded = isWorldLoaded();
    Rect levelRect = computeLevelRect(loaded ? 1 : maxLoadLevel);

    int cnt = contentLayout.getChildCount();
    View child = null;

    for (int i = cnt-1; i >= 0; i--) {
      child = contentLayout.getChildAt(i);
      if (child instanceof ViewProxy) {
        boolean isVisible = isChildVisible((ViewProxy) child, levelRect);
        if (!((ViewProxy) child).isReady() && isVisible && load) {
          ((ViewProxy) child).loadWithPriority(LoadPriority.IMMEDIATE);
        } else if (((ViewProxy) child).isReady() && !isVisible  && unload) {
          ((ViewProxy) child).onDestroy();
        }

        if (child instanceof EffectLayout) {
          ((EffectLayout) child).setBlinded(!isVisible);
        }
      }
    }
  }

  /**
   * Returns true when nothing is animated and false once an animation starts. An axis given as -1
   * keeps its current scroll position; any other value may be snapped. The animation runs when the
   * previous call snapped or when snapping moved the target.
   */
  public final boolean animateScrollTo(final int x, final int y) {
    if(snapMarkers == null) {
      return true;
    }

    int xTo = x, yTo = y;

    // snap state of the previous call, read before findSnapPosition updates it
    boolean wasSnapped = snappedX || snappedY;
    boolean doAnimation = wasSnapped;

    if(xTo == -1) {
      if(horizontalScroll != null) {
          xTo = horizontalScroll.getScrollX();
        } else {
          xTo = 0;
        }
    } else {
      xTo = findSnapPosition("x", x, x-scrollOffsetX>0, 0, scrollOffsetX, getWidth());
    }

    if(yTo == -1) {
      if(verticalScroll != null) {
        yTo = verticalScroll.getScrollY();
      } else {
        yTo = 0;
      }
    } else {
      yTo = findSnapPosition("y", y, y-scrollOffsetY>0, 1, scrollOffsetY, getHeight());
    }

    if(!doAnimation && (x != xTo || y != yTo)) {
      doAnimation = true;
    }

    if(!doAnimation) {
      return true;
    }

    double deltaXAnim = Math.abs(xTo - scrollOffsetX);
    double deltaYAnim = Math.abs(yTo - scrollOffsetY);
    // 0.4 ms per pixel of the longer axis distance: a 500 px jump gives 200 ms. When the previous
    // call had snapped, a fixed 200 ms is used instead.
    int duration = (int) Math.max(deltaXAnim * 0.4, deltaYAnim * 0.4); // ms

    ArrayList markerUpdate = new ArrayList();
    markerUpdate.add(xTo); markerUpdate.add(yTo);

    AnimationManager animationManager = new AnimationManager();
    animationManager.addAnimation(createOffsetAnimation(markerUpdate));
    ValueAnimator valueAnimator = animationManager.getValueAnimator();
    valueAnimator.setDuration(wasSnapped ? 200 : duration);
    valueAnimator.setInterpolator(new DecelerateInterpolator());
    // Ending any running animations before start keeps a new scroll from overlapping the old one.
    animationManager.endAll();
    animationManager.start();

    return false;
  }

  /**
   * When direction is true, scans the list from the front for the first coordinate past the
   * current offset; otherwise scans from the back for the first one before it. Example: offset 0,
   * target 300, width 400: a first marker at 500 snaps to 500, one at 800 is 500 or more ahead so
   * 300 is kept, and one at 100 snaps back to 100. An empty list means no snap.
   */
  public final int findSnapPosition(String key, int position, boolean direction, int offsetIndexMap, int offsetPos, int screenSpace) {
      int offset = -1;

      ArrayList markerList = (ArrayList) snapMarkers.get(key);
      int markerCount = markerList.size();

      if(direction) {
        for (int i = 0; i < markerCount; i++) {
          ArrayList entry = (ArrayList) markerList.get(i);
          Map data = (Map) entry.get(1);
          ArrayList dataArray = (ArrayList) data.get("data");
          int p = ((Number) dataArray.get(offsetIndexMap)).intValue();
          if (p <= offsetPos ) continue;
          // no snap when the marker is at least a screen ahead of the target
          if ((position < p) && p-position >= screenSpace) {
            break;
          }
          offset = p;
          break;
        }
      } else {

        for (int i = markerCount-1; i >= 0; i--) {
          ArrayList entry = (ArrayList) markerList.get(i);
          Map data = (Map) entry.get(1);
          ArrayList dataArray = (ArrayList) data.get("data");
          int p = ((Number) dataArray.get(offsetIndexMap)).intValue();
          if (p >= offsetPos ) continue;
          // no snap when the marker is at least a screen behind the target
          if ((position > p) && position-p >= screenSpace) {
            break;
          }
          offset = p;
          break;
        }
      }

      if(key.equals("x")) {
        snappedX = offset != -1;
      }else {
        snappedY = offset != -1;
      }

      return (offset != -1 ? offset : position);
  }

  /**
   * Start positions are read when the target is built, and each update sets start + (end - start)
   * * progress; an axis without a scroll view is skipped.
   */
  public final AnimationTarget createOffsetAnimation(final ArrayList coordinates) {
    final boolean doHorizontal = horizontalScroll != null, doVertical = verticalScroll != null;

    final int sX = doHorizontal ? horizontalScroll.getScrollX() : 0, eX = doHorizontal ? ((Number) coordinates.get(0)).intValue() : 0;
    final int sY = doVertical ? verticalScroll.getScrollY() : 0, eY = doVertical ? ((Number) coordinates.get(1)).intValue() :0;

    AnimationTarget target = new AnimationTarget(this, "animateDefaultContentOffset");
    target.updaters.add(new AnimationTarget.Updater() {
        @Override
        public boolean update(float progress) {
          if (doVertical) {
            int scrollY = (int) ((eY - sY) * progress + sY);
            verticalScroll.setScrollY(scrollY);
          }
          if (doHorizontal) {
            int scrollX = (int) (progress * (eX - sX) + sX);
            horizontalScroll.setScrollX(scrollX);
          }
          return false;
        }
      });
    return target;
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    lastMarkerId = null;
  }

  @Override
  public final void onStop() {
    this.started = false;
    lastMarkerId = null;
  }

  @Override
  public final void onStart() {
    updateChildVisibility(false, true);
  }

  @Override
  public final void applySyncValue(String type, float percent, boolean fromLink) {
    getSyncable().syncing = true;
    float offsetX = -1, offsetY = -1;

    if (type.equals("x")) {
      offsetX = percent * (contentSize.get(0).intValue() - ((Number) ((transform != null) ? transform.get("width") :
                ((Map) (data.get("constraint"))).get("width"))).intValue()) / 100;
    } else if (type.equals("y")) {
      offsetY = percent * (contentSize.get(1).intValue() - ((Number) ((transform != null) ? transform.get("height") :
                ((Map) (data.get("constraint"))).get("height"))).intValue()) / 100;
    } else if (type.equals("markers")) {
      int t;
      if (markersByPosition.size() > 0 && markersByPosition.size() > (t = Math.min(Math.max(0, Math.round(percent * ((float) markersByPosition.size() - 1) / 100)), markersByPosition.size() - 1))) {
        ArrayList m = (ArrayList) markersByPosition.get(t);
        offsetX = ((Number) ((ArrayList) m.get(1)).get(0)).floatValue();
        offsetY = ((Number) ((ArrayList) m.get(1)).get(1)).floatValue();
      }
    }

    // Before start, or for a linked value, the offset is applied at once; otherwise the scroll
    // views smooth-scroll to it.
    if (!started || fromLink) {
      ArrayList coordinates = new ArrayList();
      coordinates.add(offsetX);
      coordinates.add(offsetY);
      setDefaultContentOffset(coordinates);
    } else {
      if(horizontalScroll != null && offsetX != -1) {
        horizontalScroll.smoothScrollTo((int) offsetX, 0);
      }

      if(verticalScroll != null && offsetY != -1) {
        verticalScroll.smoothScrollTo(0, (int) offsetY);
      }
    }
  }

  @Override
  public final boolean onDoubleTap(MotionEvent e) {
    // When this view does not handle the tap, it is offered to each enclosing EffectLayout upward
    // until one takes it. The result is still false even when a parent took it.
    if (!super.onDoubleTap(e)) {
      // offer the event to the enclosing effect layouts
      ViewParent p = getParent();
      while (p != null) {
        if (p instanceof EffectLayout && ((EffectLayout) p).onDoubleTap(e)) {
          break;
        }
        p = p.getParent();
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // A fling with a missing start or end event is declined without being passed up.
    if (e1 == null || e2 == null) {
      return false;
    } else if (!super.onFling(e1, e2, velocityX, velocityY)) {
      ViewParent p = getParent();
      while (p != null) {
        if (p instanceof EffectLayout && ((EffectLayout) p).onFling(e1, e2, velocityX, velocityY)) {
          break;
        }
        p = p.getParent();
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  public final boolean onSingleTapConfirmed(MotionEvent e) {
    // Same upward hand-off to enclosing EffectLayouts as onDoubleTap.
    if (!super.onSingleTapConfirmed(e)) {
      ViewParent p = getParent();
      while (p != null) {
        if (p instanceof EffectLayout && ((EffectLayout) p).onSingleTapConfirmed(e)) {
          break;
        }
        p = p.getParent();
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  public final boolean onSingleTapUp(MotionEvent e) {
    // Same upward hand-off to enclosing EffectLayouts as onDoubleTap.
    if (!super.onSingleTapUp(e)) {
      ViewParent p = getParent();
      while (p != null) {
        if (p instanceof EffectLayout && ((EffectLayout) p).onSingleTapUp(e)) {
          break;
        }
        p = p.getParent();
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void setUserInteraction(Boolean isEnabled) {
    // Touch is switched on both scroll views and on contentLayout. Enabling sends
    // forceGestureDetection on the main thread, and disabling removes that property again.
    super.setUserInteraction(isEnabled);

    if (horizontalScroll != null) {
      horizontalScroll.touchEnabled = isEnabled;
    }
    if (verticalScroll != null) {
      verticalScroll.touchEnabled = isEnabled;
    }

    contentLayout.setUserInteraction(isEnabled);

    if(isEnabled) {
      if(Looper.myLooper() == Looper.getMainLooper()) { onEvent("forceGestureDetection", null); } else { new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { onEvent("forceGestureDetection", null); } }); }
    } else {
      removeProperty("forceGestureDetection");
    }
  }

  @Override
  public final void onEvent(String eventName, Runnable runnable) {
    // contentLayout can still be null while the posted view build has not run, so the event is
    // dropped in that case.
    if(contentLayout != null) {
      contentLayout.onEvent(eventName, runnable);
    }
  }

  @Override
  public final boolean isSameProxy(ViewProxy view) {
    // Answers with the view's visibility in the current load rectangle, not with any identity
    // check.
    Rect rect = computeLevelRect(isWorldLoaded() ? 1 : maxLoadLevel);

    return isChildVisible(view, rect);
  }

  @Override
  public final void removeProperty(String propertyName) {
    if(contentLayout != null) {
      contentLayout.removeProperty(propertyName);
    }
  }

  // Observers
  @Override
  public final void onLayoutChanged() {
    // Pushes the stored offsets to the scroll views after each layout change, unless both offsets
    // are 0.
    applyScrollOffset();
  }
}
