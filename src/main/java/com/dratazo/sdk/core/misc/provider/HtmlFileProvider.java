/*
 * Serves files read-only to content URIs whose path looks like "/<n>/<rest>", where n is how many
 * trailing characters of rest name a file inside a base directory. resolveFilePath turns the front
 * part of rest into a base path through AssetFiles and appends those trailing characters. It
 * returns "//not_found" when the path does not match or the result falls outside the base. getType
 * and openFile both go through it, while insert, query, update and delete return null or 0 and
 * touch nothing.
 */
package com.dratazo.sdk.core.misc.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import app.util.AssetFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlFileProvider extends ContentProvider {
  public static final Pattern PATH_PATTERN = Pattern.compile("/([0-9]+)/(.+)");

  public static String resolveFilePath(Uri uri) {
    String path = uri.getPath();
    Matcher m = PATH_PATTERN.matcher(path);
    if (m.find()) {
      MatchResult r = m.toMatchResult();

      int lastIndex = Integer.parseInt(r.group(1));

      // Example "/9/lib-extract/page.html": rest has 21 characters, so the front part is
      // "lib-extract/", which becomes "lib.zip", and the tail is "page.html". An n larger than
      // rest's length makes substring throw.
      String filePath = r.group(2).substring(0, r.group(2).length() - lastIndex);
      filePath = filePath.replace("-extract/", ".zip");
      filePath = filePath.replaceAll("(https?):/([^/])","$1://$2");
      String basePath = "//" + AssetFiles.resolveAssetPath(
              filePath);
      filePath = basePath + "/" + r.group(2).substring(
              r.group(2).length() - lastIndex);
      // Canonical paths resolve ".." and symlinks, so a tail such as "../x" that leaves the base
      // yields "//not_found".
      if (!isInsideBase(new File(basePath), new File(filePath))) {
        return "//not_found";
      }
      return filePath;
    }

    return "//not_found";
  }

  private static boolean isInsideBase(File base, File file) {
    try {
      String basePath = base.getCanonicalPath();
      String path = file.getCanonicalPath();
      // The trailing separator keeps "/a/bc" from counting as inside "/a/b". An IOException counts
      // as outside.
      String prefix = basePath.endsWith(File.separator)
          ? basePath : basePath + File.separator;
      return path.equals(basePath) || path.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public final String getType(Uri uri) {
    String path = resolveFilePath(uri);

    String type = null;
    // A dot at index 0 is ignored. A missing or unknown extension leaves the type null.
    int lastPointIndex = path.lastIndexOf('.');
    if (lastPointIndex > 0) {
      String extension = path.substring(
          lastPointIndex + 1);
      type = MimeTypeMap.getSingleton()
              .getMimeTypeFromExtension(extension);
    }

    return type;
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public final boolean onCreate() {
    return true;
  }

  @Override
  public final Cursor query(Uri uri, String[] projection,
                      String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public final int update(Uri uri, ContentValues values,
                    String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // The mode argument is ignored. The "//not_found" path makes ParcelFileDescriptor.open throw
    // FileNotFoundException.
    String path = resolveFilePath(uri);
    return (ParcelFileDescriptor.open(new File(path),
        ParcelFileDescriptor.MODE_READ_ONLY));
  }
}
