package app.user;

import a9.m_2;

import app.util.Threads;

import com.dratazo.sdk.external.PSCUser;

public final class UserFetchCallback extends a9.c_2.j_2 {
    public final PSCUser.PSCUserCallback callback;
    public final Boolean retry;
    public final PSCUser user;
    public final PSCUser.PSCUserCallback originalCallback;

    public final void a(Exception error, Object fromObj, Object to) {
        m_2 fromRes = (m_2) fromObj;
        String toStr = (String) to;

        Runnable task = new RetryResponseTask(this, error, fromRes, toStr);
        Threads.runOnCachedPool(task);
    }

    public UserFetchCallback(PSCUser.PSCUserCallback callback, Boolean retry, PSCUser user, PSCUser.PSCUserCallback originalCallback) {
        this.callback = callback;
        this.retry = retry;
        this.user = user;
        this.originalCallback = originalCallback;
    }
}
