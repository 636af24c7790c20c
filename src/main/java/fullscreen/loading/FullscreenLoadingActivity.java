/*
 * Shows a fullscreen loading screen with the system UI hidden, a logo or an orientation-matched
 * background image, and a themed progress bar. onCreate inflates the layout, keeps the views in
 * public fields and posts a LoadingThemeRunnable that colours them and sets ready, while the first
 * onStart sets started. Whichever flag is set later triggers onLoadingReady. The setProgress
 * methods compare against the current view state and post a UI-thread change only when it differs.
 */
package fullscreen.loading;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;

import events.ObserverRegistry;
import observers.ThemeObserver;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import theme.ThemeManager;

@SuppressLint("Registered")
public class FullscreenLoadingActivity extends BaseActivity implements ThemeObserver {

	public ViewGroup loadingLayout;
	public ViewGroup progressContainer;
	public ProgressBar progressBar;
	public TextView progressLabel;
	/**
	 * started never goes back to false after the first onStart, and ready is set only by
	 * LoadingThemeRunnable; onLoadingReady fires from whichever of the two sees the other already
	 * true.
	 */
	public boolean started = false;
	public boolean ready = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// onWindowFocusChanged repeats this each time the window regains focus.
		PSCHelper.ACTIVITY().hideSystemUI(this);

		// Skip the enter animation when the launching intent asked for none
		if((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
			this.overridePendingTransition(0, 0);
		}

		this.setContentView(R.layout.layout_fullscreen_loading_activity);

		// These fields are read by LoadingThemeRunnable, ProgressRunnable and the setProgress
		// methods; findViewById leaves a field null if the layout lacks that id.
		loadingLayout = this.findViewById(R.id.fullscreen_loading_layout);
		progressContainer = this.findViewById(R.id.fullscreen_loading_progress_container);
		progressBar = this.findViewById(R.id.fullscreen_loading_progress_bar);
		progressLabel = this.findViewById(R.id.fullscreen_loading_progress_label);

		// EmptyCallback ignores both load success and failure.
		Callback callback = new Callback.EmptyCallback();

		// With a custom theme the logo is loaded and the activity registers as a ThemeObserver,
		// which onDestroy undoes under the same check; otherwise the orientation-specific
		// background is loaded.
		if (ThemeManager.getInstance().customThemeEnabled) {
			AppCompatImageView logo = this.findViewById(R.id.fullscreen_loading_image);
			ObserverRegistry.getInstance().register(this);
			if(logo != null) {
				Picasso.get().load(R.drawable.image_logo_custom).noFade().fit().centerCrop().into(logo, callback);
			}

		} else {
			AppCompatImageView background = this.findViewById(R.id.fullscreen_bg_image);
			if(background != null) {
				// Landscape picks the landscape drawable; portrait and any other orientation value
				// get the portrait one.
				int id = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? R.drawable.background_image_landscape : R.drawable.background_image_portrait;
				Picasso.get().load(id).noFade().fit().centerCrop().into(background, callback);
			}
		}

		// Styles the views and marks the activity ready once the layout is in place.
		PSCHelper.THREAD().runOnUiThread(new LoadingThemeRunnable(this));

	}

	@Override
	public void onDestroy() {
		if (ThemeManager.getInstance().customThemeEnabled) {
			ObserverRegistry.getInstance().unregister(this);
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only the first onStart can trigger onLoadingReady from here, and only if styling has
		// already finished.
		if(!started) {
			started = true;
			if(ready) {
				this.onLoadingReady();
			}
		}
	}

	@Override
	public final void finish() {
		// Ignore repeated finish calls
		if (!this.isFinishing()) {
			super.finish();
		}
	}

	/**
	 * Final and empty, so the back button cannot leave this screen, here or in any subclass.
	 */
	@Override
	public final void onBackPressed() {
		// Vide
	}

	/**
	 * Subclass hook; empty here.
	 */
	public void onLoadingReady() {

	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			PSCHelper.ACTIVITY().hideSystemUI(this);
		}
	}

	public final void setProgressIndeterminate(final boolean indeterminate) {
        // The current state is read on the calling thread, and only a differing value posts an
        // update; for example, asking for true while already indeterminate posts nothing.
        if (progressBar.isIndeterminate() != indeterminate) {
			PSCHelper.THREAD().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setIndeterminate(indeterminate);
				}
			});
        }
	}

	public final void setProgressLabel(final String label) {
        // A null label is ignored, and contentEquals compares characters, so identical text in
        // another CharSequence type posts nothing.
        if (label != null && !label.contentEquals(progressLabel.getText())) {
			PSCHelper.THREAD().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressLabel.setText(label);
				}
			});
        }
	}

	public final void setProgressVisible(final Boolean visible) {
		// Unboxing a null visible throws NullPointerException; hiding uses INVISIBLE, so the
		// container keeps its layout space.
		final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		if (progressContainer.getVisibility() != visibility) {
			PSCHelper.THREAD().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressContainer.setVisibility(visibility);
				}
			});
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the non-custom background follows rotation; this reload omits noFade and passes no
		// callback, unlike onCreate.
		if (!ThemeManager.getInstance().customThemeEnabled) {
			AppCompatImageView background = this.findViewById(R.id.fullscreen_bg_image);
			if(background != null) {
				int id = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? R.drawable.background_image_landscape : R.drawable.background_image_portrait;
				Picasso.get().load(id).fit().centerCrop().into(background);
			}
		}

	}

}
