package app.feature;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import app.util.ActivityUtils;
import ui.model.ViewProxy;

/**
 * Keeps one camera session per module key and lens position, for ready CameraSource modules listed
 * in the code map.
 */
public final class CameraPreviewManager extends BaseSensorListener {
    /**
     * Key is the 24-character module key followed by the lens position, for example the module key
     * plus "back".
     */
    public HashMap<String, wd.a_2> cameraSessions;

    public CameraPreviewManager(Context context) {
        super(context);
        this.cameraSessions = new HashMap<String, wd.a_2>();
    }

    @Override
    public void setCodeMap(Map codeMap) {
        super.setCodeMap(codeMap);
        // A new code map tears down sessions for dropped modules at once and, while listening,
        // starts new ones.
        refreshSessions();
    }

    @Override
    public void startListening() {
        super.startListening();

        final Application application = androidx.activity.n.f();

        if (z.a_2.a(application, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            refreshSessions();
        } else {
            Dexter.withActivity(ActivityUtils.getTopActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        refreshSessions();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // DO NOTHING
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread()
                .check();
        }
    }

    @Override
    public void stopListening() {
        super.stopListening();

        // With listening now false, this tears down only sessions whose module left the code map
        // or is not ready; the others stay open.
        refreshSessions();
    }

    public void refreshSessions() {
        // Iterates over a copy because sessions are removed from the map inside the loop.
        Set<String> keys = new HashSet<>(cameraSessions.keySet());
        for (String key : keys) {
            // session keys are the 24-character module key followed by the lens position
            String nodeKey = key.substring(0, 24);
            ViewProxy module = ((ScriptManager) manager).getModule(nodeKey);
            if (codeMap.get(nodeKey) == null || !module.isReady()) {
                wd.a_2 froglessCamera = cameraSessions.get(key);
                froglessCamera.e.d();

                // cancel the tasks still pending on the session's executor
                ae.a_2 executor = froglessCamera.d;
                // Futures already done or cancelled are left alone; the rest are cancelled with
                // interruption before the list is cleared.
                ArrayList<Future> pending = new ArrayList<>();
                for (Object task : executor.a) {
                    Future future = (Future) task;
                    if (!future.isCancelled() && !future.isDone()) {
                        pending.add(future);
                    }
                }
                for (Future future : pending) {
                    future.cancel(true);
                }
                executor.a.clear();

                // Queued after the clear, so the teardown task is not cancelled along with the
                // others.
                froglessCamera.d.a(new ae.a_2.a_3<>(false, new wd.d_2(froglessCamera)));


                cameraSessions.remove(key);
            }
        }

        // Teardown above runs even when not listening; sessions are created only while listening.
        if (!listening) {
            return;
        }

        keys = codeMap.keySet();
        for (String key : keys) {
            ViewProxy module = ((ScriptManager) manager).getModule(key);
            if (module instanceof CameraSource
                    && module.isReady()) {

                CameraSource source = (CameraSource) module;

                // A lens change gives a new session; the old lens's session stays until its module
                // leaves the map or stops being ready.
                final String cameraKey = key + source.getLensPosition();
                wd.a_2 froglessCamera = cameraSessions.get(cameraKey);

                if (froglessCamera == null) {
                    // create single camera session
                    be.b_2 defaults = new be.b_2(null, null, null, null, null, null, null, null, 1023);
                    qe.b_2 frameProcessor = source.getFrameProcessor();
                    be.a_2 processor = frameProcessor != null
                            ? new be.a_2(frameProcessor)
                            : null;
                    // Only the fifth argument differs from defaults: the frame processor, or null.
                    be.b_2 sessionParams = new be.b_2(defaults.a, defaults.b, defaults.c, defaults.d, processor,
                            defaults.f, defaults.g, defaults.h, defaults.i, defaults.j);

                    wd.g_2 builder = new wd.g_2(getContext());
                    builder.a_5 = source.getLensPosition().equals("back")
                            ? androidx.appcompat.widget.n.g()
                            : androidx.appcompat.widget.n.n();
                    ze.b_2 renderer = source.getInternalCameraView();

                    wd.a_2 session = new wd.a_2(builder.f, renderer, builder.a_5, builder.c, builder.e,
                            builder.b, builder.d);

                    // Registered before starting so a later refresh can find and tear it down.
                    cameraSessions.put(cameraKey, session);

                    // start async session thread
                    session.e.d();
                    // The wd.c_2 task is queued first, then the wd.f_2 task with the session
                    // parameters.
                    session.d.a(new ae.a_2.a_3<>(false, new wd.c_2(session)));
                    session.d.a(new ae.a_2.a_3<>(true, new wd.f_2(session, sessionParams)));
                }
            }
        }
    }
}
