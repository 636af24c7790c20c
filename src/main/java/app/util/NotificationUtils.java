/*
 * Shows and removes Crouton banners for an activity. showNotification falls back to the current
 * activity when none is given and builds a style whose icon and background colour depend on the
 * notification type. It attaches the banner to the given view group or to the activity, wraps the
 * click listener and shows the banner on the UI thread.
 */
package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public final class NotificationUtils {
    /** Removes every banner shown or queued for this activity. */
    public static void dismissNotifications(final Activity activity) {
        Crouton.clearCroutonsForActivity(activity);
    }

    public static void showNotification(Activity activity, final PSCHelper.PSCNotificationType type, final String message, final int duration, final ViewGroup viewGroup, final View.OnClickListener onClickListener) {
        // When no activity can be found at all, nothing is shown.
        if (activity == null) {
            activity = ActivityUtils.getCurrentActivity();
        }
        if (activity != null) {
            // A duration of zero or less is passed as -1; e.g. 3000 stays 3000, while 0 becomes
            // -1.
            final int len = (duration > 0) ? duration : -1;
            final Configuration build = new Configuration.Builder().setDuration(len).build();

            final Style rawLayoutView;
            // All four branches share the gravity, padding, height and duration configuration;
            // only the drawable and colour differ.
            if (type == PSCHelper.PSCNotificationType.Success) {
                final Style.Builder builder = new Style.Builder();
                builder.setImageResource(R.drawable.psc_icon_success40dp);
                builder.setGravity(16);
                // applyDimension unit 1 is dip, so the padding of 12 dp and the height of 60 dp
                // become pixels at the activity's density; e.g. at density 2.0 they are 24 px and
                // 120 px.
                builder.setPaddingInPixels(Math.round(TypedValue.applyDimension(1, 12.0f, activity.getResources().getDisplayMetrics())));
                builder.setHeight(Math.round(TypedValue.applyDimension(1, 60.0f, activity.getResources().getDisplayMetrics())));
                builder.setBackgroundColorValue(Color.parseColor("#48c17b"));
                builder.setConfiguration(build);
                rawLayoutView = builder.build();
            } else if (type == PSCHelper.PSCNotificationType.Warning) {
                final Style.Builder builder2 = new Style.Builder();
                builder2.setImageResource(R.drawable.psc_icon_warning40dp);
                builder2.setGravity(16);
                builder2.setPaddingInPixels(Math.round(TypedValue.applyDimension(1, 12.0f, activity.getResources().getDisplayMetrics())));
                builder2.setHeight(Math.round(TypedValue.applyDimension(1, 60.0f, activity.getResources().getDisplayMetrics())));
                builder2.setBackgroundColorValue(Color.parseColor("#f19251"));
                builder2.setConfiguration(build);
                rawLayoutView = builder2.build();
            } else if (type == PSCHelper.PSCNotificationType.Error) {
                final Style.Builder builder3 = new Style.Builder();
                builder3.setImageResource(R.drawable.psc_icon_error40dp);
                builder3.setGravity(16);
                builder3.setPaddingInPixels(Math.round(TypedValue.applyDimension(1, 12.0f, activity.getResources().getDisplayMetrics())));
                builder3.setHeight(Math.round(TypedValue.applyDimension(1, 60.0f, activity.getResources().getDisplayMetrics())));
                builder3.setBackgroundColorValue(Color.parseColor("#f4635b"));
                builder3.setConfiguration(build);
                rawLayoutView = builder3.build();
            } else {
                // Any type other than Success, Warning or Error, including null, gets the info
                // icon and colour.
                final Style.Builder builder4 = new Style.Builder();
                builder4.setImageResource(R.drawable.psc_icon_info40dp);
                builder4.setGravity(16);
                builder4.setPaddingInPixels(Math.round(TypedValue.applyDimension(1, 12.0f, activity.getResources().getDisplayMetrics())));
                builder4.setHeight(Math.round(TypedValue.applyDimension(1, 60.0f, activity.getResources().getDisplayMetrics())));
                builder4.setBackgroundColorValue(Color.parseColor("#1895fb"));
                builder4.setConfiguration(build);
                rawLayoutView = builder4.build();
            }

            final Crouton created;
            // With a view group the banner is placed inside it; otherwise the two-argument form
            // tied to the activity is used.
            if (viewGroup != null) {
                created = Crouton.makeText(activity, message, rawLayoutView, viewGroup);
            } else {
                created = Crouton.makeText(activity, message, rawLayoutView);
            }
            // A click first hides the banner, then calls the caller's listener, if any.
            created.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    Crouton.hide(created);
                    if (onClickListener != null) {
                        onClickListener.onClick(view);
                    }
                }
            });
            // Crouton's queue is changed on the UI thread, as dismissNotifications changes it.
            Threads.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    created.show();
                }
            });
        }
    }
}
