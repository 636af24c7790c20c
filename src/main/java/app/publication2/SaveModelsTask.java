package app.publication2;

import app.storage.LocalStorage;

import com.dratazo.sdk.core.publications.PSCPublicationModel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Saves every model under "_p". Each notifyChanged tick queues one of these on the single pool.
 */
public final class SaveModelsTask implements Runnable {
    public final PublicationManager owner;

    public SaveModelsTask(PublicationManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Collection<PSCPublicationModel> models;
        // A copy taken under the owner's lock, which adding and removing models also take, so the
        // save sees one whole set while those go on.
        synchronized (owner) {
            models = (owner.modelsById != null) ? new ArrayList<>(owner.modelsById.values()) : null;
        }

        if (models != null) {
            LocalStorage.getInstance().save("_p", models);
        }
    }
}
