package com.dratazo.sdk.core.misc.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.activity.n;

import com.beingenious.pandaviewer.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.channels.ChannelManager;
import app.push.PushRegistrar;
import app.util.ActivityUtils;

import p.a_2;
import p.h_2;

import t8.m_2;

import y.o_2;

/**
 * Shows incoming messages as notifications and re-registers the current channel when g runs.
 */
public class PSCFcmListenerService extends FirebaseMessagingService {
    @Override
    public final void f(m_2 remoteMessage) {

        Context context = getApplicationContext();

        String message = null;
        h_2 data = null;

        // Builds the data map from the message bundle on first access
        if (remoteMessage.i == null) {
            // The map is built once and cached on remoteMessage.i. Only String values are kept,
            // and keys starting with "google." or "gcm.", plus from, message_type and
            // collapse_key, are left out.
            Bundle bundle = remoteMessage.h;
            a_2 map = new a_2<>();
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                if (obj instanceof String) {
                    String value = (String) obj;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                        map.put(key, value);
                    }
                }
            }
            remoteMessage.i = map;
        }

        data = remoteMessage.i;

        // message is null when the data has no "message" key, and the notification is then still
        // posted without text.
        message = (String)data.getOrDefault("message", null);

        if(context == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return;
        }

        Intent launchItent = null;

        // With no activity on top, the app's own launch intent is used, and if that is null
        // nothing is shown. Otherwise the project folder activity is opened directly.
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
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        if (pendingIntent == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final Exception e) {
            applicationInfo = null;
        }

        // Fallbacks used when the application info lookup fails.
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
            // NotificationCompat.Builder
            o_2 builder = new o_2(context, n.g());

            // NotificationCompat.setSmallIcon
            builder.s.icon = R.drawable.psc_icon_info40dp;

            // NotificationCompat.setLargeIcon
            builder.f(BitmapFactory.decodeResource(context.getResources(), applicationIcon));

            // NotificationCompat.setContentTitle
            builder.e(applicationName);

            // NotificationCompat.setContentText
            builder.d(message);

            Notification notification = builder.s;

            // -1 turns on every default (sound, vibration, lights), and flag 1 asks for the lights
            // to be shown.
            notification.defaults = -1;
            notification.flags |= 1;

            builder.j = 0;
            builder.g = pendingIntent;

            builder.c(true);

            // The fixed id 1 makes each new message replace the previous notification.
            notificationManager.notify(1, builder.a());
        }


    }

    @Override
    public final void g(String token) {
        // All subscriptions are dropped first, then only the current channel of ChannelManager is
        // registered again.
        PushRegistrar pushRegistrar = PushRegistrar.getInstance();
        pushRegistrar.unsubscribeAll();
        pushRegistrar.registerForChannel(ChannelManager.getInstance().currentChannel, false);
    }
}
