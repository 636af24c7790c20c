package analytics;

import android.content.Context;

import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds one Segment Analytics client for the process, then forwards identify and track calls to
 * it while enabled is true.
 */
public final class AnalyticsManager {
    public static AnalyticsManager instance;

    public Analytics client = null;

    public Boolean enabled = true;

    public AnalyticsManager(Context context)
    {
        // The builder throws IllegalArgumentException without the INTERNET permission or a write
        // key, and IllegalStateException for a second client with the same tag. A second
        // singleton registration throws IllegalStateException too.
        client = new Analytics.Builder(context, "YOUR_SEGMENT_WRITE_KEY").experimentalUseNewLifecycleMethods(false).build();
        Analytics.setSingletonInstance(client);
    }

    /**
     * Synchronized so that concurrent first calls build only one manager. If the constructor
     * throws, instance stays null and a later call builds again.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager(com.dratazo.viewer.application.Application.instance);
        }

        return instance;
    }

    public final void identifyUser()
    {
        if (enabled) {
            PSCUser user = PSCViewer.getInstance().getCurrentUser();

            // Nothing is sent when disabled, when there is no current user, or when the user is
            // not logged in.
            if ((user != null) && (user.isLogged())) {
                // Throws IllegalArgumentException for an empty user id. The identify work is queued
                // on the client's executor, not run on the calling thread.
                client.identify(user.getId());
            }
        }
    }

    /**
     * When enabled, properties must not be null, or entrySet throws NullPointerException. Entries
     * are copied into a Properties because the client takes that type.
     */
    public final void trackEvent(String event, HashMap<String, Object> properties)
    {
        if (enabled) {
            Properties p = new Properties();

            // Push the values of a HashMap to a Properties
            for (Map.Entry<String, Object> o : properties.entrySet()) {
                p.put(o.getKey(), o.getValue());
            }

            client.track(event, p);
        }
    }

}
