/*
 * Contract for a viewer starter: configure it with a context and logger, launch a publication,
 * then stop.
 */
package app.launcher;

import android.content.Context;

import app.log.AppLogger;

import com.dratazo.sdk.external.PSCPublication;

import context.ContextWrapper;

public interface ViewerLauncher
{
    void configure(Context ctx, AppLogger logger);

    void launch(ContextWrapper appContext, PSCPublication publication, boolean force);

    void stop();
}
