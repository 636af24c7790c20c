/*
 * Tints menu icons with one accent color. tintMenuIcons tints each item and its submenu items
 * through tintDrawable. It then posts a task that finds the overflow button with
 * findOverflowButton and gives it a color filter. The search is depth-first from the action bar,
 * the root view or a given group.
 */
package app.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Utility to tint menu item icons.
 */
public final class MenuIcons {

    public static Drawable tintDrawable(final Drawable drawable, final int color) {
        if (drawable != null) {
            // The drawing passed in is returned, not the wrapped one; a null drawing passes
            // through untouched.
            final Drawable wrapped = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrapped, color);
        }
        return drawable;
    }

    /**
     * Only one submenu level is visited, so items nested deeper keep their original icons.
     */
    public static void tintMenuIcons(final Activity activity, final Menu menu, final int accentColor) {
        for (int i = 0, n = menu.size(); i < n; i++) {
            final MenuItem item = menu.getItem(i);
            final Drawable icon = item.getIcon();
            tintDrawable(icon, accentColor);
            item.setIcon(icon);
            if (item.hasSubMenu()) {
                final Menu subMenu = item.getSubMenu();
                for (int j = 0; j < subMenu.size(); j++) {
                    final MenuItem subMenuItem = subMenu.getItem(j);
                    final Drawable subIcon = subMenuItem.getIcon();
                    tintDrawable(subIcon, accentColor);
                    subMenuItem.setIcon(subIcon);
                }
            }
        }

        // The overflow task is posted only if a view with android.R.id.home exists, so it runs
        // after that view's already queued work.
        final View v = activity.findViewById(android.R.id.home);
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    final ImageView overflowButton = findOverflowButton(activity);
                    if (overflowButton != null) {
                        overflowButton.setColorFilter(accentColor);
                    }
                }
            });
        }
    }

    /**
     * Returns the first ImageButton whose runtime class simple name is OverflowMenuButton,
     * checking children in order; only the first element of viewGroups is used.
     */
    public static ImageButton findOverflowButton(Activity context, final ViewGroup... viewGroups) {
        ViewGroup viewGroup = null;
        if (viewGroups.length == 0) {
            // The platform action_bar id is looked up by name; 0 means it is absent, so the search
            // starts from the content view's root instead.
            final int action_bar_id = context.getResources().getIdentifier("action_bar", "id", "android");
            if (action_bar_id != 0) {
                viewGroup = context.findViewById(action_bar_id);
            } else {
                final View contentView = context.findViewById(android.R.id.content);
                viewGroup = (ViewGroup) contentView.getRootView();
            }
        } else {
            viewGroup = viewGroups[0];
        }

        if (viewGroup == null) {
            return null;
        }
        ImageButton result = null;
        for (int i = 0, n = viewGroup.getChildCount(); i < n; i++) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof ImageButton && view.getClass().getSimpleName().equals("OverflowMenuButton")) {
                result = (ImageButton) view;
            } else if (view instanceof ViewGroup) {
                // The child is passed as the sole group, so only the top-level call does the
                // lookup above.
                result = findOverflowButton(context, (ViewGroup) view);
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }

}
