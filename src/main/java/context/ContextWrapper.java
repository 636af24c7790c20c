/*
 * Bundles an Android Context with an AppLogger, and create supplies a DefaultAppLogger.
 * ContextCache shares one ViewerLauncher per context through a static WeakHashMap, whose weakly
 * held keys let an entry vanish once its context is otherwise unreachable.
 */
package context;

import android.content.Context;

import java.util.WeakHashMap;

import app.launcher.ViewerLauncher;

import app.log.AppLogger;

import loggers.DefaultAppLogger;

public final class ContextWrapper {
	public static final class ContextCache {
		public static final WeakHashMap contextCaches = new WeakHashMap();
		public ViewerLauncher handle;
  
		// One launcher is kept per context
		public ContextCache(ContextWrapper wrapper, ViewerLauncher launcher) {
			// A launcher passed for an already cached context is ignored, and the cached one is
			// configured again instead.
			if (contextCaches.containsKey(wrapper.context) == true) {
				handle = (ViewerLauncher) contextCaches.get(wrapper.context);
			} else {
				contextCaches.put(wrapper.context, launcher);
				handle = (ViewerLauncher) contextCaches.get(wrapper.context);
			}

			handle.configure(wrapper.context, wrapper.factory);
		}
	}
  
  public Context context;
  public AppLogger factory;
 
  public ContextWrapper(Context context, AppLogger factory) {
    this.context = context;
    this.factory = factory;
  }

  public static ContextWrapper create(Context context) {
    return new ContextWrapper(context, new DefaultAppLogger());
  }  
}
