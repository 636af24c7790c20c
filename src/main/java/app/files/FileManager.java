/*
 * Holds the application and creates folders. createDirectory succeeds when the path is already a
 * folder or when mkdirs makes it together with any missing parents.
 */
package app.files;

import android.app.Application;

import java.io.File;

/** Creates the app's folders. */
public final class FileManager {
    public final Application application;

    public FileManager(Application application) {
        this.application = application;
    }

    public boolean createDirectory(String path) {
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }
}
