package app.widget;

import java.util.Map;

/**
 * A Runnable that calls setCrop on the given ShapeCropView with the crop map captured at
 * construction.
 */
public final class CropTask implements Runnable {
    public final ShapeCropView view;
    public final Map crop;

    public CropTask(ShapeCropView shapeCropView, Map map) {
        this.view = shapeCropView;
        this.crop = map;
    }

    @Override
    public final void run() {
        this.view.setCrop(this.crop);
    }
}
