package app.publication2;

import app.storage.LocalStorage;

import com.dratazo.sdk.core.publications.PSCPublicationModel;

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
        Collection<PSCPublicationModel> models = (owner.modelsById != null) ? owner.modelsById.values() : null;

        if (models != null) {
            LocalStorage.getInstance().save("_p", models);
        }
    }
}
