/*
 * Keeps one registry of analytics handlers and sends each event to every handler in it.
 * loadChannel finds the channel's model through ChannelManager and reads its analytics map, which
 * links tracker names to lists of configs. For each config that has a code, it builds a
 * FirebaseTracker or a JsonTracker and stores it under a key made from the model id, the tracker
 * name and the code. trackEvent turns the numeric category into a label and passes the event to
 * each stored handler. clear releases every handler and empties the map. getInstance returns the
 * single shared object.
 */
package analytics2;

import app.analytics.FirebaseTracker;
import app.analytics.JsonTracker;
import app.analytics.Tracker;

import android.app.Application;

import app.config.AppGlobals;

import app.channels.ChannelManager;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ChangeTracker {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    public static ChangeTracker instance;
    /**
     * Keys have the form "<model id>_<name>_<code>", as built in loadChannel; trackEvent and clear
     * walk over all of them.
     */
    public HashMap<String, Tracker> handlers;

    public ChangeTracker() {
        this.handlers = new HashMap<>();
    }

    /**
     * Nothing is sent while the map is null or empty. Categories map to labels as 1 Application, 2
     * Display, 3 User Interaction and 4 Action; any other number sends "Unknown". For example,
     * category 3 reaches every non-null handler as "User Interaction".
     */
    public final void trackEvent(String name, int category, String label, Map properties) {
        if (this.handlers != null && this.handlers.size() > 0) {
            for (String key : this.handlers.keySet()) {
                Tracker handler = this.handlers.get(key);
                if (handler != null) {

                    String cTracker = "Unknown";

                    if (category == 2) {
                        cTracker = "Display";
                    } else if (category == 4) {
                        cTracker = "Action";
                    } else if (category == 3) {
                        cTracker = "User Interaction";
                    } else if (category == 1) {
                        cTracker = "Application";
                    }

                    handler.sendEvent(name, cTracker, label, properties);
                }
            }
        }
    }

    /**
     * The method is synchronized, so two threads making the first call at the same moment still
     * create only one instance.
     */
    public static synchronized ChangeTracker getInstance() {
        if (ChangeTracker.instance == null) {
            ChangeTracker.instance = new ChangeTracker();
        }
        return ChangeTracker.instance;
    }

    // Maps a channel tracker name to its type; 4 stands for an unsupported tracker.
    public static int getTrackerType(String name) {
        // A null name falls through to 4 as well.
        if (name != null) {
            if (name.equals("PSCFirebaseAndroid")) {
                return 1;
            }
            if (name.equals("PSCAnalyticsMixPanel")) {
                return 2;
            }
            if (name.equals("PSCAppsFlyer")) {
                return 3;
            }
        }
        return 4;
    }

    /**
     * Each non-null handler is released before the map is emptied, so a later loadChannel can
     * build the same keys again. An empty map is left untouched.
     */
    public final void clear() {
        if (this.handlers != null && this.handlers.size() > 0) {
            for (String key : this.handlers.keySet()) {
                Tracker handler = this.handlers.get(key);
                if (handler != null) {
                    handler.clear();
                }
            }
            this.handlers.clear();
        }
    }

    /**
     * A null channel, an unknown model or a model without an analytics map returns without any
     * change.
     */
    public final void loadChannel(PSCChannel channel) {
        if (channel != null) {
            PSCChannelModel model = ChannelManager.getInstance().findModel(channel);
            if (model != null) {
                HashMap trackersByName = model.getAnalytics();
                if (trackersByName != null) {
                    for (String name : (Set<String>) trackersByName.keySet()) {
                        int trackerType = getTrackerType(name);
                        // PSCAppsFlyer (type 3) passes this check, but neither branch below builds
                        // a handler for it.
                        if (trackerType != 4) {
                            ArrayList configs = (ArrayList) trackersByName.get(name);
                            if (configs != null) {
                                for (HashMap config : (ArrayList<HashMap>) configs) {
                                    if (config != null) {
                                        String code = (String) config.get("code");
                                        if (code != null) {
                                            // For example, name "PSCAnalyticsMixPanel" with code
                                            // "abc" gives "<model id>_PSCAnalyticsMixPanel_abc".
                                            // An existing key is skipped, so loading the same
                                            // channel again adds no second handler.
                                            String key = String.format(Locale.ENGLISH, "%s_%s_%s", model.getId(), name, code);
                                            if (!this.handlers.containsKey(key)) {
                                                // When no Application is available, no handler is
                                                // built and the key stays absent, so a later load
                                                // can try again.
                                                Application application = AppGlobals.getApplication();
                                                Tracker handler = null;
                                                if (application != null) {
                                                    if (trackerType == 1) {
                                                        if ((String) config.get("code") != null) {
                                                            handler = new FirebaseTracker(application, config);
                                                        }
                                                    } else if (trackerType == 2 && (String) config.get("code") != null) {
                                                        handler = new JsonTracker(application, config);
                                                    }
                                                }
                                                // Only types 1 and 2 produce a handler; any other
                                                // case leaves it null and nothing is stored.
                                                if (handler != null) {
                                                    this.handlers.put(key, handler);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
