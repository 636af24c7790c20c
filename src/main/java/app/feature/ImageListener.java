package app.feature;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;

public interface ImageListener {
    /**
     * Receives each network connectivity change.
     */
    void onImage(Connectivity image);
}
