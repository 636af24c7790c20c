package devices;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import app.util.AssetFiles;
import app.widget.CameraMarkerDetector;
import camera.CameraEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest extends DeviceTest {

    /** A textured picture: the kind of marker image a publication ships. */
    static Mat markerImage() {
        Mat image = new Mat(240, 240, CvType.CV_8UC1, new Scalar(255));
        Random random = new Random(7);
        for (int i = 0; i < 60; i++) {
            Point a = new Point(random.nextInt(240), random.nextInt(240));
            Point b = new Point(a.x + 10 + random.nextInt(50), a.y + 10 + random.nextInt(50));
            Imgproc.rectangle(image, a, b, new Scalar(random.nextInt(200)), random.nextBoolean() ? -1 : 3);
        }
        return image;
    }

    @Test
    public void aFrameShowingTheMarkerFiresItAndABlankOneDoesNot() throws Exception {
        nu.pattern.OpenCV.loadLocally();
        Mat marker = markerImage();
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", marker, png);
        java.io.File file = AssetFiles.getCacheFile("markers/logo.png");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), png.toArray());
        CameraTest cameras = new CameraTest();
        cameras.backCamera();
        Scripts scripts = cameras.scripts;

        Map<String, Object> logo = new HashMap<>();
        logo.put("id", "logo");
        logo.put("nMatches", 2);
        Map<String, Object> markers = new HashMap<>();
        markers.put("m1", new HashMap<>(Map.of("data", logo)));
        Map<String, Object> data = new HashMap<>();
        data.put("stype", "recognizer");
        data.put("markers", markers);
        data.put("resources", new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("logo", "markers/logo.png")))));
        CameraMarkerDetector recognizer = (CameraMarkerDetector) scripts.unit("rec", data);
        CameraTest.await(() -> recognizer.detector != null);
        CameraEntry session = cameras.preview("rec");
        Camera.Size size = session.device.camera.getParameters().getPreviewSize();

        // Frames come in the sensor's orientation: the recognizer turns them upright by their rotation (0 here).
        Mat frame = new Mat(size.height, size.width, CvType.CV_8UC1, new Scalar(128));
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(blank, (byte) 128);
        // the frame processor is set on the camera's own thread once the preview runs
        for (int i = 0; i < 500 && recognizer.executor.getCompletedTaskCount() == 0; i++) {
            shadowOf(session.device.camera).invokePreviewCallback(blank);
            Thread.sleep(10);
        }
        feed(session, recognizer, blank);
        assertFalse(scripts.saw("MARKER"));

        Mat turned = new Mat();
        Core.transpose(marker, turned);
        turned.copyTo(frame.submat(new Rect(150, 100, 240, 240)));
        byte[] showing = Arrays.copyOf(new byte[0], blank.length);
        frame.get(0, 0, showing);
        feed(session, recognizer, showing);
        assertFalse("nMatches 2: one hit is not enough", scripts.saw("MARKER"));
        feed(session, recognizer, showing);
        CameraTest.await(() -> scripts.saw("window.core.triggerEvent('rec', 'MARKER', ['logo'])"));
    }

    private static void feed(CameraEntry session, CameraMarkerDetector recognizer, byte[] nv21) throws InterruptedException {
        long done = recognizer.executor.getCompletedTaskCount();
        shadowOf(session.device.camera).invokePreviewCallback(nv21);
        CameraTest.await(() -> recognizer.executor.getCompletedTaskCount() > done);
    }
}
