/*
 * Holds the views of one publication card in a RecyclerView list and turns touches on it into
 * adapter-listener calls, a settings screen or a download cancel. The constructor looks up every
 * view and installs four handlers. Each handler acts only while the adapter and its RecyclerView
 * exist and the list is enabled. updateView posts the theme and data tasks, then calls
 * refreshState, which posts a runnable that sets the state images, status text, progress bar and
 * action button from the publication's download state. publication must be assigned before the
 * card can be touched, because the handlers read it without a null check.
 */
package app.publications;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.beingenious.pandaviewer.R;
import com.google.android.material.button.MaterialButton;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.misc.controls.progressbars.PSCCircularProgressBar;
import com.dratazo.viewer.activity.settings.PublicationSettingsActivity;

import java.util.Locale;

import publications.PublicationListAdapter;
import theme.ThemeManager;

public final class PublicationViewHolder extends RecyclerView.ViewHolder {
    /**
     * Supplies the RecyclerView and the listener that every handler checks; while it is null, all
     * four handlers do nothing.
     */
    public PublicationListAdapter adapter;
    public ViewGroup container;
    public CardView cardView;
    public ImageView imageView;
    public ImageView sharedView;
    public ImageView backgroundStateView;
    public ImageView iconStateView;
    public RelativeLayout actionContainer;
    public AppCompatTextView titleView;
    public AppCompatTextView statusView;
    public MaterialButton actionButton;
    public PSCCircularProgressBar progressBar;
    public AppCompatImageView progressCancelIcon;
    /**
     * The posted tasks read this field when they run, not when they are posted.
     */
    public PSCPublication publication;
    /**
     * Non-null only while the 300 ms tap fade runs; while it is set, further taps and long-clicks
     * are ignored.
     */
    public Animation clickAnimation;

    public PublicationViewHolder(View view, PublicationListAdapter listAdapter) {
        super(view);

        this.adapter = listAdapter;
        // The root view must be a ViewGroup, or this cast throws ClassCastException.
        container = (ViewGroup) view;

        cardView = view.findViewById(R.id.publication_card_image_view);
        imageView = view.findViewById(R.id.publication_image_view);
        sharedView = view.findViewById(R.id.publication_shared_view);
        backgroundStateView = view.findViewById(R.id.publication_background_state_view);
        iconStateView = view.findViewById(R.id.publication_icon_state_view);
        actionContainer = view.findViewById(R.id.publication_action_container);

        titleView = view.findViewById(R.id.publication_title);
        statusView = view.findViewById(R.id.publication_status);
        actionButton = view.findViewById(R.id.publication_action_button);
        progressBar = view.findViewById(R.id.publication_progress_bar);
        progressCancelIcon = view.findViewById(R.id.publication_progress_bar_cancel_icon);

        // toUpperCase() without an argument uses the device's default locale.
        actionButton.setText(PSCHelper.RESOURCE().getString(R.string.global_update).toUpperCase());

        // A long-click opens PublicationSettingsActivity with this publication's id, stored under
        // an extra key read from a string resource. This happens only when no tap fade is running,
        // the download state is None or Finished, a listener exists and the list is not scrolling.
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (adapter != null && adapter.recyclerView != null && adapter.recyclerView.isEnabled()) {
                    PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();
                    if (clickAnimation == null && (downloadState == PSCPublication.PSCPublicationDownloadState.None || downloadState == PSCPublication.PSCPublicationDownloadState.Finished)) {
                        if (adapter != null && adapter.listener != null) {
                            // Open the publication settings only while the list is idle.
                            if (adapter.recyclerView.getScrollState() == 0) {
                                PSCPublication.PSCPublicationDownloadState currentState = publication.getDownloadState();
                                if (currentState == PSCPublication.PSCPublicationDownloadState.None || currentState == PSCPublication.PSCPublicationDownloadState.Finished) {
                                    // Without an Activity context nothing is started, yet the
                                    // long-click is still consumed.
                                    Activity activity = v.getContext() instanceof Activity ? (Activity) v.getContext() : null;
                                    if (activity != null) {
                                        Intent intent = new Intent(activity, PublicationSettingsActivity.class);
                                        intent.putExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id), publication.getId());
                                        activity.startActivity(intent);
                                    }
                                }
                            }
                            // true is returned as soon as a listener exists, even if the list was
                            // scrolling and nothing opened; every other path returns false, so the
                            // event passes on.
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // A tap on a card in state None or Finished fades it in from alpha 0.1 over 300 ms. It
        // reports onItemClick(publication, false) at once, without waiting for the fade to end.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (adapter != null && adapter.recyclerView != null && adapter.recyclerView.isEnabled()) {
                    PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();
                    if (downloadState == PSCPublication.PSCPublicationDownloadState.None || downloadState == PSCPublication.PSCPublicationDownloadState.Finished) {
                        // A running fade blocks further taps, so a quick double tap reports only
                        // one click.
                        if (clickAnimation == null) {
                            clickAnimation = new AlphaAnimation(0.1f, 1);
                            clickAnimation.setDuration(300);
                            clickAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Clearing the field here allows taps and long-clicks again.
                                    clickAnimation = null;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            v.startAnimation(clickAnimation);

                            if (adapter != null && adapter.listener != null) {
                                adapter.listener.onItemClick(publication, false);
                            }
                        }
                    }
                }
            }
        });

        // The action button reports onItemClick(publication, true) in any download state;
        // refreshState shows the button only for None and Finished.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (adapter != null && adapter.recyclerView != null && adapter.recyclerView.isEnabled()) {
                    if (adapter != null && adapter.listener != null) {
                        adapter.listener.onItemClick(publication, true);
                    }
                }
            }
        });

        // Tapping the progress bar cancels only a download that is in progress, and only while the
        // list is not scrolling; in any other case the tap does nothing.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (adapter != null && adapter.recyclerView != null && adapter.recyclerView.isEnabled()) {
                    if (adapter != null && adapter.listener != null) {
                        if (publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Downloading) {
                            if (adapter.recyclerView.getScrollState() == 0
                                    && publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Downloading) {
                                publication.cancelDownload();
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Shows or hides the progress bar and its cancel icon together. In indeterminate mode the icon
     * stays invisible whatever visibility is passed. For example, (VISIBLE, true, -1) gives a
     * spinning bar with no icon, and (VISIBLE, false, 42.5f) gives a bar at 42.5 with the icon
     * shown. intermediate is unboxed, so null throws NullPointerException.
     */
    public static void updateProgress(PublicationViewHolder holder, int visibility, Boolean intermediate, float progress) {
        holder.progressCancelIcon.setVisibility(!intermediate ? visibility : INVISIBLE);
        holder.progressBar.setVisibility(visibility);
        holder.progressBar.setIndeterminate(intermediate);
        holder.progressBar.setProgress(progress);
    }

    /**
     * Nothing is posted while publication or container is null. Otherwise the theme task, the data
     * task and then refreshState's runnable are queued on the card's view and run later on the UI
     * thread, in the order they were posted.
     */
    public final void updateView() {
        if (publication != null && container != null) {
            container.post(new ApplyThemeTask(this));
        }

        if (publication != null && container != null) {
            container.post(new BindDataTask(this));
        }

        refreshState();
    }

    public final void refreshState() {
        if (publication != null && container != null) {
            // Posting defers the work, so the download state is read when the runnable runs, not
            // when refreshState is called.
            container.post(new Runnable() {
                 @Override
                 public void run() {

                     PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();
                     Drawable backgroundStateDrawable = null;
                     Drawable iconStateDrawable = null;

                     // This white stays the card background in every state except None.
                     int backgroundColor = Color.parseColor("#FFFFFF");

                     // These defaults are set on every refresh, so images bound earlier to this
                     // recycled holder for another publication are replaced.
                     backgroundStateView.setImageDrawable(PSCHelper.RESOURCE().colorDrawable(PSCHelper.RESOURCE().getDrawable(R.drawable.publication_corner_state_50x40dp, true), Color.parseColor("#FBFBFB")));
                     iconStateView.setImageDrawable(PSCHelper.RESOURCE().colorDrawable(PSCHelper.RESOURCE().getDrawable(R.drawable.publication_icon_download_50x40dp, true), Color.parseColor("#EEEEEE")));

                     switch (downloadState) {
                         case None: {
                             backgroundColor = Color.parseColor("#FBFBFB");
                             Drawable backgroundDrawableDownload = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_corner_state_50x40dp, true);
                             Drawable iconDrawable = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_icon_download_50x40dp, true);
                             backgroundStateDrawable = PSCHelper.RESOURCE().colorDrawable(backgroundDrawableDownload, backgroundColor);
                             iconStateDrawable = PSCHelper.RESOURCE().colorDrawable(iconDrawable, Color.parseColor("#EEEEEE"));

                             backgroundStateView.setImageDrawable(backgroundStateDrawable);
                             // For None the tinted corner is hidden, which leaves only the grey
                             // download icon over the light background.
                             backgroundStateView.setVisibility(INVISIBLE);

                             iconStateView.setImageDrawable(iconStateDrawable);

                             actionContainer.setVisibility(GONE);
                             statusView.setVisibility(INVISIBLE);
                             actionButton.setVisibility(VISIBLE);
                             updateProgress(PublicationViewHolder.this, INVISIBLE, false, -1);
                             break;
                         }
                         // Preparing, Downloading and Caching keep the default state images set
                         // before the switch.
                         case Preparing: {
                             backgroundStateView.setVisibility(VISIBLE);
                             actionContainer.setVisibility(VISIBLE);
                             actionButton.setVisibility(INVISIBLE);
                             statusView.setVisibility(VISIBLE);
                             statusView.setText(PSCHelper.RESOURCE().getString(R.string.download_state_waiting));
                             // Preparing and Caching use an indeterminate bar with progress -1, so
                             // the cancel icon stays hidden and the download can't be cancelled
                             // from this card.
                             updateProgress(PublicationViewHolder.this, VISIBLE, true, -1);
                             break;
                         }
                         case Downloading: {
                             float progress = publication.getDownloadingProgress();
                             backgroundStateView.setVisibility(VISIBLE);
                             actionContainer.setVisibility(VISIBLE);
                             actionButton.setVisibility(INVISIBLE);
                             statusView.setVisibility(VISIBLE);
                             // For example, a progress of 42.5 shows the downloading string
                             // followed by " (42.5%)", with the decimal separator of the default
                             // locale.
                             statusView.setText(String.format(Locale.getDefault(), "%s (%.1f%%)", PSCHelper.RESOURCE().getString(R.string.download_state_downloading), progress));
                             // The determinate bar keeps the cancel icon visible, and the
                             // progress-bar tap handler cancels only in this state.
                             updateProgress(PublicationViewHolder.this, VISIBLE, false, progress);
                             break;
                         }
                         case Caching: {
                             backgroundStateView.setVisibility(VISIBLE);
                             actionContainer.setVisibility(VISIBLE);
                             actionButton.setVisibility(INVISIBLE);
                             statusView.setVisibility(VISIBLE);
                             statusView.setText(PSCHelper.RESOURCE().getString(R.string.download_state_caching));
                             updateProgress(PublicationViewHolder.this, VISIBLE, true, -1);
                             break;
                         }
                         case Finished: {
                             // An update waiting to download shows the action container with an
                             // ACCENT corner and a white download icon. Otherwise the container is
                             // gone, and the corner is PRIMARY with a white downloaded icon.
                             boolean updateWaiting = publication.isUpdateWaitingToDownload();
                             Drawable backgroundDrawable = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_corner_state_50x40dp, true);

                             backgroundStateView.setVisibility(VISIBLE);
                             statusView.setVisibility(INVISIBLE);
                             updateProgress(PublicationViewHolder.this, INVISIBLE, false, -1);
                             actionButton.setVisibility(VISIBLE);

                             if (updateWaiting) {
                                 actionContainer.setVisibility(VISIBLE);
                                 Drawable iconDrawable = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_icon_download_50x40dp, true);
                                 backgroundStateDrawable = PSCHelper.RESOURCE().colorDrawable(backgroundDrawable, ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.ACCENT));
                                 iconStateDrawable = PSCHelper.RESOURCE().colorDrawable(iconDrawable, Color.parseColor("#FFFFFF"));
                             } else {
                                 actionContainer.setVisibility(GONE);
                                 Drawable iconDrawable = PSCHelper.RESOURCE().getDrawable(R.drawable.publication_icon_downloaded_50x40dp, true);
                                 backgroundStateDrawable = PSCHelper.RESOURCE().colorDrawable(backgroundDrawable, ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.PRIMARY));
                                 iconStateDrawable = PSCHelper.RESOURCE().colorDrawable(iconDrawable, Color.parseColor("#FFFFFF"));
                             }

                             backgroundStateView.setImageDrawable(backgroundStateDrawable);
                             iconStateView.setImageDrawable(iconStateDrawable);
                             break;
                         }
                     }

                     // This is applied after the switch, so None gives a light grey card and every
                     // other state a white one.
                     container.setBackgroundColor(backgroundColor);
                 }
             });
        }
    }
}
