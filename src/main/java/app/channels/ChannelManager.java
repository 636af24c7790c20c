/*
 * Holds the app's channel models and one wrapper object for each, and reads the default channel
 * settings from app resources. Models enter through registerModel, which merges or stores them and
 * then emits on the ticker. The constructor subscribes to that ticker, so each emission queues a
 * task on the single pool that saves a snapshot of all models. Lookups run both ways: from an id
 * to a wrapper, and from a wrapper back to its model, which ChannelWrapper uses to resolve itself
 * lazily.
 */
package app.channels;

import app.config.AppResources;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.util.DeviceInfo;
import app.util.Threads;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

public final class ChannelManager {

    public static ChannelManager instance;
    /**
     * Creates one shared instance on the first call; ChannelWrapper and its lookups reach the
     * manager only through here.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    public ChannelManager() {
        String chanelId = AppResources.getString("channel_id");
        // Default channel settings are kept only when the id, token and name are all non-empty;
        // otherwise channelParams stays null, and isDefault then reports false for every channel.
        if (chanelId != null && chanelId.length() > 0) {
            String channelToken = AppResources.getString("channel_token");
            String channelName = AppResources.getString("channel_name");
            String channelIconId = AppResources.getString("channel_icon_id");

            if (DeviceInfo.isNotLargeScreen()) {
                String mobileChannelId = AppResources.getString("mobile_channel_id");
                String mobileChannelToken = AppResources.getString("mobile_channel_token");

                // On screens that are not large, the mobile id and token replace the default pair
                // only when both are non-empty, so a half-configured mobile pair leaves the
                // default pair in use.
                if (mobileChannelId != null && mobileChannelId.length() > 0 && mobileChannelToken != null && mobileChannelToken.length() > 0) {
                    chanelId = mobileChannelId;
                    channelToken = mobileChannelToken;  //don't change for channelName and channelIconId
                }
            }

            if (channelToken != null && channelToken.length() > 0 && channelName != null && channelName.length() > 0) {
                // A missing icon id is stored as an empty string, so every key in the map has a
                // non-null value.
                if (channelIconId == null) {
                    channelIconId = "";
                }

                this.channelParams = new HashMap<String, String>();
                this.channelParams.put("channel_id", chanelId);
                this.channelParams.put("channel_token", channelToken);
                this.channelParams.put("channel_name", channelName);
                this.channelParams.put("channel_icon_id", channelIconId);
            }
        }


        this.channelsByModel = new HashMap<PSCChannelModel, PSCChannel>();
        this.channelModelsById = new HashMap<String, PSCChannelModel>();

        // Saves the channel models whenever the ticker emits
        TimeUnit unit = TimeUnit.SECONDS;
        // The ticker field is initialized before this constructor body runs, so it is already
        // non-null here; saving runs on the pool, away from the thread that called registerModel.
        this.ticker.subscribe(new DisposableObserver<Integer>() {
            @Override
            public void onNext(Integer data) {
                Threads.runOnSinglePool(new ChannelsUpdateTask(ChannelManager.this));
            }
            @Override
            public void onError(Throwable e) {
                // No op
            }
            @Override
            public void onComplete() {
                // No op
            }
        });

    }

    public HashMap<String, String> channelParams;

    /** Emits once per change of the channel models. */
    public final PublishSubject<Integer> ticker = PublishSubject.create();

    public PSCChannel currentChannel;

    public HashMap<PSCChannelModel, PSCChannel> channelsByModel;
    public HashMap<String, PSCChannelModel> channelModelsById;

    /**
     * A model whose id is already known is merged into the stored one, and the passed object is
     * dropped while the existing wrapper is kept. A new id gets a fresh wrapper, which finds its
     * model later by identity through findModel. Both paths emit on the ticker, so every call
     * schedules a save; registering id "a" twice leaves one merged entry.
     */
    public final void registerModel(PSCChannelModel model) {
        String modelId = model.getId();
        PSCChannelModel m = (this.channelModelsById != null ? this.channelModelsById.get(modelId) : null);
        if (m != null) {
            m.merge(model);
        } else {
            PSCChannel channel = new ChannelWrapper();
            // This is the same lock that ChannelsUpdateTask holds while it copies the values.
            synchronized (this.channelModelsById) {
                this.channelModelsById.put(model.getId(), model);
            }
            this.channelsByModel.put(model, channel);
        }
        this.ticker.onNext(0);
    }

    /**
     * Returns null when the id is not registered.
     */
    public final PSCChannel findChannel(String id) {
        PSCChannelModel model = (this.channelModelsById != null ? this.channelModelsById.get(id) : null);

        return ((this.channelsByModel != null && model != null) ? this.channelsByModel.get(model) : null);
    }

    /**
     * Scans all models and compares wrappers by reference, so only the exact wrapper object
     * created in registerModel matches; the cost grows with the number of models.
     */
    public final PSCChannelModel findModel(PSCChannel channel) {
        if (this.channelModelsById == null) {
            return null;
        }

        for (PSCChannelModel c : this.channelModelsById.values()) {
            PSCChannel wrapper = this.channelsByModel.get(c);
            if (wrapper == channel) {
                return c;

            }
        }

        return null;
    }
}
