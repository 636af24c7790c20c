/*
 * Restarts the launcher screen from the application context, skipping the link-metadata fetch and
 * the transition animation. PublicationActivity uses it as the second action of its error dialog.
 */
package com.dratazo.viewer.activity.publication;

import android.content.Context;
import android.content.Intent;

import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.application.Application;

public final class LauncherRestartRunnable implements Runnable {

    /* =============================================
     = RUNNABLE IMPLEMENTATION =
     ============================================= */

    @Override
    public void run() {
        Context context = Application.shared.getContext();
        Intent intent = new Intent(context, LauncherActivity.class);
        // This extra makes LauncherActivity.onStart take its skip path and store empty metadata.
        intent.putExtra("skipLinkMetadata", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        context.startActivity(intent);
    }
}
