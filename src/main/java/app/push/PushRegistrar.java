/*
 * Lazily created singleton that drives push registration. registerForPSCChannel reads the default
 * channel's push settings through buildChannelParams and may first request the notification
 * permission. registerEndpoint then compares those settings with the stored prefs. When they
 * changed, it clears everything with unsubscribeAll and starts the chain fetchDeviceToken,
 * FetchTokenTask, TokenReceiver, EndpointCreatedHandler and subscribeAllChannels. Otherwise it
 * subscribes only the given channel. All registration state lives in PrefsStore, which these
 * callback classes share, while the SNS client is built once in the constructor.
 */
package app.push;

import app.config.AppResources;
import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.config.AppGlobals;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSAsyncClient;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import app.channels.ChannelManager;
import app.handler.UnsubscribeHandler;
import app.util.ActivityUtils;
import app.util.PrefsStore;
import app.util.Threads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.jdeferred.Promise;

/**
 * Singleton that registers this device for push notifications: it obtains an FCM token,
 * creates an AWS SNS platform endpoint for it and subscribes that endpoint to the topic of
 * each channel.
 * <p/>
 * These prefs keys are used to store the registration state:
 * <p/>
 * kPSCGCMDeviceToken: FCM token
 * kPSCGCMSenderId: FCM sender id
 * kPSCGCMAppId: FCM application id
 * kPSCApplicationEndPoint: endpoint ARN of this device
 * kPSCApplicationArn: AWS application ARN the endpoint was created for
 * kPSCAWSTopicArn-%%channelId: subscription ARN of a channel's topic
 */
public final class PushRegistrar
{

    /**
     * Filled lazily by getInstance, which is synchronized, so concurrent first calls still create
     * one instance.
     */
    public static PushRegistrar instance = null;
    /**
     * Static context used for Firebase lookups and notification channel creation; nothing in this
     * class assigns it, and fetchDeviceToken dereferences it.
     */
    public static Context appContext = null;

    /**
     * Stays null when no Application existed at construction; every SNS call checks it and skips
     * the request in that case.
     */
    public AmazonSNSAsyncClient snsClient = null;
    /**
     * Cached after the first successful lookup or initialization in getFirebaseApp; later calls
     * ignore their channel argument.
     */
    public FirebaseApp firebaseApp = null;


    /**
     * Instantiates the AmazonSNSAsyncClient instance
     */
    public PushRegistrar()
    {
        android.app.Application app = AppGlobals.getApplication();
        // Without an Application the instance has no SNS client, and getInstance still caches it,
        // so this instance never sends subscription requests.
        if (app == null)
        {
            return;
        }

        // The identity pool id is read by resource name, like the Firebase values below.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(app,
                AppResources.getString("aws_identity_pool_id"), Regions.EU_WEST_1);

        // Credentials come from a cached Cognito identity pool in eu-west-1, and the client is set
        // to the same region.
        this.snsClient = new AmazonSNSAsyncClient(credentialsProvider);
        this.snsClient.setRegion(RegionUtils.getRegion("eu-west-1"));
    }


    /**
     * The singleton instance of this class
     *
     * @return PushRegistrar instance
     */
    public static synchronized PushRegistrar getInstance()
    {
        if (PushRegistrar.instance == null)
        {
            PushRegistrar.instance = new PushRegistrar();
        }

        return PushRegistrar.instance;
    }


    /**
     * Collects the FCM and AWS identifiers from the push notification settings of a channel.
     *
     * @param defaultChannel The channel to read the settings from
     * @return Map of the identifiers found, keyed by their prefs keys
     */
    public final HashMap<String, String> buildChannelParams(PSCChannel defaultChannel)
    {
        // Always returns a map, which is empty when the channel is null or carries no usable
        // settings, so callers can call get without a null check.
        HashMap<String, String> params = new HashMap<String, String>();

        if (defaultChannel != null)
        {
            String senderId = null, fcmToken = null, awsArn = null;
            String appId = null, apiKey = null, projectId = null;
            // Settings come from the channel's model in ChannelManager; a missing model leaves
            // every value null.
            PSCChannelModel channelModel = ChannelManager.getInstance().findModel(defaultChannel);
            if (channelModel != null)
            {
                HashMap<String, Object> notifications = channelModel.getPushNotifications();
                // getPushNotifications maps a platform key to a list of option maps; only the GCM
                // and topic keys are read.
                Set<String> singleChannelKeys = notifications != null ? notifications.keySet() : null;
                if (singleChannelKeys != null)
                {
                    for (String singleChannelKey : singleChannelKeys)
                    {
                        if (singleChannelKey != null && (singleChannelKey.equals("GCM") || singleChannelKey.equals("topic")))
                        {
                            // A value that is not an ArrayList throws ClassCastException here.
                            ArrayList<HashMap<String, Object>> singleChannelValue = (ArrayList<HashMap<String, Object>>) notifications.get(singleChannelKey);
                            if (singleChannelValue != null)
                            {
                                for (HashMap<String, Object> channelRelatedOptions : singleChannelValue)
                                {
                                    // Only entries with a String token count, and the break keeps
                                    // the first such entry for each key.
                                    if (channelRelatedOptions != null && channelRelatedOptions.containsKey("token"))
                                    {
                                        Object channelToken = channelRelatedOptions.get("token");
                                        if (channelToken instanceof String)
                                        {
                                            if (singleChannelKey.equals("GCM"))
                                            {
                                                fcmToken = (String) channelToken;

                                                Object senderId_ = channelRelatedOptions.get("senderId");
                                                Object appId_ = channelRelatedOptions.get("appId");
                                                Object apiKey_ = channelRelatedOptions.get("apiKey");
                                                Object projId_ = channelRelatedOptions.get("projectId");

                                                // Extras that are missing or are not Strings stay
                                                // null.
                                                senderId = senderId_ instanceof String ? (String) senderId_ : senderId;
                                                appId = appId_ instanceof String ? (String) appId_ : appId;
                                                apiKey = apiKey_ instanceof String ? (String) apiKey_ : apiKey;
                                                projectId = projId_ instanceof String ? (String) projId_ : projectId;

                                                break;
                                            }
                                            else
                                            {
                                                // For the topic key the token is the SNS topic ARN
                                                // of this channel.
                                                awsArn = (String) channelToken;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // FCM values are exported only for the default channel and only when both token and
            // sender id exist; the topic ARN is exported for any channel.
            if (defaultChannel.isDefault() && fcmToken != null && senderId != null)
            {
                params.put("kPSCGCMSenderId", senderId);
                // The GCM token goes under kPSCApplicationArn, the key that registerEndpoint,
                // registerForPSCChannel and TokenReceiver read; for example an entry {token: T,
                // senderId: S} yields kPSCGCMSenderId=S and kPSCApplicationArn=T.
                params.put("kPSCApplicationArn", fcmToken);

                if (appId != null)
                {
                    params.put("kPSCGCMAppId", appId);
                }

                if (apiKey != null)
                {
                    params.put("kPSCGCMApiKey", apiKey);
                }

                if (projectId != null)
                {
                    params.put("kPSCGCMProjectId", projectId);
                }
            }

            if (awsArn != null)
            {
                params.put("kPSCAWSTopicArn", awsArn);
            }
        }

        return params;
    }


    public final FirebaseApp getFirebaseApp(PSCChannel pscChannel)
    {
        // The lookup runs only until an app is cached; a null result, for example when there is no
        // Application or no application id, is retried on the next call.
        if (this.firebaseApp == null)
        {
            android.app.Application app = AppGlobals.getApplication();

            // The first existing app is reused.
            List<FirebaseApp> currFBApps = FirebaseApp.getApps(appContext);

            // An app that already exists in the process is reused as it is, without comparing its
            // options with the channel's values.
            if (currFBApps.size() > 0)
            {
                this.firebaseApp = currFBApps.get(0);
            }
            else
            {
                if (app != null)
                {
                    HashMap<String, String> params = this.buildChannelParams(pscChannel);

                    // Channel values take priority; each missing or empty one falls back to the
                    // string resource named in the checks below.
                    String applicationId = params.get("kPSCGCMAppId");
                    String apiKey = params.get("kPSCGCMApiKey");
                    String databaseUrl = null;
                    String storageBucket = null;
                    String gcmSenderId = params.get("kPSCGCMSenderId");
                    String projectId = params.get("kPSCGCMProjectId");

                    // Prefer GCM App Id
                    if (applicationId == null || applicationId.isEmpty())
                    {
                        // Empty or missing channel values fall back to AppResources.getString with the
                        // matching resource key.
                        applicationId = AppResources.getString("google_app_id");
                    }
                    // The application id is the one required value; without it no app is created
                    // and null is returned.
                    if (applicationId == null || applicationId.isEmpty())
                    {
                        // Reject build without application id
                        return this.firebaseApp;
                    }

                    if (gcmSenderId == null || gcmSenderId.isEmpty())
                    {
                        gcmSenderId = AppResources.getString("gcm_defaultSenderId");
                    }
                    // The sender id defaults to an empty string, while the API key and project id
                    // below default to the literal none, so the builder never gets null for these.
                    gcmSenderId = (gcmSenderId == null || gcmSenderId.isEmpty()) ? "" : gcmSenderId;

                    if (apiKey == null || apiKey.isEmpty())
                    {
                        apiKey = AppResources.getString("google_api_key");
                    }
                    apiKey = (apiKey == null || apiKey.isEmpty()) ? "none" : apiKey;

                    if (projectId == null || projectId.isEmpty())
                    {
                        projectId = AppResources.getString("project_id");
                    }
                    projectId = (projectId == null || projectId.isEmpty()) ? "none" : projectId;

                    FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApplicationId(applicationId).setApiKey(apiKey).setDatabaseUrl(databaseUrl)
                        .setStorageBucket(storageBucket).setGcmSenderId(gcmSenderId).setProjectId(projectId).build();

                    // The initialized app is cached, so later calls return it without reading the
                    // channel params again.
                    this.firebaseApp = FirebaseApp.initializeApp(appContext, options);
                }
            }
        }

        return this.firebaseApp;
    }


    /**
     * Compares the application ARN and sender id against the values stored in prefs and
     * registers the device again when they changed.
     *
     * @param pscChannel Channel to subscribe when nothing changed
     * @param params     Channel related values retrieved from backend
     */
    public final void registerEndpoint(PSCChannel pscChannel, HashMap<String, String> params)
    {
        // The stored values are the ones written by buildChannelParams callers and
        // EndpointCreatedHandler during the last registration.
        String storedToken = PrefsStore.getPref("kPSCApplicationArn");
        String storedId = PrefsStore.getPref("kPSCGCMSenderId");
        String fcmToken = params.get("kPSCApplicationArn");
        // Despite its name, projectId holds the sender id read from params.
        String projectId = params.get("kPSCGCMSenderId");

        if (fcmToken != null && projectId != null)
        {
            boolean flushChannels = false;

            // Any missing stored value, or a change of token or sender id, counts as a new
            // registration; for example a stored sender S1 against a channel sender S2 triggers a
            // full reset.
            if (storedToken == null || !storedToken.equals(fcmToken) || storedId == null || !storedId.equals(projectId))
            {
                // Clear the stored registration and unsubscribe all channels
                flushChannels = true;
                // The reset happens before the Play services check, so stored state is cleared
                // even when registration cannot continue.
                this.unsubscribeAll();
            }

            // Check if Google Play services are supported on the device.
            final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            // Zero is ConnectionResult.SUCCESS.
            final int retcode = googleAPI.isGooglePlayServicesAvailable(AppGlobals.getApplication());
            // On a non-zero result, the dialog is shown only for a user-resolvable error.
            // Registration stops either way.
            if (retcode != 0)
            {
                if (googleAPI.isUserResolvableError(retcode))
                {
                    // The dialog has to be shown on the main thread, so it is posted to the main
                    // looper.
                    new Handler(Looper.getMainLooper()).post(new ErrorDialogRunnable(retcode));
                }
            }
            else
            {
                // After a reset the token is fetched again for the default channel rather than for
                // pscChannel, and the chain ends in subscribeAllChannels.
                if (flushChannels)
                {
                    PSCViewer pscViewer = PSCViewer.getInstance();
                    PSCChannel defaultChannel = pscViewer.getDefaultChannel();
                    // The params are rebuilt from the default channel instead of using the params
                    // argument.
                    HashMap<String, String> channelPlatformParams = this.buildChannelParams(defaultChannel);
                    Promise<String, String, String> componentResult = this.fetchDeviceToken(
                        defaultChannel,
                        channelPlatformParams.get("kPSCGCMSenderId"),
                        channelPlatformParams.get("kPSCGCMAppId")
                    );
                    TokenReceiver callback = new TokenReceiver(this);

                    // unsubscribeAll removed the stored device token, so a fresh one is requested;
                    // TokenReceiver runs only if the promise resolves, which does not happen
                    // without an Application, app id or sender id, or when the token fetch fails.
                    componentResult.done(callback);
                }
                else
                {
                    // The registration is unchanged, so only this channel is subscribed, which
                    // needs the endpoint already stored in prefs.
                    this.subscribeChannel(pscChannel);
                }
            }
        }
        else
        {
            // Without a token and sender id for the default channel, any existing registration is
            // torn down.
            this.unsubscribeAll();
        }
    }


    /**
     * Registers for push notifications. Unless track is set, on Android 13 and later the
     * notification permission is requested first when it has not been granted.
     *
     * @param pscChannel PSCChannel to take channel/topic association from.
     */
    public final void registerForPSCChannel(PSCChannel pscChannel, boolean track)
    {
        PSCViewer pscViewer = PSCViewer.getInstance();
        PSCChannel defaultChannel = pscViewer.getDefaultChannel();
        // Registration data always comes from the default channel, whichever channel is passed.
        HashMap<String, String> channelPlatformParams = this.buildChannelParams(defaultChannel);

        // The notification runtime permission only exists from API 33, so older devices register
        // directly; track also skips the check.
        if (track || Build.VERSION.SDK_INT < 33)
        {
            this.registerEndpoint(pscChannel, channelPlatformParams);
        }
        else
        {
            String awsAppArn = channelPlatformParams.get("kPSCApplicationArn");
            String projectId = channelPlatformParams.get("kPSCGCMSenderId");

            // Without a token and sender id this path does nothing, whereas registerEndpoint would
            // unsubscribe everything.
            if (awsAppArn != null && projectId != null)
            {
                // Only a PSCProjectFolderActivity on top can be used here, otherwise nothing is done.
                Object topActivity = ActivityUtils.getTopActivity();
                PSCProjectFolderActivity activity = topActivity instanceof PSCProjectFolderActivity ? (PSCProjectFolderActivity) topActivity : null;

                if (activity != null)
                {
                    int result = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
                    if (result == PackageManager.PERMISSION_GRANTED)
                    {
                        this.registerEndpoint(pscChannel, channelPlatformParams);
                    }
                    else
                    {
                        // After launching the permission request this method returns without
                        // registering.
                        activity.pickerLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }
        }
    }


    /**
     * Returns a promise for the FCM token: a stored token resolves it at once, otherwise a
     * FetchTokenTask resolves it later on a pooled thread; neither path rejects it.
     */
    public final Promise<String, String, String> fetchDeviceToken(PSCChannel pscChannel, String senderId, String appId)
    {
        org.jdeferred.impl.DeferredObject<String, String, String> callback = new org.jdeferred.impl.DeferredObject<String, String, String>();
        android.app.Application app = AppGlobals.getApplication();

        if (app != null)
        {
            // A non-empty stored token skips the Firebase lookup; unsubscribeAll removes it to
            // force a new fetch.
            String deviceToken = PrefsStore.getPref("kPSCGCMDeviceToken");

            if (TextUtils.isEmpty(deviceToken))
            {
                if (appId != null && senderId != null)
                {
                    // May be null when no application id is available, and FetchTokenTask then
                    // receives that null.
                    FirebaseApp firebaseApp = this.getFirebaseApp(pscChannel);

                    // Create the notification channel
                    if (Build.VERSION.SDK_INT >= 26)
                    {
                        // appContext is dereferenced here, so it has to be set before this runs on
                        // API 26 and later.
                        Context context = appContext;
                        ApplicationInfo ai = null;
                        PackageManager pm = context.getPackageManager();

                        try
                        {
                            // Only the application label is needed; a failed lookup leaves ai null
                            // and skips channel creation.
                            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }

                        if (ai != null)
                        {
                            String name = (String) pm.getApplicationLabel(ai);
                            // The notification channel id is the package name and its visible name
                            // is the app label.
                            String defaultChannelId = AppGlobals.getPackageName();
                            NotificationChannel channel = new NotificationChannel(defaultChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);

                            NotificationManager manager = context.getSystemService(NotificationManager.class);
                            if (manager != null)
                            {
                                manager.createNotificationChannel(channel);
                            }
                        }
                    }

                    Runnable instanceIdTask = new FetchTokenTask(firebaseApp, senderId, appId, callback);
                    // The token request runs off the calling thread; callback resolves later from
                    // FetchTokenTask's completion listener.
                    Threads.runOnCachedPool(instanceIdTask);
                }
            }
            else
            {
                callback.resolve(deviceToken);
            }
        }

        return callback;
    }


    /**
     * Subscribes this device to every channel in pscChannelList
     */
    public final void subscribeAllChannels()
    {
        PSCViewer pscViewer = PSCViewer.getInstance();
        ArrayList<PSCChannel> pscChannelList = pscViewer.getChannels();
        if (pscChannelList != null)
        {
            for (PSCChannel pscChannel : pscChannelList)
            {
                // subscribeChannel skips channels without a topic ARN or with a stored
                // subscription, so calling this repeatedly adds only the missing ones.
                this.subscribeChannel(pscChannel);
            }
        }
    }


    /**
     * Subscribes the stored endpoint to the channel's topic unless a subscription is
     * already stored for that channel.
     */
    public final void subscribeChannel(PSCChannel pscChannel)
    {
        if (pscChannel == null)
        {
            return;
        }

        // No stored endpoint means the device is not registered yet, so nothing is subscribed.
        String endpointArn = PrefsStore.getPref("kPSCApplicationEndPoint");
        if (endpointArn != null)
        {

            HashMap<String, String> channelHash = this.buildChannelParams(pscChannel);
            String topicArn = channelHash.get("kPSCAWSTopicArn");

            if (topicArn != null)
            {
                String channelId = pscChannel.getId();
                // Per-channel prefs key, for example channel id 42 gives kPSCAWSTopicArn-42;
                // unsubscribeAll builds the same key.
                String subIdKey = String.format("%s-%s", "kPSCAWSTopicArn", channelId);
                String subscriptionId = PrefsStore.getPref(subIdKey);
                // A stored subscription ARN marks the channel as subscribed, so no second SNS
                // subscription is requested for it.
                if (subscriptionId == null)
                {
                    // Subscribe this endpoint to the topic
                    SubscribeRequest subRequest = new SubscribeRequest();
                    subRequest.setEndpoint(endpointArn);
                    // The application protocol delivers to the platform endpoint set above.
                    subRequest.setProtocol("application");
                    subRequest.setTopicArn(topicArn);

                    AmazonSNSAsyncClient snsClient = this.snsClient;
                    if (snsClient != null)
                    {
                        // On success SubscribeHandler stores the returned subscription ARN under
                        // subIdKey.
                        snsClient.subscribeAsync(subRequest, new SubscribeHandler(subIdKey));
                    }
                }
            }
        }
    }


    /**
     * Clears the stored registration and unsubscribes every channel's stored topic subscription.
     */
    public final void unsubscribeAll()
    {
        // Removing these keys makes the next registerEndpoint see a changed registration and makes
        // fetchDeviceToken request a new token.
        PrefsStore.removePref("kPSCGCMSenderId");
        PrefsStore.removePref("kPSCGCMDeviceToken");
        PrefsStore.removePref("kPSCApplicationArn");
        PrefsStore.removePref("kPSCApplicationEndPoint");

        PSCViewer pscViewer = PSCViewer.getInstance();
        ArrayList<PSCChannel> aPSCChannel = pscViewer.getChannels();

        if (aPSCChannel != null)
        {
            for (PSCChannel pscChannel : aPSCChannel)
            {
                if (pscChannel != null)
                {
                    // Same per-channel key format as in subscribeChannel.
                    String prefKey = String.format("%s-%s", "kPSCAWSTopicArn", pscChannel.getId());
                    String subArn = PrefsStore.getPref(prefKey);
                    if (subArn != null)
                    {
                        UnsubscribeRequest unsubRequest = new UnsubscribeRequest();
                        unsubRequest.setSubscriptionArn(subArn);

                        // The key is removed before the asynchronous request is sent, so
                        // subscribeChannel may subscribe the channel again right away.
                        PrefsStore.removePref(prefKey);

                        AmazonSNSAsyncClient snsClient = this.snsClient;
                        if (snsClient != null)
                        {
                            // UnsubscribeHandler receives the prefs key the subscription belonged
                            // to.
                            snsClient.unsubscribeAsync(unsubRequest, new UnsubscribeHandler(prefKey));
                        }
                    }
                }
            }
        }
    }

}
