package devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.publication2.StandIn;
import app.util.AssetFiles;
import app.util.FileResources;
import app.widget.CameraMarkerDetector;
import app.widget.CameraView;
import camera.CameraEntry;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * The stand-in's "Camera" (folders/camera): a camera preview and a screenshot of a unit, both shot when the timer
 * that a tap on the box plays reaches "shoot", the screenshot saved to the gallery by the script, and a recognizer looking for markers/logo.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPublicationTest {
    static final String CAMERA = "cam000000000000000000001";
    StandIn standIn;
    ActivityController<PSCProjectFolderActivity> player;

    @After
    public void stop() {
        standIn.stop(player);
    }

    @Test
    public void photosLandAsFilesAndAFrameShowingTheMarkerFiresIt() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        standIn = new StandIn();
        player = StandIn.openPlayer(StandIn.startSignedIn("maker@example.com", "maker-pass"), "Camera", "pub-2004");
        ScriptManager units = player.get().session.scriptManager;
        StandIn.await("units", () -> units.proxyFor("rec000000000000000000001") != null);
        View box = (View) units.proxyFor("box");
        CameraView camera = (CameraView) units.proxyFor(CAMERA);
        StandIn.await("the camera", () -> camera.getCameraDetector() != null
                && camera.getCameraDetector().cameras.get(CAMERA + camera.getLensPosition()) != null);
        // a tap on the box plays the timer, whose marker shoots
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));

        StandIn.await("the photo's answer", () -> box.getAlpha() == 0.5f);
        StandIn.await("the screenshot's answer", () -> ((View) units.proxyFor(CAMERA)).getAlpha() == 0.6f);
        File[] photos = new File(FileResources.getFilesDirPath()).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(2, photos.length);
        // the camera shadow takes empty pictures; the screenshot's is the other one, and the script saves it to the gallery
        File shot = photos[0].length() > 0 ? photos[0] : photos[1];
        assertTrue(shot.length() > 0);
        StandIn.await("saved to the gallery", () -> galleryBytes("camshop.jpg") == shot.length());

        CameraMarkerDetector recognizer = (CameraMarkerDetector) units.proxyFor("rec000000000000000000001");
        StandIn.await("the recognizer's camera", () -> recognizer.detector != null && recognizer.preview != null
                && recognizer.preview.cameras.values().stream().anyMatch(session -> session.device != null));
        CameraEntry session = recognizer.preview.cameras.values().iterator().next();
        Camera.Size size = session.device.camera.getParameters().getPreviewSize();
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(blank, (byte) 128);
        // the frame processor is set on the camera's own thread once the preview runs
        StandIn.await("frames reach the recognizer", () -> {
            shadowOf(session.device.camera).invokePreviewCallback(blank);
            return recognizer.executor.getCompletedTaskCount() > 0;
        });
        feed(session, recognizer, blank);
        assertNull(recognizer.lastMarkerId);

        // Frames come in the sensor's orientation: the recognizer turns them upright by their rotation (0 here).
        Mat marker = Imgcodecs.imread(AssetFiles.getCacheFile("fold-3005/markers/logo.png").getPath(), Imgcodecs.IMREAD_GRAYSCALE);
        Mat frame = new Mat(size.height, size.width, CvType.CV_8UC1, new Scalar(128));
        Core.transpose(marker, frame.submat(new Rect(150, 100, marker.rows(), marker.cols())));
        byte[] showing = blank.clone();
        frame.get(0, 0, showing);
        feed(session, recognizer, showing);
        assertEquals("nMatches 2: one hit is not enough", 1, recognizer.markerHits.get("logo").intValue());
        feed(session, recognizer, showing);
        StandIn.await("MARKER's answer", () -> box.getAlpha() == 0.7f);
        StandIn.await("the recognizer closes its camera", () -> !recognizer.active && units.proxyFor("overview") instanceof ViewGroup
                && ((ViewGroup) units.proxyFor("overview")).getChildCount() == 0);
    }

    long galleryBytes(String name) {
        ContentResolver resolver = player.get().getContentResolver();
        try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {name}, null)) {
            if (row == null || !row.moveToFirst()) {
                return -1;
            }
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)))) {
                return in.readAllBytes().length;
            }
        } catch (IOException e) {
            return -1;
        }
    }

    private static void feed(CameraEntry session, CameraMarkerDetector recognizer, byte[] nv21) throws InterruptedException {
        StandIn.await("no frame pending", () -> recognizer.executor.getQueue().isEmpty() && recognizer.executor.getActiveCount() == 0);
        long done = recognizer.executor.getCompletedTaskCount();
        shadowOf(session.device.camera).invokePreviewCallback(nv21);
        StandIn.await("frame processed", () -> recognizer.executor.getCompletedTaskCount() > done);
    }
}
