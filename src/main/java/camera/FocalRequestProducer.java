package camera;

import he.h_2;

/**
 * FocalLensListener creates one of these for each focal request. b() pairs that request with the
 * listener's session.
 */
public final class FocalRequestProducer extends ug.f_2 implements tg.a_2 {
    public final ie.a_2 focalRequest;
    public final CameraPreviewStarter.FocalLensListener outer;

    public FocalRequestProducer(CameraPreviewStarter.FocalLensListener outer, ie.a_2 focalRequest) {
        super(0);
        this.outer = outer;
        this.focalRequest = focalRequest;
    }

    @Override
    public final Object b() {
        h_2 device = outer.session;
        ie.a_2 focalRequest = this.focalRequest;
        t2.c_2.m(device, "receiver$0");
        t2.c_2.m(focalRequest, "focalRequest");
        return c1.a_2.w(new ue.a_2(device, focalRequest, null));
    }
}
