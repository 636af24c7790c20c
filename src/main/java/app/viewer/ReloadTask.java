/*
 * Runnable that relaunches the publication screen with a null argument and a false flag.
 */
package app.viewer;

import com.dratazo.viewer.activity.publication.PublicationActivity;

public final class ReloadTask implements Runnable
{
    @Override
    public final void run()
    {
        PublicationActivity.launch(null, false);
    }
}
