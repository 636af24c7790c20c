/*
 * Keeps a reference to the activity most recently created, started or resumed, and clears it on
 * pause; the constructor seeds it with the given activity and registers for lifecycle callbacks.
 */
package app.storage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class CurrentActivityTracker implements Application.ActivityLifecycleCallbacks {
    public Activity activity;

    public CurrentActivityTracker(Application application, Activity activity) {
        this.activity = activity;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        this.activity = activity;
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Between a pause and the next start or resume the field is null; for example, A paused
        // gives null, then B resumed gives B.
        this.activity = null;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
