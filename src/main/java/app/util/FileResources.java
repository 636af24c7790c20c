/*
 * Sizes directories and keeps a per-publication map of local resources in LocalStorage, keyed by
 * the current folder state's id plus "-localResources". saveImageResource reads the whole map,
 * adds or replaces one image entry and writes the whole map back through storeLocalResources.
 */
package app.util;

import java.io.File;
import java.util.HashMap;

import app.publication.FolderState;
import app.publication.PublicationManager;
import app.storage.LocalStorage;

public final class FileResources {
    public static long directorySize(final File folder) {
        long length = 0L;
        final File[] listFiles = folder.listFiles();
        // listFiles gives null for a non-directory or unreadable folder, which then counts as 0
        // bytes; subfolders are summed recursively.
        if (listFiles != null) {
            final File[] array = listFiles;
            for (int length2 = array.length, i = 0; i < length2; ++i) {
                final File file = array[i];
                length += (file.isFile() ? file.length() : FileResources.directorySize(file));
            }
        }
        return length;
    }

    public static HashMap<String, HashMap<String, String>> getLocalResources() {
        final FolderState folderState = PublicationManager.getInstance().getCurrent();
        if (folderState != null) {
            final Object object = LocalStorage.getInstance().load(folderState.id + "-localResources", HashMap.class);
            // With no current folder, or with anything other than a stored HashMap, a fresh empty
            // map is returned, so callers can add to the result.
            if (object instanceof HashMap) {
                return (HashMap) object;
            }
        }
        return new HashMap<>();
    }

    public static void saveImageResource(final String key, final String imageUrl) {
        final HashMap<String, HashMap<String, String>> localResources = FileResources.getLocalResources();
        final HashMap<String, String> imageData = new HashMap<>();
        imageData.put("url", imageUrl);
        imageData.put("type", "image");
        // An existing entry under the same key is replaced.
        localResources.put(key, imageData);
        FileResources.storeLocalResources(localResources);
    }

    public static void storeLocalResources(HashMap<String, HashMap<String, String>> localResources) {
        // Needs a current folder state; when there is none, reading its id throws.
        final FolderState folderState = PublicationManager.getInstance().getCurrent();
        LocalStorage.getInstance().save(folderState.id + "-localResources", localResources);
    }

    public static String getFilesDirPath() {
        return app.config.AppGlobals.getApplication().getFilesDir().getAbsolutePath();
    }
}
