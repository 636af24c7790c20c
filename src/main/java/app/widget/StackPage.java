/*
 * View for one stack that loads the child proxies listed under "flat_child_ids" in its data and
 * applies its render mode once they finish. onCreate does nothing without data and only flags
 * allocation before start; once started it collects load promises from visible unready children,
 * registers unknown ids as pending children of this proxy, and flags the other unready ones for
 * allocation. loadChildren waits on all promises together and calls applyRenderMode with true on
 * success or false on failure. onDestroy destroys the listed children that report ready, then runs
 * the base teardown.
 */
package app.widget;

import android.content.Context;

import com.dratazo.sdk.core.ui.manager.ScriptManager;
import ui.model.ViewProxy;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.FailCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StackPage extends MapBindableView {

    public StackPage(Context context) {
        super(context);
        renderPending = true;
    }

    @Override
    public void onCreate() {
        if (data == null) {
            return;
        }

        // Before start, creation is deferred: the page is only marked as needing allocation.
        if (!started) {
            needToBeAllocated = true;
            return;
        }

        Object obj = data.get("flat_child_ids");
        ArrayList<Promise> loadingFutures = new ArrayList<>();

        if (obj != null && obj instanceof ArrayList) {
            for (String id : (ArrayList<String>) obj) {
                ViewProxy v = ((ScriptManager)manager).proxyFor(id);
                // Only unready proxies that pass isSameProxy (here, not hidden) are loaded, at
                // this page's render mode.
                if (v != null && !v.isReady() && isSameProxy(v)) {
                    loadingFutures.add(v.loadWithPriority(renderMode));
                } else if (v == null) {
                    ((ScriptManager)manager).addPendingParent(id, proxyId);
                } else if (!v.isReady()) {
                    v.setNeedToBeAllocated(true);
                }
            }
        }

        loadChildren(loadingFutures);

        super.onCreate();
    }


    public final void loadChildren(List<Promise> loadFutures) {

        if (!loadFutures.isEmpty()) {
            Class<org.jdeferred.impl.AbstractDeferredManager> callbackExecutor = org.jdeferred.impl.AbstractDeferredManager.class;

            org.slf4j.LoggerFactory.getLogger(callbackExecutor);

            Executors.newCachedThreadPool();

            Promise[] loadingTasks = loadFutures.toArray(new Promise[loadFutures.size()]);

            if (loadingTasks == null || loadingTasks.length == 0) {
                throw new IllegalArgumentException("Arguments is null or its length is empty");
            }

            // The master promise resolves when every child promise resolves and fails once any of
            // them rejects, choosing which applyRenderMode call runs.
            Promise<org.jdeferred.multiple.MultipleResults, org.jdeferred.multiple.OneReject, org.jdeferred.multiple.MasterProgress> animationHandle = new org.jdeferred.multiple.MasterDeferredObject(loadingTasks);

            animationHandle.done(new DoneCallback() {
                @Override
                public final void onDone(Object r) {
                    applyRenderMode(true, renderMode);
                }
            });

            animationHandle.fail(new FailCallback() {
                @Override
                public final void onFail(Object r) {
                    applyRenderMode(false, renderMode);
                }
            });
        } else {
            // With no child to wait for, the render mode is applied at once as a success.
            applyRenderMode(true, renderMode);
        }
    }


    @Override
    public void onDestroy() {
        if (data == null) {
            super.onDestroy();
            return;
        }

        Object obj = data.get("flat_child_ids");

        if (obj != null && obj instanceof ArrayList) {
            for (String id : (ArrayList<String>) obj) {
                ViewProxy v = ((ScriptManager)manager).proxyFor(id);
                // Only children reporting ready are destroyed; unknown or unready ids are skipped.
                if (v != null && v.isReady()) {
                    v.onDestroy();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean isSameProxy(ViewProxy sibling) {
        return !sibling.getHidden();
    }
}
