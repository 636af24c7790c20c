package app.launcher;

import android.content.Context;

import app.log.AppLogger;

import context.AppContext;

import model.PublicationInfo;

/**
 * Context and logger come through configure rather than the constructor.
 */
public interface ViewerLauncher
{
    void configure(Context ctx, AppLogger logger);

    void launch(AppContext appContext, PublicationInfo publication, boolean force);

    void stop();
}
