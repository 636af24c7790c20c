/*
 * Turns each incoming push message into a system notification and registers for push again when
 * the token changes. The text comes from the data payload's message key. Tapping the notification
 * opens the app's launcher activity when no activity is on top, or PSCProjectFolderActivity
 * otherwise. A missing context, package manager, launch intent, pending intent or notification
 * manager drops the notification without any error.
 */
package com.dratazo.sdk.core.misc.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import app.config.AppGlobals;
import androidx.core.app.NotificationCompat;

import com.beingenious.pandaviewer.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.channels.ChannelManager;
import app.push.PushRegistrar;
import app.util.ActivityUtils;

import java.util.Map;

/**
 * Shows incoming messages as notifications and re-registers the current channel on a new token.
 */
public class PSCFcmListenerService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        Context context = getApplicationContext();

        // getData keeps only String values, and leaves out keys starting with "google." or
        // "gcm.", plus from, message_type and collapse_key.
        Map<String, String> data = remoteMessage.getData();

        // A payload without a message key gives null text, and the notification is still posted
        // with only a title.
        String message = data.get("message");

        if(context == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return;
        }

        Intent launchItent = null;

        if(ActivityUtils.getTopActivity() == null) {
            launchItent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        }else {
            launchItent = new Intent(context, PSCProjectFolderActivity.class);
        }

        if (launchItent == null) {
            return;
        }

        // Creates the PendingIntent
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        launchItent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose intent is replaced by the latest one. FLAG_IMMUTABLE is required
        // for apps targeting Android 12 and above.
        if (pendingIntent == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // If the package cannot be looked up, the notification falls back to the bundled info icon
        // and a placeholder title.
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final Exception e) {
            applicationInfo = null;
        }

        int applicationIcon = R.drawable.psc_icon_info40dp;
        String applicationName = ":-)";

        if (applicationInfo != null) {
            applicationIcon = applicationInfo.icon;
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        }

        if(notificationManager == null) {
            return;
        }
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppGlobals.getPackageName());
            builder.setSmallIcon(R.drawable.psc_icon_info40dp);
            // The large icon decodes the app's own icon resource, while the small status-bar icon
            // stays the bundled info drawable whatever the app icon is.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), applicationIcon));
            builder.setContentTitle(applicationName);
            builder.setContentText(message);
            // -1 turns on every default (sound, vibration, lights), which also sets the flag that
            // asks for the lights to be shown.
            builder.setDefaults(-1);
            builder.setPriority(0);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            // The fixed id 1 means each new message replaces the previous notification instead of
            // stacking beside it.
            notificationManager.notify(1, builder.build());
        }


    }

    @Override
    public final void onNewToken(String token) {
        // On a token refresh, all subscriptions are cleared first, then the channel that
        // ChannelManager holds as current at that moment is registered again.
        PushRegistrar pushRegistrar = PushRegistrar.getInstance();
        pushRegistrar.unsubscribeAll();
        pushRegistrar.registerForPSCChannel(ChannelManager.getInstance().currentChannel, false);
    }
}
