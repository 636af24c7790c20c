package app.ui;

/**
 * Marks the player activity for the helpers it hands itself to.
 */
public interface ProjectFolderListener {
}
