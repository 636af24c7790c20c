package account;

import app.account.UserManager;
import app.publication2.PublicationManager;
import app.sync2.PublicationSyncer;
import app.user.UserSessionService;

import com.dratazo.sdk.core.users.PSCUserModel;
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
        return model() != null && UserManager.getInstance().password != null;
    }

    @Override
    public void synchronize() {
        synchronize(null, false);
    }

    @Override
    public void synchronize(PSCUserSynchronizeCallback callback, boolean forceSync) {
        PublicationSyncer.synchronizeUserPublications(callback, false);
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
        return planId == null || planId.equalsIgnoreCase("free") ? PSCUserPlanType.Free : PSCUserPlanType.Pro;
    }

    @Override
    public ArrayList<PSCPublication> getPublications() {
        return PublicationManager.getInstance().getAllPublications();
    }
}
