/*
 * Finds image markers in camera frames and turns a confirmed find into a MARKER script event.
 * createChildProxy builds a list of markers from cached resource files, with per-marker settings
 * that restoreData2 indexes by id. It then builds a FeatureMarkerDetector on a background pool and
 * attaches a listener that counts consecutive hits. onFrameUpdate passes each frame to a
 * one-worker executor, which matches binary descriptors by Hamming distance against every template
 * and checks a fitted homography. close removes the overlay and preview on the main thread and can
 * restart the separate "cameraDetector" proxy.
 */
package app.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Promise;
import app.camera.Frame;
import app.detection.FeatureMarkerDetector;
import app.detection.MarkerDetector;
import app.feature.CameraPreviewManager;
import app.feature.FrameProcessorListener;
import app.reporting.ErrorReporter;
import app.media.SizeResolution;
import org.jdeferred.impl.DeferredObject;
import app.util.AssetFiles;
import app.util.Threads;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.features2d.DescriptorMatcher;

/**
 * The detector field stays null until the background task in createChildProxy sets it, so frames
 * that arrive earlier are ignored.
 */
public final class CameraMarkerDetector extends BaseWebModule implements FrameProcessorListener, panels.ActivityResultListener {
    /** Receives the id of a marker found in a camera frame. */
    public static class MarkerListener {
        /**
         * The default does nothing, and createChildProxy installs an override. It is called on the
         * executor's worker thread, once for each template whose homography passes the checks.
         */
        public void onMarkerDetected(String markerId) {
        }
    }

    /** Runs the wrapped task once posted to the main thread. */
    public static final class PostedRunnable implements Runnable {
        /**
         * Wraps a task so that close() can post its teardown to a main-thread Handler.
         */
        public final Runnable target;

        public PostedRunnable(Runnable runnable) {
            this.target = runnable;
        }

        @Override
        public final void run() {
            this.target.run();
        }
    }

    /**
     * createChildProxy appends the proxy id to this prefix. For example, id "x1" turns
     * "cameraDetector" into "cameraDetectorx1".
     */
    public String detectorKey = "cameraDetector";
    /**
     * close() does its teardown only while this is true, and the listener calls close() after an
     * event only when it is true.
     */
    public boolean active = false;
    /**
     * When true, close() also stops and restarts the "cameraDetector" proxy and puts back its
     * saved code map.
     */
    public boolean resumeCameraDetector = false;
    public MarkerDetector detector = null;
    /**
     * Holds the marker id of the previous detection. A detection with a different id clears
     * markerHits, so hits only build up over an unbroken run of one marker.
     */
    public String lastMarkerId = null;
    /**
     * Maps a marker id to its consecutive detection count. It is read and written only inside the
     * listener, which runs on the single executor worker.
     */
    public HashMap<String, Number> markerHits = new HashMap<>();
    /**
     * close() removes and destroys the overlay and preview, then sets both fields to null.
     */
    public CameraView overlay = null;
    public CameraPreviewManager preview = null;
    public int poolSize = 1;
    /**
     * The pool has one worker thread and a fair queue with room for one task, so at most one frame
     * runs and one waits.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(this.poolSize, this.poolSize, 5000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1, true));

    {
        // Lets the single worker exit after 5000 ms without work; the next execute creates a new
        // worker.
        this.executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public final void onFrameUpdate(final Frame frame) {
        // Skips the frame when there is no detector yet or when a frame is already queued.
        if (this.detector != null && this.executor.getQueue().size() < this.poolSize) {
            // The queue check and execute are separate steps. If the queue fills between them,
            // execute throws RejectedExecutionException and the empty catch drops the frame.
            try {
                this.executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        MarkerDetector markerDetector = CameraMarkerDetector.this.detector;
                        byte[] data = frame.data;
                        SizeResolution sizeResolution = frame.size;
                        int width = sizeResolution.width;
                        int height = sizeResolution.height;
                        int rotation = frame.rotation;
                        // The detector must be a FeatureMarkerDetector, because its templates,
                        // keypoints, descriptors, markers and listener are read directly.
                        FeatureMarkerDetector detectorImpl = (FeatureMarkerDetector) markerDetector;
                        if (!detectorImpl.templates.isEmpty()) {
                            Mat descriptors = new Mat();
                            MatOfKeyPoint keyPoints = new MatOfKeyPoint();
                            // The Mat is height x width with one 8-bit channel, so it takes
                            // width*height bytes of the frame. For example, a 640x480 frame uses
                            // 307200 bytes.
                            Mat frameMat = new Mat(height, width, CvType.CV_8UC1);
                            frameMat.put(0, 0, data);
                            Mat region = frameMat.reshape(frameMat.channels(), frameMat.rows());
                            // The clone is a separate copy, so the in-place rotation below leaves
                            // frameMat unchanged.
                            Mat image = region.clone();
                            // Adjusts the image for the frame rotation.
                            if (rotation == 0) {
                                // Transpose swaps rows and columns, turning 640x480 into 480x640.
                                // A value of 90 flips vertically, 270 flips horizontally, and 180
                                // transposes and then flips both axes. Any other rotation leaves
                                // the image unchanged.
                                Core.transpose(image, image);
                            } else if (rotation == 90) {
                                Core.flip(image, image, 0);
                            } else if (rotation == 180) {
                                Core.transpose(image, image);
                                Core.flip(image, image, -1);
                            } else if (rotation == 270) {
                                Core.flip(image, image, 1);
                            }
                            // Keypoints are found first and descriptors are then computed for
                            // them. Their row order is what trainIdx refers to further down.
                            detectorImpl.keyPointDetector.detect(image, keyPoints);
                            detectorImpl.descriptorExtractor.compute(image, keyPoints, descriptors);
                            // Each template is tested on its own, so one frame can report several
                            // markers.
                            for (int index = 0; index < detectorImpl.templates.size(); index++) {
                                Mat template = (Mat) detectorImpl.templates.get(index);
                                MatOfKeyPoint templateKeyPoints = (MatOfKeyPoint) detectorImpl.templateKeyPoints.get(index);
                                Mat templateDescriptors = (Mat) detectorImpl.templateDescriptors.get(index);
                                // Index 0 is read as the marker id and index 2 as the sensitivity.
                                // This matches the [id, file, sensitivity] lists that
                                // createChildProxy passes to the detector.
                                String markerId = (String) ((List) detectorImpl.markers.get(index)).get(0);
                                Number sensitivity = (Number) ((List) detectorImpl.markers.get(index)).get(2);
                                // A new Hamming brute-force matcher is created for every template
                                // on every frame.
                                DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
                                // Matching is skipped when either side has no descriptors, for
                                // example a featureless frame.
                                if (!templateDescriptors.empty() && !descriptors.empty()) {
                                    ArrayList<MatOfDMatch> matchList = new ArrayList<>();
                                    // For each template descriptor (the query), this finds the two
                                    // nearest frame descriptors (the train). queryIdx therefore
                                    // indexes template keypoints and trainIdx indexes frame
                                    // keypoints.
                                    matcher.knnMatch(templateDescriptors, descriptors, matchList, 2);
                                    LinkedList goodMatches = new LinkedList();
                                    for (MatOfDMatch matchMat : matchList) {
                                        DMatch[] pair = matchMat.toArray();
                                        // A query with fewer than two neighbours is dropped. This
                                        // happens, for example, when the frame has only one
                                        // descriptor.
                                        if (pair.length == 2) {
                                            float distance = pair[0].distance;
                                            double secondDistance = pair[1].distance;
                                            // Ratio test on the two best matches.
                                            if (distance <= secondDistance * 0.699999988079071d && pair[0].distance < 64.0d && pair[1].distance < 64.0d) {
                                                // A match is kept when best <= about 0.7 x second
                                                // best and both distances are under 64. For example,
                                                // 30 vs 50 passes (30 <= 35), but 30 vs 40 fails (30
                                                // > 28).
                                                goodMatches.add(matchMat.toArray()[0]);
                                            }
                                        }
                                        // Frees each match's native buffer as soon as it has been
                                        // read.
                                        matchMat.release();
                                    }
                                    // The number of good matches needed is max(1, floor(8 /
                                    // sensitivity)). Sensitivity 1 needs 8, 2 needs 4, 0.5 needs
                                    // 16, and 16 gives 0.5, which truncates to 0 and is raised to
                                    // 1. Null needs 8. Zero gives Infinity, which casts to
                                    // Integer.MAX_VALUE, so that template never fires.
                                    int minMatches = sensitivity != null ? Math.max(1, (int) (1.0d / sensitivity.doubleValue() * 8.0d)) : 8;
                                    if (goodMatches.size() >= minMatches) {
                                        LinkedList<Point> templatePoints = new LinkedList<>();
                                        LinkedList<Point> framePoints = new LinkedList<>();
                                        List<KeyPoint> templateFeatures = templateKeyPoints.toList();
                                        List<KeyPoint> frameFeatures = keyPoints.toList();
                                        for (int i = 0; i < goodMatches.size(); i++) {
                                            // The template point comes from queryIdx and the frame
                                            // point from trainIdx, as knnMatch set them.
                                            templatePoints.addLast(templateFeatures.get(((DMatch) goodMatches.get(i)).queryIdx).pt);
                                            framePoints.addLast(frameFeatures.get(((DMatch) goodMatches.get(i)).trainIdx).pt);
                                        }
                                        MatOfPoint2f templatePointMat = new MatOfPoint2f();
                                        templatePointMat.fromList(templatePoints);
                                        MatOfPoint2f framePointMat = new MatOfPoint2f();
                                        framePointMat.fromList(framePoints);
                                        // The homography maps template coordinates to frame
                                        // coordinates. An empty result counts as invalid below.
                                        Mat homography = Calib3d.findHomography(templatePointMat, framePointMat);
                                        templatePointMat.release();
                                        framePointMat.release();
                                        boolean valid;
                                        if (!homography.empty()) {
                                            // Rejects distorted homographies unless the sensitivity is high.
                                            if (sensitivity != null && !(sensitivity.doubleValue() < 8.0d)) {
                                                // The threshold is 8. A sensitivity of 8 or more
                                                // accepts any non-empty homography without the shape
                                                // checks.
                                                valid = true;
                                            } else {
                                                double[] h00 = homography.get(0, 0);
                                                double[] h11 = homography.get(1, 1);
                                                double[] h10 = homography.get(1, 0);
                                                double[] h01 = homography.get(0, 1);
                                                double[] h20 = homography.get(2, 0);
                                                double[] h21 = homography.get(2, 1);
                                                // The determinant of the upper-left 2x2 block,
                                                // h00*h11 - h10*h01, must not be negative, which
                                                // rejects mirrored mappings. For example, h00=1,
                                                // h11=1, h10=0.2, h01=0.2 gives 0.96 and is kept.
                                                // Any missing entry also makes the result invalid.
                                                valid = h00 != null && h11 != null && h10 != null && h01 != null
                                                        && !((h00[0] * h11[0]) - (h10[0] * h01[0]) < 0.0d);
                                                if (h00 != null && h10 != null) {
                                                    // The first column's length is the horizontal scale
                                                    // and must lie in [0.1, 4]. For example, h00=0.5,
                                                    // h10=0 gives 0.5 and passes, while h00=5 fails.
                                                    double sqrt = Math.sqrt((h10[0] * h10[0]) + (h00[0] * h00[0]));
                                                    if (sqrt > 4.0d || sqrt < 0.1d) {
                                                        valid = false;
                                                    }
                                                } else {
                                                    valid = false;
                                                }
                                                if (h11 != null && h01 != null) {
                                                    // The second column's length is the vertical scale
                                                    // and has the same [0.1, 4] limit.
                                                    double sqrt2 = Math.sqrt((h11[0] * h11[0]) + (h01[0] * h01[0]));
                                                    if (sqrt2 > 4.0d || sqrt2 < 0.1d) {
                                                        valid = false;
                                                    }
                                                } else {
                                                    valid = false;
                                                }
                                                if (h20 != null && h21 != null) {
                                                    // The perspective terms must stay small. For
                                                    // example, h20=h21=0.001 gives about 0.0014 and
                                                    // passes, while 0.002 each gives about 0.0028 and
                                                    // fails.
                                                    if (Math.sqrt((h21[0] * h21[0]) + (h20[0] * h20[0])) > 0.002d) {
                                                        valid = false;
                                                    }
                                                } else {
                                                    valid = false;
                                                }
                                            }
                                        } else {
                                            valid = false;
                                        }
                                        if (valid) {
                                            // While no listener is attached yet, a valid detection
                                            // is silently ignored.
                                            MarkerListener listener = detectorImpl.listener;
                                            if (listener != null) {
                                                listener.onMarkerDetected(markerId);
                                            }
                                        }
                                        // Frees the homography for every template that reached the
                                        // fitting step, whether or not it was valid.
                                        homography.release();
                                    }
                                }
                            }
                            // The per-frame native Mats are freed only after every template has
                            // been checked.
                            image.release();
                            region.release();
                            frameMat.release();
                            descriptors.release();
                            keyPoints.release();
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Returns a promise that resolves once the detector and listener are ready, or at once when no
     * resource file is cached. If "resources" is absent or not an ArrayList, the promise is
     * returned unresolved.
     */
    @Override
    public final Promise createChildProxy(final WorldManager worldManager, final String str, final Map map) {
        final DeferredObject result = new DeferredObject();
        super.createChildProxy(worldManager, str, (Map<String, Object>) map);
        StringBuilder sb = new StringBuilder();
        sb.append(this.detectorKey);
        sb.append(str);
        // The prefix grows by the proxy id on each call; it is not reset.
        this.detectorKey = sb.toString();
        // This must run before the resource loop, so that persistedData already holds each
        // marker's settings by id.
        restoreData2((Map<String, Object>) map.get("markers"));
        Object resources = map.get("resources");
        final ArrayList markers = new ArrayList();
        if (resources != null && (resources instanceof ArrayList)) {
            // Each resource is a list of [id, cache path]. Entries whose cached file does not
            // exist are skipped.
            for (ArrayList resource : (ArrayList<ArrayList>) resources) {
                File file = AssetFiles.getCacheFile((String) resource.get(1));
                if (file.exists()) {
                    ArrayList marker = new ArrayList();
                    marker.add(resource.get(0));
                    marker.add(file);
                    // Sensitivity defaults to 1. When persisted data for the id is a Map, its
                    // "sensitivity" is used even if absent, and a null sensitivity makes
                    // onFrameUpdate require 8 matches and run the shape checks.
                    Number number = 1;
                    Object markerData = this.persistedData.get(resource.get(0));
                    if (markerData instanceof Map) {
                        number = (Number) ((Map) markerData).get("sensitivity");
                    }
                    marker.add(number);
                    markers.add(marker);
                }
            }
            if (!markers.isEmpty()) {
                // The detector is built on a cached pool. Setting the field makes onFrameUpdate
                // start accepting frames, possibly before the listener is attached.
                Threads.runOnCachedPool(new Runnable() {
                    @Override
                    public final void run() {
                        CameraMarkerDetector cameraMarkerDetector = CameraMarkerDetector.this;
                        cameraMarkerDetector.detector = new FeatureMarkerDetector(markers, worldManager);
                        MarkerDetector markerDetector = CameraMarkerDetector.this.detector;
                        MarkerListener listener = new MarkerListener() {
                            @Override
                            public void onMarkerDetected(String markerId) {
                                Object markerData = CameraMarkerDetector.this.persistedData.get(markerId);
                                // Ids with no Map in persistedData are ignored completely, so they
                                // neither count nor fire.
                                if (markerData instanceof Map) {
                                    Map map = (Map) markerData;
                                    // nMatches defaults to 1 when it is missing or not a Number.
                                    Number requiredMatches = !(map.get("nMatches") instanceof Number) ? 1 : (Number) map.get("nMatches");
                                    // A hit for a different id than the previous one clears every
                                    // count. The first hit, when lastMarkerId is null, clears
                                    // nothing.
                                    if (!(CameraMarkerDetector.this.lastMarkerId == null || CameraMarkerDetector.this.lastMarkerId.equals(markerId))) {
                                        CameraMarkerDetector.this.markerHits.clear();
                                    }
                                    if (!CameraMarkerDetector.this.markerHits.containsKey(markerId)) {
                                        CameraMarkerDetector.this.markerHits.put(markerId, 0);
                                    }
                                    CameraMarkerDetector.this.markerHits.put(markerId, (CameraMarkerDetector.this.markerHits.get(markerId)).intValue() + 1);
                                    ErrorReporter.get();
                                    // For example, with nMatches 3, hits 1 and 2 do nothing and
                                    // hit 3 fires the event and clears the counts. A value of 1,
                                    // or of 0 or less, fires on the first hit.
                                    if (requiredMatches.intValue() == 1 || (CameraMarkerDetector.this.markerHits.get(markerId)).intValue() >= requiredMatches.intValue()) {
                                        ((ScriptManager) worldManager).executeScript("window.core.triggerEvent('" + str + "', 'MARKER', ['" + markerId + "'])", null);
                                        CameraMarkerDetector.this.markerHits.clear();
                                        // After an event, the detector closes itself only while it
                                        // is active.
                                        if (CameraMarkerDetector.this.active) {
                                            CameraMarkerDetector.this.close();
                                        }
                                    }
                                    // Runs for every counted hit, whether or not an event fired,
                                    // so the next hit is compared with this id.
                                    CameraMarkerDetector.this.lastMarkerId = markerId;
                                }
                            }
                        };
                        ((FeatureMarkerDetector) markerDetector).listener = listener;
                        // Resolves only after the listener is attached, so callers waiting on the
                        // promise see a fully wired detector.
                        result.resolve(null);
                    }
                });
            } else {
                result.resolve(null);
            }
        }
        return result;
    }

    /** Indexes the marker data by its id. */
    @Override
    public final void restoreData2(Map<String, Object> map) {
        // Replaces persistedData entirely. Each entry's "data" map is stored under its own "id",
        // so {k: {data: {id: "m1", sensitivity: 2}}} gives m1 -> {id: "m1", sensitivity: 2}.
        // Entries without a data Map are skipped, and a null or empty input leaves the map empty.
        this.persistedData = new HashMap<>();
        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                Object marker = map.get(key);
                if (marker instanceof Map) {
                    Object data = ((Map) marker).get("data");
                    if (data instanceof Map) {
                        this.persistedData.put(((Map) data).get("id"), data);
                    }
                }
            }
        }
    }

    /**
     * Can be called from any thread; the teardown always runs on the main thread.
     */
    @Override
    public final void close() {
        Runnable closeTask = new Runnable() {
            @Override
            public final void run() {
                // The active check runs on the main thread, so a second close after teardown does
                // nothing.
                if (CameraMarkerDetector.this.active) {
                    ((ScriptManager) CameraMarkerDetector.this.manager).activity.openPanels.remove(CameraMarkerDetector.this);
                    ViewGroup group = (ViewGroup) ((ScriptManager) CameraMarkerDetector.this.manager).proxyFor("overview");
                    group.removeView(CameraMarkerDetector.this.overlay);
                    // A colour value of 0 makes the "overview" group's background transparent.
                    group.setBackgroundColor(0);
                    // The preview stops listening before its proxy is removed and it is destroyed.
                    CameraMarkerDetector.this.preview.stopListening();
                    ((ScriptManager) CameraMarkerDetector.this.manager).removeProxy(CameraMarkerDetector.this.preview.proxyId);
                    CameraMarkerDetector.this.preview.onDestroy();
                    CameraMarkerDetector.this.preview = null;
                    ((ScriptManager) CameraMarkerDetector.this.manager).removeProxy(CameraMarkerDetector.this.overlay.getProxyId());
                    CameraMarkerDetector.this.overlay.onDestroy();
                    CameraMarkerDetector.this.overlay = null;
                    if (CameraMarkerDetector.this.resumeCameraDetector) {
                        CameraPreviewManager cameraDetector = (CameraPreviewManager) ((ScriptManager) CameraMarkerDetector.this.manager).proxyFor("cameraDetector");
                        Map<String, ArrayList<Number>> map = cameraDetector.codeMap;
                        // stopListening runs while the code map is empty, and the saved map is put
                        // back before startListening.
                        cameraDetector.setCodeMap(new HashMap<>());
                        cameraDetector.stopListening();
                        cameraDetector.setCodeMap(map);
                        cameraDetector.startListening();
                    }
                    // Cleared last, so the listener's active check stays true until the teardown
                    // has finished.
                    CameraMarkerDetector.this.active = false;
                }
            }
        };
        // Runs the teardown directly on the main thread; from any other thread it is posted to the
        // main looper.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            closeTask.run();
        } else {
            new Handler(Looper.getMainLooper()).post(new PostedRunnable(closeTask));
        }
    }

    public CameraMarkerDetector(Context context) {
        super(context);
    }
}
