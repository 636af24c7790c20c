package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import app.storage.LocalStorage;
import app.util.PrefsStore;
import app.viewer2.SdkViewer;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The channel the resources name (values-mcc999) is the default channel, stored and reloaded by the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class ChannelsTest {

    private static void start() throws InterruptedException {
        ChannelManager.instance = null;
        SdkViewer viewer = (SdkViewer) PSCViewer.getInstance();
        viewer.initialized = false;
        AtomicBoolean done = new AtomicBoolean();
        viewer.initialize(Robolectric.buildActivity(Activity.class).setup().get(), () -> done.set(true));
        for (int i = 0; i < 50 && !done.get(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the start did not finish", done.get());
    }

    @After
    public void forgetTheChannels() {
        ChannelManager.instance = null;
    }

    @Test
    public void theResourcesChannelIsStoredAndCurrentAfterTheNextStart() throws Exception {
        start();
        PSCChannel channel = PSCViewer.getInstance().getDefaultChannel();
        assertEquals("ch-5001", channel.getId());
        assertTrue(channel.isDefault());
        for (int i = 0; i < 30 && LocalStorage.getInstance().load("_c", ArrayList.class) == null; i++) {
            Thread.sleep(100);
        }

        start();
        PSCChannel current = PSCViewer.getInstance().getCurrentChannel();
        assertEquals("ch-5001", current.getId());
        assertEquals("ch-5001", PrefsStore.getPref("_c_c"));
        assertTrue(current.isDefault());
        assertEquals(current, PSCViewer.getInstance().getDefaultChannel());
    }
}
