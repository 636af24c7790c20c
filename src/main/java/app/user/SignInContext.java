package app.user;

import a9.m_2;

import app.util.Threads;

import com.dratazo.sdk.external.PSCUser;

final class SignInContext extends a9.c_2.j_2 {
    final String password;
    final PSCUser.PSCUserCallback callback;

    @Override
    public final void a(Exception error, Object responseObj, Object bodyObj) {
        m_2 response = (m_2) responseObj;
        String userJson = (String) bodyObj;

        Runnable task = new LoginResponseTask(this, error, response, userJson);
        Threads.runOnCachedPool(task);
    }

    SignInContext(String password, PSCUser.PSCUserCallback callback) {
        this.password = password;
        this.callback = callback;
    }
}
