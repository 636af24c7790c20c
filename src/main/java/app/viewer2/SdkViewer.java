/*
 * Implements the public viewer API as a thin front end over the SDK's manager singletons.
 * setApplication stores the Application in AppGlobals, which initialize and getDefaultChannel
 * read. initialize then starts InitTask on a pool thread, and DisplayInitTask later sets
 * initialized. Most other calls either read manager state directly or wrap their arguments in a
 * task for Threads. Publication opening, link lookups, sign-in and sign-out go to the cached pool,
 * folder closing goes to the UI thread helper, and delegate changes go to the serial executor.
 */
package app.viewer2;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import app.config.AppGlobals;

import app.channels.ChannelManager;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import app.http.ConfigHolder;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import androidx.multidex.MultiDex;

import org.json.JSONObject;

import app.publication2.PublicationManager;

import app.push.PushRegistrar;

import app.reporting.ErrorReporter;

import services.AuthManager;
import app.messaging.ChannelHub;

import app.storage.ChannelAddTask;
import app.storage.ChannelRemoveTask;
import app.storage.CurrentActivityTracker;
import app.storage.DelegateRegistry;
import app.storage.PublicationAddTask;
import app.storage.PublicationRemoveTask;

import theme.ThemeColors;

import app.account.UserManager;

import app.util.AssetFiles;
import app.util.Threads;

/**
 * Main entry point of the SDK.
 */
public final class SdkViewer extends PSCViewer {

    /**
     * Set to true by DisplayInitTask at the end of startup; initialize and getCurrentUser check
     * it.
     */
    public boolean initialized = false;
    /**
     * Created on the first initialize call from the application and that call's activity, then
     * kept.
     */
    public CurrentActivityTracker loader;

    /**
     * Called to initialize the SDK.
     */
    public static void setApplication(Application application) {
        // Enables TLS 1.2 on Android versions before 5.0
        if (Build.VERSION.SDK_INT < 21) {
            try {
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] tm = trustManagerFactory.getTrustManagers();

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, tm, new SecureRandom());
                // The TLS 1.2 context becomes the process default and is also stored in
                // ConfigHolder with its trust managers; any failure is caught and startup goes on.
                SSLContext.setDefault(sslContext);

                ConfigHolder.getInstance().sslSettings.trustManagers = tm;
                ConfigHolder.getInstance().sslSettings.sslContext = sslContext;
            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
            }
        }

        if (Build.VERSION.SDK_INT <= 19) {
            try {
                // MultiDex is installed on API 19 and below; a failure is ignored.
                MultiDex.install(application);
            } catch (Exception ex) {
            }
        }

        // Passing the same Application again throws, but only after the TLS and MultiDex steps
        // above have run again; a different Application replaces the stored one.
        if (AppGlobals.application == application) {
            throw new RuntimeException("Application was already set!");
        }

        AppGlobals.application = application;
        AppGlobals.packageName = application.getPackageName();
        try {
            // If the package lookup fails, the stack trace is printed and versionCode keeps its
            // previous value.
            AppGlobals.versionCode = AppGlobals.application.getPackageManager().getPackageInfo(AppGlobals.packageName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Calls getInstance on each of these singletons now; requireNonNull throws if one returns
        // null.
        Objects.requireNonNull(ThemeColors.getInstance());
        Objects.requireNonNull(ChannelHub.getInstance());
        Objects.requireNonNull(AuthManager.getInstance());
        AssetFiles.ensureAssetsDirectory();

        PushRegistrar.appContext = application;
    }

    @Override
    public void initialize(final Activity activity, final Runnable callback) {
        // Once startup has finished, the callback runs at once on the caller's thread and no new
        // task starts.
        if (initialized) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        if (loader == null) {
            loader = new CurrentActivityTracker(AppGlobals.getApplication(), activity);
        }
        // The callback travels with InitTask and runs from DisplayInitTask after startup
        // completes.
        Threads.runOnCachedPool(new InitTask(this, activity, callback));
    }

    @Override
    public void addChannelDelegate(PSCChannelDelegate channelDelegate) {
        DelegateRegistry channelDelegateRegistry = DelegateRegistry.getInstance();
        Objects.requireNonNull(channelDelegateRegistry);
        // Adding and removing delegates both go through Threads.runOnSerialExecutor rather than
        // changing the registry directly.
        Threads.runOnSerialExecutor(new ChannelAddTask(channelDelegateRegistry, channelDelegate));
    }

    @Override
    public void addPublicationDelegate(PSCPublicationDelegate publicationDelegate) {
        DelegateRegistry channelDelegateRegistry = DelegateRegistry.getInstance();
        Objects.requireNonNull(channelDelegateRegistry);
        Threads.runOnSerialExecutor(new PublicationAddTask(channelDelegateRegistry, publicationDelegate));
    }

    @Override
    public ArrayList<PSCChannel> getChannels() {
        ChannelManager channelManager = ChannelManager.getInstance();
        // Returns a new list of the known channels, or null when ChannelManager has no map yet;
        // changing the list does not change the manager.
        return channelManager.channelsByModel != null ? new ArrayList<>(channelManager.channelsByModel.values()) : null;
    }

    @Override
    public PSCChannel getCurrentChannel() {
        return ChannelManager.getInstance().currentChannel;
    }

    @Override
    public PSCUser getCurrentUser() {
        // Until startup finishes this returns null, even if a user is stored.
        if (initialized) {
            PSCUserModel model = UserManager.getInstance().getModel();
            if (model != null) {
                return model.getUser();
            }
        }

        return null;
    }

    @Override
    public PSCChannel getDefaultChannel() {
        Application application = AppGlobals.getApplication();
        PSCChannel channel = null;
        if (application == null) {
            return null;
        }

        ChannelManager channelManager = ChannelManager.getInstance();
        // Uses the stored link parameters. An id found under channel_id or :channel_id returns the
        // known channel, and an unknown id that comes with a token builds and registers a new
        // channel model.
        HashMap<String, String> params = channelManager.channelParams;
        if (params != null) {
            String channelId = params.get("channel_id");
            if (channelId == null) {
                channelId = params.get(":channel_id");
            }
            if (channelId != null) {
                PSCChannel existing = channelManager.findChannel(channelId);
                if (existing == null) {
                    HashMap<String, String> linkParams = channelManager.channelParams;
                    if (linkParams != null) {
                        String id = linkParams.get("channel_id");
                        String token = linkParams.get("channel_token");
                        String name = linkParams.get("channel_name");
                        // Link parameters may also be prefixed with a colon
                        if (id == null) {
                            id = linkParams.get(":channel_id");
                        }
                        if (token == null) {
                            token = linkParams.get(":channel_token");
                        }
                        if (name == null) {
                            name = linkParams.get(":channel_name");
                        }
                        // A missing name becomes empty, while a missing id or token means no
                        // channel is created and null is returned.
                        if (name == null) {
                            name = "";
                        }
                        if (id != null && token != null) {
                            // Example: parameters :channel_id 7 and :channel_token t with nothing
                            // else give a model with id 7, token t and an empty name, and no
                            // revoke token, links or icon.
                            HashMap values = new HashMap<>();
                            String iconId = linkParams.get("channel_icon_id");
                            // The referring link is read only without the colon prefix, and it is
                            // stored as a one-element links list.
                            String referringLink = linkParams.get("~referring_link");
                            String revokeToken = linkParams.get("revoke_token");
                            if (revokeToken == null) {
                                revokeToken = linkParams.get(":revoke_token");
                            }
                            if (iconId == null) {
                                iconId = linkParams.get(":channel_icon_id");
                            }
                            values.put("id", id);
                            values.put("token", token);
                            values.put("name", name);
                            if (revokeToken != null) {
                                values.put("revokeTokenStored", revokeToken);
                            }
                            if (referringLink != null) {
                                ArrayList links = new ArrayList<>();
                                links.add(referringLink);
                                values.put("linksStored", links);
                            }
                            if (iconId != null) {
                                values.put("iconId", iconId);
                            }
                            PSCChannelModel model = new PSCChannelModel(values);
                            channelManager.registerModel(model);
                            // The returned channel is whatever findChannel gives for the
                            // registered model's id.
                            channel = channelManager.findChannel(model.getId());
                        }
                    }
                } else {
                    channel = existing;
                }
            }
        }
        return channel;
    }

    @Override
    public PSCPublication getPublication(String publicationId) {
        return PublicationManager.getInstance().findPublicationById(publicationId);
    }

    @Override
    public void removeChannelDelegate(PSCChannelDelegate channelDelegate) {
        DelegateRegistry channelDelegateRegistry = DelegateRegistry.getInstance();
        Objects.requireNonNull(channelDelegateRegistry);
        Threads.runOnSerialExecutor(new ChannelRemoveTask(channelDelegateRegistry, channelDelegate));
    }

    @Override
    public void removePublicationDelegate(PSCPublicationDelegate publicationDelegate) {
        DelegateRegistry channelDelegateRegistry = DelegateRegistry.getInstance();
        Objects.requireNonNull(channelDelegateRegistry);
        Threads.runOnSerialExecutor(new PublicationRemoveTask(channelDelegateRegistry, publicationDelegate));
    }

    @Override
    public PSCPublication getPublication(JSONObject jsonObject) {
        PublicationManager publicationManager = PublicationManager.getInstance();
        Objects.requireNonNull(publicationManager);
        if (jsonObject != null) {
            HashMap values = new HashMap<>();
            HashMap linkMetadata = new HashMap<>();
            try {
                // Two link shapes are accepted: publication_id with link, stored as publication_id
                // and ~referring_link, or the four snap fields together. An object with neither
                // shape still goes on with only the device metadata.
                if (jsonObject.has("publication_id") && jsonObject.has("link")) {
                    values.put("publication_id", jsonObject.get("publication_id"));
                    values.put("~referring_link", jsonObject.get("link"));
                } else if (jsonObject.has("snap_id") && jsonObject.has("snap_name") && jsonObject.has("folder_id")
                        && jsonObject.has("og_image_url")) {
                    values.put("snap_id", jsonObject.get("snap_id"));
                    values.put("snap_name", jsonObject.get("snap_name"));
                    values.put("folder_id", jsonObject.get("folder_id"));
                    values.put("og_image_url", jsonObject.get("og_image_url"));
                }
                // For each device a state id is copied only together with its world id; for
                // example, mobile_state_id without mobile_world_id is dropped.
                if (jsonObject.has("mobile_world_id")) {
                    linkMetadata.put("mobile_world_id", jsonObject.get("mobile_world_id"));
                    if (jsonObject.has("mobile_state_id")) {
                        linkMetadata.put("mobile_state_id", jsonObject.get("mobile_state_id"));
                    }
                }
                if (jsonObject.has("tablet_world_id")) {
                    linkMetadata.put("tablet_world_id", jsonObject.get("tablet_world_id"));
                    if (jsonObject.has("tablet_state_id")) {
                        linkMetadata.put("tablet_state_id", jsonObject.get("tablet_state_id"));
                    }
                }
                if (jsonObject.has("desktop_world_id")) {
                    linkMetadata.put("desktop_world_id", jsonObject.get("desktop_world_id"));
                    if (jsonObject.has("desktop_state_id")) {
                        linkMetadata.put("desktop_state_id", jsonObject.get("desktop_state_id"));
                    }
                }
                // The metadata map is attached only when at least one world id was present.
                if (!linkMetadata.isEmpty()) {
                    values.put("publication_link_metadata", linkMetadata);
                }
                // Any exception from reading the object or from publicationFromLink is caught, and
                // the method then returns null.
                return publicationManager.publicationFromLink(values);
            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
            }
        }
        return null;
    }

    @Override
    public void closeCurrentPublication(boolean animated) {
        // The animated flag becomes HideFolderTask's refresh value.
        Threads.runOnUiThread(new HideFolderTask(animated));
    }

    @Override
    public void displayPublication(PSCPublication publication, boolean silentDownload) {
        // Returns immediately; PublicationOpener reports failures through DelegateRegistry unless
        // silentDownload is set.
        Threads.runOnCachedPool(new PublicationOpener(publication, silentDownload));
    }

    @Override
    public PSCPublication getCurrentDisplayingPublication() {
        // Set by PublicationOpener as soon as a folder entry is found, before the open task
        // finishes.
        return PublicationManager.getInstance().displayed;
    }

    @Override
    public void getDataByLink(String url, PSCLinkCompleteCallback completeCallback) {
        // Errors for being offline or for a null url are also reported through completeCallback.
        Threads.runOnCachedPool(new LinkLookupTask(url, completeCallback));
    }

    @Override
    public void reloadCurrentPublication(boolean silentDownload) {
        // silentDownload becomes ShowFolderTask's refresh value, which also suppresses that task's
        // delegate event.
        Threads.runOnUiThread(new ShowFolderTask(silentDownload));
    }

    @Override
    public void signIn(String email, String password, PSCUser.PSCUserCallback completeCallback) {
        Threads.runOnCachedPool(new SignInTask(email, password, completeCallback));
    }

    @Override
    public void signOut(PSCUser.PSCUserCallback completeCallback) {
        // Sign-out removes all publications and clears the user on a pool thread before
        // completeCallback runs.
        Threads.runOnCachedPool(new SignOutTask(completeCallback));
    }
}
