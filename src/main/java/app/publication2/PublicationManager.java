/*
 * Keeps the app-wide registry of publication models, indexed by id and mapped to the
 * LocalPublication wrapper created for each. LocalPublication finds its model by scanning these
 * maps, and the displayed fields tell it which publication and content are on screen. Each change
 * reported through notifyChanged is pushed into a subject whose observer schedules a
 * SaveModelsTask, which saves a snapshot of all models. Adding and removing models lock the
 * manager, the same lock the save takes for its copy.
 */
package app.publication2;

import app.messaging.ChannelHub;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;
import app.reporting.ErrorReporter;
import app.util.Threads;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCPublication;


import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class PublicationManager {
    /**
     * Created lazily by getInstance on first use.
     */
    public static PublicationManager instance;
    /**
     * Each value pushed here schedules one save; the value itself is ignored.
     */
    public PublishSubject<Integer> ticker;
    public PSCPublication displayed;
    public String displayedProjectId;
    public long displayedUpdatedAt;
    /**
     * The two maps are kept in step: addModel puts a new model into both and removePublication
     * takes it out of both.
     */
    public HashMap<String, PSCPublicationModel> modelsById = new HashMap<>();
    public HashMap<PSCPublicationModel, PSCPublication> publicationsByModel = new HashMap<>();

    public static PublicationManager getInstance() {
        if (PublicationManager.instance == null) {
            PublicationManager.instance = new PublicationManager();
        }

        return PublicationManager.instance;
    }

    public PublicationManager() {
        ticker = PublishSubject.create();
        TimeUnit unit = TimeUnit.SECONDS;
        ticker.subscribe(new DisposableObserver<Integer>() {
            @Override
            public void onNext(Integer aLong) {
                Threads.runOnSinglePool(new SaveModelsTask(PublicationManager.this));
            }

            @Override
            public void onError(Throwable e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * A model whose id is already known is merged into the existing one, so the existing wrapper
     * keeps working; only a new id gets a fresh LocalPublication.
     */
    public synchronized void addModel(PSCPublicationModel model) {
        PSCPublicationModel existingModel = this.findModelById(model.getId());

        if (existingModel != null) {
            existingModel.merge(model);
        } else {
            PSCPublication publication = new LocalPublication();

            this.modelsById.put(model.getId(), model);
            this.publicationsByModel.put(model, publication);

            if (model.isDownloaded()) {
                ChannelHub.getInstance().add(model.getId());
            }
        }
    }

    public PSCPublicationModel findModel(PSCPublication publication) {
        if (this.modelsById != null) {
            // Iterates a copy of the id map so adds or removes during the scan do not disturb it;
            // matching is by identity, and the cost grows with the number of models.
            HashMap<String, PSCPublicationModel> models = (HashMap<String, PSCPublicationModel>) this.modelsById.clone();
            Collection<PSCPublicationModel> list = models.values();

            for (PSCPublicationModel model: list) {
                PSCPublication otherPublication = this.publicationsByModel.get(model);

                if (otherPublication == publication) {
                    return model;
                }
            }
        }

        return null;
    }

    public PSCPublicationModel findModelById(String publicationId) {
        return (this.modelsById != null) ? this.modelsById.get(publicationId) : null;
    }

    public PSCPublication findPublicationById(String publicationId) {
        PSCPublicationModel model = this.findModelById(publicationId);
        return (this.publicationsByModel != null && model != null) ? this.publicationsByModel.get(model) : null;
    }

    public PSCPublication publicationFromLink(HashMap map) {
        String publicationId = (String)map.get("publication_id");
        String link = (String)map.get("~referring_link");

        // Both the publication id and the referring link are required; otherwise null is returned.
        if (publicationId != null && link != null) {
            HashMap data = (HashMap)map.get("publication_link_metadata");

            HashMap publicationMap = new HashMap();
            ArrayList links = new ArrayList();
            links.add(link);

            publicationMap.put("id", publicationId);
            publicationMap.put("links", links);

            if (data != null) {
                publicationMap.put("extras", data);
            }

            // Create model from the link data
            PSCPublicationModel model = new PSCPublicationModel(publicationMap);
            // addModel merges into any model already known under this id, so the lookup then
            // returns the existing wrapper.
            this.addModel(model);

            // Find
            return this.findPublicationById(model.getId());
        }

        return null;
    }

    public ArrayList<PSCPublication> getAllPublications() {
        if (this.publicationsByModel != null) {
            Collection<PSCPublication> list = this.publicationsByModel.values();
            // Returns a new list, so callers may change it without touching the map.
            return new ArrayList<PSCPublication>(list);
        }

        return null;
    }

    public synchronized void removePublication(PSCPublication publication) {
        if (publication != null) {
            PSCPublicationModel model = this.findModel(publication);

            if (this.modelsById != null) {
                this.modelsById.remove(model.getId());
            }

            if (this.publicationsByModel != null) {
                this.publicationsByModel.remove(model);
            }

            model.clearCachedProjects(Boolean.FALSE);
        }
    }

    /**
     * Each call schedules a save of every model.
     */
    public void notifyChanged() {
        ticker.onNext(0);
    }
}
