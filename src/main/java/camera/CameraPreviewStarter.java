package camera;

import android.hardware.Camera;

import ch.b1_2;
import ch.q;

import he.e_2;
import he.h_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kg.i_2;

import le.f_2;
import le.g_2;

import tg.l_2;

/**
 * Picks a camera by lens position, sizes the preview to the current orientation, and starts the
 * preview.
 */
public final class CameraPreviewStarter {
    public static void startPreview(h_2 device, je.c_2 cameraConfig) {
        device.e.d();

        ArrayList<e_2> availableCameras = device.a;
        l_2 lensPositionSelector = device.b;
        t2.c_2.m(availableCameras, "availableCameras");
        t2.c_2.m(lensPositionSelector, "lensPositionSelector");
        ArrayList<zd.b_2> arrayList = new ArrayList<>(lg.a_2.s(availableCameras));

        Iterator<e_2> cameras = availableCameras.iterator();

        // The selector receives the lens position of every available camera, in list order.
        while (cameras.hasNext()) {
            arrayList.add(cameras.next().k.b);
        }

        zd.b_2 selectedLensPosition = (zd.b_2) lensPositionSelector.j(lg.d_2.u(arrayList));
        Iterator<e_2> iterator = availableCameras.iterator();
        e_2 initCamera = null;

        // The first camera whose lens position equals the selection wins, even if others match
        // too.
        do {
            if (iterator.hasNext()) {
                e_2 camera = iterator.next();
                if (t2.c_2.g(camera.k.b, selectedLensPosition)) {
                    initCamera = camera;
                    break;
                } else {
                    continue;
                }
            } else {
                break;
            }
        } while (true);

        if (initCamera != null) {
            device.c.w(initCamera);
        } else {
            // If no camera matches, an event carrying a new result object goes to the same bus
            // instead of a camera.
            b1_2 eventBus = device.c;
            fe.e_2 result = new fe.e_2();
            eventBus.w(new q(result));
        }

        e_2 cameraDevice = device.c();
        cameraDevice.a();

        te.d_2.a(device, cameraDevice);

        cameraDevice.b(cameraConfig.c);
        cameraDevice.j.d();
        Camera camera = cameraDevice.e;

        if (camera == null) {
            t2.c_2.r("camera");
            throw null;
        }

        je.a_2 previewOrientation = cameraDevice.i;
        if (previewOrientation == null) {
            t2.c_2.r("previewOrientation");
            throw null;

        }

        Camera.Parameters parameters = camera.getParameters();
        t2.c_2.h(parameters, "parameters");
        Camera.Size size = parameters.getPreviewSize();
        f_2 previewResolution = new f_2(size.width, size.height);
        f_2 orientedPreviewResolution;

        // The a_3 orientation swaps the sides, so 1920x1080 becomes 1080x1920. b_2 keeps the size
        // as is, and any other subtype throws.
        if (previewOrientation instanceof je.a_2.b_2) {
            orientedPreviewResolution = previewResolution;
        } else if (previewOrientation instanceof je.a_2.a_3) {
            orientedPreviewResolution = new f_2(size.height, size.width);
        } else {
            throw new i1.c_2();
        }

        cameraDevice.j.c("Preview resolution is: " + orientedPreviewResolution);

        ze.a_2 previewHolder = device.h;
        g_2 scale = device.g;

        // The preview holder must be a ze.b_2, or this cast throws.
        ze.b_2 previewView = (ze.b_2) previewHolder;

        previewView.setScaleType(scale);
        previewView.setPreviewResolution(orientedPreviewResolution);

        ze.d_2 focalView = device.i;
        // Focal requests are forwarded only when device.i exists.
        if (focalView != null) {
            focalView.a(new CameraPreviewStarter.FocalLensListener(device));
        }

        try {
            boolean f = false;
            if (f) {
                throw (IOException) null;
            } else {
                cameraDevice.c(((ze.b_2) device.h).getPreview());
                cameraDevice.e();
            }
        } catch (IOException exception) {
            device.e.c("Can't start preview because of the exception: " + exception);
        }
    }

    static final class FocalLensListener extends ug.f_2 implements l_2 {
        final h_2 session;

        FocalLensListener(h_2 session) {
            super(1);
            this.session = session;
        }

        @Override
        public final Object j(Object p1) {
            // Each request is wrapped in a FocalRequestProducer and handed to the session. Every
            // call returns the same i_2.a.
            ie.a_2 focalRequest = (ie.a_2) p1;
            t2.c_2.m(focalRequest, "focalRequest");
            this.session.j.a(new ae.a_2.a_3<>(true, new FocalRequestProducer(this, focalRequest)));
            return i_2.a;
        }
    }
}
