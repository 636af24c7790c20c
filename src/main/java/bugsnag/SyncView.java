package bugsnag;

/**
 * Part of the client state that observers are told has changed, sent as its int value.
 */
public enum SyncView {
    APP(1);

    public final int intValue;

    SyncView(int intValue) {
        this.intValue = intValue;
    }

    public static SyncView fromInt(int value) {
        for (SyncView view : values()) {
            if (view.intValue == value) {
                return view;
            }
        }
        return null;
    }
}
