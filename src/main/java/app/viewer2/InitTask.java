/*
 * Runs the background part of SDK startup, which SdkViewer.initialize starts on a pool thread. It
 * removes stored files when the saved SDK version is old. It then loads saved state from
 * LocalStorage into the folder PublicationManager, the publication2 PublicationManager,
 * ChannelManager and UserManager, in that order. While loading channels it picks and activates a
 * current channel and brings the analytics trackers in line with it. It ends by handing itself to
 * DisplayInitTask, which reads viewer, activity and callback from these package-level fields.
 */
package app.viewer2;

import analytics2.ChangeTracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.config.AppGlobals;

import app.channels.ChannelManager;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCChannel;

import app.io.FileUtils;


import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import app.publication2.PublicationManager;

import app.push.PushRegistrar;

import app.reporting.ErrorReporter;

import app.messaging.ChannelHub;

import app.storage.LocalStorage;

import app.analytics.Tracker;

import app.account.UserManager;

import app.util.AssetFiles;
import app.util.FileResources;
import app.util.PrefsStore;
import app.util.Threads;

final class InitTask implements Runnable {
    final SdkViewer viewer;
    final Activity activity;
    /**
     * May be null; DisplayInitTask runs it only when it is present.
     */
    final Runnable callback;

    public InitTask(SdkViewer sdkViewer, Activity activity, Runnable callback) {
        this.viewer = sdkViewer;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The version written back to the preferences; files stored by a lower version are removed
        // below.
        int currentSdkVersion = 6;

        Objects.requireNonNull(LocalStorage.getInstance());
        Context context = AppGlobals.getApplication();
        // Without an application context the version reads as 0, so the files directory is deleted
        // and no new version is written. With a context, a stored 5 triggers deletion and is
        // replaced by 6, while a stored 7 skips deletion but is still overwritten with 6.
        int prefVersion = context != null ? context.getSharedPreferences("psc_prefs", Context.MODE_PRIVATE).getInt("psc_sdk_version", 0) : 0;
        // Files written by older SDK versions are dropped
        if (prefVersion < 6) {
            try {
                File folderPath = new File(FileResources.getFilesDirPath());
                // Deletion runs before the metadata scan below, which reads the same directory, so
                // after an upgrade that scan finds no files. A failure is caught and startup
                // continues.
                FileUtils.delete(folderPath);
                Objects.requireNonNull(ErrorReporter.getInstance());
            } catch (Throwable error) {
                Objects.requireNonNull(ErrorReporter.getInstance());
            }
            // Runs even when the delete failed.
            AssetFiles.ensureAssetsDirectory();
        }

        if (prefVersion != currentSdkVersion && context != null) {
            SharedPreferences prefs = context.getSharedPreferences("psc_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("psc_sdk_version", currentSdkVersion);

            // apply writes asynchronously, so the new version may not yet be on disk when the
            // loading below starts.
            editor.apply();
        }

        // Initialize the folder metadata, load from disk
        app.publication.PublicationManager folderManager = app.publication.PublicationManager.getInstance();
        Objects.requireNonNull(folderManager);
        try {
            // A list stored under "_g" becomes the open ids, wrapped as a synchronized list; when
            // nothing is stored the previous value stays.
            Object storedGlobals = LocalStorage.getInstance().load("_g", ArrayList.class);
            if (storedGlobals != null) {
                folderManager.openIds = Collections.synchronizedList((ArrayList) storedGlobals);
            }
        } catch (Exception e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
        }
        try {
            File folder = new File(FileResources.getFilesDirPath() + File.separator);
            if (folder.exists()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        try {
                        // Each file has its own try, so one unreadable file is skipped without
                        // stopping the scan.
                        String key = LocalStorage.getInstance().keyFromFile(file);
                        if (key != null) {
                            // Keys without a leading underscore hold maps keyed by numbers
                            boolean numericKeys = !key.startsWith("_");
                            // Underscore keys are loaded only with the "_dp_" prefix; any other
                            // key that starts with an underscore is ignored here.
                            boolean startsWith = key.startsWith("_dp_");
                            if (numericKeys || startsWith) {
                                HashMap stored = (HashMap) LocalStorage.getInstance().readFile(file, HashMap.class);
                                if (stored != null) {
                                    // The TreeMap orders entries by key: numeric keys stored as
                                    // Long sort by value, so stored keys "10" and "9" come out as
                                    // 9 then 10, while "_dp_" files keep their stored keys
                                    // unchanged.
                                    TreeMap sorted = new TreeMap<>();
                                    for (Map.Entry entry : (Set<Map.Entry>) stored.entrySet()) {
                                        try {
                                            // A key that is not a String also fails the cast here
                                            // and is dropped in the same way.
                                            sorted.put(numericKeys ? Long.valueOf((String) entry.getKey()) : entry.getKey(),
                                                    entry.getValue());
                                        } catch (Exception e) {
                                            // entries whose key is not a number are skipped
                                        }
                                    }
                                    folderManager.metadata.put(key, sorted);
                                }
                            }
                        }
                        } catch (Exception e) {
                            Objects.requireNonNull(ErrorReporter.getInstance());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
        }

        // Initialize PublicationManager, load from disk
        PublicationManager publicationManager = PublicationManager.getInstance();
        Objects.requireNonNull(publicationManager);
        // Only HashMap items in the "_p" list become publication models; any other element is
        // passed over.
        ArrayList storedPublications = (ArrayList) LocalStorage.getInstance().load("_p", ArrayList.class);
        if (storedPublications != null) {
            for (Object item : storedPublications) {
                if (item instanceof HashMap) {
                    publicationManager.addModel(new PSCPublicationModel((HashMap) item));
                }
            }
        }

        // Initialize ChannelManager, load from disk
        ChannelManager channelManager = ChannelManager.getInstance();
        Objects.requireNonNull(channelManager);
        Object storedChannels = LocalStorage.getInstance().load("_c", ArrayList.class);
        if (storedChannels != null) {
            Collection channelMaps = (Collection) storedChannels;
            ArrayList channelModels = new ArrayList<>();
            // The id saved under "_c_c" marks the channel chosen before; if no stored channel
            // matches it, the first stored channel is used instead.
            String currentId = PrefsStore.getPref("_c_c");
            PSCChannelModel selected = null;
            for (HashMap map : (Collection<HashMap>) channelMaps) {
                PSCChannelModel channelModel = new PSCChannelModel(map);
                // Every stored channel is registered, whether or not it is the selected one.
                channelManager.registerModel(channelModel);
                if (channelModel.getId().equals(currentId)) {
                    selected = channelModel;
                }
                channelModels.add(channelModel);
            }
            if (selected == null && channelModels.size() > 0) {
                selected = (PSCChannelModel) channelModels.get(0);
            }
            // A current channel set before this point is kept; the stored choice applies only when
            // none is set.
            if (channelManager.currentChannel == null && selected != null) {
                PSCChannel channel = channelManager.findChannel(selected.getId());
                PSCChannel current = channelManager.currentChannel;
                // Because current is null at this point, the switch happens only when findChannel
                // finds a channel for the selected id.
                if (current != channel) {
                    channelManager.currentChannel = channel;
                    // Trackers of any earlier channel are cleared before the new channel's id is
                    // saved and its trackers are loaded.
                    ChangeTracker.getInstance().clear();
                    PSCChannel newCurrent = channelManager.currentChannel;
                    if (newCurrent != null) {
                        PSCChannelModel currentModel = channelManager.findModel(newCurrent);
                        if (currentModel != null) {
                            PrefsStore.putPref("_c_c", currentModel.getId());
                            ChangeTracker.getInstance().loadChannel(channelManager.currentChannel);
                        }
                    } else {
                        PrefsStore.removePref("_c_c");
                    }
                }
                if (channelManager.currentChannel != null) {
                    // Registers the resulting current channel for push messages, passing a false
                    // flag.
                    PushRegistrar.getInstance().registerForPSCChannel(channelManager.currentChannel, false);
                    ChangeTracker analytics = ChangeTracker.getInstance();
                    PSCChannel currentChannel = channelManager.currentChannel;
                    Objects.requireNonNull(analytics);
                    // Checks whether the tracking codes differ from the registered trackers
                    boolean changed;
                    // The labelled block decides whether the loaded trackers match the channel's
                    // analytics codes, and break check leaves it early with changed set to true. A
                    // missing channel, model or analytics map counts as unchanged.
                    check: {
                        if (currentChannel != null) {
                            PSCChannelModel currentModel = ChannelManager.getInstance().findModel(currentChannel);
                            if (currentModel != null) {
                                HashMap codesByType = currentModel.getAnalytics();
                                if (codesByType != null) {
                                    Set types = codesByType.keySet();
                                    PSCChannelModel countModel = ChannelManager.getInstance().findModel(currentChannel);
                                    HashMap countCodes;
                                    int codeCount;
                                    if (countModel != null && (countCodes = countModel.getAnalytics()) != null) {
                                        // Counts the codes of every type whose tracker type is not
                                        // 4, skipping null entries and entries without a "code";
                                        // for example, two such codes of one type and one of
                                        // another give 3.
                                        codeCount = 0;
                                        for (String type : (Set<String>) countCodes.keySet()) {
                                            if (ChangeTracker.getTrackerType(type) != 4) {
                                                ArrayList entries = (ArrayList) countCodes.get(type);
                                                if (entries != null) {
                                                    for (HashMap entry : (ArrayList<HashMap>) entries) {
                                                        if (entry != null && (String) entry.get("code") != null) {
                                                            codeCount++;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        codeCount = 0;
                                    }
                                    // A count that differs from the number of handlers means
                                    // changed without any key comparison; with equal counts, every
                                    // code must match a handler key.
                                    if (codeCount != analytics.handlers.size()) {
                                        changed = true;
                                    } else {
                                        for (String type : (Set<String>) types) {
                                            if (ChangeTracker.getTrackerType(type) != 4) {
                                                ArrayList entries = (ArrayList) codesByType.get(type);
                                                if (entries != null) {
                                                    for (HashMap entry : (ArrayList<HashMap>) entries) {
                                                        if (entry != null) {
                                                            String code = (String) entry.get("code");
                                                            if (code != null) {
                                                                // Handler keys join channel id, type and code with
                                                                // underscores, so id c1, type t and code k give
                                                                // c1_t_k.
                                                                String trackerKey = String.format(Locale.ENGLISH, "%s_%s_%s",
                                                                        currentModel.getId(), type, code);
                                                                if (!analytics.handlers.containsKey(trackerKey)) {
                                                                    changed = true;
                                                                    break check;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Reached only when every code had a handler key, so the
                                        // trackers are left as they are.
                                        changed = false;
                                    }
                                } else {
                                    changed = false;
                                }
                            } else {
                                changed = false;
                            }
                        } else {
                            changed = false;
                        }
                    }
                    if (changed) {
                        // Rebuilds all trackers from the current channel rather than adjusting
                        // single handlers.
                        ChangeTracker.getInstance().clear();
                        ChangeTracker.getInstance().loadChannel(channelManager.currentChannel);
                    }
                }

                // Passes the last link of the channel to the trackers
                ChangeTracker analytics = ChangeTracker.getInstance();
                PSCChannel currentChannel = channelManager.currentChannel;
                Objects.requireNonNull(analytics);
                if (currentChannel != null) {
                    PSCChannelModel currentModel = ChannelManager.getInstance().findModel(currentChannel);
                    if (currentModel != null) {
                        // Only the most recently stored link is used; an empty or missing list
                        // leaves the trackers' referrer as it is.
                        ArrayList<String> links = currentModel.getLinksStored();
                        if (links != null && links.size() > 0) {
                            String lastLink = links.get(links.size() - 1);
                            Uri uri;
                            String referrer;
                            if (lastLink != null && (uri = Uri.parse(lastLink)) != null) {
                                // The referrer keeps scheme, host and path and drops query and
                                // fragment; a link without a host gets the text null in that
                                // place, because String.format prints null values that way.
                                referrer = String.format(Locale.ENGLISH, "%s://%s%s", uri.getScheme(), uri.getHost(),
                                        uri.getPath());
                            } else {
                                referrer = null;
                            }
                            if (referrer != null) {
                                HashMap<String, Tracker> trackers = analytics.handlers;
                                // Every non-null handler gets the same referrer.
                                if (trackers != null && trackers.size() > 0) {
                                    for (String trackerKey : analytics.handlers.keySet()) {
                                        Tracker tracker = analytics.handlers.get(trackerKey);
                                        if (tracker != null) {
                                            tracker.setReferrerUrl(referrer);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Initialize UserManager, load from disk
        UserManager userManager = UserManager.getInstance();
        Objects.requireNonNull(userManager);
        Object storedUser = LocalStorage.getInstance().load("_u", HashMap.class);
        if (storedUser instanceof HashMap) {
            HashMap userMap = (HashMap) storedUser;
            Object storedPassword = LocalStorage.getInstance().load("_pw", String.class);
            // The user model is set only when a password is also stored under "_pw"; a user map
            // without one is not used.
            if (storedPassword != null) {
                userManager.password = (String) storedPassword;
                userManager.model = new PSCUserModel(userMap);
            }
            if (userManager.password != null) {
                // ChannelHub receives the user id only when a password is known.
                ChannelHub.getInstance().setUserId(userManager.model.getId());
            }
        }

        // Display setup is handed to Threads.runOnUiThread as the last step, after all stored
        // state is loaded.
        Threads.runOnUiThread(new DisplayInitTask(this));
    }

}
