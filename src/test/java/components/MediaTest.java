package components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.VideoView;

import app.widget.AudioView;
import app.widget.VideoWidget;
import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import ui.model.LoadPriority;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    static void media(DataSource source) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void audioPlaysAndReportsItsMarkersAndPosition() throws Exception {
        Units u = new Units();
        media(DataSource.toDataSource(u.host, Uri.parse("/media/a.mp3")));
        u.create("au", "{'type':'unit','stype':'audio','audioUrl':{'data':'/media/a.mp3','external':true,'local':false}}");
        u.set("au", "markers", "{'one':{'data':1}}");
        AudioView a = (AudioView) u.proxyFor("au");
        a.loadWithPriority(LoadPriority.IMMEDIATE);
        u.call("au", "play");
        u.run(100);
        assertTrue(a.mediaPlayer.isPlaying());
        assertTrue(u.sent("window.core.triggerEvent('au', 'OBJECT_PLAYED')"));
        u.run(1500);
        assertTrue(u.waitFor(() -> u.sent("window.core.triggerEvent('au', 'MARKER', ['one'])")));
        assertEquals(1.5f, (Float) u.getProperty("au", "position"), 0.2f);
        u.animate("k", "au", AnimationTest.frames("au", "[{'property':'volume','value':0.2}]"), 0.3, null).start();
        u.run(400);
        assertEquals(0.2f, shadowOf(a.mediaPlayer).getLeftVolume(), 0.01f);
        assertTrue(u.sent("window.core.triggerEvent('au', 'animate')"));
        u.call("au", "pause");
        assertFalse(a.mediaPlayer.isPlaying());
    }

    @Test
    public void videoPlaysAndPausesWithoutFailing() {
        Units u = new Units();
        media(DataSource.toDataSource("/media/v.mp4"));
        VideoWidget v = u.create("vi", "{'type':'unit','stype':'videoplayer','resources':{'ressourceVideo':[{'data':'/media/v.mp4','external':true,'local':false}]},"
                + "'properties':{'isLoop':false,'isControls':false}}");
        u.set("vi", "markers", "{'one':{'data':1}}");
        u.show(v, 320, 180);
        u.run(100);
        assertNotNull(v.mediaPlayer);
        u.call("vi", "play");
        u.run(1500);
        assertTrue(v.videoView.isPlaying());
        assertTrue(u.waitFor(() -> u.sent("window.core.triggerEvent('vi', 'MARKER', ['one'])")));
        u.call("vi", "togglePlayPause");
        assertFalse(v.videoView.isPlaying());
        assertTrue(u.sent("'vi', 'OBJECT_PAUSED'") || u.sent("'vi', 'OBJECT_STOPED'"));
    }

    @Test
    public void fullScreenVideoPlaysTheUrlItIsGiven() {
        media(DataSource.toDataSource(org.robolectric.RuntimeEnvironment.getApplication(), Uri.parse("/media/f.mp4")));
        Intent i = new Intent().putExtra("EXTRA_VideoViewActivityUrl", "/media/f.mp4");
        PSCVideoViewActivity a = Robolectric.buildActivity(PSCVideoViewActivity.class, i).setup().get();
        assertSame(a, PSCVideoViewActivity.instance);
        VideoView video = (VideoView) ((android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("/media/f.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void vibrationPlaysItsPattern() {
        Units u = new Units();
        u.createProxy("projectListener", Units.json("{'type':'listener','stype':'listener'}"));
        u.call("projectListener", "vibrate", "200,100,200");
        Vibrator vibrator = (Vibrator) u.host.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(Arrays.toString(new long[]{0, 200, 100, 200}), Arrays.toString(shadowOf(vibrator).getPattern()));
    }
}
