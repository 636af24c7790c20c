/*
 * Runs one queued focal request. invoke takes the session from the listener that created this
 * object and asks that session's selected camera to focus on the request. The camera is read when
 * the executor runs the operation, not when the tap happened.
 */
package camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * FocalLensListener creates one of these for each focal request. invoke() pairs that request with the
 * listener's session.
 */
public final class FocalRequestProducer extends Lambda<Unit> implements Function0<Unit> {
    public final FocalRequest focalRequest;
    public final CameraPreviewStarter.FocalLensListener outer;

    public FocalRequestProducer(CameraPreviewStarter.FocalLensListener outer, FocalRequest focalRequest) {
        super(0);
        this.outer = outer;
        this.focalRequest = focalRequest;
    }

    @Override
    public final Unit invoke() {
        CameraEntry device = outer.session;
        FocalRequest focalRequest = this.focalRequest;
        Intrinsics.checkNotNullParameter(device, "receiver$0");
        Intrinsics.checkNotNullParameter(focalRequest, "focalRequest");
        device.getSelectedCamera().focusOnPoint(focalRequest);
        return Unit.INSTANCE;
    }
}
