/*
 * Abstract user seen by SDK clients: login state, sync and refresh, id, email, Free or Pro plan
 * and its publications.
 */
package com.dratazo.sdk.external;

import java.util.ArrayList;

public abstract class PSCUser {

    public enum PSCUserPlanType {
        Free, Pro
    }

    public abstract boolean isLogged();
    public abstract void synchronize();
    public abstract void synchronize(PSCUserSynchronizeCallback callback, boolean forceSync);
    public abstract void refresh(PSCUserCallback callback);

    public abstract String getId();
    public abstract String getEmail();
    public abstract PSCUserPlanType getPlanType();

    public abstract ArrayList<PSCPublication> getPublications();

    /**
     * onError is a no-op by default, but onComplete throws, so a synchronize callback must
     * override onComplete.
     */
    public static class PSCUserSynchronizeCallback {
        public void onComplete() { throw null; }
        public void onError(PSCException exception) {}
    }

    /**
     * Both methods throw by default, so override both.
     */
    public static class PSCUserCallback {
        public void onComplete(PSCUser user) { throw null; }
        public void onError(PSCException exception) { throw null; }
    }

}
