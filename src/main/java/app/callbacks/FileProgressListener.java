/*
 * Callback contract that reports a progress value for a given file.
 */
package app.callbacks;

import java.io.File;

public interface FileProgressListener {
    void onFileProgress(File file, int progress);
}
