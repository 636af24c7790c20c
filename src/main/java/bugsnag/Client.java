/*
 * Sets up an error-reporting client. It resolves the API key; builds the configuration, user,
 * device data, session tracker and metadata; installs a shared uncaught-exception handler; and
 * starts processing stored errors on the background pool. It observes its configuration and
 * re-broadcasts each recognized SyncView change to its own observers, so changes from Delivery
 * pass through Configuration2 and then Client. The constructor's order matters: the configuration
 * must exist before the session tracker and error store are built from it, and device data must
 * exist before the user id is copied from it.
 */
package bugsnag;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public final class Client extends Observable implements Observer {

    public final User user;
    public final Metadata metadata;
    public final Configuration2 configuration;
    public final Context context;
    public final DeviceData deviceData;
    public final SessionTracker sessionTracker;
    public final ErrorStore notifier;

    public Client(Context context, String key) throws PackageManager.NameNotFoundException {
        super();

        // Set up and collect constants
        Context androidContext = context.getApplicationContext();
        // An empty or null key falls back to the manifest metadata entry; any failure there leaves
        // the key as it was, so a null key then fails the check below.
        if (TextUtils.isEmpty(key)) {
            try {
                key = androidContext.getPackageManager()
                        .getApplicationInfo(androidContext.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("com.bugsnag.android.API_KEY");
            } catch (Exception ignored) {
            }
        }
        Objects.requireNonNull(key, "You must provide a Bugsnag API key");
        Configuration2 configuration = new Configuration2(key);
        configuration.autoDetectErrors = true;
        this.user = new User();
        this.context = context.getApplicationContext();
        this.configuration = configuration;

        // Read the build UUID from the manifest metadata
        String uuid = null;
        try {
            uuid = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.bugsnag.android.BUILD_UUID");
        } catch (Exception ignored) {
        }
        // This client only registers as a configuration observer further down, so it does not
        // receive this change.
        if (uuid != null) {
            configuration.buildUuid = uuid;
            configuration.notifyChange(SyncView.APP);
        }

        sessionTracker = new SessionTracker(this.context, configuration);
        deviceData = new DeviceData(this.context);
        metadata = new Metadata();

        String packageName = this.context.getPackageName();
        configuration.projectPackages = new String[]{packageName};
        // The user id is copied from the device id, which is why device data is built first.
        user.id = deviceData.id;

        // Set up error handling
        notifier = new ErrorStore(configuration, this.context);
        if (configuration.autoDetectErrors) {
            Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
            ExceptionHandler handler;

            // Reusing an installed ExceptionHandler keeps one handler for all clients, each
            // registered in its clients map; otherwise the previous default handler is passed to a
            // new one.
            if (original instanceof ExceptionHandler) {
                handler = (ExceptionHandler) original;
            } else {
                handler = new ExceptionHandler(original);
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
            handler.clients.put(this, true);
        }

        // Observer changes
        configuration.addObserver(this);
        // Stored errors are processed on the shared pool only when the store has a directory.
        if (notifier.storeDirectory != null) {
            ErrorStoreTask task = new ErrorStoreTask(notifier);
            ThreadPool.executor.execute(task);
        }
    }

    @Override
    public final void update(Observable observable, Object value) {
        // Only Integer payloads that map to a known SyncView are forwarded; anything else is
        // dropped.
        if (value instanceof Integer) {
            SyncView syncView = SyncView.fromInt((Integer) value);
            if (syncView != null) {
                notifyChange(syncView);
            }
        }
    }

    public final void notifyChange(SyncView syncView) {
        setChanged();
        notifyObservers(syncView.intValue);
    }
}
