package app.account;

import app.messaging.ChannelHub;
import app.storage.LocalStorage;

import com.dratazo.sdk.core.users.PSCUserModel;

/** The signed-in user and password, kept in the files "_u" and "_pw". */
public final class UserManager {
    private static UserManager instance;
    public PSCUserModel model;
    public String password;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public PSCUserModel getModel() {
        return model;
    }

    public PSCUserModel getCurrentUser() {
        return model;
    }

    /** A null password keeps the stored one (a refresh returns the user without it). */
    public synchronized void setUser(PSCUserModel user, String newPassword) {
        model = user;
        if (newPassword != null) {
            password = newPassword;
        }
        LocalStorage.getInstance().save("_u", user);
        LocalStorage.getInstance().save("_pw", password);
        ChannelHub.getInstance().setUserId(user.getId());
    }

    public synchronized void clear() {
        model = null;
        password = null;
        LocalStorage.getInstance().save("_u", null);
        LocalStorage.getInstance().save("_pw", null);
        ChannelHub.getInstance().setUserId(null);
    }
}
