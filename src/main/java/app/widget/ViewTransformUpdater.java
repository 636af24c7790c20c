/*
 * Moves and scales a ShapeCropView's inner image view on each animation step, interpolating
 * position and scale linearly from start to end values.
 */
package app.widget;

import android.view.View;

import anim.AnimationTarget;

public final class ViewTransformUpdater extends AnimationTarget.Updater {
    public final float fromX;
    public final float toX;
    public final float fromY;
    public final float toY;
    public final float toScaleX;
    public final float fromScaleX;
    public final float toScaleY;
    public final float fromScaleY;
    public final ShapeCropView view;

    /**
     * The argument order is fromX, toX, fromY, toY, then each scale with its target first:
     * toScaleX, fromScaleX, toScaleY, fromScaleY.
     */
    public ViewTransformUpdater(ShapeCropView shapeCropView, float f, float f2, float f3, float f4, float f5, float f6, float f7, float f8) {
        this.view = shapeCropView;
        this.fromX = f;
        this.toX = f2;
        this.fromY = f3;
        this.toY = f4;
        this.toScaleX = f5;
        this.fromScaleX = f6;
        this.toScaleY = f7;
        this.fromScaleY = f8;
    }

    @Override
    public final boolean update(float f) {
        ShapeCropView shapeCropView = this.view;
        View imageView = shapeCropView.imageView;
        // Does nothing while the image view is absent.
        if (imageView != null) {
            // For example, fromX 0 and toX 200 at f 0.5 places x at 100.
            imageView.setX(this.fromX + (f * (this.toX - this.fromX)));
            shapeCropView.imageView.setY(this.fromY + (f * (this.toY - this.fromY)));
            // An infinite target scale leaves that axis untouched
            float f2 = this.toScaleX;
            // NaN is not infinite, so a NaN target still passes this test and is applied.
            if (f2 != Float.POSITIVE_INFINITY && f2 != Float.NEGATIVE_INFINITY) {
                shapeCropView.imageView.setScaleX(this.fromScaleX + (f * (f2 - this.fromScaleX)));
            }
            float f3 = this.toScaleY;
            if (f3 != Float.POSITIVE_INFINITY && f3 != Float.NEGATIVE_INFINITY) {
                shapeCropView.imageView.setScaleY(this.fromScaleY + (f * (f3 - this.fromScaleY)));
            }
        }
        return false;
    }
}
