package app.coroutine;

/**
 * Handle to a registration that can be undone.
 */
public interface DisposableHandle {
    void dispose();
}
