package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;

import java.util.Iterator;

public final class NotificationUtils {
    /**
     * Removes every banner whose e equals this activity. Each one's view is detached from its
     * parent when e() is true, and its three pending message kinds are cancelled before the banner
     * leaves the list.
     */
    public static void dismissNotifications(final Activity activity) {
        final ud.d_2 manager = ud.d_2.b();
        final Iterator<ud.b_2> iterator = manager.a.iterator();
        while (iterator.hasNext()) {
            final ud.b_2 banner = iterator.next();
            if (banner.e != null && banner.e.equals(activity)) {
                if (banner.e()) {
                    final ViewGroup bannerContainer = (ViewGroup) banner.d().getParent();
                    if (bannerContainer != null) {
                        bannerContainer.removeView(banner.d());
                    }
                }
                manager.removeMessages(-1040157475, banner);
                manager.removeMessages(794631, banner);
                manager.removeMessages(-1040155167, banner);
                // Removing through the iterator lets the list shrink during the loop without a
                // concurrent modification error.
                iterator.remove();
            }
        }
    }

    /**
     * A null activity falls back to the current activity. If none is found, nothing is shown and
     * no error is raised.
     */
    public static void showNotification(Activity activity, final PSCHelper.PSCNotificationType type, final String message, final int duration, final ViewGroup viewGroup, final View.OnClickListener onClickListener) {
        if (activity == null) {
            activity = ActivityUtils.getCurrentActivity();
        }
        if (activity != null) {
            // Any duration of 0 or less is passed on as -1.
            final int len = (duration > 0) ? duration : -1;
            final ud.a_2.a_3 configBuilder = new ud.a_2.a_3();
            configBuilder.a = len;
            final ud.a_2 build = new ud.a_2(configBuilder);

            final ud.e_2 rawLayoutView;
            // Success, warning and error each get their own icon and color. Any other type,
            // including null, gets the info style.
            if (type == PSCHelper.PSCNotificationType.Success) {
                final ud.e_2.a_2 builder = new ud.e_2.a_2();
                builder.j = R.drawable.psc_icon_success40dp;
                builder.i = 16;
                // Unit 1 is dp, so on a density-2.0 screen 12 dp becomes 24 px and 60 dp becomes
                // 120 px. All four styles use these same two values.
                builder.l = Math.round(TypedValue.applyDimension(1, 12.0f, activity.getResources().getDisplayMetrics()));
                builder.f = Math.round(TypedValue.applyDimension(1, 60.0f, activity.getResources().getDisplayMetrics()));
                builder.b = Color.parseColor("#48c17b");
                builder.a = build;
                rawLayoutView = new ud.e_2(builder);
            } else if (type == PSCHelper.PSCNotificationType.Warning) {
                final ud.e_2.a_2 builder2 = new ud.e_2.a_2();
                builder2.j = R.drawable.psc_icon_warning40dp;
                builder2.i = 16;
                builder2.l = Math.round(TypedValue.applyDimension(1, 12.0f, activity.getResources().getDisplayMetrics()));
                builder2.f = Math.round(TypedValue.applyDimension(1, 60.0f, activity.getResources().getDisplayMetrics()));
                builder2.b = Color.parseColor("#f19251");
                builder2.a = build;
                rawLayoutView = new ud.e_2(builder2);
            } else if (type == PSCHelper.PSCNotificationType.Error) {
                final ud.e_2.a_2 builder3 = new ud.e_2.a_2();
                builder3.j = R.drawable.psc_icon_error40dp;
                builder3.i = 16;
                builder3.l = Math.round(TypedValue.applyDimension(1, 12.0f, activity.getResources().getDisplayMetrics()));
                builder3.f = Math.round(TypedValue.applyDimension(1, 60.0f, activity.getResources().getDisplayMetrics()));
                builder3.b = Color.parseColor("#f4635b");
                builder3.a = build;
                rawLayoutView = new ud.e_2(builder3);
            } else {
                final ud.e_2.a_2 builder4 = new ud.e_2.a_2();
                builder4.j = R.drawable.psc_icon_info40dp;
                builder4.i = 16;
                builder4.l = Math.round(TypedValue.applyDimension(1, 12.0f, activity.getResources().getDisplayMetrics()));
                builder4.f = Math.round(TypedValue.applyDimension(1, 60.0f, activity.getResources().getDisplayMetrics()));
                builder4.b = Color.parseColor("#1895fb");
                builder4.a = build;
                rawLayoutView = new ud.e_2(builder4);
            }

            final ud.b_2 created;
            if (viewGroup != null) {
                created = new ud.b_2(activity, message, rawLayoutView, viewGroup);
            } else {
                created = new ud.b_2(activity, message, rawLayoutView);
            }
            // A click first passes the banner to the manager's c(), then calls the caller's
            // listener, if any.
            created.d = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    ud.d_2.b().c(created);
                    if (onClickListener != null) {
                        onClickListener.onClick(view);
                    }
                }
            };
            // The manager's list is changed here on the UI thread. dismissNotifications iterates
            // over and removes from that same list, so it belongs on the same thread.
            Threads.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    final ud.d_2 manager = ud.d_2.b();
                    manager.a.add(created);
                    manager.a();
                }
            });
        }
    }
}
