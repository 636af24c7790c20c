package results;

import androidx.activity.result.ActivityResultCallback;

import app.push.PushRegistrar;

import com.dratazo.sdk.external.PSCChannel;

/**
 * Answer to the notification permission request: once granted, push is registered for the channel.
 */
public final class ChannelResultCallback implements ActivityResultCallback<Boolean> {
    private final PSCChannel channel;

    public ChannelResultCallback(PSCChannel channel) {
        this.channel = channel;
    }

    @Override
    public final void onActivityResult(Boolean granted) {
        if (granted != null && granted && channel != null) {
            PushRegistrar.getInstance().registerForPSCChannel(channel, true);
        }
    }
}
