/*
 * Clears Glide's in-memory image cache for the application when run.
 */
package app.util;

import com.bumptech.glide.Glide;

public final class GlideClearTask implements Runnable {
    @Override
    public final void run() {
        Glide.get(app.config.AppGlobals.getApplication()).clearMemory();
    }
}
