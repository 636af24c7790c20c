/*
 * Keeps one camera session for each ready CameraSource module in the code map and stops sessions
 * that no longer qualify. startListening requests camera permission if needed and then calls
 * refreshSessions; setCodeMap and stopListening call it as well. refreshSessions first removes
 * stale sessions, then, only while listening, opens the missing ones. Each session does its work
 * through its own TaskQueue. A new session queues start and then the frame processor update. A
 * dropped session has its pending futures cancelled before stopCamera is queued.
 */
package app.feature;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import app.camera2.LensPosition;
import app.util.ActivityUtils;
import camera.CameraEntry;
import frames.CameraFrameProcessor;
import kotlin.jvm.functions.Function1;
import tasks.TaskQueue;
import ui.model.ViewProxy;

public final class CameraPreviewManager extends BaseSensorListener {
    /**
     * Keys are the module key followed by source.getLensPosition(), so one module can own a
     * session per lens; refreshSessions takes the first 24 characters as the module key.
     */
    public HashMap<String, CameraEntry> cameras;

    public CameraPreviewManager(Context context) {
        super(context);
        this.cameras = new HashMap<String, CameraEntry>();
    }

    @Override
    public void setCodeMap(Map codeMap) {
        super.setCodeMap(codeMap);
        // Re-syncs at once, so sessions of modules missing from the new map are stopped and, while
        // listening, new ready sources are opened.
        refreshSessions();
    }

    @Override
    public void startListening() {
        super.startListening();

        final Application application = app.config.AppGlobals.getApplication();

        if (ContextCompat.checkSelfPermission(application, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            refreshSessions();
        } else {
            // Without permission, sessions open only from the grant callback; on denial nothing
            // opens, yet listening stays true.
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

        // With listening now false, this tears down every open session; startListening opens them
        // again.
        refreshSessions();
    }

    public void refreshSessions() {
        // The keys are copied because the loop removes entries from cameras, and removing while
        // iterating the live key set would throw ConcurrentModificationException.
        Set<String> keys = new HashSet<>(cameras.keySet());
        for (String key : keys) {
            // session keys are the 24-character module key followed by the lens position
            String nodeKey = key.substring(0, 24);
            ViewProxy module = ((ScriptManager) manager).proxyFor(nodeKey);
            // A session is dropped when not listening, when its module has no codes in the map, or
            // when the module is not ready.
            if (!listening || codeMap.get(nodeKey) == null || !module.isReady()) {
                CameraEntry camera = cameras.get(key);
                camera.logger.logCall();

                // cancel the tasks still pending on the session's executor
                TaskQueue executor = camera.executor;
                // Unfinished futures are collected first, then cancelled with interruption, and
                // the list is cleared.
                ArrayList<Future> pending = new ArrayList<>();
                for (Object task : executor.futures) {
                    Future future = (Future) task;
                    if (!future.isCancelled() && !future.isDone()) {
                        pending.add(future);
                    }
                }
                for (Future future : pending) {
                    future.cancel(true);
                }
                executor.futures.clear();

                camera.executor.submit(new TaskQueue.Operation<>(false, camera::stopCamera));


                // The entry leaves cameras right away, without waiting for the queued stopCamera
                // to run.
                cameras.remove(key);
            }
        }

        // When not listening, the loop above has already removed every session, so there is
        // nothing left to open.
        if (!listening) {
            return;
        }

        keys = codeMap.keySet();
        for (String key : keys) {
            ViewProxy module = ((ScriptManager) manager).proxyFor(key);
            if (module instanceof CameraSource
                    && module.isReady()) {

                CameraSource source = (CameraSource) module;

                // For example, a module key followed by "back" forms the session key; a later
                // refresh finds the entry and leaves that session running.
                final String cameraKey = key + source.getLensPosition();
                CameraEntry camera = cameras.get(cameraKey);

                if (camera == null) {
                    // create single camera session
                    CameraFrameProcessor frameProcessor = source.getFrameProcessor();
                    // Only the exact string "back" selects the back lens; any other value uses the
                    // front selector.
                    Function1<Collection<LensPosition>, LensPosition> lensSelector = source.getLensPosition().equals("back")
                            ? LensPosition.back()
                            : LensPosition.front();
                    CameraEntry session = new CameraEntry(getContext(), source.getInternalCameraView(), lensSelector);

                    // The session is stored before its tasks are queued, so a refresh during
                    // startup can already find and stop it.
                    cameras.put(cameraKey, session);

                    // start async session thread
                    session.logger.logCall();
                    // The start task is queued first, then the one that sets the frame processor,
                    // or none.
                    session.executor.submit(new TaskQueue.Operation<>(false, session::startCamera));
                    session.executor.submit(new TaskQueue.Operation<>(true, () -> session.updateFrameProcessor(frameProcessor)));
                }
            }
        }
    }
}
