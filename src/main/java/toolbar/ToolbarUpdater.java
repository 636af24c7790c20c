/*
 * Restyles the publications activity's main toolbar from ThemeManager. The color step paints the
 * toolbar background with the primary color and the title and menu with the secondary color. The
 * title step shows either an image or text, chosen by the NAV_BAR_CENTER_VIEW theme value. The
 * constructor always sets mode 3, so both steps run.
 */
package toolbar;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import com.squareup.picasso.Picasso;

import theme.ThemeManager;

public final class ToolbarUpdater implements Runnable {
    public final PublicationsActivity activity;
    // 1 updates the title view, 2 the colors, 3 both.
    public final int mode;

    public ToolbarUpdater(PublicationsActivity activity) {
        this.activity = activity;
        this.mode = 3;
    }

    @Override
    public final void run() {
        // Views are looked up each time run is called, and any of them may be missing, so each one
        // is null-checked before use.
        Toolbar toolbar = this.activity.findViewById(R.id.main_toolbar);
        AppCompatTextView textView = this.activity.findViewById(R.id.main_toolbar_title);

        int mode = this.mode;
        if (mode == 3 || mode == 2) {
            int primary = ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.PRIMARY);
            int secondary = ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.SECONDARY);

            if (textView != null) {
                textView.setTextColor(secondary);
            }

            if (toolbar != null) {
                Menu menu = toolbar.getMenu();
                if (menu != null) {
                    PSCHelper.RESOURCE().colorMenu(this.activity, menu, secondary);
                }
                toolbar.setBackgroundColor(primary);
            }
        }

        mode = this.mode;
        if (mode == 3 || mode == 1) {
            ImageView imageView = this.activity.findViewById(R.id.main_toolbar_image);

            ThemeManager theme = ThemeManager.getInstance();

            Object value = theme.values.get(ThemeManager.ThemeKey.NAV_BAR_CENTER_VIEW);

            // A Uri is loaded through Picasso, fitted to the view and center-cropped; a Drawable
            // is set directly. Either case hides and clears the title text.
            if (value instanceof Uri || value instanceof Drawable) {
                if (textView != null) {
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                }
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    if (value instanceof Uri) {
                        Picasso.get().load((Uri) value).fit().centerCrop().into(imageView);
                    } else {
                        imageView.setImageDrawable((Drawable) value);
                    }
                }
            } else if (value instanceof String) {
                if (imageView != null) {
                    imageView.setImageURI(Uri.EMPTY);
                    imageView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText((String) value);
                }
            }
        }
    }
}
