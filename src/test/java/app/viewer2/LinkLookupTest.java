package app.viewer2;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.user.SignInTest;
import java.io.File;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubs.api.ApiServer;

/** A shared link's metadata, asked of the API stand-in by the SDK's link lookup. */
@RunWith(RobolectricTestRunner.class)
public class LinkLookupTest {
    final ApiServer server = new ApiServer();

    @Before
    public void startServer() throws Exception {
        server.start(0, new File("stubs/api-data"));
        System.setProperty("psc.api.url", "http://127.0.0.1:" + server.getPort());
        // Only the network-state permission is granted, without signing in.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("psc.api.url");
    }

    @Test
    public void aLinkGivesItsPublication() throws Exception {
        // Holds either the data or the error type, so the wait below ends on either, and a failure
        // shows in the cast or the equality check.
        Object[] result = {null};
        String link = "https://links.example.org/welcome";
        PSCViewer.getInstance().getDataByLink(link, new PSCViewer.PSCLinkCompleteCallback() {
            @Override public void onComplete(Object data) { result[0] = data; }
            @Override public void onError(PSCException e) { result[0] = e.getType(); }
        });
        SignInTest.await("link", () -> result[0] != null);
        // The data comes back as a map, and its publication_id must be pub-2001.
        assertEquals("pub-2001", ((Map<?, ?>) result[0]).get("publication_id"));
    }
}
