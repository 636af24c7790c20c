package app.ui;

import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;
import app.publication.FolderState;
import app.publication.PublicationManager;
import app.widget.ExtrasContainer;
import app.widget.MarkerAnimationView;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import ui.model.ViewProxy;

/**
 * Activity base class that, on user interaction, resets the timers
 * registered with the current publication's idle listener, at most
 * once every 300 ms.
 */
public class IdleAwareActivity extends AppCompatActivity {

    /** Lazily resolved listener: the {@link ExtrasContainer} that the
     *  current publication's ScriptManager exposes under the name
     *  {@code "idleListener"}. Never replaced once found. */
    public ExtrasContainer idleListener = null;

    /**
     * Runs on every touch, key or trackball event the activity receives, so the work below is kept
     * cheap and debounced.
     */
    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();

        // While the proxy is not found, the lookup is retried on each interaction; once found it
        // is kept for the activity's lifetime.
        if (idleListener == null) {
            FolderState publication = PublicationManager.getInstance().getCurrent();
            if (publication != null && publication.scriptManager != null) {
                // The proxy named "idleListener" must be an ExtrasContainer, or this cast throws
                // ClassCastException.
                idleListener = (ExtrasContainer) publication.scriptManager.proxyFor("idleListener");
            }
        }

        ExtrasContainer listener = idleListener;
        if (listener != null) {
            // Debounced to once every 300 ms: reset every timer view
            // registered with the idle listener.
            if (SystemClock.uptimeMillis() - listener.loadedAt > 300
                    || listener.loadedAt == -1) {
                // -1 marks "never reset". Example: with loadedAt at 1000, interactions at 1200 and
                // 1300 are ignored, and one at 1301 resets the timers.
                listener.loadedAt = SystemClock.uptimeMillis();
                if (!listener.extras.isEmpty()) {
                    for (String key : listener.extras.keySet()) {
                        ViewProxy vp =
                                ((ScriptManager) listener.manager).proxyFor(key);
                        // Keys that resolve to null or to another proxy type are skipped.
                        if (vp instanceof MarkerAnimationView) {
                            MarkerAnimationView markerView = (MarkerAnimationView) vp;
                            // Restarted from zero without the stop event.
                            markerView.stopPlayback(true);
                            markerView.play();
                        }
                    }
                }
            }
        }
    }
}
