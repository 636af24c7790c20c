package renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows each frame decoded from its image file (PNG), stretched to the view.
 */
public final class PngFrameRenderer extends ImageView implements FrameRenderer {
    private String currentPath = null;

    public PngFrameRenderer(Context context, String path) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        loadFrame(path);
    }

    @Override
    public void loadFrame(String path) {
        if (path == null || path.equals(currentPath)) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A missing or unreadable file keeps the previous frame on screen.
        if (bitmap != null) {
            currentPath = path;
            setImageBitmap(bitmap);
        }
    }
}
