package bugsnag;

import android.content.Context;

/**
 * Tracks sessions for the client when configuration.autoTrackSessions is set.
 */
public final class SessionTracker {
    public final Context context;
    public final Configuration2 configuration;

    public SessionTracker(Context context, Configuration2 configuration) {
        this.context = context;
        this.configuration = configuration;
    }
}
