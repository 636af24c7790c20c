// Stand-in for Fotoapparat's FocalRequest (not served): a tapped point in a preview of the given size.
package camera;

import android.graphics.PointF;

import app.media.SizeResolution;

public final class FocalRequest {
    public final PointF point;
    public final SizeResolution previewResolution;

    public FocalRequest(PointF point, SizeResolution previewResolution) {
        this.point = point;
        this.previewResolution = previewResolution;
    }
}
