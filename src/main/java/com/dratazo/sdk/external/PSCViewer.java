/*
 * Entry point of the SDK: a lazily created singleton viewer. It is initialized from the main
 * activity, signs users in and out, lists channels, resolves publications by id or JSON, and
 * displays, reloads and closes them. Publication and channel events reach delegates that clients
 * add and remove. getInstance always builds the concrete SdkViewer, while setApplication passes
 * the Application to SdkViewer statically, without going through any instance.
 */
package com.dratazo.sdk.external;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

import org.json.JSONObject;

import app.viewer2.SdkViewer;

public abstract class PSCViewer {
    /**
     * Typed as the concrete viewer and public, so it can be read directly, but it stays null until
     * getInstance has run.
     */
    public static SdkViewer instance;
    /**
     * Synchronized, so concurrent first calls create a single viewer.
     */
    public static synchronized PSCViewer getInstance() {
        if (instance == null) {
            instance = new SdkViewer();
        }
        return instance;
    }

    public abstract void initialize(Activity mainActivity, Runnable onFinish);

    public abstract PSCUser getCurrentUser();

    public abstract PSCPublication getCurrentDisplayingPublication();

    public abstract void displayPublication(PSCPublication publication, boolean animated);

    /**
     * Add and remove calls take the same delegate object.
     */
    public abstract void addPublicationDelegate(PSCPublicationDelegate delegate);

    public abstract void removePublicationDelegate(PSCPublicationDelegate delegate);

    public abstract void reloadCurrentPublication(boolean useCachedZip);

    public abstract void addChannelDelegate(PSCChannelDelegate delegate);

    public abstract void removeChannelDelegate(PSCChannelDelegate delegate);

    /**
     * The result arrives through the callback, whose two methods both throw by default, so both
     * must be overridden.
     */
    public abstract void getDataByLink(String uri, PSCLinkCompleteCallback callback);

    public abstract void signOut(PSCUser.PSCUserCallback callback);

    public abstract void signIn(String email, String password, PSCUser.PSCUserCallback callback);

    public abstract PSCPublication getPublication(String publicationId);

    public abstract PSCPublication getPublication(JSONObject json);

    public abstract ArrayList<PSCChannel> getChannels();

    public abstract PSCChannel getCurrentChannel();

    public abstract PSCChannel getDefaultChannel();

    public abstract void closeCurrentPublication(boolean optionZ);

    /**
     * As an interface, every one of its eleven event methods must be implemented by a delegate,
     * even if left empty.
     */
    public interface PSCPublicationDelegate {
        void onPublicationDownloadStart(PSCPublication publication);
        void onPublicationDownloadError(PSCPublication publication, PSCException exception);
        void onPublicationDownloadProgress(PSCPublication publication);
        void onPublicationDownloadFinish(PSCPublication publication);
        void onPublicationDisplayError(PSCPublication publication, PSCException exception);
        void onPublicationDisplayed(PSCPublication publication);
        void onPublicationClosed(PSCPublication publication);
        void onPublicationUpdated(PSCPublication publication);
        void onPublicationReloading(PSCPublication publication);
        void onPublicationReloaded(PSCPublication publication);

        void onPublicationBackPressed(PSCPublication publication);
    }

    /**
     * Start, error and finish notifications for channel synchronization.
     */
    public interface PSCChannelDelegate {
        void onChannelSynchronizationStart(PSCChannel channel);
        void onChannelSynchronizationError(PSCChannel channel, PSCException exception);

        void onChannelSynchronizationFinish(PSCChannel channel);
    }

    public static class PSCLinkCompleteCallback {
        public void onComplete(Object data) { throw null; }
        public void onError(PSCException exception) { throw null; }
    }

    /**
     * Static, so it can be called before getInstance has created a viewer.
     */
    public static void setApplication(Application application) {
        SdkViewer.setApplication(application);
    }
}
