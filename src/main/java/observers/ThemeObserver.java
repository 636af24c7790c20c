package observers;

/**
 * Marks a screen that follows the app theme; it is registered with ObserverRegistry while it lives.
 */
public interface ThemeObserver {
}
