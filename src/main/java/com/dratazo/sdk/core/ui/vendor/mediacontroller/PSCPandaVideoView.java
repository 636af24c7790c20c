package com.dratazo.sdk.core.ui.vendor.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.malmstein.fenster.view.FensterVideoView;

import app.widget.VideoWidget;

/**
 * Video view that reports pause and start to the owning video widget through the controls
 * listener. With no listener set, it behaves as the plain base view.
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
        if (controlsListener != null) {
            // Only a VideoWidget.Controls.ControlsListenerImpl may be set as listener. Any other
            // OnControlsListener makes this cast throw ClassCastException on every pause or start.
            VideoWidget.Controls.ControlsListenerImpl controlsListenerImpl = (VideoWidget.Controls.ControlsListenerImpl) controlsListener;
            controlsListenerImpl.controls.videoWidget.handlePlaybackState(false, false, true);
        }
    }

    @Override
    public final void start() {
        super.start();
        if (controlsListener != null) {
            VideoWidget.Controls.ControlsListenerImpl controlsListenerImpl = (VideoWidget.Controls.ControlsListenerImpl) controlsListener;
            controlsListenerImpl.controls.videoWidget.startPlayback(true);
        }
    }

    public void setOnControlsListener(OnControlsListener onControlsListener) {
        controlsListener = onControlsListener;
    }
}
