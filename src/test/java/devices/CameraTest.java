package devices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import app.feature.CameraPreviewManager;
import app.util.FileResources;
import camera.CameraEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraTest extends DeviceTest {
    static final String CAMERA = "cam000000000000000000001";
    final Scripts scripts = new Scripts();

    static void await(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.get());
    }

    @Before
    public void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The camera unit previewing through the camera detector, as a publication's script sets it up. */
    CameraEntry preview(String... previewTargets) throws InterruptedException {
        scripts.unit("cameraDetector", (String) null);
        Map<String, Object> delegates = new HashMap<>();
        delegates.put(CAMERA, new ArrayList<>());
        scripts.unit(CAMERA, "camera", "position", "back", "previewTargets", new ArrayList<>(java.util.Arrays.asList(previewTargets)));
        scripts.applyProperty("cameraDetector", "delegates", delegates);
        scripts.dispatch("cameraDetector", "startSensor", new ArrayList());
        CameraEntry session = ((CameraPreviewManager) scripts.proxyFor("cameraDetector")).cameras.get(CAMERA + "back");
        assertNotNull(session);
        await(() -> session.device != null);
        return session;
    }

    @Test
    public void aPhotoLandsAsAFileAndReachesTheScript() throws Exception {
        preview();
        scripts.dispatch(CAMERA, "capturePhoto", new ArrayList());
        Pattern sent = Pattern.compile("triggerFunction\\('" + CAMERA + "', 'capturedPhoto', \\['(/[^']+\\.jpg)', '[^']+'\\]\\)");
        await(() -> scripts.sent.stream().anyMatch(s -> sent.matcher(s).find()));
        Matcher m = scripts.sent.stream().map(sent::matcher).filter(Matcher::find).findFirst().get();
        assertTrue(new File(FileResources.getFilesDirPath() + m.group(1)).isFile());
    }

    @Test
    public void aScreenshotOfAUnitLandsAsAFileAndReachesTheScript() throws Exception {
        android.view.View target = (android.view.View) scripts.unit("picture", "layerstack");
        target.setBackgroundColor(0xff3366cc);
        scripts.activity.setContentView(target, new android.view.ViewGroup.LayoutParams(40, 30));
        scripts.player.visible();
        scripts.unit("shot", "screenshot", "target", "picture");
        scripts.dispatch("shot", "capturePhoto", new ArrayList());
        Pattern sent = Pattern.compile("triggerFunction\\('shot', 'capturedPhoto', \\['(/[^']+\\.jpg)', '[^']+'\\]\\)");
        await(() -> scripts.sent.stream().anyMatch(s -> sent.matcher(s).find()));
        Matcher m = scripts.sent.stream().map(sent::matcher).filter(Matcher::find).findFirst().get();
        assertTrue(new File(FileResources.getFilesDirPath() + m.group(1)).length() > 0);
    }
}
