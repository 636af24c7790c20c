/*
 * Holds the client's settings, such as the API key, endpoint, build UUID, project packages and the
 * error and session flags. It observes its Delivery and re-publishes each recognized SyncView
 * change to its own observers as that view's integer value. A change can therefore travel from
 * Delivery through this class to Client.
 */
package bugsnag;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public final class Configuration2 extends Observable implements Observer {

    public String buildUuid;

    /**
     * The endpoint to notify about errors, set to https://notify.bugsnag.com
     * by default.
     */
    public String endpoint = "https://notify.bugsnag.com";


    public String appVersion;

    public boolean autoTrackSessions = true;
    public String platform = "android";

    public Delivery delivery;

    public final String apiKey;
    public final LinkedList breadcrumbs = new LinkedList();
    public String[] projectPackages;

    public boolean autoDetectErrors = true;

    public Configuration2(String apiKey) {
        this.apiKey = apiKey;
        this.delivery = new Delivery();
        this.delivery.addObserver(this);
    }

    @Override
    public final void update(Observable observable, Object value) {
        if (value instanceof Integer) {
            SyncView property = SyncView.fromInt((Integer) value);
            if (property != null) {
                notifyChange(property);
            }
        }
    }

    public final void notifyChange(SyncView property) {
        // setChanged must come first, or notifyObservers sends nothing.
        setChanged();
        notifyObservers(property.intValue);
    }
}
