package app.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.io.FileUtils;
import app.io.StreamUtils;
import app.util.FileResources;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One-shot worker that copies an already-downloaded image file to the
 * user's pictures. On {@code Android 10+} it inserts a media-store entry
 * with {@code RELATIVE_PATH = "Pictures"} and writes the file into it;
 * on older versions it copies the file into the public Pictures
 * directory and triggers a {@link MediaScannerConnection#scanFile}.
 */
public final class ImageSaver implements Runnable {

    /**
     * Used as the context for {@code ContentResolver},
     * {@code getExternalFilesDir} and {@code MediaScannerConnection}.
     */
    public final PSCProjectFolderActivity activity;

    /**
     * Path of the source file, relative to
     * {@link FileResources#getFilesDirPath()}.
     */
    public final String sourcePath;

    /**
     * Optional override of the gallery filename. When {@code null}, the
     * current epoch millis plus a {@code .jpg} extension is used.
     */
    public final String displayName;

    public ImageSaver(PSCProjectFolderActivity activity, String sourcePath, String displayName) {
        this.activity = activity;
        this.sourcePath = sourcePath;
        this.displayName = displayName;
    }

    /**
     * Does blocking file I/O on the calling thread and returns nothing, so the caller learns of
     * neither success nor failure.
     */
    @Override
    public final void run() {
        // Plain string concatenation with no separator inserted. For example, "/x/files/" plus
        // "img/a.jpg" gives "/x/files/img/a.jpg".
        File src = new File(FileResources.getFilesDirPath() + sourcePath);
        String name = displayName;
        if (name == null) {
            // Example: 1700000000123.jpg. The MIME type below is always image/jpeg, whatever the
            // name or content.
            name = System.currentTimeMillis() + ".jpg";
        }

        // A missing source returns silently, before any media-store entry or copy is made.
        if (!src.exists()) {
            return;
        }

        OutputStream out = null;

        if (Build.VERSION.SDK_INT >= 29) {
            // Android 10+ — scoped-storage path.
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                out = resolver.openOutputStream(uri);
                // The input is closed in the inner finally and the output in the outer one, so
                // both close even when the copy throws.
                FileInputStream in = new FileInputStream(src);
                try {
                    StreamUtils.copy(in, out);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Failures are printed and the unfinished entry is removed. run() still returns
                // normally.
                e.printStackTrace();
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        } else {
            // Android 9- — copy into the legacy public directory and
            // run the media scanner on the copy.
            File picturesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }

            // The copy goes to the public Pictures directory, not to picturesDir above.
            String destPath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .toString()
                    + File.separator + name;
            File dest = new File(destPath);
            try {
                FileUtils.copy(src, dest);
                // The scan makes the copy visible to gallery apps. The null MIME type and callback
                // mean no result is reported.
                MediaScannerConnection.scanFile(
                        activity,
                        new String[]{dest.toString()},
                        null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
