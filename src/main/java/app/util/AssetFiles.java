/*
 * Maps asset names to file paths under an _psc_assets folder in the app's files directory, and
 * uses the shared FileManager to create folders. ensureAssetsDirectory must run before the other
 * methods: it creates or replaces fileCache for the current application and makes the root folder.
 * getAssetsDirectory and resolveAssetPath read fileCache directly.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Application;

import app.files.FileManager;
import app.hash.HashUtil;
import app.text.StringUtil;

import java.io.File;
import java.util.Objects;

public final class AssetFiles {
    @SuppressLint("StaticFieldLeak")
    public static FileManager fileCache;

    public static File getCacheFile(final String path) {
        final FileManager manager = fileCache;
        final String resolvedPath = AssetFiles.resolveAssetPath(path);
        Objects.requireNonNull(manager);
        return new File(resolvedPath);
    }

    public static String getAssetsDirectory() {
        return fileCache.application.getFilesDir().getAbsolutePath() + File.separator + "_psc_assets";
    }

    /**
     * Assets are stored in sub-folders named after the last characters of the hashed name.
     */
    public static String resolveAssetPath(String assetName) {
        final String resolvedName = HashUtil.hash(assetName);
        // The hash's last character names the first folder and the two characters before it name
        // the second; e.g. a hash ending in "abc" maps to <assets>/c/ab/<hash>. The hash must have
        // at least three characters.
        final String hashPrefix = resolvedName.substring(resolvedName.length() - 1);
        final String hashSuffix = resolvedName.substring(resolvedName.length() - 3, resolvedName.length() - 1);
        String folderPath = AssetFiles.getAssetsDirectory() + File.separator + hashPrefix + File.separator + hashSuffix;
        // Missing folders are created as a side effect, so resolving a path also prepares its
        // directory.
        if (!new File(folderPath).exists()) {
            fileCache.createDirectory(folderPath);
        }
        folderPath = StringUtil.concat(folderPath, File.separator, resolvedName);
        return folderPath;
    }

    public static void ensureAssetsDirectory() {
        final Application application = app.config.AppGlobals.getApplication();
        // A new FileManager is built when none exists or when the stored one belongs to a
        // different Application.
        if (fileCache == null || fileCache.application != application) {
            fileCache = new FileManager(application);
        }
        if (!new File(AssetFiles.getAssetsDirectory()).exists()) {
            fileCache.createDirectory(AssetFiles.getAssetsDirectory());
        }
    }
}
