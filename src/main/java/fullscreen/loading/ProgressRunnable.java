/*
 * Carries a fixed progress value and applies it to the activity's progress bar when run, so the
 * update can be posted to another thread.
 */
package fullscreen.loading;

public final class ProgressRunnable implements Runnable {

	public final FullscreenLoadingActivity activity;
	public final int progress;

	public ProgressRunnable(final FullscreenLoadingActivity activity, final int progress) {
		this.activity = activity;
		this.progress = progress;
	}

	@Override
	public void run() {
		this.activity.progressBar.setProgress(this.progress);
	}
}
