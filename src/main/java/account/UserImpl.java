/*
 * Presents the signed-in user through the SDK's user API, reading UserManager's current model on
 * every call, so a sign-in or sign-out shows up at once with nothing cached here. Sync goes
 * through PublicationSyncer, wrapped so the channel delegates hear code 1 before it starts, then 2
 * or 3 when it ends, before the caller's optional callback. The id, email and plan getters return
 * null or Free when no model is held.
 */
package account;

import app.account.UserManager;
import app.publication2.PublicationManager;
import app.storage.DelegateRegistry;
import app.sync2.PublicationSyncer;
import app.user.UserSessionService;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;

import java.util.ArrayList;

/** The signed-in user as the SDK shows it, backed by the model UserManager holds. */
public final class UserImpl extends PSCUser {

    private PSCUserModel model() {
        return UserManager.getInstance().getModel();
    }

    @Override
    public boolean isLogged() {
        // Both the model and the password must be present; UserManager.clear nulls both, while
        // setUser keeps the old password when passed null.
        return model() != null && UserManager.getInstance().password != null;
    }

    @Override
    public void synchronize() {
        synchronize(null, false);
    }

    /** The channel delegates (the publications list) hear of the start, the end or the error of each sync. */
    @Override
    public void synchronize(final PSCUserSynchronizeCallback callback, boolean forceSync) {
        // Sent before the sync is started, so delegates hear the start even if the syncer calls
        // back right away.
        DelegateRegistry.getInstance().notifyChannelSync(1, null);
        PublicationSyncer.synchronizeUserPublications(new PSCUserSynchronizeCallback() {
            @Override
            public void onComplete() {
                DelegateRegistry.getInstance().notifyChannelSync(2, null);
                // The callback is null when the sync was started through synchronize() with no
                // arguments.
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(PSCException exception) {
                DelegateRegistry.getInstance().notifyChannelSync(3, exception);
                if (callback != null) {
                    callback.onError(exception);
                }
            }
        }, false);
    }

    @Override
    public void refresh(PSCUserCallback callback) {
        UserSessionService.fetchUser(this, callback, false);
    }

    @Override
    public String getId() {
        PSCUserModel model = model();
        return model != null ? model.getId() : null;
    }

    @Override
    public String getEmail() {
        PSCUserModel model = model();
        return model != null ? model.getEmail() : null;
    }

    @Override
    public PSCUserPlanType getPlanType() {
        PSCUserModel model = model();
        String planId = model != null ? model.getPlanId() : null;
        // A missing model, a missing plan id or "free" in any letter case gives Free; any other
        // id, such as "monthly", gives Pro.
        return planId == null || planId.equalsIgnoreCase("free") ? PSCUserPlanType.Free : PSCUserPlanType.Pro;
    }

    @Override
    public ArrayList<PSCPublication> getPublications() {
        // Comes from PublicationManager rather than the user model, so the result does not depend
        // on whether anyone is logged in.
        return PublicationManager.getInstance().getAllPublications();
    }
}
