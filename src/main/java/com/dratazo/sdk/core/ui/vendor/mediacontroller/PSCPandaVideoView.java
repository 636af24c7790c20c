package com.dratazo.sdk.core.ui.vendor.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.malmstein.fenster.view.FensterVideoView;

import app.widget.VideoWidget;

/**
 * Video view that reports pause and start to the owning video widget (its parent) once a controls
 * listener is set. With no listener set, it behaves as the plain base view.
 */
public class PSCPandaVideoView extends FensterVideoView {

    public OnControlsListener controlsListener = null;

    public interface OnControlsListener {
    }

    public PSCPandaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public final void pause() {
        super.pause();
        // The owning video widget is the view's parent.
        if (controlsListener != null && getParent() instanceof VideoWidget) {
            ((VideoWidget) getParent()).handlePlaybackState(false, false, true);
        }
    }

    @Override
    public final void start() {
        super.start();
        if (controlsListener != null && getParent() instanceof VideoWidget) {
            ((VideoWidget) getParent()).startPlayback(true);
        }
    }

    public void setOnControlsListener(OnControlsListener onControlsListener) {
        controlsListener = onControlsListener;
    }
}
