// Stand-in for the map library's deep-zoom file source (not served): reads a Deep Zoom image from
// its .dzi descriptor, or from a folder holding one, and its tiles from <name>_files/<level>/<column>_<row>.<format>.
package source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileDeepZoomSource extends DeepZoomTileSource {
    private final File tilesDir;
    private final String format;

    public FileDeepZoomSource(File file) {
        this(findDescriptor(file), readDescriptor(findDescriptor(file)));
    }

    private FileDeepZoomSource(File descriptor, String xml) {
        super(attribute(xml, "Width", 0), attribute(xml, "Height", 0), attribute(xml, "TileSize", 256), attribute(xml, "Overlap", 0));
        Matcher format = Pattern.compile("Format=\"(\\w+)\"").matcher(xml);
        this.format = format.find() ? format.group(1) : "jpg";
        String path = descriptor.getPath();
        int dot = path.lastIndexOf('.');
        this.tilesDir = new File((dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + "_files");
    }

    /**
     * The file itself, or the first .dzi found in the folder or one of its sub-folders.
     */
    private static File findDescriptor(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file;
        }
        for (File child : children) {
            if (child.getName().endsWith(".dzi")) {
                return child;
            }
        }
        for (File child : children) {
            File found = child.isDirectory() ? findDescriptor(child) : null;
            if (found != null && found.getName().endsWith(".dzi")) {
                return found;
            }
        }
        return file;
    }

    private static String readDescriptor(File descriptor) {
        try (InputStream in = new FileInputStream(descriptor)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w("FileDeepZoomSource", "Cannot read " + descriptor, e);
            return "";
        }
    }

    private static int attribute(String xml, String name, int fallback) {
        Matcher matcher = Pattern.compile("\\b" + name + "=\"(\\d+)\"").matcher(xml);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : fallback;
    }

    @Override
    public String getName() {
        return tilesDir.getPath();
    }

    @Override
    protected Bitmap readTile(int level, int column, int row) {
        File tile = new File(tilesDir, level + File.separator + column + "_" + row + "." + format);
        return tile.exists() ? BitmapFactory.decodeFile(tile.getPath()) : null;
    }
}
