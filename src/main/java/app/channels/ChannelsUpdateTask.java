/*
 * Saves a snapshot of all channel models to local storage under the key "_c"; the task is queued
 * each time ChannelManager's ticker emits.
 */
package app.channels;

import com.dratazo.sdk.core.channels.PSCChannelModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.storage.LocalStorage;

public final class ChannelsUpdateTask implements Runnable {

    public final ChannelManager owner;

    @Override
    public final void run() {
        HashMap<String, PSCChannelModel> models = owner.channelModelsById;
        Collection<PSCChannelModel> c = null;
        if (models != null) {
            // Copying under the map's lock lets the save work on a stable list while registerModel
            // keeps adding entries.
            synchronized (models) {
                c = new ArrayList<>(models.values());
            }
        }

        if (c != null) {
            LocalStorage.getInstance().save("_c", c);
        }
    }

    public ChannelsUpdateTask(ChannelManager owner) {
        this.owner = owner;
    }
}
