/*
 * Colours the loading screen from the theme, reveals its progress container, and marks the
 * activity ready, calling onLoadingReady if the activity has already started.
 */
package fullscreen.loading;

import android.graphics.PorterDuff;
import android.view.View;

import com.beingenious.pandaviewer.R;

import theme.ThemeManager;
import androidx.core.content.ContextCompat;

public final class LoadingThemeRunnable implements Runnable {

	public final FullscreenLoadingActivity activity;

	public LoadingThemeRunnable(final FullscreenLoadingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final int colorPrimary;
		final int colorPrimaryDark;

		// With a custom theme PRIMARY fills the background and SECONDARY tints the bar; otherwise
		// the colorPrimary and colorSecondary resources play those roles.
		if (ThemeManager.getInstance().customThemeEnabled) {
			colorPrimaryDark = ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.PRIMARY);
			colorPrimary = ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.SECONDARY);
		} else {
			colorPrimaryDark = ContextCompat.getColor(activity, R.color.colorPrimary);
			colorPrimary = ContextCompat.getColor(activity, R.color.colorSecondary);
		}


		// Both drawables are tinted so the bar keeps the colour in indeterminate and determinate
		// modes.
		this.activity.progressBar.getIndeterminateDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		this.activity.progressBar.getProgressDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);


		this.activity.loadingLayout.setBackgroundColor(colorPrimaryDark);
		this.activity.progressContainer.setVisibility(View.VISIBLE);


		this.activity.ready = true;
		if(this.activity.started) {
			this.activity.onLoadingReady();
		}
	}
}
