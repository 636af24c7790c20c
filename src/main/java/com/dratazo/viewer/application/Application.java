package com.dratazo.viewer.application;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dratazo.sdk.external.PSCViewer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.sync.Prefs;
import app.viewer.ViewerDelegate;

/**
 * The app's Application: sets up the image loader, hands itself to the SDK, opens the preferences
 * and keeps the open activities so that the app can be left from any screen.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {

    public static Application instance;
    public static Application shared;
    public static Context context;
    /**
     * The drawer's version text, built once by NavigationMenuFragment.
     */
    public static String versionLabel;

    public final ArrayList<Activity> activities = new ArrayList<>();
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        shared = this;
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(this);

        // The image loader gets the app's context here rather than from its manifest provider;
        // it may already be set by an earlier start in this process.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
        }

        PSCViewer.setApplication(this);
        Prefs.init();
        PSCViewer.getInstance().addPublicationDelegate(ViewerDelegate.getInstance());
        PSCViewer.getInstance().addChannelDelegate(ViewerDelegate.getInstance());
    }

    /**
     * The activity in front when there is one, so that activities started from here join its
     * task; the application context otherwise.
     */
    public Context getContext() {
        return currentActivity != null ? currentActivity : this;
    }

    /**
     * Finishes every open activity.
     */
    public void exit() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * Back on the root screen: the app goes to the background, its activities kept.
     */
    public void handleBackPressed() {
        if (currentActivity != null) {
            currentActivity.moveTaskToBack(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
