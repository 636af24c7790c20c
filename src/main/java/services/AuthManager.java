package services;

/** The platform session holder, created when the SDK starts. */
public final class AuthManager {
    private static AuthManager instance;

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }
}
