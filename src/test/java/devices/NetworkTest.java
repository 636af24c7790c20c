package devices;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends DeviceTest {

    @Test
    public void losingTheNetworkTellsTheWebUnitItIsOffline() throws Exception {
        Scripts scripts = new Scripts();
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        scripts.unit("page", "html");
        scripts.unit("networkDetector", (String) null);
        Map<String, Object> delegates = new HashMap<>();
        delegates.put("page", new ArrayList<>());
        scripts.applyProperty("networkDetector", "delegates", delegates);
        scripts.dispatch("networkDetector", "startSensor", new ArrayList());
        // the stream's first state: the network is up
        CameraTest.await(() -> scripts.saw("window.core.triggerEvent('page', 'OBJECT_ONLINE')"));

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // the stream subscribes on its own thread: the loss is told until the stream has heard it
        CameraTest.await(() -> {
            for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
            return scripts.saw("window.core.triggerEvent('page', 'OBJECT_OFFLINE')");
        });
    }
}
