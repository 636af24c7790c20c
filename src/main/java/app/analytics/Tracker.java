/*
 * Common contract for analytics back ends: screen views, events, referrer updates, resume and
 * clear.
 */
package app.analytics;

import java.util.Map;

public interface Tracker {
    void clear();

    void resume();

    void sendEvent(String screenName, String category, String action, Map attrs);

    void sendScreenView(String screenName);

    void setReferrerUrl(String referrerUrl);
}
