/*
 * Builds a black full-screen layout holding a VideoView with playback controls, starts the URL
 * from the intent, and finishes itself once playback completes. The static instance points at the
 * running screen while it lives.
 */
package com.dratazo.sdk.core.ui.activity.video;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one video full screen (extra EXTRA_VideoViewActivityUrl) and closes when it ends. Only one
 * runs at a time: instance is the running one.
 */
public class PSCVideoViewActivity extends Activity {
    public static PSCVideoViewActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any content exists, so other code can reach this screen as soon as it is
        // created.
        instance = this;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        VideoView videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(player -> finish());
        String url = getIntent().getStringExtra("EXTRA_VideoViewActivityUrl");
        // A missing URL leaves a black screen with nothing playing.
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer screen has replaced it, so a late onDestroy of an old screen
        // keeps the current one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
