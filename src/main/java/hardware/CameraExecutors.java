package hardware;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Where the results of camera operations are waited for, transformed and delivered.
 */
public final class CameraExecutors {
    public static final ExecutorService pendingResultExecutor = Executors.newSingleThreadExecutor();
}
