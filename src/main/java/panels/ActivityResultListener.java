package panels;

/**
 * A unit shown over the player, such as a full-screen video or a camera overlay, that back closes.
 */
public interface ActivityResultListener {
    void close();
}
