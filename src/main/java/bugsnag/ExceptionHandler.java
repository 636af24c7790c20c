package bugsnag;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Default uncaught-exception handler shared by all clients: each registered client stores a report,
 * then the previous handler runs.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler original;
    public final Map<Client, Boolean> clients = new WeakHashMap<>();

    public ExceptionHandler(Thread.UncaughtExceptionHandler original) {
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        for (Client client : clients.keySet()) {
            client.notifier.write(error, client.user);
        }
        if (original != null) {
            original.uncaughtException(thread, error);
        }
    }
}
